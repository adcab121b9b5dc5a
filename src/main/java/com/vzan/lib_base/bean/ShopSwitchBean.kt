/*
 * Holds the shop id that the saved selected-shop JSON decodes into.
 */
package com.vzan.lib_base.bean

data class ShopSwitchBean(val id: String)
