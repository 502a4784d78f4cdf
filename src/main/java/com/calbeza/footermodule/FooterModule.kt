package com.calbeza.footermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.LanguageResources
import com.calbeza.gen6.util.LanguageSelectionListener
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.FooterWebViewHost
import com.calbeza.membersmenumodule.OddsPreferenceItem
import com.calbeza.sportsbook.App
import kotlin.reflect.full.primaryConstructor

/**
 * The footer under each web page, attached inside the page's web view (FooterWebViewHost). It
 * subscribes the pull topic "#FO#" and builds one view per visible stem by the stem's layout type
 * (SY) through [layouts]; container types build their own children the same way. Its height is
 * passed to the web view whenever the layout changes, so the page leaves room for it.
 */
class FooterModule(context: Context) : StemContainer(context) {

    var delegate: FooterWebViewHost? = null

    /** Set by the home tab while this footer sits under the home page. */
    var isHomepage = false

    override fun createChildren() {
        layout = stackLayout()
        // Inside a web view no layout sizes the footer: it takes the page's width.
        App.addObserver(this) { width = it.usableWidth }
        DataRegistry.dispatcher.subscribe(TOPIC) { topic ->
            DataRegistry.stemStore.getStem(topic)?.let { showRows(it) }
        }
    }

    /** One row per visible child of the footer topic; later inserts arrive through onStemAdded. */
    private fun showRows(root: Stem) {
        clearChildren()
        stem = root
        root.visibleChildren.forEach { node -> build(context, node)?.let { appendChild(it) } }
        markLayoutDirty()
    }

