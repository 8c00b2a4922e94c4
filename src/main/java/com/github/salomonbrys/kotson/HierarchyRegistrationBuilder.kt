package com.github.salomonbrys.kotson

import com.google.gson.GsonBuilder

/**
 * Provides methods to register a type hierarchy adapter.
 */
class HierarchyRegistrationBuilder<T> constructor(val builder: GsonBuilder, val type: Class<T>): RegistrationBuilder<T>() {
    /**
     * This adapter also applies to every subclass of type.
     */
    override fun typeAdapter(typeAdapter: Any) {
        builder.registerTypeHierarchyAdapter(type, typeAdapter)
    }
}
