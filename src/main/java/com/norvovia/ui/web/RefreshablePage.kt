package com.norvovia.ui.web

/**
 * A page that can load its content again; an empty url reloads the current one.
 */
interface RefreshablePage {
    fun refresh(url: String)
}
