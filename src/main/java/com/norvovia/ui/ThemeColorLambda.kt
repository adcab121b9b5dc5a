package com.norvovia.ui

import androidx.compose.ui.graphics.Color
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.utils.ColorUtils
import com.norvovia.utils.SiteInfoDataStore
import concurrency.CoroutineChecks
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the theme color from the server and, when it differs from the
 * cached one, stores it and applies it to the theme color state.
 */
internal class ThemeColorLambda(
    private val helper: HomeBottomMenuHelper,
    private val scope: CoroutineScope,
    private val sourceId: String,
    private val accountKey: String
) : suspend (Pair<String?, List<RemoteMainBottomMenu>>) -> Unit {
    override suspend operator fun invoke(pair: Pair<String?, List<RemoteMainBottomMenu>>) {
        val result = helper.getServerThemeColor()
        // The fetch suspends, so cancellation and request validity are checked before any write.
        CoroutineChecks.ensureActive(scope.coroutineContext)
        if (MenuRequestGuard.isStillValid(sourceId, helper, accountKey)) {
            // A null or empty result, or one equal to the cached color in pair.first, leaves
            // storage and state unchanged.
            if (!result.isNullOrEmpty() && result != pair.first) {
                SiteInfoDataStore.saveThemeColor(result)
                helper.mRemoteThemeColorState.value = ColorUtils.parseColor(
                    result,
                    HomeBottomMenuHelper.DEFAULT_THEME_COLOR
                )
            }
        }
    }
}
