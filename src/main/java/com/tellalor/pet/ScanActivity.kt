package com.tellalor.pet

import android.app.Activity
import android.os.Bundle

/** 扫宿主的配对二维码。 */
class ScanActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
