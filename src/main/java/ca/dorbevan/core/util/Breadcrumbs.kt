/*
 * A process-wide trail of "ClassName => crumb" strings that grows until init() clears it, read
 * back joined by newlines.
 */
package ca.dorbevan.core.util

object Breadcrumbs {
    private val crumbs = ArrayList<String>()

    fun init() {
        crumbs.clear()
    }

    fun dropCrumb(obj: Any, crumb: String) {
        crumbs.add(obj.javaClass.simpleName + " => " + crumb)
    }

    fun getCrumbs(): String {
        return crumbs.joinToString(separator = "\n")
    }
}
