/*
 * Shows one web page in a tab. newInstance stores the link in the arguments, and onCreateView
 * builds a bare WebView and loads that link. refresh goes through the same load step, which
 * records the time of each load.
 */
package com.norvovia.ui.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * A tab that shows the web page at its link.
 */
open class BaseWebViewFragment : Fragment(), RefreshablePage {
    /**
     * This is set when the fragment is constructed, so before the first load lastLoadTime reports
     * the creation time.
     */
    private var loadTime = System.currentTimeMillis()

    private val link: String
        get() = arguments?.getString(ARG_LINK).orEmpty()

    /**
     * When the page was last loaded, in System.currentTimeMillis() time.
     */
    fun lastLoadTime(): Long = loadTime

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also { load(it, link) }

    override fun refresh(url: String) {
        (view as? WebView)?.let { load(it, url.ifEmpty { it.url ?: link }) }
    }

    private fun load(webView: WebView, url: String) {
        webView.loadUrl(url)
        loadTime = System.currentTimeMillis()
    }

    companion object {
        private const val ARG_LINK = "link"

        fun newInstance(link: String) = BaseWebViewFragment().apply { arguments = bundleOf(ARG_LINK to link) }
    }
}
