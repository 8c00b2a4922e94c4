/*
 * Provides an activity base that ties lifecycle callbacks to breadcrumbs, HockeyApp usage tracking
 * and the Kovenant promise runtime, and that drives screen and menu fragments in two containers
 * whose ids subclasses supply. A screen change goes through showScreen, which reapplies the stored
 * language, builds a fragment from its class by reflection and fills the screen container in one
 * transaction, then calls closeMenu and, a frame later, postShowScreen. The language lives in
 * Prefs under Constants.CURRENT_LANGUAGE: setLanguage writes it and pushes the locale into three
 * resource sets, and setLanguageAndUpdate pops the back stack and rebuilds the current screen and
 * menu so they load the new strings. The pop methods address back stack entries by position, where
 * index 0 is the first entry pushed.
 */
package ca.dorbevan.core

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.View

import ca.dorbevan.core.extension.bundleFromPairs
import ca.dorbevan.core.extension.e
import ca.dorbevan.core.extension.i
import ca.dorbevan.core.extension.postEvent
import ca.dorbevan.core.extension.skipFrame
import ca.dorbevan.core.model.ShowOptions
import ca.dorbevan.core.util.Breadcrumbs
import ca.dorbevan.core.util.Constants
import ca.dorbevan.core.util.currentLanguage
import ca.dorbevan.core.util.lollipopOrHigher

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.pixplicity.easyprefs.library.Prefs

import java.util.Locale

import net.hockeyapp.android.CrashManager
import net.hockeyapp.android.CrashManagerListener
import net.hockeyapp.android.Tracking
import net.hockeyapp.android.UpdateManager

import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.android.stopKovenant
import nl.komponents.kovenant.ui.promiseOnUi

