/*
 * Forwards call control to the shared TwilioCallManager instance, storing each completion in the
 * manager's callback fields before the action starts. The facade keeps no state beyond its single
 * companion instance.
 */
package com.calbeza.twiliomodule

class TwilioFacade {

    companion object {
        private val INSTANCE = TwilioFacade()

        fun getInstance(): TwilioFacade {
            return INSTANCE
        }
    }

    fun connect(number: String, token: String, completion: (TwilioBaseResponse) -> Unit) {
        TwilioCallManager.instance.connectCallback = completion
        TwilioCallManager.instance.startCall(number, token)
    }

    fun hangUp(completion: (TwilioBaseResponse) -> Unit) {
        TwilioCallManager.instance.disconnectCallback = completion
        TwilioCallManager.instance.endCall()
    }

    fun checkAvailability(completion: (Boolean) -> Unit) {
        // A null speaker state is reported as available.
        TwilioCallManager.instance.querySpeakerState { response ->
            completion(response.isOn ?: true)
        }
    }

    fun setListener(completion: (TwilioBaseResponse) -> Unit) {
        // Shares disconnectCallback with hangUp, so whichever ran last receives the disconnect
        // result.
        TwilioCallManager.instance.disconnectCallback = completion
    }

    fun release() {
        TwilioCallManager.instance.toggleSpeaker()
    }
}
