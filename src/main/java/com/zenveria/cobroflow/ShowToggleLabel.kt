/*
 * Labels the toggle from the show state: "Hide" while shown, otherwise an offer to see what was
 * sent to the cloud.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ShowToggleLabel(show: MutableState<Boolean>) {
    Text(
        if (show.value) L("Hide", "Ocultar")
        else L("See what was sent to the cloud", "Ver lo que se envi\u00f3 a la nube")
    )
}
