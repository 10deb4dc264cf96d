/*
 * Draws the account row at a list index and wires its open action to call onOpen with that
 * account's id.
 */
package com.zenveria.cobroflow

class TodayAccountRowContent(
    private val items: List<Pair<com.zenveria.cobroflow.Account, com.zenveria.cobroflow.Rules.Priority>>,
    private val onOpen: (String) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
                    val (a, prio) = items[index]
                    AcctRow(a, prio, { onOpen(a.id) })
    }
}
