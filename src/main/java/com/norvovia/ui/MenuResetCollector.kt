package com.norvovia.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * On a session change the menu pages of the old session are removed and the menu loads anew.
 */
internal class MenuResetCollector(private val helper: HomeBottomMenuHelper) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        helper.clearAllFragment()
        helper.mCurrentMenuState.value = null
        helper.mMenusFlow.value = emptyList()
        helper.updateBottomMenu()
    }
}
