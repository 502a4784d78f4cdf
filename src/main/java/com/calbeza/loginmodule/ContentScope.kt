/*
 * Lists four content scopes as plain constants that carry no extra data.
 */
package com.calbeza.loginmodule

enum class ContentScope {
    DEFAULT,
    MY_TEAMS,
    STREAM,
    OTHERS_ON_REQUEST,
}
