package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu
import com.norvovia.flutter.navigation.FlutterPageSpecs
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each new menu list: keeps the tab names it offers and pre-adds the Flutter mall page.
 */
internal class MenusStep(private val helper: HomeBottomMenuHelper) : FlowCollector<List<MainBottomMenu>> {
    override suspend fun emit(value: List<MainBottomMenu>) {
        HomeBottomMenuHelper.availableTabNames = value.mapNotNull(helper::tabNameOf).toSet()
        val mallEngineId = FlutterPageSpecs.homeSortList(helper.zbId().orEmpty(), showBack = false).fragmentEngineId()
        helper.preAddMallFlutterFragmentIfNeeded(value, mallEngineId)
    }
}
