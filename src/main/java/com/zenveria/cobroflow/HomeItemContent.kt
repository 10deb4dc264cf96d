/*
 * Draws the account and priority at index as a row, and tapping it passes that account's id to
 * onOpen.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.HomeItemContent(items: List<Pair<Account, Rules.Priority>>, onOpen: (String) -> Unit, index: Int) {
    val (a, p) = items[index]
    AcctRow(a, p) { onOpen(a.id) }
}
