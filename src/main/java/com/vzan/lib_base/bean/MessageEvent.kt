package com.vzan.lib_base.bean

/**
 * An EventBus message: [code] says what it is about, [data] carries its value.
 */
class MessageEvent<T>(val code: Int, val data: T)
