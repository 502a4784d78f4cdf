package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker

/**
 * Every field is nullable, so each one may be null when read.
 */
@Marker data class JSONSubscription( var AlertKey:String?, var AlertTypes:Int?, var GlobalAlert:Int?, var PreMatchFixtureId:Int?, var InPlayFixtureId:Int?, var TeamId: Int?,var TeamName:String?, var TeamType: Int?)
