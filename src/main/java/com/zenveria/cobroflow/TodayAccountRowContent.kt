/*
 * Draws the account row at a list index and wires its open action to call onOpen with that
 * account's id.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TodayAccountRowContent(
    private val items: List<Pair<Account, Rules.Priority>>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    val (a, prio) = items[index]
                    AcctRow(a, prio, { onOpen(a.id) })
    }
}
