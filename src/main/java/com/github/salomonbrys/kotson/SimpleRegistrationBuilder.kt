package com.github.salomonbrys.kotson

import com.google.gson.GsonBuilder

import java.lang.reflect.Type

/**
 * Provides methods to register a simple type adapter.
 */
class SimpleRegistrationBuilder<T> constructor(val builder: GsonBuilder, val type: Type): RegistrationBuilder<T>() {
    /**
     * This adapter matches type exactly, not its subclasses.
     */
    override fun typeAdapter(typeAdapter: Any) {
        builder.registerTypeAdapter(type, typeAdapter)
    }
}
