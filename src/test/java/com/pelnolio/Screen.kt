package com.pelnolio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import com.pelnolio.data.SettingsManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

// Reads and drives the app's Compose screens through their semantics, in every window (the bottom
// sheets have windows of their own), as a person reads and taps them.

private fun composeRoots(view: View): List<RootForTest> = when (view) {
    is RootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

private fun roots(): List<RootForTest> = WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }

/** The semantics nodes of every window on screen, in tree order; [merged] as a person reads them. */
fun screenNodes(merged: Boolean = true): List<SemanticsNode> =
    roots().flatMap {
        (if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode).flatten()
    }

private fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text and content description on screen, in tree order. */
fun screenTexts(): List<String> = screenNodes(merged = false).flatMap { it.labels() }

/** Lets the main looper run for [ms] of its clock (and at least as long in real time). */
fun settle(ms: Long = 300) {
    repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // As Compose's own test rule does: lazy lists compose their items when measured.
        roots().forEach { it.measureAndLayoutForTest() }
        Thread.sleep(5)
    }
}

/** Lets the main looper run until [done] holds; fails after [timeoutMs] of real time. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; the screen shows ${screenTexts()}" }
        settle(50)
        Thread.sleep(20)
    }
}

/** Taps the clickable element labelled [label] (its text or content description). */
fun tap(label: String) {
    val node = screenNodes().first { SemanticsActions.OnClick in it.config && label in it.labels() }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle(300)
}

/** Types [text] into the first text field. */
fun type(text: String) {
    val node = screenNodes().first { SemanticsActions.SetText in it.config }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle(300)
}

/**
 * The settings singleton outlives a Robolectric test's application: this drops it, so the next
 * getInstance reads this test's storage afresh.
 */
fun dropSettingsManager() =
    SettingsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** Starts MainActivity as Android does, on a touch screen, with the settings read afresh. */
fun startApp(): MainActivity {
    // A phone that has been touched is in touch mode. Out of it, focus moves to a toolbar tab when
    // the screen changes, and that tab's tooltip re-measures every frame, so settle() never ends.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
    dropSettingsManager()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
}

private val started = mutableListOf<ActivityController<MainActivity>>()

/**
 * Closes the started activities and lets their last work finish: Compose's main dispatcher
 * outlives a test, and a dispatch that Robolectric's reset dropped would stall the next one.
 */
fun closeApps() {
    started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    started.clear()
    settle(500)
}

/** Waits until the Comboios tab's first load has ended. */
fun waitForTrains() = waitFor { "A consultar serviços em circulação…" !in screenTexts() }

/**
 * A MockWebServer behind trains.api.base for one test. It answers a path with what [answer] gives,
 * else with the stand-in's file for that path in stubs/data, else 404.
 */
class ApiServer(private val answer: (String) -> MockResponse? = { null }) : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                answer(path)?.let { return it }
                val file = File("stubs/data$path")
                return if (file.isFile) MockResponse(body = file.readText()) else MockResponse(code = 404)
            }
        }
        server.start()
        System.setProperty("trains.api.base", server.url("/").toString().removeSuffix("/"))
    }

    override fun after() {
        closeApps()
        System.clearProperty("trains.api.base")
        server.close()
    }
}
