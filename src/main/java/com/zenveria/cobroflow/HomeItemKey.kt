/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.zenveria.cobroflow

class HomeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
