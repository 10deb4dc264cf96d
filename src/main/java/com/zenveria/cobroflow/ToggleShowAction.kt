/*
 * An action that flips the shared show flag each time it is invoked.
 */
package com.zenveria.cobroflow

import androidx.compose.runtime.MutableState

class ToggleShowAction(private val show: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        show.value = !show.value
    }
}
