/*
 * Moves a popup component and a bet slip out of their place in the layout into a black overlay
 * added to the activity window, and puts them back on close. open records each view's parent,
 * child index and size, saves the navigation bar colour and lets orientation follow the sensor.
 * close restores these and reinserts the views at their saved indices. Sizes and positions are
 * applied in callbacks registered with App.addObserver and queued on DataRegistry.validator. The
 * opened flag makes a repeated open or close return early, and delegates are told after each
 * switch.
 */
package com.calbeza.videobetmodule

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.validation.Nestable
import com.calbeza.sportsbook.App

class VideoBetChromeClient(override var nestLevel: Int = 99) : WebChromeClient(), Delegates<VideoBetDelegate>, Nestable
{
    private val delegateHolder = DelegateList<VideoBetDelegate>();

    private var opened = false
    private var savedNavBarColor = 0;

    private var popUpComponent: ValidatedLayout? = null
    // Parent and child index the popup had before open, used by close to put it back in the same
    // slot; this stays null if the popup had no parent.
    private var popUpPosition: Pair<ValidatedLayout, Int>? = null
    private var popUpHeight: Number = 0;
    private var popUpY: Number = 0;

    private var betSlip: ValidatedLayout? = null;
    private var betSlipPosition: Pair<ValidatedLayout, Int>? = null;
    private var betSlipHeight: Number = 0;

    // Black layout added to the window on open; close clears its colour and detaches it.
    private var overlay: ValidatedLayout? = null;

    fun close(context: Context)
    {
        // Calling close before open, or twice, does nothing.
        if (!opened) return;

        overlay?.setBackgroundColor(Color.TRANSPARENT);
        overlay?.detach();

        context.let {
            // The context must be an Activity, or the cast throws.
            val window = (context as Activity).window;
                window.navigationBarColor = savedNavBarColor;
            // Orientation goes back to portrait, not to whatever it was before open.
            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        opened = false;

        betSlip?.let bs@{
            it.detach();
            // The bet slip is reinserted only when open recorded a parent; otherwise it stays
            // detached from any layout.
            betSlipPosition?.let { bp ->
                bp.first.insertChild(it, bp.second);
                it.notifyPather();
            }
            // Position and size are reset later on the validator: the bet slip is placed at the
            // origin with the full usable width and its saved height.
            App.addObserver(this) { _ ->
                DataRegistry.validator.invokeLater {
                    it.setX(0f);
                    it.setY(0f);
                    it.width = App.usableWidth;
                    it.height = betSlipHeight.toFloat();
                }
            };
        }

        popUpComponent?.let pc@{
            it.detach();
            popUpPosition?.let { pp ->
                pp.first.insertChild(it, pp.second);
                it.notifyPather();
            }
            // The popup gets the full usable width and the height and y it had before open.
            App.addObserver(this) { _ ->
                DataRegistry.validator.invokeLater {
                    it.setX(0f);
                    it.width = App.usableWidth;
                    it.height = popUpHeight.toFloat();
                    it.setY(popUpY.toFloat());
                }
            };
        }

        // Delegates are told only after both views have been put back.
        delegates.forEach { it ->
            it?.onVideoBetClosed();
        }
    }

    fun open(webView: WebViewContainer, popUpComponent: ValidatedLayout, betSlipModule: BetSlipModule)
    {
        if (opened) return;

        opened = true;

        val context = webView.context;
        val window = (context as Activity).window;

        overlay = ValidatedLayout(context);
            overlay?.setBackgroundColor(Color.BLACK);

        this.popUpComponent = popUpComponent;
        // Position is recorded only when the popup has a parent, which is then cast to
        // ValidatedLayout.
        popUpComponent.parent.let {
            val popUpIndex = it?.children?.indexOf(popUpComponent);
            if (it != null && popUpIndex != null)
            {
                popUpPosition = Pair((it as ValidatedLayout), popUpIndex);
            }
        }
        // Height and y are captured before the observer resizes the popup, so close can restore
        // them.
        popUpHeight = popUpComponent.height;
        popUpY = popUpComponent.y;
        betSlip = betSlipModule;
        betSlipHeight = betSlip?.height ?: 0;
        betSlip?.parent?.let {
            val betSlipIndex = it.children?.indexOf(betSlip!!);
            if (betSlipIndex != null)
            {
                betSlipPosition = Pair((it as ValidatedLayout), betSlipIndex);
            }
        }

        // The current colour is saved before it is overwritten, so close can restore it.
        savedNavBarColor = window.navigationBarColor;
            window.navigationBarColor = Color.BLACK;
        context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        // Add overlay on top of the activity's existing content
        window.addContentView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        delegates.forEach { it ->
            it?.onVideoBetOpened()
        }
        App.addObserver(this) {
            DataRegistry.validator.invokeLater {
                // The observer is not removed by close, so this check makes it skip the overlay
                // layout once close has run.
                if (!opened) return@invokeLater;
                // Landscape when the usable width is greater than the height in dp.
                val landscape: Boolean = App.usableWidth > App.heightDp;
                // For example, usable width 800, bottom inset 48 and right inset 0 give 800 - 48
                // - 0 + 6 = 758.
                popUpComponent.width = App.usableWidth - App.bottomInset - App.rightInset + 6;
                popUpComponent.height = App.heightDp - App.leftInset;
                overlay?.appendChild(popUpComponent);
                if (opened) {
                    // In landscape the popup is offset by the bottom inset across and the top
                    // inset down; in portrait only x is reset and y keeps its value.
                    if (landscape) {
                        popUpComponent.setX(App.bottomInset);
                        popUpComponent.setY(App.topInset);
                    } else {
                        popUpComponent.setX(0f);
                    }
                }

                betSlip?.let bs@{
                    // The right inset is doubled, or 30 is used when it is zero. For example,
                    // usable width 800, bottom inset 48 and right inset 24 give 800 - 48 - 48 - 20
                    // = 684.
                    var bottomSpaceOnMobile = if (App.rightInset > 0f) App.rightInset * 2 else 30f;
                    it.width = App.usableWidth - App.bottomInset - bottomSpaceOnMobile - 20;
                    it.height = App.heightDp - App.topInset;
                    overlay?.appendChild(it);
                }
            }
        }
    }

    override fun addDelegate(delegate: VideoBetDelegate) {
        delegateHolder.addDelegate(delegate);
    }

    override val delegates: ArrayList<VideoBetDelegate>
        get() = delegateHolder.delegates;

    override fun removeDelegate(delegate: VideoBetDelegate) {
        delegateHolder.removeDelegate(delegate);
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback);
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window);
        // open and close register observers with this client as the key, so it is removed from App
        // when the WebView closes its window.
        App.removeObserver(this);
    }
}
