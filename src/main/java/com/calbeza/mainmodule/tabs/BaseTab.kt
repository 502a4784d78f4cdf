/*
 * Base for tab layouts: a ValidatedLayout that must also implement Resizable's onResize.
 */
package com.calbeza.mainmodule.tabs

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout

abstract class BaseTab(context: Context): ValidatedLayout(context), Resizable
