/*
 * Maps a list index to its account-priority pair's content type, letting index-based callbacks
 * reuse a per-item function.
 */
package com.zenveria.cobroflow

class TodayItemContentType(
    private val contentType: (Pair<Account, Rules.Priority>) -> Any?,
    private val items: List<Pair<Account, Rules.Priority>>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
