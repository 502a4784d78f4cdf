package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class LateralSwitcherItem3(context: Context) : BaseLateralSwitcher(context) {
    private var stem : Stem? = null
    private var active = false
    private var animated = false
    private var delegate: ItemSelectionListener? = null
    private var animationGroup: AnimationGroup? = null
    private var fadeAnimation: AnimationGroup? = null

    private val bodyView = FullWidthRow(context)
    private val fadeView = LateralSwitcher4(context)
    private val slideView = FixtureNamesView(context)
    private val indicatorView = ShortScoreView(context)

    private var idealScaleFactor: Float = 0.0f
    private var id : String = ""
    private var itemSelected: Boolean = false
    private var label: String = ""

    /**
     * The stem and the label topic are only dropped once the item is detached. The observer is
     * always removed and createChildren adds it again.
     */
    override fun onLayoutReset() {
        if (parent == null) {
            setStem(null)
            PageTopicManager.unsubscribe(DataRegistry.dispatcher, label)
        }
        App.removeObserver(this)
        super.onLayoutReset()
    }

    override fun createChildren() {
        // Width tracks the usable height, e.g. 400 usable gives a width of 375.
        App.addObserver(this) {
            width = it.usableHeight - 25f
        }

        setLayout(
            verticalLayout()
        )

        // Without a stem no children or tap handler are added.
        val item = stem ?: return

        // Children are only built when the animated flag is present. It counts as animated only
        // when it parses to a positive int: "1" is true, while "0" and "abc" are false.
        item.data.getString(HashedValue.animatedFlag())?.let {
            item.buildEventKey()?.let { key ->
                setId(key)
            }

            animated = (it.toIntOrNull() ?: 0 ) > 0

            appendChild(bodyView)
            bodyView.appendChild(fadeView)
            bodyView.appendChild(slideView)
            bodyView.appendChild(indicatorView)

            // A tap toggles active, and selection styling is applied only when turning on. The
            // delegate hears about both.
            tapHandler = setTapHandler@{
                if (!active) {
                    active = true
                    handleSelection()
                } else {
                    active = false
                }
                delegate?.onItemSelected(this, item)
            }
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // This runs after the base layout so the row takes the height just computed.
        bodyView.height = height
    }

    override fun setExpanded(expand: Boolean) {
        notifyPather()
        fadeView.includeInLayout = false

        // Expanding hides the fade view at once. Collapsing animates only for animated items.
        if (expand) {
            fadeView.alpha = 0f
        } else {
            if (!animated) return
            fadeAnimation?.start()
            fadeAnimation = AnimationGroup(
                animations = arrayOf(
                    tween(
                        value = fadeView::setAlpha,
                        from = { 1f },
                        to = { 0f },
                        duration = animDuration
                    ),
                    tween(
                        value = slideView::setX,
                        from = { 9f },
                        to = { 0f },
                        duration = animDuration
                    ).onComplete {
                        // Layout is redone once the slide ends so it reflects the final position.
                        invalidateLayout()
                        invalidateDisplay()
                    }
                )
            )

        }
    }

    override fun setOffset(x: Float, y: Float) {}

    fun resetState() {

    }

    override fun setSpacing(value: Float) {}

    override fun handleSelection() {
        notifyPather()
        slideView.applySelectedStyle()
        indicatorView.applySelectedStyle()
        setItemSelected(true)
    }

    override fun prepareSelection() {
        notifyPather()
        slideView.applyDeselectedStyle()
        indicatorView.applyDeselectedStyle()
        setItemSelected(false)
    }

    override fun getActive(): Boolean = active

    override fun getAnimationGroup(): AnimationGroup? = animationGroup

    override fun getDelegate(): ItemSelectionListener? = delegate

    override fun getId(): String = id

    override fun getIdealScaleFactor(): Float = idealScaleFactor

    override fun getItemSelected(): Boolean = itemSelected

    override fun getStem(): Stem? = stem

    override fun setActive(value: Boolean) {
        active = value
    }

    override fun setAnimationGroup(animation: AnimationGroup?) {
        animationGroup = animation
    }

    override fun setDelegate(value: ItemSelectionListener?) {
        delegate = value
    }

    override fun setId(value: String) {
        id = value
    }

    override fun setIdealScaleFactor(value: Float) {
        idealScaleFactor = value
    }

    override fun setItemSelected(value: Boolean) {
        itemSelected = value
    }

    /**
     * Child views always follow the same stem as this item.
     */
    override fun setStem(stem: Stem?) {
        this.stem?.removeDelegate(this)
        this.stem = stem
        this.stem?.addDelegate(this)
        fadeView.setStem(this.stem)
        slideView.setStem(this.stem)
        indicatorView.setStem(this.stem)
    }

    override fun reset() {
        // The fade view goes back into layout even when the item is not animated.
        fadeView.includeInLayout = true
        if (!animated) return

        fadeAnimation?.start()
        fadeAnimation = AnimationGroup(
            animations = arrayOf(
                tween(
                    value = fadeView::setAlpha,
                    from = { 0f },
                    to = { 1f },
                    duration = animDuration
                ),
                tween(
                    value = slideView::setX,
                    from = { 0f },
                    to = { 9f },
                    duration = animDuration
                ).onComplete {
                    invalidateLayout()
                    invalidateDisplay()
                }
            )
        )
    }

    companion object {
        private const val animDuration = 0.2f
    }
}
