/*
 * Runs the main console activity under Robolectric against a local host server. It covers pairing
 * by pasted link or address, the connection probe and status colours, saving settings, outfit and
 * display-mode choices, the update flow, sharing diagnostics, permission rows, quitting and the
 * folding sections. Each test clears app state, then either opens unpaired or calls paired(),
 * which writes the pairing (optionally edited) before building the activity. Tests wait for
 * asynchronous results with until on view text or saved settings. They read service and activity
 * intents from the shadow queues, draining stale ones first so the next read belongs to the action
 * under test.
 */
package com.tellalor.pet

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.drawable.GradientDrawable
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.tellalor.pet.stub.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    /**
     * Started when each test instance is constructed and shut in stopHost().
     */
    private val host = HostStandIn().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val console get() = controller.get()

    @Before fun clean() = freshApp()

    @After fun stopHost() {
        host.stop()
        // alive is read through the class, so it is shared across tests; resetting it keeps a
        // service created in one test from affecting the next.
        FloatingPetService.alive = false
    }

    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return console
    }

    /**
     * edit changes the config before it is paired; by default it is left as is.
     */
    private fun paired(edit: (PetConfig) -> PetConfig = { it }): MainActivity {
        pair(app, host.baseUrl, host.token, edit)
        return open()
    }

    private fun text(id: Int) = console.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = console.findViewById<View>(id).performClick()
    /**
     * Puts the text into the address field and saves; an empty string saves the other settings and
     * keeps the saved address.
     */
    private fun save(hostText: String) {
        console.findViewById<EditText>(R.id.hostInput).setText(hostText)
        click(R.id.saveBtn)
    }
    /**
     * Removes and returns one started service intent, or null once the queue is empty; the while
     * loops below use this to drain it.
     */
    private fun nextService() = shadowOf(console).nextStartedService
    private fun connected() = until("the probe") { text(R.id.statusTitle) == "大肥鱼 · 已连接" }

    @Test
    fun pastedPairingLinkBindsAndTheProbeShowsConnected() {
        open()
        assertEquals("大肥鱼 · 未绑定", text(R.id.statusTitle))
        // The pairing link carries both the base URL and the token, and both are saved.
        save(host.pairLink)
        connected()
        val saved = PetSettings.load(app)
        assertEquals(host.baseUrl, saved.baseUrl)
        assertEquals(host.token, saved.token)
        val dot = console.findViewById<View>(R.id.statusDot).background as GradientDrawable
        // The status dot turns the accent colour when connected; the failed probe below turns it
        // the line colour.
        assertEquals(app.getColor(R.color.pet_accent), dot.color!!.defaultColor)
        until("the pinned project") { text(R.id.statusProject) == "鲸灵 App" }
        assertEquals("鲸灵 App", PetSettings.pinnedTitle(app))
    }

    @Test
    fun tokenFormLinkBindsAndAPlainAddressKeepsTheSavedToken() {
        open()
        // An address with a token query parameter saves that token.
        save(host.baseUrl + "?token=" + host.token)
        assertEquals(host.token, PetSettings.load(app).token)
        // A bare address is normalized by adding "/pet-voice/", and the earlier token is kept.
        save("http://localhost:${host.port}")
        assertEquals("http://localhost:${host.port}/pet-voice/", PetSettings.load(app).baseUrl)
        assertEquals(host.token, PetSettings.load(app).token)
    }

    @Test
    fun saveRefusesNoTokenAndPublicHttp() {
        open()
        // A local address without any token is refused with a toast.
        save("http://127.0.0.1:${host.port}")
        assertEquals("请填访问令牌", ShadowToast.getTextOfLatestToast())
        // A public host over plain http is refused with a message starting "地址无效", and the
        // settings do not become ready.
        save("http://example.com/pet-voice/?k=abc")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("地址无效"))
        assertFalse(PetSettings.load(app).ready)
    }

    @Test
    fun plainHttpOnlyForLocalAndPrivateHosts() {
        assertEquals("http://172.20.0.9:8080/pet-voice/", PetSettings.normalizeBase("http://172.20.0.9:8080"))
        assertEquals("", PetSettings.normalizeBase("http://172.40.0.9:8080"))
        assertEquals("https://172.40.0.9/pet-voice/", PetSettings.normalizeBase("172.40.0.9"))
    }

    @Test
    fun saveKeepsTheSettingsAndTellsTheBubbleToRefresh() {
        // The mode is preset to "home" so the test can check that saving keeps a value the form
        // does not touch.
        paired { it.copy(displayMode = "home") }
        console.findViewById<Spinner>(R.id.presetSpinner).setSelection(2)
        console.findViewById<CheckBox>(R.id.wakeCheck).isChecked = true
        console.findViewById<CheckBox>(R.id.autoStartCheck).isChecked = true
        console.findViewById<CheckBox>(R.id.bubbleCheck).isChecked = false
        // "小 鲸" is saved as "小鲸" with the space removed, and the field shows the cleaned name.
        console.findViewById<EditText>(R.id.wakeNameInput).setText("小 鲸")
        console.findViewById<Spinner>(R.id.spriteSpinner).setSelection(2)
        // Drains intents sent at startup so the next read is the one from saving.
        while (nextService() != null) Unit
        save("")
        val c = PetSettings.load(app)
        assertEquals(listOf("gentle", true, true, false, "小鲸", 200, "home"),
            listOf(c.preset, c.wakeEnabled, c.autoStart, c.bubble, c.wakeName, c.spriteSize, c.displayMode))
        assertEquals("小鲸", text(R.id.wakeNameInput))
        // Saving tells the running service to refresh.
        assertEquals("com.tellalor.pet.action.REFRESH", nextService().action)
        // A name too long to keep is not saved; the stored wake name falls back to the default.
        console.findViewById<EditText>(R.id.wakeNameInput).setText("太长了的名字")
        click(R.id.saveBtn)
        assertEquals("大肥鱼", PetSettings.load(app).wakeName)
    }

    @Test
    fun statusShowsNotConnectedWhenTheHostIsDown() {
        host.stop()
        paired()
        // until gets a 20 000 ms limit here while the probe against a stopped server fails.
        until("the failed probe", 20_000) { text(R.id.statusTitle) == "大肥鱼 · 未连接" }
        val dot = console.findViewById<View>(R.id.statusDot).background as GradientDrawable
        assertEquals(app.getColor(R.color.pet_line), dot.color!!.defaultColor)
    }

    @Test
    fun unpairedShowsScanAndHidesLaunch() {
        open()
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.scanBtn).visibility)
        assertEquals(View.GONE, console.findViewById<View>(R.id.launchBtn).visibility)
        click(R.id.scanBtn)
        assertEquals(ScanActivity::class.java.name, shadowOf(console).nextStartedActivity.component!!.className)
        // When unpaired, the settings body starts expanded.
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.settingsBody).visibility)
    }

    @Test
    fun outfitPickIsSavedAndHotSwappedInTheRunningBubble() {
        paired()
        // Creating the service lets the outfit change reach a running bubble; its startup intents
        // are drained next.
        Robolectric.buildService(FloatingPetService::class.java).create()
        while (nextService() != null) Unit
        console.findViewById<Spinner>(R.id.outfitSpinner).setSelection(2)
        // Spinner position 2 is saved as "maid", and the service gets the outfit refresh.
        until("the pick") { PetSettings.load(app).outfit == "maid" }
        assertEquals("com.tellalor.pet.REFRESH_OUTFIT", nextService().action)
    }

    @Test
    fun homeDisplayModeWaitsForUsageAccess() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Usage access is denied through app ops before the console opens.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        paired()
        click(R.id.displayModeRow)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("只在桌面显示", "一直显示"), (0 until dialog.adapter.count).map { dialog.adapter.getItem(it).toString() })
        dialog.clickOnItem(0)
        // Choosing home mode first sends the user to the usage access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(console).nextStartedActivity.action)
        // Back without access: the mode stays "always" and a toast explains why.
        controller.pause().resume()
        assertEquals("没允许查看使用情况，先保持一直显示", ShadowToast.getTextOfLatestToast())
        assertEquals("always", PetSettings.load(app).displayMode)

        click(R.id.displayModeRow)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // With access granted, the next resume applies "home" and the row shows its label.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals("home", PetSettings.load(app).displayMode)
        assertEquals("在桌面时出现", text(R.id.displayModeValue))
    }

    private fun offerApk(code: Int): File {
        // 40 000 bytes of a repeating 0..250 pattern, so the byte comparison below checks the
        // whole download.
        val apk = File.createTempFile("pet-", ".apk").apply { writeBytes(ByteArray(40_000) { (it % 251).toByte() }); deleteOnExit() }
        // The host offers this file as version code `code`, named "0.9.<code>".
        host.offerUpdate(apk, code, "0.9.$code")
        return apk
    }

    @Test
    fun updateDownloadsInstallsAndReportsTheResult() {
        val apk = offerApk(101)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        paired()
        click(R.id.checkUpdateBtn)
        val installer = app.packageManager.packageInstaller
        // An installer session appears once the download is handed on; the pending APK path and
        // version code are saved before that.
        until("the install session") { installer.mySessions.isNotEmpty() }
        val pending = PetSettings.pendingApk(app)!!
        assertEquals(101, pending.second)
        assertTrue(File(pending.first).readBytes().contentEquals(apk.readBytes()))
        // The system installer reports back through the session's status receiver.
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        until("the install result") { text(R.id.updateState) == "已更新" }
        // A success status clears the pending APK.
        assertNull(PetSettings.pendingApk(app))
    }

    @Test
    fun updateBranches() {
        // Install permission is off for the branch that must ask for it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        paired()
        click(R.id.checkUpdateBtn)
        // With no offer from the host, the check reports up to date.
        until("no newer version") { text(R.id.updateState) == "已是最新" }

        offerApk(102)
        click(R.id.checkUpdateBtn)
        // With an offer but no install permission, the unknown-sources settings screen is opened.
        until("install permission") { text(R.id.updateState) == "允许安装未知应用" }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(console).nextStartedActivity.action)

        // The pending APK is cleared so the next check goes to the stopped server and reports a
        // connection failure.
        PetSettings.clearPendingApk(app)
        host.stop()
        click(R.id.checkUpdateBtn)
        until("the failed check") { text(R.id.updateState) == "连接失败" }
    }

    @Test
    fun installFailureMessageShows() {
        paired()
        controller.pause().resume()
        // The receiver is called directly; on failure the status message itself is shown.
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "签名不一致"))
        until("the failure") { text(R.id.updateState) == "签名不一致" }
    }

    @Test
    fun diagnosticsShareTheNetLog() {
        paired()
        connected()
        click(R.id.diagBtn)
        val chooser = shadowOf(console).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared log starts with the reconnect count and includes the probe's "state http=200"
        // line.
        assertTrue(shared, shared.startsWith("重连 0 次"))
        assertTrue(shared, shared.contains("state http=200"))
    }

    @Test
    fun permissionsRowsAndChooser() {
        // Overlay permission is off and the mic permission is not granted, so opening asks for
        // RECORD_AUDIO and shows both rows.
        ShadowSettings.setCanDrawOverlays(false)
        open()
        val asked = shadowOf(console).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.permOverlay).visibility)
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.permMic).visibility)
        // Registering an activity for the overlay intent makes it resolvable, so choosing the
        // first dialog item starts it.
        val overlay = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(overlay, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" }
        })
        click(R.id.permBtn)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(console).nextStartedActivity.action)
        click(R.id.permMic)
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO),
            shadowOf(console).lastRequestedPermission.requestedPermissions.toList())

        // Asked once: a second open of the console does not ask again.
        controller.pause().stop().destroy()
        open()
        assertNull(shadowOf(console).lastRequestedPermission)
    }

    @Test
    fun quitAllStopsTheBubbleAndAutoStart() {
        // Auto-start is on at pairing; quitting sends STOP and turns auto-start off both in
        // storage and on the checkbox.
        paired { it.copy(autoStart = true) }
        while (nextService() != null) Unit
        click(R.id.stopBtn)
        assertEquals("com.tellalor.pet.action.STOP", nextService().action)
        assertFalse(PetSettings.load(app).autoStart)
        assertFalse(console.findViewById<CheckBox>(R.id.autoStartCheck).isChecked)
        assertEquals("已关闭全部服务（含自启动）", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsOpenTheirScreensAndHeadersFold() {
        open()
        // Each row opens its own screen.
        click(R.id.historyRow)
        assertEquals(HistoryActivity::class.java.name, shadowOf(console).nextStartedActivity.component!!.className)
        click(R.id.projectsRow)
        assertEquals(ProjectsActivity::class.java.name, shadowOf(console).nextStartedActivity.component!!.className)
        val more = console.findViewById<View>(R.id.moreBody)
        // Each header click toggles its body and the arrow; the settings header opens the settings
        // body.
        click(R.id.moreHeader)
        assertEquals(View.VISIBLE, more.visibility)
        assertEquals("▾", text(R.id.moreArrow))
        click(R.id.moreHeader)
        assertEquals(View.GONE, more.visibility)
        click(R.id.settingsHeader)
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.settingsBody).visibility)
    }
}
