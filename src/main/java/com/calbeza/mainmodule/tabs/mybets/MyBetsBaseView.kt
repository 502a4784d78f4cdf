/*
 * Gives the My Bets content views one shared layout supertype, adding no behaviour of its own.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout

abstract class MyBetsBaseView(context: Context) : ValidatedLayout(context) {

}
