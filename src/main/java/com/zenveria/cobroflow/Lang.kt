/*
 * Keeps the UI language as Compose state saved in private shared preferences, so composables that
 * read es recompose when set changes it.
 */
package com.zenveria.cobroflow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ---------- language (persisted; default English) ----------
object Lang {
    var es by mutableStateOf(false)
    fun load(ctx: Context) {
        // Any stored value other than "es", including a missing key, gives English.
        es = ctx.getSharedPreferences("cobroflow", Context.MODE_PRIVATE).getString("lang", "en") == "es"
    }
    fun set(ctx: Context, spanish: Boolean) {
        es = spanish
        ctx.getSharedPreferences("cobroflow", Context.MODE_PRIVATE).edit()
            .putString("lang", if (spanish) "es" else "en").apply()
    }
}
