/*
 * Pairs two login statuses with string values that differ in capitalization style.
 */
package com.calbeza.loginmodule

enum class LoginStatus(val value: String){
    STATUS_NOT_AUTHENTICATED("NotAuthenticated"),
    STATUS_LOGIN_FAILED("loginfailed")
}
