/*
 * Callback that receives the classification item a user clicked.
 */
package com.calbeza.atozmenumodule

interface ClassificationClickListener
{
    fun onClassificationClicked(item:ClassificationItem)
}
