package com.tellalor.pet

/** 一发唤醒词：命中词 + 词后的尾巴。 */
data class WakeHit(val word: String, val rest: String)
