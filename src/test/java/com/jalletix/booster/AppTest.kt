package com.jalletix.booster

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.BackendStub
import com.jalletix.booster.data.Prefs
import com.jalletix.booster.ui.theme.BckTheme
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Advances the paused main looper, and the Choreographer frames that Compose waits on, by [ms]. */
fun pump(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Pumps until [done] holds, while IO work runs on its own threads. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        pump(16)
        Thread.sleep(5)
    }
    pump()
}

fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** The merged Compose semantics tree under the activity's content view. */
fun ComponentActivity.nodes(): List<SemanticsNode> {
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (composeView.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode.flatten()
}

fun ComponentActivity.texts(): List<String> = nodes().flatMap { it.texts() }

/** Taps the clickable node that shows [text]. */
fun ComponentActivity.click(text: String) {
    val node = nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    pump()
}

/** Types [value] into the text field labelled [label]. */
fun ComponentActivity.type(label: String, value: String) {
    val node = nodes().first { label in it.texts() && SemanticsActions.SetText in it.config }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    pump()
}

/**
 * Each test runs against the backend stand-in, with the API URL and ping target settings on this
 * machine before any AppViewModel is created.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs by lazy { Prefs(app) }
    lateinit var backend: BackendStub

    @Before
    fun startBackend() {
        // Compose's infinite transitions ask for a frame every vsync; a running Choreographer would
        // deliver them without moving the clock.
        ShadowChoreographer.setPaused(true)
        backend = BackendStub.start(0)
        prefs.apiUrl = backend.url()
        prefs.pingTarget = backend.url().substringAfter("//").substringBefore("/")
    }

    @After
    fun stopBackend() = backend.stop()

    /** A view model as the app makes it, once its boot is over. */
    fun viewModel(): AppViewModel = AppViewModel(app).also { vm -> waitFor { !vm.booting } }

    /** Composes [content] in the app's theme. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent { BckTheme { content() } }
            pump()
        }
}
