/*
 * Orders payments newest first by swapping the arguments to compareValues on date.
 */
package com.zenveria.cobroflow

class PaymentDateDescending : Comparator<com.zenveria.cobroflow.Payment> {
    override fun compare(a: com.zenveria.cobroflow.Payment, b: com.zenveria.cobroflow.Payment): Int = compareValues(b.date, a.date)
}
