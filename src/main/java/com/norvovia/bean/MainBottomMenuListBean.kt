/*
 * The menu answer from ZbApi.getMainBottomMenu; menus is null when the JSON has none.
 */
package com.norvovia.bean

data class MainBottomMenuListBean(val menus: List<RemoteMainBottomMenu>? = null)
