/*
 * Maps one push alert subscription to and from JSON through Gson, with every field optional.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker
import com.google.gson.annotations.SerializedName

/**
 * When reading, Gson accepts either the capitalized or the camelCase key for each property, and it
 * always writes the capitalized one. A key that is absent from the JSON leaves its property null.
 */
@Marker data class JSONSubscription(@SerializedName(value = "AlertKey", alternate = ["alertKey"]) var alertKey:String?, @SerializedName(value = "AlertTypes", alternate = ["alertTypes"]) var alertTypes:Int?, @SerializedName(value = "GlobalAlert", alternate = ["globalAlert"]) var globalAlert:Int?, @SerializedName(value = "PreMatchFixtureId", alternate = ["preMatchFixtureId"]) var preMatchFixtureId:Int?, @SerializedName(value = "InPlayFixtureId", alternate = ["inPlayFixtureId"]) var inPlayFixtureId:Int?, @SerializedName(value = "TeamId", alternate = ["teamId"]) var teamId: Int?, @SerializedName(value = "TeamName", alternate = ["teamName"]) var teamName:String?, @SerializedName(value = "TeamType", alternate = ["teamType"]) var teamType: Int?)
