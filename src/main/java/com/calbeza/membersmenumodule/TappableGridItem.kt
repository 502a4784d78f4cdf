/*
 * A grid item whose tap runs the inherited handler, reports a secondary action to the shared menu
 * state, and after a 0.3 delay navigates to a URL built from the stem. The URL is made from the
 * configured domain, with its www replaced by the item's region value and the item's path
 * appended.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after

open class TappableGridItem(context: Context) : MembersMenuItemView(context) {

    override var tapHandler: ((TapEvent) -> Unit)? = { event: TapEvent ->
        super.tapHandler?.let { it(event) }
        MenuStateHolder.state?.onSecondaryAction()
        after(0.3f) {
            stem?.let { stem ->
                val menuItemDestination = stem.data.getString(HashedValue.regionKey())
                // Navigation happens only when both the path and the region are present.
                if (stem.data.getString(HashedValue.pathKey()) != null && menuItemDestination != null) {
                    // Swaps the host's www subdomain for the item's destination, then appends its path
                    var destinationUrl =
                        DataRegistry.config.domain.toHostWithScheme()
                            .replace(
                                "www",
                                menuItemDestination
                            )
                    destinationUrl += stem.data.getString(HashedValue.pathKey())
                        .orEmpty()
                    // Since the path is non-null here, this check is false only when both the host
                    // and the path are empty.
                    if (destinationUrl.isNotEmpty()) {
                        Navigator.instance.navigateTo(destinationUrl)
                    }
                }
            }
        }
    }


}
