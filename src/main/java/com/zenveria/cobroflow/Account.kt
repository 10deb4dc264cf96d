package com.zenveria.cobroflow

/** Una cuenta por cobrar: cliente + factura + montos + ciclo + histórico. */
data class Account(
    val id: String = "", val customer: String = "", val phone: String? = null,
    val invoice: String? = null, val amount: Double = 0.0, val paid: Double = 0.0,
    val issued: String? = null, val due: String? = null,
    val promise: Promise? = null, val promisesBroken: Int = 0,
    val disputed: Boolean = false, val optOut: Boolean = false,
    val lastContact: String? = null, val contacts: Int = 0,
    val history: List<Event> = emptyList(),
)
