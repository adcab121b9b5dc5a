/*
 * Resolves colour resources to ARGB ints through the application context, so callers need no
 * Context.
 */
package com.norvovia.utils

import core.AppContext
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ResourceColors {
    fun get(@ColorRes colorRes: Int): Int = ContextCompat.getColor(AppContext.get(), colorRes)
}
