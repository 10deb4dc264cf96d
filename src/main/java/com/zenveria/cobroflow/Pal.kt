package com.zenveria.cobroflow

import androidx.compose.ui.graphics.Color

// ─── Tema: paleta de colores de la interfaz ───
data class Pal(
    val bg: Color,
    val card: Color,
    val soft: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val brand: Color,
    val onBrand: Color,
    val red: Color, val redSoft: Color,
    val green: Color, val greenSoft: Color,
    val amber: Color, val amberSoft: Color,
    val cloud: Color, val cloudSoft: Color,
    val hero: Color,
)
