package com.tellalor.pet

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.tellalor.pet.stub.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    private val host = HostStandIn().start()

    @After fun stopHost() = host.stop()

    private fun console() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun pastedPairingLinkBindsAndTheProbeShowsConnected() {
        val console = console()
        val title = console.findViewById<TextView>(R.id.statusTitle)
        assertEquals("大肥鱼 · 未绑定", title.text.toString())
        console.findViewById<EditText>(R.id.hostInput).setText(host.pairLink)
        console.findViewById<Button>(R.id.saveBtn).performClick()
        until("connected") { title.text.toString() == "大肥鱼 · 已连接" }
        val saved = PetSettings.load(console)
        assertEquals(host.baseUrl, saved.baseUrl)
        assertEquals(host.token, saved.token)
    }
}
