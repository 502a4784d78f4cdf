package com.calbeza.gen6.data

import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.config.FeatureConfig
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

        val validator: ValidationManager = ValidationManager.getInstance()
        val pooledPath: PooledPath by lazy { PooledPath() }
        val pathPool: PathPool by lazy { PathPool() }

        /**
         * Built eagerly when the companion is first used. It is a var, so it can be replaced.
         */
        var dispatcher: PageTopicManager = PageTopicManager(StreamDataProcessor(), PullDataProcessor())

        var requestHandler: SessionUdpProcessor = SessionUdpProcessor(PrivateStreamDataProcessor(), PullDataProcessor())

        /**
         * Created on first access. Kotlin's lazy is synchronized by default.
         */
        val util: ServerClock by lazy { ServerClock() }
    }
}
