package com.norvovia.bean

import androidx.fragment.app.Fragment

/**
 * A tab of the home bottom menu. Its page is made on first use of [fragment] and kept; it takes
 * no part in equality and is never written to JSON.
 */
sealed class MainBottomMenu {
    @Transient
    private var mFragment: Fragment? = null

    val fragment: Fragment?
        get() = mFragment ?: createFragment().also { mFragment = it }

    /**
     * The page made so far, without making one.
     */
    fun currentFragment(): Fragment? = mFragment

    fun setMFragment(fragment: Fragment?) {
        mFragment = fragment
    }

    protected abstract fun createFragment(): Fragment?
}
