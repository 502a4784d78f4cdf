package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.data.SportsConfiguration.Companion.PageVariant
import com.calbeza.mainmodule.tabs.BaseTab
import com.calbeza.mainmodule.tabs.legacy.LegacyHeaderTab
import com.calbeza.mainmodule.tabs.mybets.legacy.LegacyMyBetsHeader
import com.calbeza.mainmodule.tabs.mybets.legacy.LegacyMyBetsLoginPage
import com.calbeza.mainmodule.tabs.mybets.legacy.LegacyUnavailableMessage
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * The three maps share the same keys. A style missing from a map, or a class without a primary
 * constructor, gets the legacy class that the matching create method falls back to.
 */
internal object MyBetsPageFactory {
    /** The supported page styles. */
    private val styleV8 = PageVariant.v8
    /**
     * v8 and v8_5 map to the same legacy classes in every map. Only v9 gets the newer views.
     */
    private val styleV85 = PageVariant.v8_5
    private val styleV9 = PageVariant.v9

    /** The headers by style. */
    private val pageClasses: Map<PageVariant, KClass<out BaseTab>> = mapOf(
        styleV8 to LegacyMyBetsHeader::class,
        styleV85 to LegacyMyBetsHeader::class,
        styleV9 to MyBetsHeaderTab::class,
    )

    /** The login pages by style. */
    private val loginPageClasses: Map<PageVariant, KClass<out DelegateTab>> = mapOf(
        styleV8 to LegacyMyBetsLoginPage::class,
        styleV85 to LegacyMyBetsLoginPage::class,
        styleV9 to MyBetsLoginPrompt::class,
    )

    /** The messages. */
    private val messageClasses: Map<PageVariant, KClass<out MyBetsBaseView>> = mapOf(
        styleV8 to LegacyUnavailableMessage::class,
        styleV85 to LegacyUnavailableMessage::class,
        styleV9 to MyBetsUnavailableView::class,
    )

    /**
     * Creates an instance of the header for MyBets.
     * @param context The field context.
     * @param pageStyle The page style to build.
     * @return The page instance.
     */
    fun createPage(context: Context, pageStyle: PageVariant): BaseTab {
        val pageClass = pageClasses[pageStyle]
        var tab: BaseTab? = null
        if (null != pageClass) {
            // The constructor is called reflectively with a single Context, so every class in
            // pageClasses must have a primary constructor taking only a Context.
            tab = pageClass.primaryConstructor?.call(context)
        }
        // The fallback here is plain LegacyHeaderTab. The "mybets" header text is set only by
        // LegacyMyBetsHeader.
        if (null == tab) {
            tab = LegacyHeaderTab(context)
        }
        return tab
    }

    /**
     * Creates an instance of the login page for MyBets.
     * @param context The field context.
     * @param pageStyle The page style to build.
     * @return The page instance.
     */
    fun createLoginPage(context: Context, pageStyle: PageVariant): DelegateTab {
        val pageClass = loginPageClasses[pageStyle]
        var page: DelegateTab? = null
        if (null != pageClass) {
            // Classes in loginPageClasses need a primary constructor taking just a Context.
            page = pageClass.primaryConstructor?.call(context)
        }
        if (null == page) {
            page = LegacyMyBetsLoginPage(context)
        }
        return page
    }

    /**
     * Creates an instance of the messages for MyBets.
     * @param context The field context.
     * @param pageStyle The page style to build.
     * @return The page instance.
     */
    fun createMessage(context: Context, pageStyle: PageVariant): MyBetsBaseView {
        val pageClass = messageClasses[pageStyle]
        var message: MyBetsBaseView? = null
        if (null != pageClass) {
            // Classes in messageClasses need a primary constructor taking just a Context.
            message = pageClass.primaryConstructor?.call(context)
        }
        if (null == message) {
            message = LegacyUnavailableMessage(context)
        }
        return message
    }
}
