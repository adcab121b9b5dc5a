package com.norvovia.ui.web.tbs

import com.norvovia.ui.web.BaseWebViewFragment

/**
 * The web page tab on the X5 (TBS) engine, which this build does not have: it shows the page in
 * the system WebView.
 */
open class BaseTbsWebViewFragment : BaseWebViewFragment()
