package com.zenveria.cobroflow

// Devuelve el texto en español si el idioma actual es español; si no, el texto en inglés.
internal fun L(en: String, es: String): String = if (Lang.es) es else en
