/*
 * Holds the strings the app uses to address JavaScript callbacks, one per enum constant, exposed
 * through callbackName. Every string but OddsType's indexes the nativeAppCallBacks object with a
 * module-qualified key. Each is written as a complete bracketed expression rather than a bare key.
 * Constants are grouped by module. Several modules expose similar betslip and streaming callbacks
 * under different key spellings, so each constant must be picked by its exact string.
 */
package com.calbeza.gen6.ui

/**
 * callbackName is the whole expression, brackets and quotes included, so it can be used as written
 * with no further wrapping.
 */
enum class NativeCallback(val callbackName: String) {

    BetslipHide("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslip_hide\"]"),
    BetslipShow("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslip_show\"]"),
    BetslipUpdated("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslip_updated\"]"),

    /**
     * EdotBetslipHide and EditBetslipShow point at ns_editbetmodule_app, while BetslipHide and
     * BetslipShow above use the same key names under ns_betsliploadermodule_app.
     */
    EdotBetslipHide("nativeAppCallBacks[\"ns_editbetmodule_app.betslip_hide\"]"),
    EditBetslipShow("nativeAppCallBacks[\"ns_editbetmodule_app.betslip_show\"]"),
    BetslipPositionFromApp("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslip_positionfromapp\"]"),
    BetslipBuildFromCache("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslip_buildfromcache\"]"),
    RestoreEditBetState("nativeAppCallBacks[\"ns_appconsolemodule_app.restoreEditBetState\"]"),
    OpenCard("nativeAppCallBacks[\"ns_appconsolemodule_app.openCardCallback\"]"),

    RefreshHandler("nativeAppCallBacks[\"ns_appconsolemodule_app.refreshHandler\"]"),
    ReconnectPush("nativeAppCallBacks[\"ns_appconsolemodule_app.reconnectPush\"]"),
    PreloadSubscriptions("nativeAppCallBacks[\"ns_appconsolemodule_app.preloadSubscriptions\"]"),
    PushContext("nativeAppCallBacks[\"ns_appconsolemodule_app.pushContext\"]"),
    PublicSubscribe("nativeAppCallBacks[\"ns_appconsolemodule_app.publicSubscribeCallback\"]"),
    PrivateSubscribe("nativeAppCallBacks[\"ns_appconsolemodule_app.privateSubscribeCallback\"]"),

    /**
     * Unlike the rest, this string is not a nativeAppCallBacks entry but a dotted path starting at
     * Locator.
     */
    OddsType("Locator.user.setOddsTypeId"),

    // Push notification callbacks to JS...
    PushNotificationsSetDeviceId("nativeAppCallBacks[\"ns_matchalertslib_app.set_device_id\"]"),
    /**
     * Its key is the same string as NativeEvent.MatchAlertsUpdated's eventName.
     */
    PushNotificationsAlertsUpdated("nativeAppCallBacks[\"ns_matchalertsmodule_app.alerts_updated\"]"),
    PushNotificationsPermission("nativeAppCallBacks[\"ns_pushnotificationsmodule_app.permission\"]"),

    TwilioDisconnected("nativeAppCallBacks[\"ns_betcallmodule_app.disconnected\"]"),
    TwilioConnected("nativeAppCallBacks[\"ns_betcallmodule_app.connected\"]"),

    ShowRealityCheck("nativeAppCallBacks[\"ns_appconsolemodule_app.showRealityCheck\"]"),
    ShowInactivityAlert("nativeAppCallBacks[\"ns_appconsolemodule_app.showInactivityAlert\"]"),

    SetCCRMOfferStatus("nativeAppCallBacks[\"ns_appconsolemodule_app.setCCRMOfferStatus\"]"),
    GeoComplyResponse("nativeAppCallBacks[\"ns_geocomplynativemodule_app.geocomply_response\"]"),
    SetPlatformID("nativeAppCallBacks[\"ns_appconsolemodule_app.setPlatformID\"]"),

    AppConsoleModuleWatchedPropertyChanged("nativeAppCallBacks[\"ns_appconsolemodule_app.watchedPropertyChanged\"]"),
    SetMargin("nativeAppCallBacks[\"ns_appconsolemodule_app.setMargin\"]"),

    /**
     * These three use ns_appconsolemodule_app keys, while the BetslipWebView_ entries below reach
     * ns_betsliploadermodule_app with different spellings, such as betslipAddBet instead of
     * betslipBetAdded.
     */
    BetslipBetAdded("nativeAppCallBacks[\"ns_appconsolemodule_app.betslipBetAdded\"]"),
    BetslipBetRemoved("nativeAppCallBacks[\"ns_appconsolemodule_app.betslipBetRemoved\"]"),
    BetslipRemoveAll("nativeAppCallBacks[\"ns_appconsolemodule_app.betslipRemoveAll\"]"),

    BetslipWebView_BetslipBetAdded("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipAddBet\"]"),
    BetslipWebView_BetslipBetRemoved("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipRemoveBet\"]"),
    BetslipWebView_BetslipRemoveAllBets("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipRemoveAllBets\"]"),
    /**
     * Distinct from BetslipHide and BetslipShow above: same module, but camelCase keys instead of
     * snake_case ones.
     */
    BetslipWebView_BetslipHide("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipHide\"]"),
    BetslipWebView_BetslipShow("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipShow\"]"),

    BetslipWebview_StreamingBetslipSetup("nativeAppCallBacks[\"ns_betsliploadermodule_app.videoBetslipSetup\"]"),
    BetslipWebview_StreamingBetslipRemove("nativeAppCallBacks[\"ns_betsliploadermodule_app.videoBetslipRemove\"]"),
    BetslipWebView_BetslipMinimise("nativeAppCallBacks[\"ns_betsliploadermodule_app.betslipMinimise\"]"),

    BetslipSkipConfirm_UpdateValue("nativeAppCallBacks[\"ns_betslipskipconfirmbetmodule_app.updateValue\"]"),

    /**
     * These four target ns_mediaplayercorelib_app, and NativeEvent has entries with matching key
     * names under ns_betsliploadermodule_app.
     */
    StreamingDisableCloseFullscreenButton("nativeAppCallBacks[\"ns_mediaplayercorelib_app.disableCloseFullscreenButton\"]"),
    StreamingEnableCloseFullscreenButton("nativeAppCallBacks[\"ns_mediaplayercorelib_app.enableCloseFullscreenButton\"]"),
    StreamingShowStreamingMarkets("nativeAppCallBacks[\"ns_mediaplayercorelib_app.showStreamingMarkets\"]"),
    StreamingHideStreamingMarkets("nativeAppCallBacks[\"ns_mediaplayercorelib_app.hideStreamingMarkets\"]"),

    LoaderResponse("nativeAppCallBacks[\"ns_appconsolemodule_app.loaderResponse\"]"),

    FavouritesUpdate("nativeAppCallBacks[\"ns_favouriteslib_app.favouritesUpdate\"]"),

    GeoLocationChanged("nativeAppCallBacks[\"ns_geocodingmodule_app.geoLocationChanged\"]"),
    StatePopupAccepted("nativeAppCallBacks[\"ns_geocodingmodule_app.statePopupAccepted\"]"),
    /**
     * The semicolon closes the constant list, and the enum adds no members beyond callbackName.
     */
    StatePopupDeclined("nativeAppCallBacks[\"ns_geocodingmodule_app.statePopupDeclined\"]");
}