/**
 * Base Activity class, should be extended by all activities of an app
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Public slot for a result bundle; nothing in this class reads or writes it.
     */
    var fragmentResult: Bundle? = null

    /**
     * Both tracking fields are set only by initGANTracker when googleAnalyticsId() is non-null, so
     * they stay null otherwise and subclasses must use safe calls.
     */
    protected var mGaInstance: GoogleAnalytics? = null
    protected var mGaTracker: Tracker? = null
    /**
     * Stays null when there is no analytics id, and holds a fallback text when the package lookup
     * fails; this class never reads it.
     */
    private var version: String? = null

    /**
     * Request code handed to the Play services error dialog, so the resolution result comes back
     * to onActivityResult under this code.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any showScreen overload that wraps its work in promiseOnUi.
        startKovenant()
        Breadcrumbs.dropCrumb(this, "onCreate")
        // googleAnalyticsId() is abstract and is called here, inside super.onCreate of the
        // subclass, so it must answer before the subclass's own onCreate body has run.
        initGANTracker()
        // Applies the stored locale before the subclass goes on to build its views, so the first
        // layout already uses it.
        resetLanguageToPreference()
    }

    override fun onResume() {
        super.onResume()
        Breadcrumbs.dropCrumb(this, "onResume")
        // Paired with stopUsage in onPause, so usage is counted only while the activity is in the
        // foreground.
        Tracking.startUsage(this)
    }

    override fun onPause() {
        super.onPause()
        Breadcrumbs.dropCrumb(this, "onPause")
        Tracking.stopUsage(this)
        // Undoes the registration that checkForUpdates may have made; it runs on every pause,
        // whether or not checkForUpdates was called.
        UpdateManager.unregister();
    }

    override fun onDestroy() {
        // Stops what onCreate started, before the activity is torn down. Kovenant serves the whole
        // process, so only the task's root activity stops it, not one opened above it.
        if (isTaskRoot) stopKovenant()
        super.onDestroy()
    }

    /**
     * Check for application crashes using hockeyapp
     */
    protected fun checkForCrashes(listener: CrashManagerListener? = null) {
        i("Attempting to init hockeyapp using id ${hockeyAppId()}")
        // The listener defaults to null, so callers that need crash callbacks must pass one.
        CrashManager.register(this, hockeyAppId(), listener);
    }


    /**
     * Check for update using hockeyapp, skipped for release builds (the app's build, not this
     * library's: a release build is not debuggable)
     */
    protected fun checkForUpdates() {
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            UpdateManager.register(this, hockeyAppId());
        }
    }


    private fun initGANTracker() {

        // When no analytics id is given, the tracker, the instance and the version are all left
        // null.
        if (googleAnalyticsId() != null) {

            mGaInstance = GoogleAnalytics.getInstance(this);
            mGaTracker = mGaInstance?.newTracker(googleAnalyticsId())
            mGaTracker?.let{
                // Tracker.set stores the field for every later hit sent through this tracker.
                it.set("&cu", "CAD")
            }

            try {
                // Flags 0 asks for no extra package data; only versionName is needed.
                val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0);
                version = pInfo.versionName;
            } catch (e: PackageManager.NameNotFoundException) {

                e.printStackTrace();
                // Fallback text so version is non-null after a failed lookup.
                version = "(version not set)";
            }

        }
    }


    /**
     * Returns the current fragment inside the fragment container
     */
    fun getCurrentFragment(): Fragment? {
        var fragment: Fragment?
        try {
            // Yields the fragment now in the screen container; an empty container and a thrown
            // exception both come back as null, so callers cannot tell them apart.
            fragment = supportFragmentManager.findFragmentById(fragmentContainer())
        } catch (e: Exception) {
            fragment = null
        }

        return fragment
    }

    /**
     * Returns the current fragment inside the menu container
     */
    fun getCurrentMenu(): Fragment? {
        var fragment: Fragment?;

        try {
            // Same lookup as getCurrentFragment, but for the menu container.
            fragment = supportFragmentManager.findFragmentById(menuContainer());
        } catch (e: Exception) {

            fragment = null;
        }

        return fragment;
    }

    /**
     * Should close the menu if necessary
     */
    protected abstract fun closeMenu();

    /**
     * Resets the languages to the preferences if they exist
     */
    fun resetLanguageToPreference() {


        // When no language was ever stored, nothing changes and the system locale stays in effect.
        if (Prefs.contains(Constants.CURRENT_LANGUAGE)) {

            val string = Prefs.getString(Constants.CURRENT_LANGUAGE, "fr");

            setLanguage(string);
        }
    }

    /**
     * Toggles the language and resets the menu
     */
    fun toggleLanguage() {

        // Any value other than "fr", for example "en" or "de", switches to "fr".
        setLanguageAndUpdate(if (currentLanguage.equals("fr")) "en" else "fr");
    }

    /**
     * Sets the language and resets the menu
     */
    fun setLanguageAndUpdate(language: String) {

        // Popping first lets the rebuilt screen become the root, and setting the language before
        // the fragments are rebuilt makes them load strings in the new locale.
        popToRoot()
        setLanguage(language);

        // Both casts require the screen container and the menu container to hold a BaseScreen when
        // this runs.
        var screen = getCurrentFragment() as BaseScreen<BaseActivity>;
        // force is true because the class equals the current one, which would otherwise only close
        // the menu; backstack is false so the rebuild adds no entry.
        showScreen(screen.javaClass, false, false, true, screen.arguments)


        screen = getCurrentMenu() as BaseScreen<BaseActivity>;
        showMenu(screen.javaClass, screen.arguments);
    }

    /**
     * Sets the language in the app and preferences
     */
    fun setLanguage(language: String) {
        // Built from a bare language code such as "en", with no country part.
        val locale = Locale(language);
        Locale.setDefault(locale);
        val config = Configuration();
        config.locale = locale;
        // The base context, the activity and the application context each hold resources, and all
        // three get the new configuration so string lookups through any of them follow the locale.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics);
        resources.updateConfiguration(config, resources.displayMetrics);
        applicationContext.resources.updateConfiguration(config, applicationContext.resources.displayMetrics);
        // Persisting it lets resetLanguageToPreference, run in onCreate and before each screen
        // change, reapply this language.
        Prefs.putString(Constants.CURRENT_LANGUAGE, language);


        // Lets subscribers outside this class refresh text after the switch.
        postEvent(LanguageChangedEvent())
    }

    /**
     * Reloads the menu fragment
     */
    open fun reloadMenu() {
        // Rebuilds the same menu class with the same arguments, so the menu reloads in the current
        // locale; the cast requires a BaseScreen in the menu container.
        val screen = getCurrentMenu() as BaseScreen<BaseActivity>
        showMenu(screen.javaClass, screen.arguments)

    }

    /**
     * Pops the screenstack to the root
     */
    fun popToRoot() {

        i(" popToRoot")

        // With an empty back stack nothing is popped.
        if (supportFragmentManager.backStackEntryCount > 0) {

            i(" supportFragmentManager.tryToCatch " + supportFragmentManager.getBackStackEntryAt(0).id)
            val rootFragment = supportFragmentManager.getBackStackEntryAt(0).id

            i(" supportFragmentManager.backStackEntryCount:popToRoot " + supportFragmentManager.backStackEntryCount)
            // Popping entry 0 inclusively removes every entry: with entries A, B and C (count 3),
            // all three go and the container returns to its state before the first addToBackStack.
            supportFragmentManager.popBackStackImmediate(rootFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Pops the screenstack to the first backstack entry
     */
    fun popToRoot1() {

        i(" popToRoot1")

        i(" supportFragmentManager.tryToCatch " + supportFragmentManager.getBackStackEntryAt(1).id)
        // Reads index 1 without checking the count, so the back stack must hold at least two
        // entries.
        val rootFragment = supportFragmentManager.getBackStackEntryAt(1).id

        i(" supportFragmentManager.backStackEntryCount " + supportFragmentManager.backStackEntryCount)

        supportFragmentManager.popBackStackImmediate(rootFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    /**
     * Pops the screenstack to one before the root
     */
    fun popToHome() {

        // With entries A, B and C (count 3), entry B and everything above it are popped, leaving
        // only A; a count of 0 or 1 does nothing.
        if (supportFragmentManager.backStackEntryCount > 1) {

            val rootFragment = supportFragmentManager.getBackStackEntryAt(1).id
            supportFragmentManager.popBackStackImmediate(rootFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

    }


    protected fun checkPlayServices(): Boolean {
        // Any result other than SUCCESS returns false: a recoverable error shows the resolution
        // dialog, and any other error finishes the activity.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /// SCREEN STUFF

    inline fun <reified T : Fragment> showScreenAtRoot(bundle: Bundle?, vararg sharedElementDescriptions: SharedElementDescription) {
        // The pop runs immediately, and skipFrame defers the show by one frame; backstack false
        // and force true make the new screen the root, even when it has the current screen's
        // class.
        popToRoot()
        skipFrame {
            showScreen<T>(false, false, true, bundle, *sharedElementDescriptions)
        }
    }

    inline fun <reified T : Fragment> showScreen(add: Boolean = false, backstack: Boolean = true, force: Boolean = false, bundle: Bundle?, vararg sharedElementDescriptions: SharedElementDescription) {
        showScreen(T::class.java, add, backstack, force, bundle, *sharedElementDescriptions)
    }

    /**
     * Same as the overload above, but the pairs are turned into the arguments bundle.
     */
    inline fun <reified T : Fragment> showScreenAtRoot(vararg params: Pair<String, Any>) {
        popToRoot()
        skipFrame {
            showScreen<T>(false, false, true, bundleFromPairs(params))
        }
    }

    /**
     * Passes the options object to the ShowOptions overload of showScreen.
     */
    inline fun <reified T : Fragment> showScreen(options: ShowOptions, vararg params: Pair<String, Any>) {
        showScreen(T::class.java, options, bundleFromPairs(params))
    }

    inline fun <reified T : Fragment> showScreen(add: Boolean = false, backstack: Boolean = true, force: Boolean = false, vararg params: Pair<String, Any>) {
        showScreen(T::class.java, add, backstack, force, bundleFromPairs(params))
    }

    /**
     * Shows the given screen
     *
     * @param clazz Class<Fragment>
     * @param options ShowOptions
     * @param bundle Bundle?
     * @param sharedElementDescriptions Array<out SharedElementDescription>
     */
    open fun <T : Fragment> showScreen(clazz: Class<T>, options: ShowOptions, bundle: Bundle? = null, vararg sharedElementDescriptions: SharedElementDescription) {
        val cur = getCurrentFragment();

        // When there is no current fragment, the null class never equals clazz, so the screen is
        // shown; the same class without force only closes the menu.
        if (cur?.javaClass == clazz && !options.force) {
            closeMenu();

        } else {
            try {
                // Reapplies the stored language before the new fragment creates its views.
                resetLanguageToPreference();
                val trans = supportFragmentManager.beginTransaction();
                // newInstance needs a public no-argument constructor; a failure here is caught
                // below, logged, and leaves the screen unchanged.
                val frag = clazz.newInstance();

                if (bundle != null) {
                    frag.arguments = bundle;
                }
                if (options.add) {
                    trans.add(fragmentContainer(), frag);

                } else {
                    //TODO : delete, why we remove when we use replace right after
                    if (getCurrentFragment() != null) {
                        trans.remove(getCurrentFragment())
                    }
                    trans.replace(fragmentContainer(), frag);
                }

                if (options.backstack) {
                    trans.addToBackStack(null);
                }

                // Shared elements are added only on Lollipop or higher and only when the new
                // fragment is a BaseScreen; otherwise the descriptions are ignored.
                if (lollipopOrHigher()) {
                    if (frag is BaseScreen<*>) {
                        frag.initTransitions(this);


                        for (element in sharedElementDescriptions) {
                            trans.addSharedElement(element.view, element.transitionName);
                        }


                    }
                }
                // Allows committing after the activity state was saved, at the cost of losing this
                // change if that state is later restored.
                trans.commitAllowingStateLoss();
                closeMenu();
                // postShowScreen waits one frame, after closeMenu has already run.
                skipFrame {
                    postShowScreen();

                }
            } catch (e: Exception) {
                e("Error while changing screen", e);

            }
        }
    }

    /**
     * Shows the given screen
     *
     * @param clazz Class<Fragment>
     * @param add Boolean
     * @param backstack Boolean
     * @param force Boolean
     * @param bundle Bundle?
     */
    open fun <T : Fragment> showScreen(clazz: Class<T>, add: Boolean = false, backstack: Boolean = true, force: Boolean = false, bundle: Bundle? = null, vararg sharedElementDescriptions: SharedElementDescription) {

        // Does the same work as the ShowOptions overload, but inside promiseOnUi on the UI thread,
        // and with replace alone when add is false.
        promiseOnUi {
            val cur = getCurrentFragment();

            if (cur?.javaClass == clazz && !force) {
                closeMenu();

            } else {
                try {
                    resetLanguageToPreference();
                    val trans = supportFragmentManager.beginTransaction();
                    val frag = clazz.newInstance();

                    if (bundle != null) {
                        frag.arguments = bundle;
                    }
                    if (add) {
                        trans.add(fragmentContainer(), frag);
                    } else {
                        trans.replace(fragmentContainer(), frag);
                    }
                    if (backstack) {
                        trans.addToBackStack(null);
                    }
                    //start shared element transition
                    if (lollipopOrHigher()) {
                        if (frag is BaseScreen<*>) {
                            // this@BaseActivity is needed because plain this inside the promise
                            // lambda does not refer to the activity.
                            frag.initTransitions(this@BaseActivity);


                            for (element in sharedElementDescriptions) {
                                trans.addSharedElement(element.view, element.transitionName);
                            }


                        }
                    }
                    trans.commitAllowingStateLoss();
                    closeMenu();
                    skipFrame {
                        postShowScreen();

                    }
                } catch (ee: Exception) {
                    e("Error while changing screen", ee);

                }
            }
        }

    }

    /**
     * Function to overwrite to perform stuff after a screen change
     */
    abstract fun postShowScreen()


    /**
     * Shows the given menu
     *
     * @param bundle Bundle?
     */
    private inline fun <reified T : Fragment> showMenu(bundle: Bundle? = null) {
        showMenu(T::class.java, bundle)
    }

    /**
     * Menu changes are never added to the back stack, so Back does not undo them.
     */
    fun <T : Fragment> showMenu(clazz: Class<T>, bundle: Bundle? = null) {
        try {
            val trans = supportFragmentManager.beginTransaction();
            val frag = clazz.newInstance();

            if (bundle != null) {
                frag.arguments = bundle;
            }
            // Replaces what the menu container holds, so a reload leaves one menu.
            trans.replace(menuContainer(), frag);
            trans.commitAllowingStateLoss();
        } catch (e: Exception) {
            e("Error while changing menu", e);
        }
    }

    /**
     * Goes back on click
     */
    fun doBack() {
        doBack(false)
    }

    /**
     * Goes back on click
     */
    fun doBack(immediate: Boolean) {
        val fm = supportFragmentManager;
        if (immediate) {
            // popBackStackImmediate pops synchronously before returning, while popBackStack only
            // queues the pop.
            fm.popBackStackImmediate();
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Lets the current screen handle back first
     */
    override fun onBackPressed() {
        // The current screen handles Back first; doBack() returning true means it consumed the
        // press. The cast requires a BaseScreen in the screen container.
        val cur = getCurrentFragment() as BaseScreen<*>;
        if (!cur.doBack()) {
            super.onBackPressed();

        }
    }

    /**
     * Id of the screen container, used by getCurrentFragment, the pop methods' transactions and
     * showScreen.
     */
    abstract fun fragmentContainer(): Int;

    /**
     * Id of the menu container, used by getCurrentMenu and showMenu.
     */
    abstract fun menuContainer(): Int;

    /**
     * May return null; checkForCrashes and checkForUpdates pass the value on unchanged.
     */
    abstract fun hockeyAppId(): String?

    abstract fun googleAnalyticsId(): String?

    class LanguageChangedEvent

    /**
     * Pairs a view with the transition name under which showScreen hands it to addSharedElement.
     */
    data class SharedElementDescription(var view: View, var transitionName: String)


}
