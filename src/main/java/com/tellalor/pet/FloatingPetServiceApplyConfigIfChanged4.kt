package com.tellalor.pet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal/* synthetic */ class FloatingPetServiceApplyConfigIfChanged4(p0: FloatingPetService) : FunctionReferenceImpl(/* arity = */1, /* receiver = */p0, /* owner = */ FloatingPetService::class.java, "onTtsError", "onTtsError(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * This forwards the TTS error message to the service's onTtsError.
     */
    override fun invoke(p1: String) { (this.receiver as FloatingPetService).onTtsError(p1) }
}
