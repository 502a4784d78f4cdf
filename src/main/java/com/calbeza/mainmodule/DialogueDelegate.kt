/*
 * Callback for a DialogueView whose countdown has ended.
 */
package com.calbeza.mainmodule

interface DialogueDelegate {
    fun onDialogueClosed(dialogue: DialogueView)
}
