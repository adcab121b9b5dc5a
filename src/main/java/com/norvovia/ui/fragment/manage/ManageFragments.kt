/*
 * Declares five management-area pages that add nothing of their own to NamedPageFragment.
 */
package com.norvovia.ui.fragment.manage

import com.norvovia.ui.fragment.NamedPageFragment

class ManageHomeFragment : NamedPageFragment()

class ManageWorkbenchFragment : NamedPageFragment()

class ManageMeFragment : NamedPageFragment()

class ManageBusinessFragment : NamedPageFragment()

class ManageIntroductionFragment : NamedPageFragment()
