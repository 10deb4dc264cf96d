/*
 * Pairs a date string with a phrase that defaults to empty.
 */
package com.zenveria.cobroflow

data class Promise(val date: String, val phrase: String = "")