    override fun createChildInstance(stem: Stem): ValidatedLayout? = build(context, stem)

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        delegate?.footerHeightChanged()
    }

    /**
     * Drops the topic and the built rows; the web view holding the footer is being destroyed.
     */
    fun release() {
        if (!needsCreateChildren) DataRegistry.dispatcher.unsubscribe(TOPIC)
        stem = null
        clearChildren()
        delegate = null
    }

    /** Types 2 and 3: rows wrapping their children by width, or stacking them. */
    open class FooterGroup(context: Context) : StemContainer(context) {
        override fun createChildren() {
            layout = flowLayout(rowGap = 8f, columnGap = 12f, topMargin = 8f, leftMargin = 12f, bottomMargin = 8f)
            percentWidth = WidthFraction.Full.value
            super.createChildren()
        }

        override fun createChildInstance(stem: Stem): ValidatedLayout? = build(context, stem)
    }

    class SpacedFooterItem(context: Context) : FooterGroup(context)

    class PaddedFooterItem(context: Context) : FooterGroup(context) {
        override fun createChildren() {
            super.createChildren()
            layout = stackLayout(gap = 6f, topMargin = 12f, bottomMargin = 12f)
        }
    }

    /** Type 6: the centred block; "~" in its texts becomes the year. */
    class CenteredFooterItem(context: Context) : FooterGroup(context) {
        override fun createChildren() {
            super.createChildren()
            layout = stackLayout(gap = 4f, topMargin = 10f, bottomMargin = 10f)
        }
    }

    /** Type 7: a group drawn on the footer's dark background. */
    class FooterBackground(context: Context) : FooterGroup(context) {
        override fun createChildren() {
            super.createChildren()
            layout = stackLayout(topMargin = 16f, bottomMargin = 16f)
            setBackgroundColor(ThemeColors.gunmetal.argb)
        }
    }

    /** Type 1: an image from the APK assets, named by the stem's image attribute. */
    class ImageFooterItem(context: Context) : StemContainer(context) {
        private val image by lazy { HeaderViewFactory(context)() }

        override fun createChildren() {
            appendChild(image)
        }

        override fun onCreateChildren() {
            val data = stem?.data ?: return
            val name = data.getString(HashedValue.imageKey) ?: return
            width = data.getString(HashedValue.widthKey())?.toFloatOrNull() ?: 40f
            height = data.getString(HashedValue.heightKey())?.toFloatOrNull() ?: 24f
            image.width = width
            image.height = height
            image.name = "footermodule/$name.png"
        }
    }

    /** A text row reading the stem's TX attribute in the given style. */
    open class FooterText(context: Context, private val style: () -> TextStyle) : StemAttributeView(context) {
        override fun createChildren() {
            moduleName = ModuleName.FooterModule
            stemAttributeName = HashedValue.stemAttributeName
            textFormat = style()
            percentWidth = WidthFraction.Full.value
            autoSizeToTextHeight = true
            paddingLeft = 12f
            super.createChildren()
        }
    }

    class TextFooterItem(context: Context) : FooterText(context, { WrapNoteStyle })
    class StyledTextItem(context: Context) : FooterText(context, { BoldHeadingStyle })
    class FooterLabel(context: Context) : FooterText(context, { SmallNoteStyle }) {
        init { transformBy = YearPlaceholderReplacer }
    }
    class FooterTextItem(context: Context) : FooterText(context, { SmallTitleStyle })

    /** A text whose tap opens its link; [OpenUrlAction] reads LK/LF, [OpenLinkAction] AJ/AQ. */
    open class LinkItem(context: Context, open: (LinkItem) -> () -> Unit) : StemAttributeView(context) {
        init {
            val action = open(this)
            tapHandler = { RunAction(action)() }
        }

        override fun createChildren() {
            moduleName = ModuleName.FooterModule
            stemAttributeName = HashedValue.stemAttributeName
            textFormat = BoldLabelStyle
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            super.createChildren()
        }
    }

    class TapTextItem(context: Context) : LinkItem(context, ::OpenUrlAction)
    class LinkFooterItem(context: Context) : LinkItem(context, ::OpenLinkAction)

    /** The small "v" beside an accordion title; it points up while open. */
    class Chevron(context: Context) : ValidatedLayout(context) {
        var open = false
            set(value) {
                field = value
                rotation = if (value) 180f else 0f
            }

        override fun createChildren() {
            width = 12f
            height = 8f
            markTransparent()
        }

        override fun paintGraphics(rect: com.calbeza.gen6.ui.ScaledRectF, graphics: com.calbeza.gen6.ui.ShapeRenderer) {
            graphics.drawLine(ThemeColors.pewter, 1f, com.calbeza.gen6.ui.Point2(0f, 1f), com.calbeza.gen6.ui.Point2(6f, 7f))
            graphics.drawLine(ThemeColors.pewter, 1f, com.calbeza.gen6.ui.Point2(6f, 7f), com.calbeza.gen6.ui.Point2(12f, 1f))
        }
    }

    /** Type 11: a title button opening and closing the section's children. */
    class AccordionFooter(context: Context) : StemContainer(context) {
        private val section by lazy { Section(context) }

        override fun createChildren() {
            layout = stackLayout()
            percentWidth = WidthFraction.Full.value
            appendChild(section)
        }

        override fun createChildInstance(stem: Stem): ValidatedLayout? = null

        override fun onCreateChildren() {
            val stem = stem ?: return
            section.button.label.stem = stem
            // The section's rows are built once per stem.
            if (section.container.stem != stem) section.container.replaceStem(stem)
        }
    }

    class Section(context: Context) : StemContainer(context) {
        val button: AccordionButton by lazy { FooterSectionRowProvider(context)() }
        val container: AccordionContainer by lazy { FooterSectionGroupProvider(context)() }

        override fun createChildren() {
            layout = stackLayout()
            percentWidth = WidthFraction.Full.value
            button.tapHandler = {
                container.visible = !container.visible
                container.includeInLayout = container.visible
                button.chevron.open = container.visible
                notifyPather()
                (parent as? ValidatedLayout)?.markLayoutDirty()
            }
            container.visible = false
            container.includeInLayout = false
            appendChild(button)
            appendChild(container)
        }

        override fun createChildInstance(stem: Stem): ValidatedLayout? = null

        class AccordionButton(context: Context) : StemContainer(context) {
            val label: StemAttributeTextView by lazy { labelFactory(context)() }
            val chevron: Chevron by lazy { FooterSectionRowFactory(context)() }

            override fun createChildren() {
                layout = horizontalLayout()
                height = 40f
                percentWidth = WidthFraction.Full.value
                label.stemAttributeName = HashedValue.stemAttributeName
                label.textFormat = BoldLabelStyle
                label.autoSizeToTextWidth = true
                label.autoSizeToTextHeight = true
                appendChild(label)
                appendChild(chevron)
            }

            override fun createChildInstance(stem: Stem): ValidatedLayout? = null
        }

        class AccordionContainer(context: Context) : FooterGroup(context) {
            override fun createChildren() {
                super.createChildren()
                layout = stackLayout(gap = 4f, topMargin = 4f, leftMargin = 12f, bottomMargin = 8f)
            }
        }
    }

    /** Type 14: the clock with the user's time zone, re-read each time the server clock ticks. */
    class DateTimeFooter(context: Context) : StemContainer(context) {
        private val clock by lazy { ClockView(context) }

        override fun createChildren() {
            layout = horizontalLayout()
            percentWidth = WidthFraction.Full.value
            appendChild(clock)
        }

        override fun createChildInstance(stem: Stem): ValidatedLayout? = null

        override fun onCreateChildren() {
            clock.label.stem = stem
            clock.update()
        }
    }

    class ClockView(context: Context) : StemContainer(context), LanguageSelectionListener, UserChangeListener {
        val label = StemAttributeView(context).also {
            it.moduleName = ModuleName.FooterModule
            it.stemAttributeName = HashedValue.stemAttributeName
            it.transformBy = LabelSuffixAppender
        }
        val timeText = LabelView(context)
        val dateText = LabelView(context)

        override fun createChildren() {
            layout = horizontalLayout(fitWidth = true)
            ApplyTextFormat(this)()
            listOf(label, timeText, dateText).forEach { it.autoSizeToTextWidth = true; it.autoSizeToTextHeight = true }
            label.textFormat = statementFormat
            appendChild(label)
            appendChild(timeText)
            appendChild(dateText)
            DataRegistry.util.addDelegate(this)
            DataRegistry.user.addDelegate(this)
            update()
        }

        override fun createChildInstance(stem: Stem): ValidatedLayout? = null

        /** Time then zone, e.g. "14:05 " and "GMT"; without a server time the texts stay. */
        fun update() {
            val now = DataRegistry.util.serverTime ?: return
            timeText.text = DateFormats.formatTime(now) + " "
            dateText.text = DataRegistry.user.timeZoneName
            markLayoutDirty()
        }

        override fun onSelectionCancelled() = update()
        override fun onLanguageSelected(language: String) = update()
        override fun onNameChanged(user: User, newValue: String) = update()
    }

    /** Type 15: the language name; a tap opens the "#FO#LA#" list, a choice sets the language. */
    class LanguageSelector(context: Context) : FooterText(context, { BoldCenterStyle }), FooterListDelegate {
        var languageMenu: FooterView? = null

        init { tapHandler = LanguageSectionBuilder(context, this) }

        override fun onSelectionChanged(stem: Stem) {
            val language = stem.data.getString(HashedValue.propertyKey()) ?: return
            // The texts of every module are loaded again in the chosen language.
            DataRegistry.userSettings.languageId = language
            LanguageResources().fetchLanguageData()
        }
    }

    /** Type 16: the odds format; a tap opens the "#FO#OD#" list, a choice sets the format. */
    class OddsSelector(context: Context) : FooterText(context, { BoldCenterStyle }), FooterListDelegate {
        var oddsMenu: FooterView? = null

        init { tapHandler = OddsSectionBuilder(context, this) }

        override fun onSelectionChanged(stem: Stem) {
            val format = stem.data.getString(HashedValue.propertyKey())?.toIntOrNull()?.let { OddsFormat.lookup(it) } ?: return
            DataRegistry.userSettings.oddsFormat = format
            // As the members menu's picker: the server when logged in, the cookie, and the user's odds that the pages are given.
            if (DataRegistry.user.isLoggedIn) OddsPreferenceItem.requestOddsPreferenceChange(format)
            CookieRepository.getInstance().setCookieValue("aps03", "oty", format.value.toString())
            DataRegistry.user.oddsFormat = format
        }
    }

    companion object {
        const val TOPIC = "#FO#"

        /** The labels of the footer's sections and of the clock. */
        val labelFactory: (Context) -> () -> StemAttributeTextView = ::FooterSectionLabelFactory

        val statementFormat: TextStyle by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.pewter, Gravity.Natural, lineSpacing = 1.7f)
        }

        /** The view for [stem]'s layout type, holding the stem; null for an unknown type. */
        fun build(context: Context, stem: Stem): ValidatedLayout? {
            val type = stem.data.getString(HashedValue.moduleTypeKey()) ?: return null
            val view = layouts[type]?.primaryConstructor?.call(context) as? ValidatedLayout ?: return null
            (view as? StemAware)?.stem = stem
            return view
        }
    }
}
