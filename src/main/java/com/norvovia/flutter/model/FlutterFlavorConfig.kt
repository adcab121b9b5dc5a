package com.norvovia.flutter.model

/**
 * The build flavour and service hosts the Flutter side works with, in the order
 * FlutterFlavorConfigFactory gives them.
 */
data class FlutterFlavorConfig(
    val flavor: String,
    val buildType: String,
    val applicationId: String,
    val versionName: String,
    val debug: Boolean,
    val storagePrefix: String,
    val liveApiUrl: String,
    val sliderCaptchaUrl: String,
    val partnerWxUrl: String,
    val upgradeUrl: String,
    val gatewayUrl: String,
    val authUrl: String,
    val liveLiveApiUrl: String,
    val wxUrl: String,
    val wxShareUrl: String,
    val cptApiUrl: String,
    val shopUrl: String,
    val scrmUrl: String,
    val zhiboApiUrl: String,
    val liveGatewayUrl: String,
    val playUrl: String,
    val playbackUrl: String,
    val billUrl: String,
    val partnerInterfaceUrl: String,
    val yxApiUrl: String,
    val liveWebHomeUrl: String,
    val ypGatewayUrl: String,
    val appScheme: String,
    val chatWebUrl: String
)
