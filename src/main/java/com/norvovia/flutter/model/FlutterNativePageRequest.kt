package com.norvovia.flutter.model

/**
 * A Flutter page's request to open a native page: the activity's class name and its string
 * extras.
 */
data class FlutterNativePageRequest(val page: String, val arguments: Map<String, String> = emptyMap())
