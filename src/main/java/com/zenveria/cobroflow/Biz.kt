package com.zenveria.cobroflow

/** Datos del negocio. */
data class Biz(val name: String = "", val owner: String = "", val bank: String = "", val tone: String = "amable")
