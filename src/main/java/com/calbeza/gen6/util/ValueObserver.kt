/*
 * All three callbacks default to no-ops; ObserverRegistry calls only onValueChanged.
 */
package com.calbeza.gen6.util

interface ValueObserver {

    fun onValueChanged(newValue: String) {

    }

    fun onChanged(key: String, moduleName: ModuleName) {

    }

    fun onChangedWithTransform(key: String, moduleName: ModuleName, transformBy: (String) -> String) {

    }

}
