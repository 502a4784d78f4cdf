/*
 * Holds a speaker-state query outcome: success flag, error code, message and the state itself.
 */
package com.calbeza.twiliomodule

/**
 * Defaults describe success; isOn is mutable and stays null until assigned.
 */
data class TwilioIsSpeakerOnResponse(val result: Boolean = true,
                                     val errorCode: Int = 0,
                                     val message: String = "OK",
                                     var isOn: Boolean? = null)
