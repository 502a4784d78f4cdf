package com.calbeza.twiliomodule

class TwilioFacade {

    companion object {
        private val INSTANCE = TwilioFacade()

        fun getInstance(): TwilioFacade {
            return INSTANCE
        }
    }

    fun connect(number: String, token: String, completion: (TwilioBaseResponse) -> Unit) {
        // The callback is set before the call starts.
        TwilioCallManager.getInstance().setConnectCallback(completion)
        TwilioCallManager.getInstance().startCall(number, token)
    }

    fun hangUp(completion: (TwilioBaseResponse) -> Unit) {
        TwilioCallManager.getInstance().setDisconnectCallback(completion)
        TwilioCallManager.getInstance().endCall()
    }

    fun checkAvailability(completion: (Boolean) -> Unit) {
        TwilioCallManager.getInstance().querySpeakerState { response ->
            completion(response.isOnValue ?: true)
        }
    }

    fun setListener(completion: (TwilioBaseResponse) -> Unit) {
        TwilioCallManager.getInstance().setDisconnectCallback(completion)
    }

    fun release() {
        TwilioCallManager.getInstance().toggleSpeaker()
    }
}
