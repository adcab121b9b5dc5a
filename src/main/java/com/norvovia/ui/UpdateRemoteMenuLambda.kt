package com.norvovia.ui

import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.utils.DoMainHostUtils
import concurrency.CoroutineChecks
import io.flutter.embedding.android.FlutterFragment
import kotlinx.coroutines.CoroutineScope

/**
 * When the selected item is a remote menu shown in a FlutterFragment, waits for
 * the Flutter engine and preloads the matching page (type 1 / 27). Then fetches
 * the remote menus and pushes changes into the menus flow and the current menu state.
 */
internal class UpdateRemoteMenuLambda(
    private val helper: HomeBottomMenuHelper,
    private val scope: CoroutineScope,
    private val sourceId: String,
    private val accountKey: String
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val current = helper.mCurrentMenuState.value
        if (current is RemoteMainBottomMenu) {
            val fragment = current.currentFragment()
            if (fragment is FlutterFragment) {
                FlutterEngineManager.awaitInitialization()
                // The engine wait suspends, so cancellation and whether this request is still
                // current are both rechecked before preloading.
                CoroutineChecks.ensureActive(scope.coroutineContext)
                if (MenuRequestGuard.isStillValid(sourceId, helper, accountKey)) {
                    when (current.type) {
                        "1" -> FlutterEngineManager.preloadHome(sourceId)
                        "27" -> FlutterEngineManager.preloadSortListHome(sourceId)
                    }
                }
            }
        }
        // The same checks follow this fetch, so a request replaced while waiting never writes
        // menus or selection.
        val remote = helper.getServerRemoteMenuInfo()
        CoroutineChecks.ensureActive(scope.coroutineContext)
        if (!MenuRequestGuard.isStillValid(sourceId, helper, accountKey) || remote == null) return
        // A null filter result becomes an empty list, which still differs from a non-empty flow
        // value and clears the selection to null below.
        val filteredMenus = RemoteMainBottomMenu.filterMenu(remote.menus) ?: emptyList()
        RemoteMainBottomMenu.checkConfigLink(DoMainHostUtils.getDoMain(), filteredMenus)
        // Cache and state are written only when the filtered list changed, so an identical fetch
        // leaves the selection untouched.
        if (helper.mMenusFlow.value != filteredMenus) {
            helper.saveRemoteMenuDataCache(filteredMenus)
            // Keep the previously selected menu if it is still present, else fall back to the first one
            val selectedId = (helper.mCurrentMenuState.value as? RemoteMainBottomMenu)?.id
            helper.mMenusFlow.value = filteredMenus
            helper.mCurrentMenuState.value = filteredMenus.firstOrNull { it.id == selectedId }
                ?: filteredMenus.firstOrNull()
        }
    }
}
