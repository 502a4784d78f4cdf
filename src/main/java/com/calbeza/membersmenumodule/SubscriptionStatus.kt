/*
 * The three states a subscription can be in: inactive, active or completed.
 */
package com.calbeza.membersmenumodule

enum class SubscriptionStatus {
    inactive, active, completed;
}
