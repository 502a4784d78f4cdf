/*
 * Base layout container whose subclasses must supply a touchesBegan callback property.
 */
package com.calbeza.gen6.ui

import android.content.Context

abstract class TouchableView(context: Context) : LayoutContainer(context) {

    abstract var touchesBegan : () -> Unit

}
