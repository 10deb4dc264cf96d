/*
 * Content-type function that maps every item to null, ignoring its argument.
 */
package com.zenveria.cobroflow

class InspectorItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
