/*
 * Three native tab pages share one base that shows a centred label with the class name.
 * LocalMainBottomMenu and RemoteMainBottomMenu create them.
 */
package com.norvovia.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * A page whose content lies outside this code: it shows its name.
 */
open class NamedPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // The this@NamedPageFragment label is needed because inside apply, javaClass would be
            // the TextView's class.
            text = this@NamedPageFragment.javaClass.simpleName
            gravity = Gravity.CENTER
        }
}

class NativeHomeFragment : NamedPageFragment()

class MallMainFragment : NamedPageFragment()

class NativeMineFragment : NamedPageFragment()
