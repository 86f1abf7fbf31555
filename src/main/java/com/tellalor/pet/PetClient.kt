package com.tellalor.pet

import org.json.JSONObject

/**
 * Any parse failure yields null instead of throwing, so callers only need a null check.
 */
private fun String.toJsonOrNull(): JSONObject? = try { JSONObject(this) } catch (_: Exception) { null }
