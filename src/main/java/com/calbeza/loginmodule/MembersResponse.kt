/*
 * Carries the values of a members response in a mutable data class whose properties are all
 * nullable, so readers must handle null for every field.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.Marker

/**
 * No property has a default, so the constructor needs all thirty-one arguments, even when they are
 * null. The generated equals, hashCode and copy use every field, so reassigning one changes the
 * hashCode.
 */
@Marker
data class MembersResponse(
    var countryCode: String?,
    var notificationsActive: Boolean?,
    var sessionCookieExpires: String?,
    var sessionId: String?,
    var standardAtTkn: String?,
    var alternateAtTkn: String?,
    var standardAtTknExpires: String?,
    var alternateAtTknExpires: String?,
    var deviceId: String?,
    var noPinSet: Boolean?,
    var exceededAttempts: Boolean?,
    var notificationsRequired: Boolean?,
    var kyc: Boolean?,
    var secondaryAuth: String?,
    var authenticationStatus: String?,
    var txtdbID: String?,
    var txtIT: String?,
    var txtLH: String?,
    var txtLHV2: String?,
    var txtLS: String?,
    var txtLUN: String?,
    var txtSA: String?,
    var txtSTKN: String?,
    var txtTS: String?,
    var uqid: String?,
    var authenticationMethodNotAllowed: Boolean?,
    var appStatus: String?,
    var redirectURL: String?,
    var scriptVersion: String?,
    var txtGSIDUrl: String?,
    var txtGSISIDH: String?
)
