/*
 * The Gson-read answer of ZbApi.getIntegralBasic; title stays null when the JSON lacks it.
 */
package com.norvovia.bean

data class IntegralBasicBean(val title: String? = null)
