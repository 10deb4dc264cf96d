/*
 * Renders one payment as a lazy-list row: the short date in a fixed 70 dp column, a customer label
 * that fills the remaining width on one line, and the formatted amount at the end.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ReceiptItemContent(
    private val items: List<Payment>,
    private val p: Pal,
    private val accounts: List<Account>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    // An index outside items throws, so the list's item count must come from this
                    // same list.
                    val r = items[index]
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(Rules.fmtShort(r.date), color = p.muted, modifier = Modifier.width(70.dp))
                        // Finds the payment's account by id; if none matches or its customer is
                        // null, it falls back to the payment's bank, then to a dash. For example,
                        // with no matching account and a null bank, the row shows "—".
                        val cn = accounts.firstOrNull { it.id == r.accountId }?.customer ?: r.bank ?: "—"
                        Text(cn, color = p.ink, maxLines = 1, modifier = Modifier.weight(1f))
                        Text(Rules.money(r.amount), color = p.green, fontFamily = mono)
                    }
    }
}
