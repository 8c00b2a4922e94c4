/*
 * Extension functions let a Fragment use its host activity's resources, views, assets and system
 * services, open other apps through intents, and show AlertDialogs. Most Fragment versions pass
 * the call on to `activity` or `view`, so they need the fragment attached and, for view-based
 * ones, its view created. Kovenant handles async work: placeholder decoding runs in a background
 * task and reports on the UI thread, and some dialogs are built inside promiseOnUi. One top-level
 * progressDialog is shared by every fragment; showProgress replaces it and dismissProgress clears
 * it.
 */
package ca.dorbevan.core.extension

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import java.net.URL
import java.util.Locale
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.promiseOnUi
import nl.komponents.kovenant.ui.successUi

/**
 * The safe call makes this a no-op before the view is created or after it is destroyed.
 */
fun Fragment.onClick(refId: Int, func: (View?) -> Unit) {
    view?.onClick(refId, func)
}

fun Fragment.onClick(view: View, func: (View?) -> Unit) = view.onClick(func)

/**
 * view!! throws before onCreateView or after the view is destroyed, and the unchecked cast means a
 * wrong T fails only where the caller uses the result.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> Fragment.find(refId: Int): T = view!!.findViewById(refId) as T

fun Fragment.resources() = resources

fun Fragment.colorRes(colorResId: Int) = resources().getColor(colorResId)

fun Fragment.intRes(intResId: Int) = resources().getInteger(intResId)

fun Fragment.dimenRes(dimenResId: Int) = resources().getDimensionPixelSize(dimenResId)

fun Fragment.stringArrayRes(arrayResId: Int) = resources().getStringArray(arrayResId)

fun Fragment.intArrayRes(arrayResId: Int) = resources().getIntArray(arrayResId)

@Suppress("DEPRECATION")
fun Fragment.drawableRes(drawableResId: Int) = resources().getDrawable(drawableResId)

fun Fragment.dip(dp: Float) = activity.dip(dp)

/**
 * With the default null parent and attachToRoot false, the inflated root itself is returned; with
 * attachToRoot true, inflate returns the parent, so T must match the parent's type.
 */
@Suppress("UNCHECKED_CAST")
fun <T: View> Fragment.inflateLayout(layout: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): T
    = LayoutInflater.from(activity).inflate(layout, parent, attachToRoot) as T

val Fragment.assets get() = activity.assets

// Decodes the asset named by the URL's path; returns null if it can't be loaded
fun Context.getLocalPlaceholder(path: String, small: Boolean = false, sampleSize: Int = 2): BitmapDrawable? {
    return try {
        var file = URL(path).file

        if (file[0] == '/')
            file = file.subSequence(1, file.length).toString()

        // A sample size of 2 decodes at half width and height, a quarter of the pixels, and
        // RGB_565 stores 2 bytes per pixel.
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inDither = true
            inPreferredConfig = Bitmap.Config.RGB_565
            inPurgeable = true
        }

        // With small set, the same name is read from the "small/" asset folder; `use` closes the
        // stream even if decoding throws.
        val btm = assets.open(if (small) "small/" + file else file).use { BitmapFactory.decodeStream(it, null, options) }
        if (btm == null) null else BitmapDrawable(resources, btm)
    } catch (e: Exception) {
        // A malformed URL, an empty path (file[0] throws) or a missing asset all end here and give
        // null.
        System.gc()
        null
    }
}

/**
 * This default sample size is 1, a full-size decode, unlike the Context version's 2.
 */
fun Fragment.getLocalPlaceholder(path: String, small: Boolean = false, sampleSize: Int = 1) = activity.getLocalPlaceholder(path, small, sampleSize)

fun Context.generateLocalPlaceholder(path: String, small: Boolean = false, sampleSize: Int = 2, func: (BitmapDrawable?) -> Unit) {
    // The !! turns a null decode into a failed task, so the callback always runs on the UI thread,
    // with either the drawable or null.
    task { getLocalPlaceholder(path, small, sampleSize)!! } successUi { func(it) } failUi {
        w("error generateLocalPlaceholder", it)
        func(null)
    }
}

fun Fragment.generateLocalPlaceholder(path: String, small: Boolean = false, sampleSize: Int = 1, func: (BitmapDrawable?) -> Unit) {
    activity.generateLocalPlaceholder(path, small, sampleSize, func)
}

fun Fragment.screenWidth(): Int {
    val size = Point()

    val w = activity.windowManager

    // API 13 and above use getSize; older versions read the deprecated width. Both give the
    // default display width in pixels.
    return if (Build.VERSION.SDK_INT >= 13) {
        w.defaultDisplay.getSize(size)
        size.x
    }
    else {
        @Suppress("DEPRECATION")
        w.defaultDisplay.width
    }
}

