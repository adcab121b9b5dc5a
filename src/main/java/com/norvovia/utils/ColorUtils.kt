package com.norvovia.utils

import androidx.compose.ui.graphics.Color

object ColorUtils {
    /**
     * Reads "#RRGGBB" or "#AARRGGBB" (and the names android.graphics.Color knows); anything else
     * gives [default].
     */
    fun parseColor(text: String?, default: Color): Color =
        runCatching { Color(android.graphics.Color.parseColor(text)) }.getOrDefault(default)
}
