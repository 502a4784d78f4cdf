/*
 * Short codes for the actions CounterLogger counts. sendData appends "a" to each code to form its
 * query parameter name, so UsedSwipe is sent as "usa". Two keys sharing a code would therefore
 * send the same parameter name.
 */
package com.calbeza.gen6.util

enum class CounterKey(val value: String) {
    UsedSwipe("us"),
    MyBetsVisited("mv"),
    SearchVisited("xv"),
    HomeVisited("hv"),
    InPlayVisited("iv"),
    SportsVisited("sv"),
    CloseCardByTappingTabBar("ct"),
    QuickDepositHold("qd"),
    PasscodeActivated("pa"),
    BiometricLoginSetup("ta"),
    TappedLoginMB("ml"),
    Backgrounded("bg"),
    Foregrounded("fg"),
    MemoryWarningForeground("mw"),
    MemoryWarningBackground("mb"),
    Terminated("tm"),
    RequestProxied("rp"),
    RibbonAccessed("ra"),
    SportsHold("sh"),
    InPlayHold("ih"),
    InPlayFavourite("if"),
    MyBetsHold("mh"),
    SearchHold("se"),
    PoisonBalance("pb"),
    InstantGames("ig"),
    BackButton("bk")
}
