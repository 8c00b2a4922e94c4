package com.github.salomonbrys.kotson

/**
 * Stand-in for kotson's registration builder, in the one-parameter form that the vendored
 * Simple- and HierarchyRegistrationBuilder extend (the served kotson 2.5.0 has another form).
 */
abstract class RegistrationBuilder<T> {
    abstract fun typeAdapter(typeAdapter: Any)
}