fun Fragment.openWeb(url: String?) {
    // A null or blank URL is ignored with no feedback.
    if (url != null && !url.isBlank()) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }

        startActivity(intent)
    }
}

/**
 * The subject and body extras are added only when given; a null dialogTitle gives a chooser with
 * no title.
 */
fun Fragment.mailTo(email: String, subject: String? = null, body: String? = null, dialogTitle: String? = null) {
    startActivity(
        Intent.createChooser(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null)).apply {
                    subject?.let { putExtra(Intent.EXTRA_SUBJECT, subject) }
                    body?.let { putExtra(Intent.EXTRA_TEXT, body) }
            },
            dialogTitle))
}

fun Fragment.shareSimpleText(text: String, title: String) {
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }, title))
}

/**
 * promiseOnUi lets callers use this from any thread; the neutral button has no listener, so it
 * only closes the dialog.
 */
fun Fragment.dialog(message: String, ok: String) {
    promiseOnUi {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setNeutralButton(ok, null)
            .show()
    }
}

fun Fragment.dialog(message: Int, ok: Int) {
    promiseOnUi {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setNeutralButton(ok, null)
            .show()
    }
}

fun Fragment.packageExists(targetPackage: String) = activity.packageExists(targetPackage)

fun Fragment.hasTwitter() = packageExists(Consts.twitterPackage)

/**
 * setPackage limits the share to Twitter. If that package is not installed or has no matching
 * activity, its store page opens instead.
 */
fun Fragment.tweet(text: String) {
    if (hasTwitter()) {
        try {
            startActivity(Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"

                setPackage(Consts.twitterPackage)
            })
        } catch (e: ActivityNotFoundException) {
            offerApp(Consts.twitterPackage)
        }
    } else {
        offerApp(Consts.twitterPackage)
    }
}

fun Fragment.hasInstagram() = packageExists(Consts.instagramPackage)

fun Fragment.openInstagram(url: String) {
    if (hasInstagram()) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)

                setPackage(Consts.instagramPackage)
            })
        } catch (e: ActivityNotFoundException) {
            offerApp(Consts.instagramPackage)
        }
    } else {
        offerApp(Consts.instagramPackage)
    }
}

/**
 * There is no web fallback here, unlike goRateApp.
 */
fun Fragment.offerApp(packageName: String) {
    startActivity(Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("market://details?id=" + packageName)
    })
}

/**
 * ACTION_DIAL only fills in the dialer; the user still places the call.
 */
fun Fragment.call(number: String, title: String? = null) {
    val intent = Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:" + number)
    }

    startActivity(Intent.createChooser(intent, title))
}

fun Fragment.navigateTo(lat: Double, lng: Double) {
    // Errors thrown inside the block, such as ActivityNotFoundException when the Maps activity is
    // absent, go to the empty failUi handler.
    promiseOnUi {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals: 45.5 becomes
        // "45.500000", not "45,500000".
        val uri = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", lat, lng)

        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        }.let { startActivity(it) }
    } failUi {
        // Failures are ignored
    }
}

/**
 * A null title shows the dialog without one. func runs only when the neutral button is pressed.
 */
fun Fragment.alert(title: String?, message: String, ok: String, func: (() -> Unit)? = null) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setNeutralButton(ok) { _, _ -> func?.invoke() }
        .show()
}

/**
 * The title is set only when an id is given, because a resource id can't be null.
 */
fun Fragment.alert(@StringRes title: Int?, @StringRes message: Int, @StringRes ok: Int, func: (() -> Unit)? = null) {
    AlertDialog.Builder(activity).apply {
        setMessage(message)
        setNeutralButton(ok) { _, _ -> func?.invoke() }

        title?.let { setTitle(it) }
    }.show()
}

/**
 * Closing the dialog without pressing a button, e.g. with back, calls neither callback.
 */
fun Fragment.confirm(title: String, message: String, yes: String, no: String,
                     accept: () -> Unit, refuse: () -> Unit) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(yes) { _, _ -> accept.invoke() }
        .setNegativeButton(no) { _, _ -> refuse.invoke() }
        .show()
}

/**
 * result gets true for the positive button and false for the negative one.
 */
fun Fragment.confirm(@StringRes title: Int?, @StringRes message: Int,
                     @StringRes yes: Int, @StringRes no: Int, result: (Boolean) -> Unit) {
    AlertDialog.Builder(activity)
        .apply {
            title?.let { setTitle(it) }
        }
        .setMessage(message)
        .setPositiveButton(yes) { _, _ -> result.invoke(true) }
        .setNegativeButton(no) { _, _ -> result.invoke(false) }
        .show()
}

fun Fragment.confirm(@StringRes title: Int, @StringRes message: Int,
                     @StringRes yes: Int, @StringRes no: Int,
                     accept: () -> Unit, refuse: () -> Unit) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(yes) { _, _ -> accept.invoke() }
        .setNegativeButton(no) { _, _ -> refuse.invoke() }
        .show()
}

