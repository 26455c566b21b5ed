package com.example.vpnear

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import api.ApiServer
import com.example.vpnear.data.RetrofitClient
import com.example.vpnear.data.SettingsManager
import com.example.vpnear.data.dataStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.time.Duration

/** The stub API server from stubs/, one per test class; use() points RetrofitClient at it. */
object StubApi {
    private var server: HttpServer? = null

    fun start() {
        server = ApiServer.start(0, Path.of("stubs/api/proxies.csv"))
    }

    fun use() {
        RetrofitClient.baseUrl = "http://127.0.0.1:${server!!.address.port}/"
    }

    fun stop() = server?.stop(0)
}

/** Clears the DataStore "settings", then lets setup save what the test needs. */
fun resetSettings(setup: suspend (SettingsManager) -> Unit = {}) = runBlocking {
    val app = RuntimeEnvironment.getApplication()
    app.dataStore.edit { it.clear() }
    setup(SettingsManager(app))
}

/** Runs the main looper, frames included, until condition holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * MainActivity run as on a device: Robolectric runs its main looper and frames, and the test reads
 * and acts through the semantics tree, the way accessibility services do.
 */
class AppScreen {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val view get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView
    private val root get() = view.getChildAt(0) as ViewRootForTest

    /** Every node in screen order, after a layout pass: Robolectric draws no frames that would do it. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        root.measureAndLayoutForTest()
        return flatten(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts() = nodes().flatMap { it.texts() }

    fun waitForText(text: String) = waitFor { text in texts() }

    /** Clicks the node showing text, or the clickable node that holds it. */
    fun click(text: String) = click(nodes().first { text in it.texts() })

    fun click(node: SemanticsNode) {
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    /** Buttons in screen order: the first one is the gear on the home screen and the back arrow elsewhere. */
    fun buttons() = nodes().filter {
        SemanticsActions.OnClick in it.config && SemanticsProperties.ToggleableState !in it.config && SemanticsActions.SetText !in it.config
    }

    fun switches() = nodes().filter { SemanticsProperties.ToggleableState in it.config }

    /** Empties the field, then types text a key at a time with a frame between keys, as a keyboard does. */
    fun type(field: Int, text: String) {
        fun field() = nodes().filter { SemanticsActions.SetText in it.config }[field].config
        field()[SemanticsActions.SetText].action!!(AnnotatedString(""))
        for (key in text) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            field()[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString(key.toString()))
        }
    }

    /**
     * Ends the activity, which cancels its coroutines, and runs what it had queued: a save it had
     * started otherwise waits for the main looper of a test that has ended and holds up the store.
     */
    fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
