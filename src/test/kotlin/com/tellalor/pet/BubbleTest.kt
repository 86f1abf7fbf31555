package com.tellalor.pet

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.tellalor.pet.stub.AgentStandIn
import com.tellalor.pet.stub.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    private val host = HostStandIn().start()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var bubble: ServiceController<FloatingPetService>

    @Before fun setUp() {
        freshApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } })
    }

    @After fun stop() {
        if (::bubble.isInitialized) bubble.destroy()
        host.stop()
        ShadowAudioRecord.clearSource()
    }

    private fun launch(edit: (PetConfig) -> PetConfig = { it }): FloatingPetService {
        pair(app, host.baseUrl, host.token, edit)
        bubble = Robolectric.buildService(FloatingPetService::class.java,
            Intent().setAction(FloatingPetService.ACTION_START)).create().startCommand(0, 1)
        return bubble.get()
    }

    private fun command(action: String, extra: (Intent) -> Unit = {}) =
        bubble.withIntent(Intent(action).also(extra)).startCommand(0, 2)

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private val root get() = views().single { it.id == R.id.petRoot }
    private val web get() = root.findViewById<WebView>(R.id.web)
    private fun js() = shadowOf(web).lastEvaluatedJavascript
    private fun history() = PetHistory.all(app).map { it.role + ":" + it.text }
    private fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    private fun hear(text: String) = shadowOf(recognizer()).triggerOnResults(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    })
    private fun touch(action: Int, x: Float, y: Float) = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun launchStartsTheForegroundBubbleAndStopRemovesIt() {
        ShadowSettings.setCanDrawOverlays(false)
        pair(app, host.baseUrl, host.token)
        val console = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:${app.packageName}")), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Overlay" } })
        console.get().findViewById<View>(R.id.launchBtn).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(console.get()).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        generateSequence { shadowOf(console.get()).nextStartedService }.toList()
        console.pause().resume()
        val start = shadowOf(console.get()).nextStartedService
        assertEquals(FloatingPetService.ACTION_START, start.action)

        bubble = Robolectric.buildService(FloatingPetService::class.java, start).create().startCommand(0, 1)
        assertTrue(FloatingPetService.alive)
        val shadow = shadowOf(bubble.get())
        val n = shadow.lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), n.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(R.id.petRoot, root.id)
        assertEquals((168 * app.resources.displayMetrics.density).toInt(), web.layoutParams.width)
        assertEquals("file:///android_asset/pet.html", shadowOf(web).lastLoadedUrl)

        command("com.tellalor.pet.action.STOP")
        assertTrue(shadow.isStoppedBySelf)
        bubble.destroy()
        assertFalse(FloatingPetService.alive)
        assertTrue(views().none { it.id == R.id.petRoot })
    }

    @Test
    fun showHideAndHomeOnlyMode() {
        launch()
        command("com.tellalor.pet.action.HIDE")
        assertEquals(View.GONE, root.visibility)
        command("com.tellalor.pet.action.SHOW")
        assertEquals(View.VISIBLE, root.visibility)

        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "launcher"; name = "Home" } })
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("browser", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        PetSettings.save(app, PetSettings.load(app).copy(displayMode = "home"))
        command("com.tellalor.pet.action.REFRESH")
        assertEquals(View.GONE, root.visibility)
        usage.addEvent("launcher", System.currentTimeMillis() + 1, UsageEvents.Event.ACTIVITY_RESUMED)
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, root.visibility)
    }

    @Test
    fun dragMovesThePetAndReleaseSnapsToTheNearSide() {
        launch()
        val lp = root.layoutParams as WindowManager.LayoutParams
        val (x0, y0) = lp.x to lp.y
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 0f, 160f)
        assertEquals(listOf(x0 - 100, y0 + 60), listOf(lp.x, lp.y))
        touch(MotionEvent.ACTION_UP, 0f, 160f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, lp.x)
    }

    @Test
    fun tapRecordsAsksAndSpeaksTheReply() {
        launch()
        mic(voicedMs = 800)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        val asked = "我说了一句 0.8 秒的话"
        until("the reply in history") { history() == listOf("me:$asked", "pet:${AgentStandIn.reply(asked)}") }
        until("the speech to end") { js() == "mouth(0)" }
    }

    @Test
    fun wakeWordTailIsAskedBareHitRecordsAndEchoIsDropped() {
        launch { it.copy(wakeEnabled = true) }
        val first = recognizer()
        hear("大肥鱼，明天天气")
        until("the tail's turn") { host.asked == listOf("明天天气") }
        assertTrue(shadowOf(first).isDestroyed)
        until("listening again after the reply was spoken") { recognizer() !== first && !shadowOf(recognizer()).isDestroyed }

        val echoed = recognizer()
        hear("大肥鱼 你说的是明天天气")
        until("the next round") { recognizer() !== echoed }
        assertEquals(listOf("明天天气"), host.asked)

        mic(voicedMs = 600)
        hear("大肥鱼")
        until("the recorded turn") { host.asked.size == 2 }
        assertEquals("我说了一句 0.6 秒的话", host.asked[1])
    }

    @Test
    fun pausedWakeIsNotRestartedByADrain() {
        val service = launch { it.copy(wakeEnabled = true) }
        val listening = recognizer()
        command("com.tellalor.pet.action.WAKE_PAUSE")
        assertTrue(shadowOf(listening).isDestroyed)
        service.onTtsDrained()
        assertSame(listening, recognizer())
        command("com.tellalor.pet.action.WAKE_RESUME")
        assertNotSame(listening, recognizer())
    }

    @Test
    fun withoutTheMicTheProxyAsksAndItsResultStartsListening() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        launch { it.copy(wakeEnabled = true) }
        assertEquals(PermissionProxyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        command("com.tellalor.pet.action.MIC_RESULT") { it.putExtra("granted", false) }
        assertEquals("没有麦克风权限，大肥鱼听不见", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val proxy = Robolectric.buildActivity(PermissionProxyActivity::class.java).setup().get()
        val result = shadowOf(proxy).nextStartedService
        assertEquals("com.tellalor.pet.action.MIC_RESULT", result.action)
        assertTrue(result.getBooleanExtra("granted", false))
        bubble.withIntent(result).startCommand(0, 3)
        assertFalse(shadowOf(recognizer()).isDestroyed)
    }

    @Test
    fun refreshAppliesWhatChanged() {
        launch()
        PetSettings.save(app, PetSettings.load(app).copy(spriteSize = 120, outfit = "maid", wakeEnabled = true))
        command("com.tellalor.pet.action.REFRESH")
        assertEquals((120 * app.resources.displayMetrics.density).toInt(), web.layoutParams.width)
        assertEquals("outfit(\"maid\")", js())
        assertFalse(shadowOf(recognizer()).isDestroyed)
        PetSettings.save(app, PetSettings.load(app).copy(outfit = "witch"))
        command("com.tellalor.pet.REFRESH_OUTFIT")
        assertEquals("outfit(\"witch\")", js())
    }

    @Test
    fun bootStartsTheBubbleOnlyWhenAutoStartIsOn() {
        pair(app, host.baseUrl, host.token) { it.copy(autoStart = true) }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(FloatingPetService.ACTION_START, shadowOf(app).nextStartedService.action)
        pair(app, host.baseUrl, host.token) { it.copy(autoStart = false) }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
