/*
 * The palette that Pal describes, and the monospace font for figures and logs.
 */
package com.zenveria.cobroflow

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * The single palette that every composable reads. Each strong colour has a Soft partner, which is
 * used as the background behind it, as in SrcChip.
 */
val palette = Pal(
    bg = Color(0xFFF4F6F8), card = Color.White, soft = Color(0xFFEEF1F4), line = Color(0xFFD9DEE3),
    ink = Color(0xFF1B232B), muted = Color(0xFF5F6B76), brand = Color(0xFF0B6E4F), onBrand = Color.White,
    red = Color(0xFFC62828), redSoft = Color(0xFFFDECEA),
    green = Color(0xFF2E7D32), greenSoft = Color(0xFFE8F5E9),
    amber = Color(0xFFB26A00), amberSoft = Color(0xFFFFF4E0),
    cloud = Color(0xFF1565C0), cloudSoft = Color(0xFFE3F0FD),
    hero = Color(0xFF0B3D2E),
)

/**
 * Used for money, scores, model names and traces.
 */
val mono = FontFamily.Monospace
