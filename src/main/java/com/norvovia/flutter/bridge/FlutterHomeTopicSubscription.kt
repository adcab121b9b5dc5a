package com.norvovia.flutter.bridge

/**
 * A Flutter page asks to follow ([subscribe]) or leave a topic.
 */
data class FlutterHomeTopicSubscriptionRequest(val topicId: String, val subscribe: Boolean)

/**
 * The answer: whether it was done, and whether the topic is now followed.
 */
data class FlutterHomeTopicSubscriptionResult(val topicId: String, val success: Boolean, val subscribed: Boolean)
