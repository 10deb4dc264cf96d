/*
 * A content-type function that returns null for every argument, so it never supplies a value.
 */
package com.zenveria.cobroflow

object TodayItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(i: Any?): Nothing? = null
}
