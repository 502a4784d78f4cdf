/*
 * Lotto variant of LateralSwitcher that matches page data and builds its subscription URLs through
 * CustomUrlRegistry and the user settings. loadPageData subscribes for the menu stem and fills the
 * header from its first child. loadBreadCrumb subscribes for the stem named by the third
 * breadcrumb entry and sets up the card title. Both paths trace and stop when no custom URL
 * matches, and both dismiss the delegate from inside the subscription callback.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.CustomUrlRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import java.net.URLEncoder

class LottoLateralSwitcher(context: Context): LateralSwitcher(context){
    override fun matchesPageData(childPageData: String, id: String): Boolean{
        // Every "ALD" in the id is replaced by one of two codes, so the id "XALD1" matches the
        // child page data "XAN1" or "XAU1".
        return (childPageData == id.replace("ALD", "AN") || childPageData == id.replace("ALD", "AU"))
    }

    override fun loadPageData(pageData: String) {
        // The page data is sent as a URL query value, so it is form-encoded in UTF-8 before it is
        // appended to the matched base URL.
        val pagedataEncode = URLEncoder.encode(pageData, "utf-8")
        val customSubscription = CustomUrlRegistry.matchUrl(pageData)
        if(customSubscription == null) {
            ErrorReporter.trace("Can't retrieve the custom url for the endpoint for the LottoLateralSwitcher subscribeWithPageData", pageData)
            return
        }
        // This URL carries the language, country group and country id. The breadcrumb URL below
        // sends only the language and country, using different parameter names.
        val url = customSubscription.url + pagedataEncode + "&lng=" + DataRegistry.userSettings.languageId + "&cgid=" + DataRegistry.userSettings.countryGroupId + "&ctid=" + DataRegistry.userSettings.countryId
        DataRegistry.dispatcher.subscribe(pageData, customSubscription.flags, url){
            // The delegate is dismissed before the stem lookup, so it is dismissed even when no
            // stem is stored for this page data.
            delegate?.onDismissed()
            val stem = DataRegistry.stemStore.getStem(pageData) ?: return@subscribe
            if(stem.children.size > 0){
                // The first parsed value may be null. An empty breadcrumb text is used in that
                // case.
                val menuItemText = parseStemData(stem.children[0])[0]

                header.breadCrumbText = menuItemText ?: ""

                header.stem = stem.children[0]
            }
        }
    }

    override fun loadBreadCrumb(breadCrumbData: Array<String>, name: String, cardTitle: CardTitle) {
            // When the breadcrumb has fewer than three entries, the empty string is used as the
            // page data.
            val pagedata = (if(breadCrumbData.size >= 3) breadCrumbData[2] else "")
            val pagedataEncode = URLEncoder.encode(pagedata, "utf-8")
            val customSubscription = CustomUrlRegistry.matchUrl(pagedata)
            if(customSubscription == null) {
                ErrorReporter.trace("Can't retrieve the custom url for the endpoint for the LottoLateralSwitcher subscribeWithPageData", pagedata)
                return
            }
            val url = customSubscription.url + pagedataEncode + "&lng=" + DataRegistry.userSettings.languageId + "&ct=" + DataRegistry.userSettings.countryId
            DataRegistry.dispatcher.subscribe(pagedata, customSubscription.flags, url){
                // The finally runs onDismissed even when return@subscribe leaves early for a
                // missing stem, or when the layout code throws.
                try {
                    val stem = DataRegistry.stemStore.getStem(pagedata) ?: return@subscribe
                    this.stem = stem

                    // A tap handler is only needed when there is more than one child to choose
                    // between. With a single child, the card title only loses its underline.
                    if(stem.children.size > 1){
                        // In preselect mode the card title layout is not applied here.
                        if(!preselect) {
                            cardTitle.applyLayout()
                        }
                        cardTitleCont.tapHandler = { _ ->
                            setMenuTitle(stem, name)
                            selectMenuItem(stem, staticItemInstance?.id ?: "")
                            cardTitleCont.visible = false
                        }
                    } else {
                        cardTitle.hideUnderLine = true
                    }
                } finally {
                    delegate?.onDismissed()
                }
            }
    }
}
