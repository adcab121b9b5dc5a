/*
 * Describes the three built-in bottom tabs and builds each tab's page. createMenuList reads the
 * tab names from string resources through AppContext, so AppContext.init must have run first.
 * Icons and colours stay resource ids for the menu UI to resolve. MainBottomMenu calls
 * createFragment on first use of fragment and caches the result.
 */
package com.norvovia.bean

import core.AppContext
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.norvovia.R
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.fragment.NativeHomeFragment
import com.norvovia.ui.fragment.NativeMineFragment

/**
 * A tab the app has built in, shown when the shop's decorated menu is off.
 */
data class LocalMainBottomMenu(
    val menuType: LocalMenuType,
    val name: String,
    @DrawableRes val iconNormal: Int,
    @DrawableRes val iconSelected: Int,
    @ColorRes val nameColorNormal: Int,
    @ColorRes val nameColorSelected: Int,
    val tag: Long = 0L,
) : MainBottomMenu() {

    enum class LocalMenuType { Home, Mall, Mine }

    /**
     * Each type maps to a new native fragment, and the base class keeps the first one it makes.
     */
    override fun createFragment(): Fragment = when (menuType) {
        LocalMenuType.Home -> NativeHomeFragment()
        LocalMenuType.Mall -> MallMainFragment()
        LocalMenuType.Mine -> NativeMineFragment()
    }

    companion object {
        fun createMenuList(): List<LocalMainBottomMenu> {
            val context = AppContext.get()
            // All three tabs share the same name colours, and tag stays 0.
            fun menu(type: LocalMenuType, name: Int, normal: Int, selected: Int) = LocalMainBottomMenu(
                menuType = type,
                name = context.getString(name),
                iconNormal = normal,
                iconSelected = selected,
                nameColorNormal = R.color.tab_name_normal,
                nameColorSelected = R.color.tab_name_selected,
            )
            return listOf(
                menu(LocalMenuType.Home, R.string.tab_home, R.drawable.ic_tab_home_normal, R.drawable.ic_tab_home_selected),
                menu(LocalMenuType.Mall, R.string.tab_mall, R.drawable.ic_tab_mall_normal, R.drawable.ic_tab_mall_selected),
                menu(LocalMenuType.Mine, R.string.tab_mine, R.drawable.ic_tab_mine_normal, R.drawable.ic_tab_mine_selected),
            )
        }
    }
}
