package com.tellalor.pet

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class FloatingPetServiceSetupWeb internal constructor() : WebChromeClient() {
        override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
            // 只把 JS 的错误和警告转到 logcat。
            val lvl = m?.messageLevel()
            // Log and info levels are dropped to keep logcat quiet.
            if (lvl == ConsoleMessage.MessageLevel.ERROR || lvl == ConsoleMessage.MessageLevel.WARNING) {
                Log.w("PetJs", "$lvl ${m?.message() ?: ""}")
            }
            // Returning true marks every message handled, including the dropped ones.
            return true
        }
    }
