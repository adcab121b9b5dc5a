package core

import com.vzan.lib_base.bean.ShopSwitchBean
import kotlinx.coroutines.flow.StateFlow

/**
 * The shop side of the saved session (see SessionStore).
 */
object ShopSessionStore {
    data class BottomNaviSetting(val openDecoration: Boolean = false)

    fun zbId(): String? = SessionStore.value("zb_id")

    /**
     * The selected shop, saved as JSON, e.g. {"id":"12"}.
     */
    fun getSelectedShop(): ShopSwitchBean? =
        SessionStore.value("selected_shop")?.let { JsonUtils.gson().fromJson(it, ShopSwitchBean::class.java) }

    fun getPreselectedShopId(): String? = SessionStore.value("preselected_shop_id")

    fun zbInfoFlow(): StateFlow<String?> = SessionStore.flowOf("zb_id")

    /**
     * The bottom-navigation setting, saved as JSON, e.g. {"openDecoration":true}.
     */
    fun bottomNaviSettingFlow(): StateFlow<BottomNaviSetting?> = SessionStore.flowOf("bottom_navi_setting") {
        it?.let { json -> JsonUtils.gson().fromJson(json, BottomNaviSetting::class.java) }
    }

    fun shopInfoFlow(): StateFlow<String?> = SessionStore.flowOf("selected_shop")

    fun userInfoFlow(): StateFlow<String?> = SessionStore.flowOf("user_info")
}
