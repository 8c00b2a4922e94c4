/*
 * Pairs a link type with its value, and either may be null.
 */
package ca.dorbevan.wepush.deeplink

data class DeepLink(val linkType: String?, val linkValue: String?)
