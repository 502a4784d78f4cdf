/*
 * Gives a constant to each incoming message identifier and lets callers turn an identifier string
 * back into its constant. The companion object is a MapLookup built once from a map of eventName
 * to constant, so adding a constant here is enough to make it part of that map. Most identifiers
 * are module-qualified, starting with ns_ and ending their module part in _app before the dot, but
 * a handful are bare words. Identifiers must stay unique, because the map keeps only one constant
 * per string.
 */
package com.calbeza.gen6.ui

import com.calbeza.gen6.util.MapLookup

/**
 * eventName is used as the map key exactly as written, case included, so a lookup string must
 * match it character for character.
 */
enum class NativeEvent(val eventName: String) {

    Console("ns_appconsolemodule_app.console"),
    ReportJSError("ns_appconsolemodule_app.reportJSError"),
    /**
     * This and the next six identifiers, up to callbackRegistration, have no module prefix, unlike
     * the entries around them.
     */
    Members("members"),
    Extra("extra"),
    Gaming("gaming"),
    PageBlocked("pageblocked"),
    SportsConfig("sportsconfig"),
    WebsiteConfig("websiteconfig"),
    CallbackRegistration("callbackRegistration"),
    /**
     * Subscribe, unsubscribe and send come as a public set and a private set, and NativeCallback
     * has PublicSubscribe and PrivateSubscribe entries in this same module.
     */
    PublicPushSubscribe("ns_appconsolemodule_app.public_subscribe"),
    PublicPushUnsubscribe("ns_appconsolemodule_app.public_unsubscribe"),
    PublicPushSend("ns_appconsolemodule_app.public_send"),
    PrivatePushSubscribe("ns_appconsolemodule_app.private_subscribe"),
    PrivatePushUnsubscribe("ns_appconsolemodule_app.private_unsubscribe"),
    PrivatePushSend("ns_appconsolemodule_app.private_send"),
    PullDataProcessorSubscribe("ns_appconsolemodule_app.pull_subscribe"),
    PullDataProcessorCancelSubscribe("ns_appconsolemodule_app.pull_cancelsubscribe"),
    PageRenderEnd("ns_appconsolemodule_app.pagerender_end"),
    PageRenderPreLoad("ns_appconsolemodule_app.pagerender_preload"),
    /**
     * Snake_case key, while BetslipWebView_BetslipPosition further down uses camelCase
     * betslipPosition in the same module, so the two resolve separately.
     */
    BetslipPosition("ns_betsliploadermodule_app.betslip_position"),
    /**
     * Same string as the key inside NativeCallback.PushNotificationsAlertsUpdated.
     */
    MatchAlertsUpdated("ns_matchalertsmodule_app.alerts_updated"),
    MatchAlertsRetrieveSubscriptions("ns_matchalertsmodule_app.retrieve_subscriptions"),
    MatchAlertsDisplayNotificationsDisabled("ns_pushnotificationsmodule_app.display_notifications_disabled"),
    MatchAlertsDisplayNotificationsSelfExcluded("ns_pushnotificationsmodule_app.display_notifications_self_excluded"),
    MatchAlertsAskForPermission("ns_pushnotificationsmodule_app.ask_for_permission"),
    ActivityLimitRemainLoggedIn("ns_activitylimitmodule_app.realityCheckRemainLoggedIn"),
    ActivityLimitLoggedOut("ns_activitylimitmodule_app.realityCheckLoggedOut"),
    InactivityAlertRemainLoggedIn("ns_activitylimitmodule_app.inactivityAlertRemainLoggedIn"),
    InactivityAlertLoggedOut("ns_activitylimitmodule_app.inactivityAlertLoggedOut"),
    SessionExpired("ns_appconsolemodule_app.sessionExpired"),
    OpenExternalCard("ns_appconsolemodule_app.openExternalCard"),
    LaunchLogin("ns_loginlib_app.launchLogin"),
    LaunchQuickDeposit("ns_appconsolemodule_app.launchQuickDeposit"),
    LastLoginAvailable("ns_appconsolemodule_app.lastLoginAvailable"),
    SiteSearchIsSchemeSupported("ns_sitesearchmodule_app.isSchemeSupported"),
    GeoComplyRequest("ns_geocomplynativemodule_app.geocomply_request"),
    DisplayStateChangedPopup("ns_geocodingmodule_app.displayStateChangedPopup"),
    LogoutAndDomainRedirect("ns_geocodingmodule_app.logoutAndDomainRedirect"),
    /**
     * Differs from LogoutAndDomainRedirect by module and suffix, so each resolves to its own
     * constant.
     */
    LogoutAndDomainRedirectMembers("ns_pushmessagelib_app.logoutAndDomainRedirectMembers"),
    SiteSearchNavigateToSports("ns_sitesearchmodule_app.navigateToSports"),
    EditBetsPosition("ns_editbetmodule_app.editbet_position"),
    EditBetsState("ns_editbetmodule_app.editbet_cache_state"),
    Cheese("ns_appconsolemodule_app.cheese"),
    BetCallToggleSpeaker("ns_betcallmodule_app.toggleSpeaker"),
    BetCallIsSpeakerOn("ns_betcallmodule_app.isSpeakerOn"),
    BetCallCall("ns_betcallmodule_app.call"),
    BetCallEndCall("ns_betcallmodule_app.endCall"),
    InPlayFixtureNotFound("ns_inplayeventviewmodule_app.inplayFixtureNotFound"),
    NavigateFromHomeToInplay("ns_homepageinplaymodule_app.navigateFromHomeToInplay"),
    ClassificationRibbonNavigateToSports("ns_classificationribbonmodule_app.navigateToSports"),
    SpecialEventsNavigateToInPlay("ns_specialeventsmodule_app.navigateToInplay"),
    SpecialEventsNavigationToSports("ns_specialeventsmodule_app.navigateToSportsSplash"),
    NavigateToSportsSplash("ns_promobannerslhsmodule_app.navigateToSportsSplash"),
    BalanceChanged("ns_appconsolemodule_app.balanceChanged"),
    BettingBannerAvailable("ns_bettingbannersmodule_app.bettingbanneravailable"),
    FeatureFixturePodAvailableIPPG("ns_stylingfeaturedfixturemodule_app.featurefixturepodavailableippg"),
    FeatureFixturePodAvailableHomePage("ns_featuredfixturehomemodule_app.featurefixturepodavailablehomepage"),
    RenderMembersActivityAlert("ns_activitylimitmodule_app.renderMembersActivityAlert"),
    RenderMembersNotification("ns_webconsolelib_app.renderMembersNotification"),
    InPlayLauncherLateralSwitcherSupported("ns_homepageinplaymodule_app.inPlayLauncherLateralSwitcherSupported"),

