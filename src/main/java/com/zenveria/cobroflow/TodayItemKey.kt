/*
 * Adapts a per-item key function to index lookup, resolving each index to its account-priority
 * pair before keying.
 */
package com.zenveria.cobroflow

class TodayItemKey(
    private val key: (Pair<Account, Rules.Priority>) -> Any,
    private val items: List<Pair<Account, Rules.Priority>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
