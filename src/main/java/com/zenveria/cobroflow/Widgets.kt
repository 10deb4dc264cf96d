/*
 * Small pieces the screens share: a card, the chip that tells where an AI result came from, the
 * step trace, the inspector's preview texts, and the account row of the home and today lists.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The padding before the background leaves a gap between stacked cards. The padding after it
 * spaces the content inside the card.
 */
@Composable
fun PlainCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(palette.card, RoundedCornerShape(10.dp)).padding(12.dp),
        content = content,
    )
}

/** on_device, in_cloud, rules or template, each in its own colour. */
@Composable
fun SrcChip(source: String) {
    // Any source other than the three named ones, "rules" included, falls to the Rules label and
    // its muted colours.
    val (label, fg, bg) = when (source) {
        "on_device" -> Triple(L("On the phone", "En el teléfono"), palette.green, palette.greenSoft)
        "in_cloud" -> Triple(L("Cloud", "Nube"), palette.cloud, palette.cloudSoft)
        "template" -> Triple(L("Template", "Plantilla"), palette.amber, palette.amberSoft)
        else -> Triple(L("Rules", "Reglas"), palette.muted, palette.soft)
    }
    Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}

@Composable
fun Trace(steps: List<String>) {
    // Steps are joined with arrows; an empty list gives an empty line.
    Text(steps.joinToString(" → "), modifier = Modifier.padding(top = 4.dp), color = palette.muted, fontSize = 12.sp)
}

/**
 * Getters rather than stored values, so each read calls L again and follows the current language.
 */
object S {
    val seeSend: String get() = L("See what was sent", "Ver lo que se envió")
    val hideSend: String get() = L("Hide", "Ocultar")
}

/**
 * The whole row is clickable. Each code is shown through its label map and falls back to the raw
 * code when it has no label.
 */
@Composable
fun AcctRow(a: Account, p: Rules.Priority, onClick: () -> Unit) {
    PlainCard {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.customer, color = palette.ink, fontWeight = FontWeight.Bold)
                Text(Rules.STATUS_LABEL[p.status] ?: p.status, color = palette.muted, fontSize = 13.sp)
                Text(Rules.ACTION[p.action] ?: p.action, color = palette.brand, fontSize = 13.sp)
                if (p.reasons.isNotEmpty()) Text(p.reasons.joinToString(" · ") { Rules.REASON[it] ?: it },
                    color = palette.muted, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Rules.money(Rules.balance(a)), color = palette.ink, fontFamily = mono)
                // The raw priority score, shown in small type under the balance.
                Text("${p.score}", color = palette.muted, fontSize = 12.sp, fontFamily = mono)
            }
        }
    }
}
