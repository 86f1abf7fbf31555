package com.tellalor.pet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal/* synthetic */ class FloatingPetServiceOnCreate4(p0: FloatingPetService) : FunctionReferenceImpl(/* arity = */1, /* receiver = */p0, /* owner = */ FloatingPetService::class.java, "onSpeakingChanged", "onSpeakingChanged(Z)V", 0), Function1<Boolean, Unit> {
    /**
     * This forwards the speaking-state flag to the service's onSpeakingChanged.
     */
    override fun invoke(p1: Boolean) { (this.receiver as FloatingPetService).onSpeakingChanged(p1) }
}
