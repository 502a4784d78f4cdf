package com.calbeza.loginmodule

interface InputFieldDelegate{

    /**Receives the done and next actions of an input field's keyboard.*/
    fun onFocused()
    /**
     * Receives the keyboard Next action, as PasscodeInputField forwards it.
     */
    fun onCleared()
}
