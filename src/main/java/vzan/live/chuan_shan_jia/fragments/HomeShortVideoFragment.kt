/*
 * A home-area page that adds nothing of its own to NamedPageFragment.
 */
package vzan.live.chuan_shan_jia.fragments

import com.norvovia.ui.fragment.NamedPageFragment

class HomeShortVideoFragment : NamedPageFragment()
