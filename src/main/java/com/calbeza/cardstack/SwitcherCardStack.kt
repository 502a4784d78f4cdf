/*
 * Acts as an EmptyCard that uses LottoLateralSwitcher and loads its page by subscribing to
 * initPageData, fetching from customUrl when one is set. When that subscription's callback fires,
 * the stored stem is handed to the switcher. The screenshot overlay then fades from alpha 1 to 0
 * over 0.3 s and is detached. onPageData adds further topic subscriptions, but only for topics
 * with a registered custom URL.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.CustomUrlRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.tween
import com.calbeza.lateralswitcher.LateralSwitcher
import com.calbeza.lateralswitcher.LottoLateralSwitcher
import java.net.URLEncoder

class SwitcherCardStack(context: Context) : EmptyCard(context) {

    override fun loadPageData(switcher: LateralSwitcher, pageData: String?) {
        DataRegistry.dispatcher.subscribe(
            this.initPageData,
            SubscribeFlags.SUPPRESS_STANDARD_QS_PARAMS,
            (this.customUrl ?: this.initPageData)
        ) {
            fadeIn(switcher)
        }
    }

    private fun fadeIn(switcher: LateralSwitcher) {
        // If the store has no stem for initPageData yet, the switcher is left unconfigured and the
        // screenshot overlay stays visible.
        val stem = DataRegistry.stemStore.getStem(this.initPageData) ?: return
        switcher.configureStem(stem, this.customUrl)

        // fadeScreenShot is read on each tween step and again on completion, so a missing overlay
        // simply makes these calls no-ops.
        tween({ fadeScreenShot?.alpha = it}, { 1f }, { 0f }, 0.3f, Easings3.easeInOutCubic).onComplete {
            fadeScreenShot?.detach()
        }
    }

    fun onPageData(topic: String) {
        val encodedQS = URLEncoder.encode(topic, "utf-8")
        if (encodedQS == null) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Pagedata can't be encoded inside CardStack ${topic}")
            return
        }

        // Only topics with a registered subscription are fetched: url + encoded topic + lng and
        // ctid, with flags defaulting to NONE.
        CustomUrlRegistry.matchUrl(topic)?.let { sub ->
            DataRegistry.dispatcher.subscribe(topic, sub.flags ?: SubscribeFlags.NONE, sub.url + encodedQS + "&lng=${DataRegistry.userSettings.languageId}&ctid=${DataRegistry.userSettings.countryId}") {}
        }
    }

    override fun createChildren() {
        // The switcher class is assigned before super.createChildren is called.
        this.switcherClass = LottoLateralSwitcher::class
        super.createChildren()
    }
}
