/*
 * Robolectric tests that check how a widget controller's visibility follows its host's lifecycle
 * in three hosts: an activity subclass, an embeddable view and a dialog. They also check that a
 * draft persists across restarts separately for each scope. HostActivity builds its controller
 * from a client whose scope comes from a companion field that every test in the process shares. A
 * test that changes the scope must set it before building the activity and put it back afterwards.
 * The compose rule starts empty because each host sets its own content.
 */
package com.lanlatra.sdk.ui

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.WidgetAppearance
import com.lanlatra.sdk.WidgetColors
import com.lanlatra.sdk.WidgetExperience
import com.lanlatra.sdk.WidgetSpacing
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Overrides the creation hook so tests can reach the controller. widgetController is assigned only
 * as a side effect of that hook, so reading it before the activity has created the controller
 * throws.
 */
class HostActivity : LanlaTraWidgetActivity() {
    lateinit var widgetController: LanlaTraWidgetController

    override fun createLanlaTraWidgetController(): LanlaTraWidgetController {
        val client = LanlaTraAndroidClientFactory.create(this, LanlaTraConfiguration("https://localhost:1", "integration_1", scope))
        return LanlaTraWidgetController(this, client).also { widgetController = it }
    }

    companion object {
        /**
         * This is mutable and shared by every HostActivity and every test. The draft test changes
         * it and restores "scope-a" on its last line, so if that test fails midway, later tests
         * build with whatever scope it left.
         */
        var scope = "scope-a"
    }
}

@RunWith(RobolectricTestRunner::class)
class LanlaTraWidgetHostingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    init {
        // JUnit creates a new test instance for each test, so this install runs before every test,
        // ahead of any client creation.
        AndroidKeyStoreStandIn.install()
    }

    /**
     * The same color set is passed twice to WidgetAppearance, so these tests do not depend on
     * which set is used.
     */
    private val colors = WidgetColors("#101820", "#202830", "#FFFFFF", "#A0A0A0", "#3355CC")
    private fun experience(reducedMotion: Boolean) =
        WidgetExperience("Support", WidgetAppearance("dark", colors, colors), reducedMotion, 12, WidgetSpacing(), "en")

    @Test
    fun activityHostsTheWidgetAndItsCloseFinishes() {
        // setup() drives create, start and resume, so the controller starts visible. Stopping
        // hides it, and start().resume() shows it again so that the Close node can be found and
        // clicked.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val controller = host.get().widgetController
        assertTrue(controller.visible)
        host.stop()
        assertEquals(false, controller.visible)
        host.start().resume()
        compose.onNodeWithText("Close").performClick()
        // Close on an activity host finishes the activity instead of only hiding the widget.
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun viewSwapsControllersAndFollowsItsVisibility() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = host.get()
        val view = LanlaTraWidgetView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        val first = LanlaTraWidgetController(activity, LanlaTraAndroidClientFactory.create(activity, LanlaTraConfiguration("https://localhost:1", "i", "a")))
        val second = LanlaTraWidgetController(activity, LanlaTraAndroidClientFactory.create(activity, LanlaTraConfiguration("https://localhost:1", "i", "b")))
        // Assigning a controller attaches it and makes it visible. Swapping leaves the old one
        // hidden and the new one visible, and only the attached controller follows the activity's
        // stop.
        view.controller = first
        assertTrue(first.visible)
        view.setWidgetVisible(false)
        assertEquals(false, first.visible)
        view.setWidgetVisible(true)
        view.controller = second
        assertEquals(listOf(false, true), listOf(first.visible, second.visible))
        host.stop()
        assertEquals(false, second.visible)
    }

    @Test
    fun dialogFollowsTheActivityAndDropsItsExitAnimationUnderReducedMotion() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val controller = LanlaTraWidgetController(host.get(), LanlaTraAndroidClientFactory.create(host.get(), LanlaTraConfiguration("https://localhost:1", "i", "d")))
        // The dialog handle tracks the activity: pause and stop hide the controller, resume shows
        // it again, and close() ends the handle.
        val handle = presentLanlaTraWidget(host.get(), controller, experience(reducedMotion = false))
        assertTrue(handle.isOpen() && controller.visible)
        host.pause().stop()
        assertEquals(false, controller.visible)
        host.start().resume()
        assertTrue(controller.visible)
        handle.close()
        assertEquals(false, handle.isOpen())

        val reduced = presentLanlaTraWidget(host.get(), controller, experience(reducedMotion = true))
        // The dialog is captured before destroy, so its window attributes can still be read after
        // destroying the activity has closed the handle. With reduced motion, windowAnimations is
        // 0.
        val dialog = ShadowDialog.getLatestDialog()
        host.pause().stop().destroy()
        assertEquals(false, reduced.isOpen())
        assertEquals(0, dialog.window!!.attributes.windowAnimations)
    }

    @Test
    fun draftSurvivesARestartPerScopeAndCorruptStorageIsReported() {
        // Trace: scope-restart stores "hello", and a new activity with the same scope reads it
        // back. scope-other sees an empty draft, so drafts are kept per scope.
        HostActivity.scope = "scope-restart"
        val first = Robolectric.buildActivity(HostActivity::class.java).setup()
        first.get().widgetController.updateDraft("hello")
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(HostActivity::class.java).setup()
        assertEquals("hello", second.get().widgetController.draft)
        HostActivity.scope = "scope-other"
        val other = Robolectric.buildActivity(HostActivity::class.java).setup()
        assertEquals("", other.get().widgetController.draft)

        // single() throws unless exactly one file name has the widget-state- prefix. The test then
        // reopens scope-restart, so it relies on this lone file being that scope's state.
        val state = File(other.get().noBackupFilesDir, "lanlatra").listFiles()!!.single { it.name.startsWith("widget-state-") }
        state.writeBytes("not sealed".toByteArray())
        HostActivity.scope = "scope-restart"
        val corrupt = Robolectric.buildActivity(HostActivity::class.java).setup().get().widgetController
        // Bytes that do not open as sealed state are reported through error rather than read as an
        // empty draft.
        assertTrue(corrupt.error != null)
        corrupt.updateDraft("overwrite")
        // After an unreadable load, updateDraft leaves the file as it was instead of overwriting
        // it.
        assertEquals("not sealed", state.readText())
        HostActivity.scope = "scope-a"
    }
}
