/*
 * Extension helpers on Context that read resources, turn density-independent units into pixels,
 * inflate layouts, look up resources by name, check network state and send a share intent to one
 * package. Each helper works through the receiver's resources, package manager or system services,
 * so results follow that context's configuration and density. None keeps state between calls.
 */
package ca.dorbevan.core.extension

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Scans the package name of every installed application, and returns false when none matches.
 */
fun Context.packageExists(targetPackage: String): Boolean = packageManager.getInstalledApplications(0).any { it.packageName == targetPackage }

fun Context.dip(dp: Float): Float = dpToPixels(dp)

/**
 * Scales by the display density of these resources: at a density of 2.0, 16dp gives 32f pixels.
 */
fun Context.dpToPixels(dp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

/**
 * When attachToRoot is true the inflater returns parent rather than the inflated layout, and that
 * is what gets cast to T.
 */
fun <T : View> Context.inflateLayout(layout: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): T = LayoutInflater.from(this).inflate(layout, parent, attachToRoot) as T

fun Context.colorRes(colorResId: Int): Int = resources().getColor(colorResId)

fun Context.intRes(intResId: Int): Int = resources().getInteger(intResId)

/**
 * Rounds the dimension to a whole pixel count.
 */
fun Context.dimenRes(dimenResId: Int): Int = resources().getDimensionPixelSize(dimenResId)

fun Context.stringArrayRes(arrayResId: Int): Array<String> = resources().getStringArray(arrayResId)

fun Context.intArrayRes(arrayResId: Int): IntArray = resources().getIntArray(arrayResId)

fun Context.drawableRes(drawableResId: Int): Drawable = resources().getDrawable(drawableResId)

fun Context.resources() : Resources = this.resources

/**
 * Builds an ACTION_SEND intent carrying the image uri and caption, limited to the package in
 * Consts.instagramPackage. startActivity throws ActivityNotFoundException when no activity in that
 * package can handle it, so packageExists can be checked first.
 */
fun Context.postInstagram(uri: Uri, text: String) {
  val intent = Intent(Intent.ACTION_SEND)
  intent.type = "image/*"
  intent.putExtra(Intent.EXTRA_STREAM, uri)
  intent.putExtra(Intent.EXTRA_TEXT, text)
  intent.setPackage(Consts.instagramPackage)
  startActivity(intent)
}

/**
 * True when the mobile or the Wi-Fi network reports connected or connecting. A null NetworkInfo
 * for a type counts as not connected.
 */
fun Context.isConnected(): Boolean {
  val connectivityManager = this.getSystemService (Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
  val activeNetInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
  val activeNetInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
  return ((activeNetInfoMobile != null && activeNetInfoMobile.isConnectedOrConnecting) ||
      (activeNetInfoWifi != null && activeNetInfoWifi.isConnectedOrConnecting))
}

/**
 * Resolves the string id from its name at runtime in this app's package. An unknown name yields id
 * 0, which getString rejects with Resources.NotFoundException.
 */
fun Context.stringByName(name: String) : String {
  return getString(resources.getIdentifier(name, "string", packageName))
}

/**
 * Returns 0 when no drawable has that name, so callers must check the result before using it.
 */
fun Context.drawableByName(name: String) : Int {
  return resources.getIdentifier(name, "drawable", packageName)
}