    /**
     * NativeCallback.AppConsoleModuleWatchedPropertyChanged sits in the same module as these two.
     */
    AppConsoleModuleSetProperty("ns_appconsolemodule_app.setProperty"),
    AppConsoleModuleWatchProperty("ns_appconsolemodule_app.watchProperty"),
    /**
     * These five betslip identifiers live in ns_appconsolemodule_app, and the BetslipWebView_ ones
     * below live in ns_betsliploadermodule_app.
     */
    BetslipAddBet("ns_appconsolemodule_app.betslipAddBet"),
    BetslipRemoveBet("ns_appconsolemodule_app.betslipRemoveBet"),
    BetslipRemoveAllBets("ns_appconsolemodule_app.betslipRemoveAllBets"),
    BetslipShow("ns_appconsolemodule_app.betslipShow"),
    BetslipHide("ns_appconsolemodule_app.betslipHide"),
    BetslipWebView_BetslipPosition("ns_betsliploadermodule_app.betslipPosition"),
    BetslipWebView_BetslipBetAdded("ns_betsliploadermodule_app.betslipBetAdded"),
    BetslipWebView_BetslipBetRemoved("ns_betsliploadermodule_app.betslipBetRemoved"),
    BetslipWebView_BetslipState("ns_betsliploadermodule_app.betslipState"),
    BetslipSkipConfirm_ValueChanged("ns_betslipskipconfirmbetmodule_app.valueChanged"),
    SupportsInPlayFavourites("ns_favouriteslib_app.supportsInPlayFavourites"),
    FavouritesChanged("ns_favouriteslib_app.favouritesChanged"),
    SortOrderChanged("ns_overviewstatsmodule_app.sortOrderChanged"),
    SupportsGeoComplyStateManager("ns_geocomplynativemodule_app.supportsGeoComplyStateManager"),
    AppConsoleModuleHaptic("ns_appconsolemodule_app.haptic"),
    LoaderRequest("ns_appconsolemodule_app.loaderRequest"),
    ShareReferralCode("ns_promobannerslhsmodule_app.shareReferralCode"),

    /**
     * Media player identifiers: videoBetslipSetup and videoBetslipRemove also appear as
     * NativeCallback keys, but under ns_betsliploadermodule_app.
     */
    MediaPlayerCoreLibVideoBetLaunch("ns_mediaplayercorelib_app.videoBetLaunch"),
    MediaPlayerCoreLibVideoBetslipRemove("ns_mediaplayercorelib_app.videoBetslipRemove"),
    MediaPlayerCoreLibVideoBetFullScreenViewerSupported("ns_mediaplayercorelib_app.videoBetFullScreenViewerSupported"),
    MediaPlayerCoreLibVideoBetslipSetup("ns_mediaplayercorelib_app.videoBetslipSetup"),

    /**
     * These mirror NativeCallback's Streaming entries, with the same key names but under
     * ns_betsliploadermodule_app instead of ns_mediaplayercorelib_app.
     */
    BetslipWebView_DisableCloseFullscreenButton("ns_betsliploadermodule_app.disableCloseFullscreenButton"),
    BetslipWebView_EnableCloseFullscreenButton("ns_betsliploadermodule_app.enableCloseFullscreenButton"),
    BetslipWebView_ShowStreamingMarkets("ns_betsliploadermodule_app.showStreamingMarkets"),
    BetslipWebView_HideStreamingMarkets("ns_betsliploadermodule_app.hideStreamingMarkets");

    /**
     * values() lists the constants in declaration order, and associateBy keys each by eventName.
     * If two shared a string, the later one would replace the earlier in the map. For example,
     * "members" maps to Members.
     */
    companion object: MapLookup<String, NativeEvent>(
        values().associateBy { it.eventName }
    )
}
