/*
 * Keeps a shared map of registered values under prefixed keys; findMethodName returns a callback's
 * name only when it matches a registered value, else an empty string.
 */
package com.calbeza.gen6.ui

class JsMethodRegistry {
    companion object {
        private val methodNames = mutableMapOf<String, String>()

        fun register(method: String, value: String) {
            methodNames["Gen6UI.bet365JavascriptMethods.Names.$method"] = value
        }

        fun findMethodName(method: NativeCallback): String {
            return if (methodNames.entries.any { it.value == method.callbackName }) {
                method.callbackName
            } else ""
        }
    }
}
