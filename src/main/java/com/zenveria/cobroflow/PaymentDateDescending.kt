/*
 * Orders payments newest first by swapping the arguments to compareValues on date.
 */
package com.zenveria.cobroflow

class PaymentDateDescending : Comparator<Payment> {
    override fun compare(a: Payment, b: Payment): Int = compareValues(b.date, a.date)
}
