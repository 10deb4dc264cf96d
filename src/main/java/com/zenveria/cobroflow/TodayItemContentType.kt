/*
 * Maps a list index to its account-priority pair's content type, letting index-based callbacks
 * reuse a per-item function.
 */
package com.zenveria.cobroflow

class TodayItemContentType(
    private val contentType: (Pair<com.zenveria.cobroflow.Account, com.zenveria.cobroflow.Rules.Priority>) -> Any?,
    private val items: List<Pair<com.zenveria.cobroflow.Account, com.zenveria.cobroflow.Rules.Priority>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
