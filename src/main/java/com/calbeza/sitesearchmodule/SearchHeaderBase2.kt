/*
 * Empty base type that SearchHeaderView2 extends, adding no behaviour of its own.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout

abstract class SearchHeaderBase2(context: Context) : ValidatedLayout(context) {

}
