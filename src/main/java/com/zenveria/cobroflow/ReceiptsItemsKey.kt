/*
 * Adapts an item-based key function to an index lookup into items.
 */
package com.zenveria.cobroflow

class ReceiptsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
