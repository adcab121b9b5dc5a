package com.norvovia.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * A tag not seen before is kept and reloads the menu; the same tag again does nothing.
 */
internal class ForcedUpdateStep(private val helper: HomeBottomMenuHelper) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value == HomeBottomMenuHelper.mForcedUpdateOldTAG) return
        HomeBottomMenuHelper.mForcedUpdateOldTAG = value
        helper.updateBottomMenu()
    }
}
