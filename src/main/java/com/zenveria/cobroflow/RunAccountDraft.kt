/*
 * Sets busy to "draft" while the AI writes a draft in the current tone and mode, then copies its
 * text into the editable field.
 */
package com.zenveria.cobroflow

import androidx.compose.runtime.MutableState

suspend fun runAccountDraft(
    ai: Ai, a: Account, biz: Biz, mode: String,
    busy: MutableState<String?>, tone: MutableState<String>,
    draft: MutableState<Ai.Draft?>, text: MutableState<String>
) {
    busy.value = "draft"
    draft.value = ai.draft(a, biz, tone.value, mode)
    text.value = draft.value!!.text
    busy.value = null
}
