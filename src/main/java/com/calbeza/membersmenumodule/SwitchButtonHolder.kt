/*
 * Requires implementers to expose a mutable ToggleSwitch property.
 */
package com.calbeza.membersmenumodule

interface SwitchButtonHolder {
    var switchButton: ToggleSwitch
}
