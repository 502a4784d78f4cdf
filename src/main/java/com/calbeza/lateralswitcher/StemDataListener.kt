/*
 * Joins CardTitle and StemAware into one type for implementers needing both.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.ui.StemAware

interface StemDataListener : CardTitle, StemAware
