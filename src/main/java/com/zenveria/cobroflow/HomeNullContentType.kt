/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.zenveria.cobroflow

object HomeNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
