/*
 * Loads the picked image as a bitmap and has the AI read it against the accounts and payments for
 * account a, with busy set to "rcpt" meanwhile.
 */
package com.zenveria.cobroflow

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun runReceiptPick(
    busy: MutableState<String?>, ai: Ai, ctx: Context, uri: Uri,
    accounts: List<Account>, payments: List<Payment>, biz: Biz, a: Account,
    mode: String, askConsent: suspend () -> Boolean, rc: MutableState<Ai.ReceiptResult?>
) {
    busy.value = "rcpt"
    // Any failure while loading or reading the receipt leaves no result
    rc.value = runCatching {
        ai.readReceipt(loadBitmap(ctx, uri), accounts, payments, biz, a.id, mode, askConsent)
    }.getOrNull()
    busy.value = null
}
