/*
 * Runs the block only when the build type is exactly debug.
 */
package ca.telvovik.leTricheur.extension

import ca.telvovik.leTricheur.BuildConfig

inline fun debug(func: () -> Unit) {
    if (BuildConfig.BUILD_TYPE.equals("debug"))
        func()
}
