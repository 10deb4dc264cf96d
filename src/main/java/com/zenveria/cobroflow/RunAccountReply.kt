/*
 * Sets busy to "reply" while the AI interprets the text held in reply for this account, storing
 * the result in rr.
 */
package com.zenveria.cobroflow

import androidx.compose.runtime.MutableState

suspend fun runAccountReply(
    ai: Ai, a: Account, biz: Biz, mode: String,
    busy: MutableState<String?>, reply: MutableState<String>, rr: MutableState<Ai.ReplyResult?>
) {
    busy.value = "reply"
    rr.value = ai.understandReply(reply.value, a, biz, mode)
    busy.value = null
}
