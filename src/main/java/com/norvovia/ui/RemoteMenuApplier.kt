package com.norvovia.ui

import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.utils.ColorUtils
import concurrency.CoroutineChecks
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the cached colour and menus while the request is still the current one. Gives false, and
 * so stops the pipeline, once it is not.
 */
internal class RemoteMenuApplier(
    private val scope: CoroutineScope,
    private val helper: HomeBottomMenuHelper,
    private val sourceId: String,
    private val accountKey: String
) : suspend (Pair<String?, List<RemoteMainBottomMenu>>) -> Boolean {
    override suspend fun invoke(pair: Pair<String?, List<RemoteMainBottomMenu>>): Boolean {
        CoroutineChecks.ensureActive(scope.coroutineContext)
        if (!MenuRequestGuard.isStillValid(sourceId, helper, accountKey)) return false
        val (color, menus) = pair
        if (!color.isNullOrEmpty()) {
            helper.mRemoteThemeColorState.value = ColorUtils.parseColor(color, HomeBottomMenuHelper.DEFAULT_THEME_COLOR)
        }
        if (menus.isNotEmpty() && helper.mMenusFlow.value != menus) {
            val selectedId = (helper.mCurrentMenuState.value as? RemoteMainBottomMenu)?.id
            helper.mMenusFlow.value = menus
            helper.mCurrentMenuState.value = menus.firstOrNull { it.id == selectedId } ?: menus.first()
        }
        return true
    }
}
