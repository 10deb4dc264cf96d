/*
 * Returns null for every argument, so it never supplies a value.
 */
package com.zenveria.cobroflow

object TodayItemNullKey : (Any?) -> Void? {
    override fun invoke(i: Any?): Void? = null
}
