/*
 * Plain record of one event, where only kind and at are required.
 */
package com.zenveria.cobroflow

data class Event(
    val kind: String,
    val at: String,
    val intent: String? = null,
    val summary: String? = null,
    val amount: Double? = null,
    val source: String? = null
)
