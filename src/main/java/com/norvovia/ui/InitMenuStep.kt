package com.norvovia.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Each combined session value asks for a forced update of the menu, with the value as its tag.
 */
internal class InitMenuStep(private val helper: HomeBottomMenuHelper) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        val flow = HomeBottomMenuHelper.HomeBottomMenuHelperForcedUpdateFlow
        // The shared flow keeps nothing for later: wait until the helper listens to it.
        flow.subscriptionCount.first { it > 0 }
        flow.emit(value)
    }
}
