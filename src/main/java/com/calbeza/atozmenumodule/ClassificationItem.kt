/*
 * A selectable row in an A-to-Z menu that shows a Stem's text, an icon loaded by the Stem's id, an
 * animated underline and an optional favourite star. A tap toggles selection, which swaps the
 * label style, grows or shrinks the underline, scales the star and reports to the
 * ExpansionListener delegate. Holding a press for 500 ms through ClassificationTouchListener runs
 * animateFavourite instead, and the flags tapPending and supressTapForLongPress keep the star's
 * tap, the timer and the row tap from acting twice. The stem setter and createChildren register
 * this row as a delegate so onIdChanged and onStemCleared reach it.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.ResponseListener
import com.calbeza.gen6.util.Haptics
import com.calbeza.mainmodule.SportsMenuCard

open class ClassificationItem(context: Context): StemView(context), SelectionDelegate {
    companion object {
        const val SLIDE_FRACTION = 0.2f
        private val easing = Easings3.easeOutCubic
    }

    private val star by lazy { AnimatedMenuButton(context) }
    private val background by lazy { AtoZBarView(context) }
    /**
     * Unregisters from the old stem before registering with the new one, so a reused row gets no
     * callbacks from a stem it no longer shows; assigning the same stem removes it and then adds
     * it again.
     */
    override var stem: Stem? = null
        get() = field
        set(value) {
            field?.removeDelegate(this)
            field = value
            field?.addDelegate(this)
        }
    /**
     * Holds the running underline width tween so expandUnderline and collapseUnderline can cancel
     * it before starting their own.
     */
    private var animation: TweenAnimation? = null
    private var animationGroup: AnimationGroup? = null
    private val classificationIcon by lazy { BitmapView(context) }
    var label = LabelView(context)
    val underlineElement by lazy { AtoZDividerView(context) }
    private var tapTimer: CountdownTimer? = null
    /**
     * Set by animateFavourite; the row's tap handler ignores taps while it is true, and the touch
     * listener clears it on up or cancel.
     */
    var supressTapForLongPress = false
    var active = false
    var isPopular = false
    /**
     * Set when the star's tap unfavourites the row; the next firing of the long-press timer clears
     * it instead of favouriting again.
     */
    private var tapPending = false
    var favourited = false
    /**
     * Resting x of the label while the icon shows, and the row's own x for any stem that is not
     * the root.
     */
    private var labelOffsetX = 35
    var delegate: ExpansionListener? = null
    var preselect = false
    var classificationId = ""

    private fun animateFavourite() {

        Haptics.longPress(this)

        supressTapForLongPress = true

        // Both branches read favourited before it is flipped below; each pairs a dim-to-0.5 tween
        // with a follow-up lambda that runs once the dim completes.
        val (colourAnim, animation) = if (favourited) {
            Pair(
                tween(
                    setter = { value -> alpha = value },
                    from = { 1.0f },
                    to = { 0.5f },
                    duration = 0.1f,
                    easing = Easings3.easeInOutCubic
                ),
                {
                    // Unfavouriting: the star toggles off and detaches, alpha returns to 1 after a
                    // 0.2 s delay, and 0.3 s after that the delegate gets onAttach.
                    star.animateToggle(true) {
                        star.detach()
                        tween(
                            setter = { value -> alpha = value },
                            from = { 0.5f },
                            to = { 1f },
                            duration = 0.1f,
                            easing = Easings3.easeInOutCubic,
                            delay = 0.2f
                        ).onComplete { after(0.3f) { delegate?.onAttach(this) } }
                    }
                })
        } else {
            // The star is attached before dimming so it is on screen when its pulse runs.
            this.appendChild(star)
            Pair(
                tween(
                    setter = { value -> alpha = value },
                    from = { 1.0f },
                    to = { 0.5f },
                    duration = 0.1f,
                    easing = Easings3.easeInOutCubic
                ),
                {
                    star.animatePulse {
                        // The star's tap handler is only installed once the pulse finishes; it
                        // unfavourites and reports onAttach, like enableFavourite's handler.
                        star.tapHandler = {
                            if(delegate?.isFavouritingEnabled() == true) {
                                tapPending = true
                                star.animateToggle(false) {
                                    star.detach()
                                }
                                favourited = false
                                delegate?.onAttach(this)
                            }
                        }
                    }
                    tween(
                        setter = { value -> alpha = value },
                        from = { 0.5f },
                        to = { 1f },
                        duration = 0.1f,
                        easing = Easings3.easeInOutCubic,
                        delay = 0.2f
                    ).onComplete { after(0.3f) { delegate?.onDetach(this) } }
                })
        }

        colourAnim.onComplete { animation.invoke() }

        // Flipped after both branches have chosen their animations from the old value.
        favourited = !favourited

        markLayoutDirty()
    }


    /**
     * Reads active before flipping it: an inactive row turns bold and expands its underline, an
     * active one collapses it. Once flipped, an attached star shrinks its scaleX to 0 when
     * selected and grows back to 1 when deselected, over 0.15 s.
     */
    open fun toggleSelection() {
        if (!active) {
            this.resetTextFormat()
            expandUnderline()
        } else {
            collapseUnderline()
        }

        this.active = !active

        if (star.parent != null) {
            if (active)
                tween(
                    setter = { value -> star.scaleX = value },
                    from = { 1f },
                    to = { 0f },
                    duration = 0.15f,
                    easing = Easings3.easeOutCubic)
            else
                tween(
                    setter = { value -> star.scaleX = value },
                    from = { 0f },
                    to = { 1f },
                    duration = 0.15f,
                    easing = Easings3.easeOutCubic)
        }

        delegate?.onChange(this)
    }

    /**
     * A preselected row hides its icon and puts the label at 0 at once. With animateFadeOut true,
     * the label snaps to labelOffsetX and the icon to 0.8 alpha without animating; with false, the
     * icon fades from 1 to 0 while the label slides from labelOffsetX to 0 over 0.2 s.
     */
    fun animateLabel(animateFadeOut: Boolean) {
        if (this.preselect) {
            classificationIcon.alpha = .0f
            label.x = .0f
            return
        }
        if (animateFadeOut) {
            label.x = labelOffsetX.toFloat()
            classificationIcon.alpha = .8f
        } else {

            animationGroup?.start()
            animationGroup = AnimationGroup(
                animations = arrayOf(
                    tween(
                        setter = { value -> classificationIcon.alpha = value },
                        from = { 1.0f },
                        to = { 0f },
                        duration = 0.2f
                    ),
                    tween(
                        setter = { value -> label.x = value },
                        from = { labelOffsetX.toFloat() },
                        to = { 0f },
                        duration = 0.2f
                    )))
        }
    }

    /**
     * Registers with selection, fixes the row height at 45, and takes classificationId from the
     * stem's data, falling back to "" when the stem or value is missing.
     */
    override fun createChildren() {
        selection.addDelegate(this)

        percentWidth = WidthFraction.Full.value
        height = 45f

        updateTextFormat()

        val idValue = stem?.data?.getString(HashedValue.idKey) ?: ""

        classificationId = idValue

        appendChild(background)

        label.autoSizeToTextWidth = true
        appendChild(label)

        val iconFrame = ValidatedLayout(context)
        iconFrame.width = 22f
        iconFrame.height = 22f

        iconFrame.y = 12f

        iconFrame.x = 2.0f
        appendChild(iconFrame)

        // The icon is looked up by id, so each id needs its own png in atozmenumodule.
        classificationIcon.name = "atozmenumodule/${classificationId}.png"

        // Fit the icon inside the frame, keeping its aspect ratio
        val image = classificationIcon.image
        val scaledImage = if(image != null) {
            // The side whose ratio to the frame is larger is fitted to 22 and the other is scaled
            // to match. For a 44x22 image, 44/22 = 2 ≥ 22/22 = 1, giving 22 wide by 22/44*22 = 11
            // high.
            val (scaledWidth, scaledHeight) = if (image.width / iconFrame.width >= image.height / iconFrame.height) {
                iconFrame.width to iconFrame.width / image.width * image.height
            } else {
                iconFrame.height / image.height * image.width to iconFrame.height
            }

            classificationIcon.height = scaledHeight
            classificationIcon.width = scaledWidth
            with(ValidatedLayout) {
                // The bitmap is rescaled to the pixel size that toPixels gives for the fitted
                // width and height.
                Bitmap.createScaledBitmap(image, toPixels(scaledWidth).toInt(), toPixels(scaledHeight).toInt(),false)
            }
        } else null

        classificationIcon.image = scaledImage

        ValidatedLayout.alignOps.align(iconFrame, classificationIcon)
        ValidatedLayout.alignOps.centerVertically(iconFrame, classificationIcon)

        iconFrame.appendChild(classificationIcon)


        underlineElement.visible = false
        appendChild(underlineElement)

        // Taps are ignored while the row is fully transparent or a long press has just favourited
        // it. Otherwise the row toggles, is passed to AtoZMenuView3, and sets atoZMenuOpen when
        // now active or atoZMenuPending when not.
        tapHandler = setTapHandler@{

            if (alpha == .0f) return@setTapHandler

            if (!supressTapForLongPress) {
                this.toggleSelection()
                AtoZMenuView3.addItem(this)
                if(active) SportsMenuCard.atoZMenuOpen = true
                else if(!active) SportsMenuCard.atoZMenuPending = true
            }
        }

        // A row whose id already equals selection.id starts out selected.
        if (selection.id == stem?.data?.getString(HashedValue.idKey)) {
            this.toggleSelection()
            AtoZMenuView3.addItem(this)
        }

        setOnTouchListener(ClassificationTouchListener(this))
    }

    /**
     * The label fills the row, and the star sits 45 in from the right edge.
     */
    override fun onLayoutRequested() {

        label.height = height
        label.percentWidth = WidthFraction.Full.value

        if (this.stem?.key != HashedValue.rootKey) {
            this.x = labelOffsetX.toFloat()
        }

        star.x = width - 45.0f
        background.width = width
    }

    /**
     * Skips the assignment when the label already has the regular style.
     */
    open fun updateTextFormat() {
        if (label.textFormat == getRegularTextStyle()) {
            return
        }
        label.textFormat = getRegularTextStyle()
    }

    /**
     * Only a non-popular row whose stem id matches reacts. Forcing active to false makes
     * toggleSelection always select, and preselect makes expandUnderline size the underline at
     * once instead of animating it.
     */
    final override fun onIdChanged(toClassificationId: String) {

        val classificationId = stem?.data?.getString(HashedValue.idKey)

        if (classificationId == toClassificationId && !this.isPopular) {
            preselect = true
            active = false
            toggleSelection()
        }
    }

    open fun resetTextFormat() {
        label.textFormat = getBoldTextStyle()
    }

    /**
     * Marks the row favourited and attaches the star without animation; the star's tap
     * unfavourites only while the delegate allows favouriting.
     */
    fun enableFavourite() {
        this.favourited = true
        this.appendChild(star)

        star.tapHandler = {
            if(delegate?.isFavouritingEnabled() == true) {
                tapPending = true
                star.animateToggle(false) { star.detach() }
                favourited = false
                delegate?.onAttach(this)
            }
        }

        markLayoutDirty()
    }

    /**
     * Reverse of animateLabel(false): the icon fades from 0 to 1 while the label slides from 0
     * back to labelOffsetX over 0.2 s.
     */
    fun resetAnimation() {
        animationGroup?.start()
        animationGroup = AnimationGroup(
            animations = arrayOf(
                tween(
                    setter = { value -> classificationIcon.alpha = value },
                    from = { .0f },
                    to = { 1f },
                    duration = 0.2f
                ),
                tween(
                    setter = { value -> label.x = value },
                    from = { 0f },
                    to = { labelOffsetX.toFloat() },
                    duration = 0.2f
                )))
    }

    /**
     * Hides the background and cancels any underline tween. When not preselected, it waits 0.2 s
     * and gives up if the row was deselected meanwhile, then grows the underline from 1 to the
     * text width.
     */
    fun expandUnderline() {
        background.visible = false
        animation?.cancel()

        if(preselect) {
            underlineElement.width = label.formatter.width.toFloat()
            underlineElement.visible = true
        } else {
            after(0.2f) {
                if (!active) return@after
                underlineElement.visible = true
                animation = tween(
                    setter = { width -> underlineElement.width = width },
                    from = { 1f },
                    to = { label.formatter.width.toFloat() },
                    duration = 0.2f,
                    easing = easing)
            }
        }
    }

    open fun updateUnderline() {
        // Integer arithmetic: a text height of 21 gives (45 - 21) / 2 - 1 = 11, so in a 45-high
        // row at y 0 the underline sits at 34.
        val paddingBottom = (45 - this.label.formatter.height) / 2 - 1
        // An inactive row keeps a 1-wide underline, which matches the width collapseUnderline ends
        // at.
        underlineElement.width = if (active) { this.label.formatter.width.toFloat() } else { 1f }
        underlineElement.y = height + y - paddingBottom
    }

    /**
     * Stops the underline tween, unregisters from selection and clears selection's id.
     */
    final override fun onStemCleared() {
        animation?.cancel()
        animationGroup?.start()
        selection.removeDelegate(this)
        selection.id = null
    }

    /**
     * Shows the background again and shrinks the underline from text width to 1 over 0.1 s, hiding
     * it when the tween completes.
     */
    fun collapseUnderline() {
        background.visible = true
        animation?.cancel()

        animation = tween(
            setter = { width -> underlineElement.width = width },
            from = { label.formatter.width.toFloat() },
            to = { 1f },
            duration = 0.1f,
            easing = easing).onComplete { underlineElement.visible = false }
    }

    open val titleTextY: Int
        get() = 25

    open val backgroundColour: ArgbColor?
        get() = null

    /**
     * Sets the label text from the stem, or "" when it has none, then places the underline under
     * it.
     */
    final override fun onCreateChildren() {
        label.text = stem?.data?.getString(HashedValue.textKey) ?: ""
        updateUnderline()
    }

    class ClassificationTouchListener(val classification: ClassificationItem) : View.OnTouchListener {
        private var markAsUsed = false

        /**
         * On down, starts a 500 ms timer unless the stem has no text, the id contains "SE", or the
         * delegate disables favouriting (a null delegate does not block it). Up or cancel stops
         * the timer and clears supressTapForLongPress.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            view?.performClick()

            when (event?.action) {

                MotionEvent.ACTION_DOWN -> {
                    markAsUsed = false

                    val key = classification.stem?.data?.getString(HashedValue.textKey)

                    // Returning false here leaves the event unconsumed and starts no timer.
                    key ?: return false

                    /* No long-press favouriting for SE ids */
                    if (classification.classificationId.contains("SE"))
                        return false

                    /* Do not enter the timer if disabled */
                    classification.delegate?.let {
                        if (!it.isFavouritingEnabled())
                            return false
                    }

                    classification.tapTimer = CountdownTimer(500, false).apply {
                        addDelegate(object : ResponseListener { override fun onResponse(timer: CountdownTimer) {
                            // Once the timer fires, this gesture's later events report consumed.
                            markAsUsed = true

                            if (classification.tapPending) {
                                classification.tapPending = false
                            } else {
                                // Posting runs animateFavourite on the main thread, whatever
                                // thread the timer calls back on.
                                Handler(Looper.getMainLooper()).post { classification.animateFavourite() }
                            }
                        } })
                        start()
                    }

                }

                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    classification.tapTimer?.stop()
                    classification.supressTapForLongPress = false
                }
            }

            // markAsUsed is only reset on down, so a short tap returns false throughout, while a
            // long press returns true until the next down.
            return markAsUsed
        }
    }
}
