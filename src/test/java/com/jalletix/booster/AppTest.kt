package com.jalletix.booster

import android.app.Activity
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
import androidx.lifecycle.ViewModelProvider
import backend.BackendStub
import com.jalletix.booster.data.LicenseFeatures
import com.jalletix.booster.data.LicenseInfo
import com.jalletix.booster.data.Prefs
import com.jalletix.booster.ui.theme.BckTheme
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.time.Instant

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
    val node = nodes().firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config } ?: error("no $text in ${texts()}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    pump()
}

/** Types [value] into the text field labelled [label]. */
fun ComponentActivity.type(label: String, value: String) {
    val node = nodes().firstOrNull { label in it.texts() && SemanticsActions.SetText in it.config } ?: error("no $label in ${texts()}")
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    pump()
}

fun MainActivity.vm(): AppViewModel = ViewModelProvider(this)[AppViewModel::class.java]

/**
 * Puts a license in the view model through its private setter, as only a test may: no key, date or
 * stand-in passes LicenseManager's signature check.
 */
fun AppViewModel.grant(expiresAt: String? = Instant.now().plus(Duration.ofDays(10)).plusSeconds(3600).toString()) {
    val info = LicenseInfo(
        "BCK-STONE-ABCD-EFGH-IJKL", "FULL", LicenseFeatures(booster = true), hwid, "ACTIVE",
        Instant.now().minus(Duration.ofDays(20)).toString(), expiresAt, 1, null, "", "rsa-sha256", ""
    )
    AppViewModel::class.java.getDeclaredMethod("setLicense", LicenseInfo::class.java).apply { isAccessible = true }.invoke(this, info)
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
        // Lifecycle keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = BackendStub.start(0)
        prefs.apiUrl = backend.url()
        prefs.pingTarget = backend.url().substringAfter("//").substringBefore("/")
    }

    private val activities = mutableListOf<ActivityController<*>>()

    /** Starts an activity that the test ends with itself. */
    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).also { activities += it }.setup().get()

    /**
     * Compositions are disposed and the looper drained before the next test: Compose's main
     * dispatcher is static, and work that a test leaves queued would stall it in the next one.
     */
    @After
    fun stopBackend() {
        activities.forEach { it.pause().stop().destroy() }
        pump()
        backend.stop()
    }

    /** MainActivity as a user starts it, once the splash is over. */
    fun launch(): MainActivity = start(MainActivity::class.java).also { a -> waitFor { !a.vm().booting } }

    /** A view model as the app makes it, once its boot is over. */
    fun viewModel(): AppViewModel = AppViewModel(app).also { vm -> waitFor { !vm.booting } }

    /** Composes [content] in the app's theme. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        start(ComponentActivity::class.java).also {
            it.setContent { BckTheme { content() } }
            pump()
        }
}
