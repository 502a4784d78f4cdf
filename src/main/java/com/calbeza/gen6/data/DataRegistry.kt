package com.calbeza.gen6.data

import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.ui.PathPool
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.util.ServerClock
import com.calbeza.gen6.validation.ValidationManager

/**
 * Holds process-wide shared instances in the companion object.
 */
class DataRegistry {
    companion object {
        /**
         * Must be assigned before the first read, or the read throws
         * UninitializedPropertyAccessException.
         */
        lateinit var config: FeatureConfig
        var configHolder: ConfigWatcher? = null

        var dataSource: EditBetsHost? = null

        val validator: ValidationManager = ValidationManager.instance
        val pooledPath: ScaledPath by lazy { ScaledPath() }
        internal val pathPool: PathPool by lazy { PathPool() }

        /**
         * The registry itself, for callers that write DataRegistry.instance.dispatcher.
         */
        val instance: Companion get() = this

        /**
         * The signed-in customer: login state, ids, odds format, time zone and balance.
         */
        val user: User = User()

        /**
         * The settings from the sports configuration's flashvars (language, zone, currency,
         * country filters ...), filled by SportsConfiguration.
         */
        val userSettings: UserSettings = UserSettings()

        /**
         * Every stem of the tree that has an id, by id, so topics and parsed messages find their
         * stem.
         */
        val stemStore: StemRegistry = StemRegistry()

        /**
         * Built eagerly when the companion is first used. It is a var, so it can be replaced.
         */
        var dispatcher: PageTopicManager = PageTopicManager(StreamDataProcessor(), PullDataProcessor())

        var requestHandler: SessionUdpProcessor = SessionUdpProcessor(PrivateStreamDataProcessor(), PullDataProcessor())

        /**
         * Created on first access. Kotlin's lazy is synchronized by default.
         */
        val util: ServerClock by lazy { ServerClock() }

        /**
         * The one sports configuration: it parses the configuration response and tells its
         * delegates (the splash, location, login ...) once it is parsed.
         */
        val sportsConfig: SportsConfiguration by lazy { SportsConfiguration() }
    }
}
