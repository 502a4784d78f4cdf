package com.calbeza.gen6.validation

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ValidationManagerTest {
    private val log = mutableListOf<String>()

    private inner class Probe(val name: String, override var nestLevel: Int) : Validatable, LayoutValidatable, FrameValidatable, GraphicsValidatable {
        override var validationState = ValidationState.Normal
        override var needsLayout = false
        override var frameInvalidated = false
        override var graphicsInvalidated = false
        override var graphicsValidationState = GraphicsValidationState.Normal
        var requeue = false
        override fun validate() {
            log += "validate $name"
            validationState = ValidationState.Normal
            if (requeue) { requeue = false; ValidationManager.instance.invalidateValidatable(this) }
        }
        override fun updateLayout() { log += "layout $name" }
        override fun updateFrame() { log += "frame $name" }
        override fun validateGraphics() { log += "graphics $name"; graphicsValidationState = GraphicsValidationState.Normal }
    }

    @Test
    fun passRunsFunctionsValidationLayoutDeepestFirstFramesThenGraphics() {
        val vm = ValidationManager.instance
        val outer = Probe("outer", 1)
        val inner = Probe("inner", 3).apply { requeue = true }
        vm.invalidateGraphics(outer)
        vm.invalidateFrame(inner)
        vm.invalidateLayout(outer)
        vm.invalidateLayout(inner)
        vm.invalidateValidatable(inner)
        vm.invalidateValidatable(outer)
        vm.invalidateLayout(outer) // already queued: no second layout
        vm.invokeLater { log += "function" }

        vm.endFrame()

        assertEquals(listOf("function", "validate outer", "validate inner", "validate inner", "layout inner", "layout outer", "frame inner", "graphics outer"), log)
    }
}
