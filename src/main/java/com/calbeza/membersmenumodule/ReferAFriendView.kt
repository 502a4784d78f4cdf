/*
 * Draws an outlined share button: an icon and an OrderedOffersTextView label inside a rounded
 * bordered rectangle. Setting a non-null stem starts a request for share content, and each user
 * name change starts another one; the parsed response is stored in shareContent. A tap shares that
 * stored content after a 0.3 delay, but only when the stem has ShareEnabled data. createChildren
 * registers the view as a user delegate and onDetachStem removes it.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sharemodule.ShareModule
import com.google.gson.Gson
import app.theme.ThemeColors

class ReferAFriendView(context: Context) : LayoutContainer(context), StemAware, UserChangeListener {

    override var stem: Stem? = null

        set(value) {
            // The request starts before the field is assigned, which is harmless because
            // getShareContentFromApi never reads stem.
            if (value != null) {
                getShareContentFromApi()
            }
            field = value
        }

    private val shareIcon = BitmapView(context)

    private var shareContent: ShareModule.ReferAFriendShareContent? = null

    override fun createChildren() {
        // With no stem nothing is built, and the user delegate is not registered either.
        val stem = stem ?: return

        DataRegistry.user.addDelegate(this)

        layout = horizontalLayout(10f, 10f, 15f, 10f, true)

        markTransparent()

        height = 40f

        val iconParent = LayoutContainer(context).apply {

            layout = verticalLayout(0f, 1f, 0f, 5f)

            width = 16f

            shareIcon.name = "membersmenumodule/ShareIcon_Green.png"

            shareIcon.resizeBitmap(17f, 16f)

            appendChild(shareIcon)
        }

        val buttonLabel = OrderedOffersTextView(context).apply {

            this.stem = stem

            this.offerTextOrder = ReferralItem.Share.order

            autoSizeToTextHeight = true

            autoSizeToTextWidth = true

            textFormat = TextStyle(Typeface.DEFAULT_BOLD,14f, ThemeColors.storm, Gravity.Center)
        }

        appendChild(iconParent)
        appendChild(buttonLabel)

        tapHandler = setTapHandler@{
            // The check runs at tap time against the stem captured when the children were built;
            // shareContent is passed as it stands, so it is null until a response has been parsed.
            if (stem.data[HashedValue.ShareEnabled] != null) {
                after(.3f) {
                    ShareModule.shareContent(context, shareContent)
                }
            }
        }

    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawBorderedRoundRect(rect, ThemeColors.transparent, ThemeColors.storm, 1f)
    }

    private fun getShareContentFromApi() {
        // Every call makes its own loader, so whichever response is handled last decides
        // shareContent.
        val loader = HTTPLoader()
        val url = DataRegistry.config.domain.toHostWithScheme() + "/uireferafriendapi/getsharecontent"
        val request = HttpRequest()
        loader.load(url, request)

        // The body is decoded as UTF-8 and parsed by Gson into ReferAFriendShareContent; malformed
        // JSON makes fromJson throw inside this handler.
        loader.onBytes = {
            val bytes = it.toString(Charsets.UTF_8)
            val friendShareContent = Gson().fromJson(bytes, ShareModule.ReferAFriendShareContent::class.java)
            shareContent = friendShareContent
        }

        // Failures are only logged, and shareContent keeps its earlier value.
        loader.onError = {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Error trying to get data from /getsharecontent: $it")
        }
    }

    override fun onNameChanged(user: User, newValue: String) {
        // The request is repeated on every name change; newValue itself is not used.
        getShareContentFromApi()
    }

    override fun onDetachStem() {
        // This is the counterpart to the addDelegate call in createChildren.
        DataRegistry.user.removeDelegate(this)
    }
}
