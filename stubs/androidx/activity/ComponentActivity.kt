/*
 * Stand-in for androidx.activity's ComponentActivity, which is not served here: a plain Activity
 * that keeps the content set on it, for whatever draws it (a Compose desktop window or a compose
 * UI test).
 */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
