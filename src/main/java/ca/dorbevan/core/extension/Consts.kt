/*
 * Groups two app package name strings as shared constants.
 */
package ca.dorbevan.core.extension

object Consts {
    val twitterPackage = "com.twitter.android"
    val instagramPackage = "com.instagram.android"
}
