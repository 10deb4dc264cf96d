/*
 * Holds one payment record; accountId, reference and bank may be null, and confirmed starts false.
 */
package com.zenveria.cobroflow

data class Payment(
    val id: String = "", val accountId: String? = null, val amount: Double = 0.0,
    val date: String = "", val reference: String? = null, val bank: String? = null,
    val confirmed: Boolean = false,
)