/**
 * Replaces the whole argument Bundle and returns the same instance cast to T for chaining, e.g.
 * MyFragment().withArguments<MyFragment>("id" to 5).
 */
@Suppress("UNCHECKED_CAST")
fun <T : Fragment> Fragment.setArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleWith(*params)
    return this as T
}

fun <T : Fragment> Fragment.withArguments(vararg params: Pair<String, Any?>): T = setArguments(*params)

@Suppress("UNCHECKED_CAST")
fun <T : DialogFragment> DialogFragment.setArguments(vararg params: Pair<String, Any?>): T {
    arguments = bundleWith(*params)
    return this as T
}

fun <T : DialogFragment> DialogFragment.withArguments(vararg params: Pair<String, Any?>): T = setArguments(*params)

/**
 * The reified cast throws ClassCastException if the stored value is another type; a missing key
 * gives null.
 */
private inline fun <reified T> Fragment.getArgument(key: String): T? = arguments[key] as T?

private inline fun <reified T> Fragment.getArgument(key: String, o: T): T {
    // o is returned when there is no Bundle, the key is missing, or the value is not a T, e.g. an
    // Int asked for as a String.
    var result = o
    if (arguments?.containsKey(key) == true) {
        val arg = arguments[key]
        if (arg is T)
            result = arg
    }

    return result
}

fun Fragment.removeArgument(key: String) {
    arguments?.remove(key)
}

fun Fragment.hideKeyboard() {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view!!.windowToken, 0)
}

fun Fragment.showKeyboard() {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // This toggles: if the keyboard is already shown, the call can hide it.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * This top-level form and the extension below would compile to the same static JVM signature, so a
 * distinct JvmName is needed; the same holds for withArgumentsOf.
 */
@JvmName("showDialogFrom")
fun showDialog(host: Fragment, frag: DialogFragment) = host.showDialog(frag)

@JvmName("withArgumentsOf")
fun <T : DialogFragment> withArguments(frag: T, vararg params: Pair<String, Any?>): T = frag.withArguments(*params)

/**
 * Any fragment tagged "dialog" is removed in the same transaction, so only one stays shown. The
 * back stack entry lets back pop it, and show commits the transaction.
 */
fun Fragment.showDialog(frag: DialogFragment) {
    val ft = childFragmentManager.beginTransaction()

    childFragmentManager.findFragmentByTag("dialog")?.also {
        ft.remove(it)
    }

    ft.addToBackStack(null)

    frag.show(ft, "dialog")
}

/**
 * Shared by every fragment in the module; it is touched only inside promiseOnUi, so always on the
 * UI thread.
 */
internal var progressDialog: ProgressDialog? = null

fun Fragment.showProgress(@StringRes resId: Int) {
    promiseOnUi {
        progressDialog?.dismiss()
        // The old dialog is dismissed first so it is not left showing; the new one has an empty
        // title and is indeterminate.
        progressDialog = ProgressDialog.show(activity, "", getString(resId), true)
    }
}

fun Fragment.dismissProgress() {
    promiseOnUi {
        progressDialog?.dismiss()
        progressDialog = null
    }
}

/**
 * For 45.5, -73.6 and "Home", Uri.encode turns the comma into %2C and keeps the parentheses,
 * giving "geo:45.5,-73.6?q=45.5%2C-73.6(Home)&z=12", where z is the zoom level.
 */
fun Fragment.launchGoogleMaps(latitude: Double, longitude: Double, label: String) {
    val uriBegin = "geo:$latitude,$longitude"
    val query = "$latitude,$longitude($label)"
    val encodedQuery = Uri.encode(query)
    val uriString = "$uriBegin?q=$encodedQuery&z=12"
    val uri = Uri.parse(uriString)

    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
    }

    startActivity(intent)
}

fun Fragment.goRateApp() {
    goRateApp(activity)
}

// Opens the store app, falling back to the store web page
fun Fragment.goRateApp(context: Context) {
    // Unlike openWeb, no NEW_TASK flag is added, so context should be an Activity.
    val flags = (Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

    try {
        // The store is looked up by context.packageName, the running app's own package.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                .addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName))
                .addFlags(flags))
    }
}

val Fragment.contentResolver: ContentResolver get() = activity.contentResolver

fun Fragment.stringByName(name: String) = activity.stringByName(name)

@Deprecated("Uses a deprecated flag in java")
fun DialogFragment.blur() {
    // The safe calls make this a no-op until the dialog and its window exist. The blur flag is
    // ORed in, so the window's other flags stay.
    dialog?.window?.attributes?.run {
        @Suppress("DEPRECATION")
        flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
    }
}
