/*
 * Renders one AI log entry as a card in a lazy list. The card shows a header with source, feature
 * label and duration, then the reason, a metadata line and the step trace. An optional preview
 * follows, and its toggle is the only local state.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.InspectorItemContent(items: List<Ai.Log>, palette: Pal, i: Int) {
        // i must be a valid index into items, or the lookup throws before anything is drawn.
        val l = items[i]
                    PlainCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SrcChip(l.source); Spacer(Modifier.width(8.dp))
                            // Known feature keys get a bilingual label, and any other key is shown
                            // raw through the elvis fallback.
                            val label = mapOf("draft_message" to L("Draft", "Redactar"),
                                "understand_reply" to L("Understand reply", "Entender respuesta"),
                                "verify_receipt" to L("Receipt", "Comprobante"))[l.feature] ?: l.feature
                            // Weight 1f gives the label the leftover width, which pushes the
                            // duration to the row's right edge.
                            Text(label, modifier = Modifier.weight(1f), color = palette.ink, fontWeight = FontWeight.Bold)
                            // Dividing by a Double keeps fractions, so 1500 ms shows as "1.5 s"
                            // instead of "1 s".
                            Text("${l.ms / 1000.0} s", color = palette.muted, fontSize = 12.sp, fontFamily = mono)
                        }
                        Text(l.reason, modifier = Modifier.padding(top = 4.dp), color = palette.ink, fontSize = 13.sp)
                        Text("${l.model} · ${l.bytesOut} B ${L("sent", "enviados")} · ${l.redacted} ${L("items hidden", "datos ocultos")}",
                            color = palette.muted, fontSize = 12.sp, fontFamily = mono)

                        // Trace paso a paso.
                        Trace(l.steps)

                        // The toggle appears only when a preview exists, and because it uses plain
                        // remember, the open flag resets whenever this item leaves composition.
                        if (l.preview != null) {
                            var open by remember { mutableStateOf(false) }
                            TextButton(onClick = { open = !open }) {
                                Text(if (open) S.hideSend else S.seeSend)
                            }
                            if (open) Text(l.preview, modifier = Modifier.fillMaxWidth().background(palette.soft).padding(8.dp),
                                color = palette.ink, fontSize = 11.sp, fontFamily = mono)
                        }
                    }
}
