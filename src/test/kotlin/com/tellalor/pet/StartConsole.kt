package com.tellalor.pet

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.tellalor.pet.stub.HostStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README): starts the host stand-in, opens the console, pastes the host's
 * pairing link into the host field, presses Save and prints what the console then shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartConsole {
    @Test
    fun start() {
        val host = HostStandIn().start()
        try {
            val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The whole pairing link goes into the host field; it carries the token as ?k=.
            console.findViewById<EditText>(R.id.hostInput).setText(host.pairLink)
            console.findViewById<Button>(R.id.saveBtn).performClick()
            val title = console.findViewById<TextView>(R.id.statusTitle)
            val project = console.findViewById<TextView>(R.id.statusProject)
            // Both must hold before printing, so the output never shows a blank project.
            until("the probe") { title.text.endsWith("已连接") && project.text.isNotBlank() }
            println("控制台：${title.text}")
            println("项目：${project.text}")
            println("宿主：${PetSettings.load(console).baseUrl}")
        } finally {
            // Stopped even when the wait times out, so no server outlives the test.
            host.stop()
        }
    }
}
