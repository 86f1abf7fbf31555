package com.tellalor.pet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 开机：开了自启动且已绑定，就把气泡拉起来。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val c = PetSettings.load(context)
        if (!c.autoStart || !c.ready) return
        context.startForegroundService(Intent(context, FloatingPetService::class.java)
            .setAction(FloatingPetService.ACTION_START))
    }
}
