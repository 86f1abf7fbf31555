package com.tellalor.pet

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal/* synthetic */ class FloatingPetServiceOnCreate6(p0: FloatingPetService) : FunctionReferenceImpl(/* arity = */0, /* receiver = */p0, /* owner = */ FloatingPetService::class.java, "onTtsDrained", "onTtsDrained()V", 0), Function0<Unit> {
    /**
     * This calls the service's onTtsDrained once speech playback drains.
     */
    override fun invoke() { (this.receiver as FloatingPetService).onTtsDrained() }
}
