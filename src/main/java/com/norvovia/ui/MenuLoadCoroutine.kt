package com.norvovia.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the shop's decorated (remote) menu when [isOn], else the app's local one.
 */
internal class MenuLoadCoroutine(
    private val isOn: Boolean,
    private val helper: HomeBottomMenuHelper
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isOn) helper.updateRemoteBottomMenu() else helper.updateLocalBottomMenu()
    }
}
