/*
 * Adapts an item-based content-type function to an index lookup into items.
 */
package com.zenveria.cobroflow

class ReceiptsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
