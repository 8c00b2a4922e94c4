/*
 * Base fragment for screens hosted by an activity of type T. On every resume it shows or hides the
 * host's support action bar according to shouldShowToolBar, and it records a breadcrumb on resume
 * and on pause, tagged with crumbData. The navigation helpers forward a fragment class, flags and
 * arguments to the host's showScreen. Screens pass a result Bundle to each other through a field
 * on the host activity.
 */
package ca.dorbevan.core

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.transition.Fade
import android.view.MotionEvent
import ca.dorbevan.core.BaseActivity.SharedElementDescription
import ca.dorbevan.core.extension.bundleFromPairs
import ca.dorbevan.core.extension.skipFrame
import ca.dorbevan.core.model.ShowOptions
import ca.dorbevan.core.util.Breadcrumbs
import kotlin.reflect.KClass

/**
 * Base class for app screens
 */
open class BaseScreen<T : BaseActivity> : Fragment() {

    protected open fun shouldShowToolBar() = true

    /**
     * TargetApi only silences lint for the Lollipop transition API and adds no version check, so
     * callers must run this only on API 21 or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun initTransitions(context: Context) {
        enterTransition = Fade()
        exitTransition = Fade()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only on creation, so returning to this screen applies its
        // toolbar choice again after another screen changed it.
        handleActionBarVisibility()
        Breadcrumbs.dropCrumb(this, "onResume (" + crumbData() + ")")
    }

    protected open fun crumbData(): String = ""

    protected open fun handleActionBarVisibility() {
        if (shouldShowToolBar()) {
            mainActivity?.supportActionBar?.show()
        } else {
            mainActivity?.supportActionBar?.hide()
        }
    }

    override fun onPause() {
        super.onPause()
        Breadcrumbs.dropCrumb(this, "onPause (" + crumbData() + ")")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun doBack(): Boolean {
        return false
    }

    open fun getScreenTitle(): String? {
        return null
    }

    open fun getSoftInputMode(): Int? {
        return null
    }

    /**
     * In these private inline helpers the reified T is the target Fragment type and shadows the
     * class's activity type T; each overload passes false as the fourth showScreen flag.
     */
    private inline fun <reified T : Fragment> showScreen(add: Boolean = false, backstack: Boolean = true, vararg params: Pair<String, Any>) {
        mainActivity?.showScreen(T::class.java, add, backstack, false, bundleFromPairs(*params))
    }

    private inline fun <reified T : Fragment> showScreen(add: Boolean = false, backstack: Boolean = true, bundle: Bundle?, vararg sharedElementDescriptions: SharedElementDescription) {
        mainActivity?.showScreen(T::class.java, add, backstack, false, bundle, *sharedElementDescriptions)
    }

    private inline fun <reified T : Fragment> showScreen(options: ShowOptions, vararg params: Pair<String, Any>) {
        mainActivity?.showScreen(T::class.java, options, bundleFromPairs(*params))
    }

    private inline fun <reified T : Fragment> showScreenAtRoot(vararg params: Pair<String, Any>) {
        // The host is popped to its root first, and the show call is issued inside skipFrame with
        // add and backstack false and the fourth flag true.
        mainActivity?.apply {
            popToRoot()
            skipFrame {
                showScreen(T::class.java, false, false, true, bundleFromPairs(*params))
            }
        }
    }

    private inline fun <reified T : Fragment> showScreenAtRoot(bundle: Bundle?, vararg sharedElementDescriptions: SharedElementDescription) {
        mainActivity?.apply {
            popToRoot()
            skipFrame {
                showScreen(T::class.java, false, false, true, bundle, *sharedElementDescriptions)
            }
        }
    }

    fun showScreen(clazz: KClass<out Fragment>) = mainActivity?.showScreen(clazz.java)

    /**
     * The result lives on the host activity rather than on this fragment, so it outlives this
     * screen and another screen of the same activity can read it through getFragmentResult.
     */
    fun setFragmentResult(fragmentResult: Bundle?) {
        mainActivity?.fragmentResult = fragmentResult
    }

    open fun processTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    val mainActivity: T
        get() = activity as T

    @Deprecated("Use mainActivity field", ReplaceWith("this.mainActivity"))
    fun mainActivity() = activity as T?

    fun getFragmentResult() = mainActivity?.fragmentResult

    companion object {
        val REDIRECTION = "redirection"
    }
}
