/*
 * Drives BaseActivity's screen navigation, back handling, background work and language switching
 * through a Robolectric host activity. TestActivity supplies the containers from the app layout
 * and stubs the menu and tracking hooks. The TestScreen subclasses differ only in class, in
 * toolbar choice or in lacking a no-argument constructor, so each test can tell screens apart by
 * type and instance. Navigation calls are followed by idle() so queued fragment transactions
 * complete before the assertions read the fragment manager.
 */
package ca.dorbevan.core

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import ca.dorbevan.core.extension.generateLocalPlaceholder
import ca.dorbevan.core.extension.registerForEvents
import ca.dorbevan.core.extension.unregisterForEvents
import ca.dorbevan.core.model.ShowOptions
import ca.telvovik.leTricheur.R
import ca.telvovik.leTricheur.idle
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** A test-only host: the app's layout gives the screen and menu containers. */
class TestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        // Prefs is built before super.onCreate so it is ready before any base-class creation code
        // runs.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE).setPrefsName(packageName).setUseDefaultSharedPreference(true).build()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
    override fun closeMenu() = Unit
    override fun postShowScreen() = Unit
    override fun fragmentContainer() = R.id.fragmentContainer
    override fun menuContainer() = R.id.menuContainer
    override fun hockeyAppId(): String? = null
    override fun googleAnalyticsId(): String? = null
}

open class TestScreen : BaseScreen<TestActivity>() {
    /**
     * When true, doBack reports the back press as handled and onBackPressed leaves this screen
     * showing.
     */
    var consumesBack = false
    override fun doBack() = consumesBack
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, b: Bundle?): View = FrameLayout(i.context)
}
class ScreenA : TestScreen()
class ScreenB : TestScreen() { override fun shouldShowToolBar() = false }
class ScreenC : TestScreen()
/**
 * Has no no-argument constructor, so showScreen cannot create it and the current screen stays in
 * place.
 */
class NoDefaultConstructor(val x: Int) : TestScreen()

/**
 * setup() takes the activity through create, start and resume before it is returned.
 */
fun testActivity(): TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

/**
 * Counts each LanguageChangedEvent delivered while registered.
 */
class LanguageListener { var heard = 0; fun onEvent(e: BaseActivity.LanguageChangedEvent) { heard++ } }

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun showScreenStacksReplacesAddsAndPops() {
        val a = testActivity()
        val fm = a.supportFragmentManager
        a.showScreen(ScreenA::class.java, backstack = false); idle()
        val root = a.getCurrentFragment()
        assertTrue(root is ScreenA); assertEquals(0, fm.backStackEntryCount)
        a.showScreen(ScreenB::class.java); idle()
        val b = a.getCurrentFragment()
        assertFalse(a.supportActionBar!!.isShowing)
        // Showing the class already on top reuses that instance, and the back stack still holds
        // the single entry from ScreenB.
        a.showScreen(ScreenB::class.java); idle()
        assertSame(b, a.getCurrentFragment()); assertEquals(1, fm.backStackEntryCount)
        // force makes a fresh instance even though ScreenB is on top, and the new instance carries
        // the given bundle as arguments.
        a.showScreen(ScreenB::class.java, force = true, bundle = Bundle().apply { putInt("k", 3) }); idle()
        assertNotSame(b, a.getCurrentFragment()); assertEquals(3, a.getCurrentFragment()!!.arguments!!.getInt("k"))
        a.showScreen(ScreenC::class.java, ShowOptions().add()); idle()
        // The count is 3: one entry each for ScreenB, the forced ScreenB and the added ScreenC.
        assertTrue(a.getCurrentFragment() is ScreenC); assertEquals(3, fm.backStackEntryCount)
        assertTrue(a.supportActionBar!!.isShowing)
        // With this option, the ScreenA shown here leaves the count at 3.
        a.showScreen(ScreenA::class.java, ShowOptions().backstack()); idle()
        assertEquals(3, fm.backStackEntryCount)
        a.showScreen(NoDefaultConstructor::class.java); idle()
        assertTrue(a.getCurrentFragment() is ScreenA)
        // popToHome goes back to one entry with ScreenB on top.
        a.popToHome(); idle()
        assertEquals(1, fm.backStackEntryCount); assertTrue(a.getCurrentFragment() is ScreenB)
        a.showScreen(ScreenC::class.java); a.showScreen(ScreenA::class.java); idle()
        a.popToRoot1(); idle()
        assertEquals(1, fm.backStackEntryCount)
        // popToRoot empties the back stack and restores the original root instance, not a copy.
        a.popToRoot(); idle()
        assertEquals(0, fm.backStackEntryCount); assertSame(root, a.getCurrentFragment())
        (root as TestScreen).showScreen(ScreenC::class); idle()
        (a.getCurrentFragment() as TestScreen).consumesBack = true
        // The screen consumes back, so nothing is popped.
        a.onBackPressed(); idle()
        assertTrue(a.getCurrentFragment() is ScreenC)
        (a.getCurrentFragment() as TestScreen).consumesBack = false
        a.onBackPressed(); idle()
        assertSame(root, a.getCurrentFragment())
        // showScreenAtRoot replaces the root with a new ScreenA carrying k=7 and leaves no back
        // stack entries.
        a.showScreen(ScreenB::class.java); idle(); a.showScreenAtRoot<ScreenA>("k" to 7); idle()
        assertNotSame(root, a.getCurrentFragment()); assertEquals(7, a.getCurrentFragment()!!.arguments!!.getInt("k"))
        assertEquals(0, fm.backStackEntryCount)
    }

    @Test
    fun backgroundWorkStillRunsAfterAnActivityOpenedAboveIsClosed() {
        val a = testActivity()
        // A second activity, marked as not the task root, goes through its full teardown while the
        // first stays alive.
        Robolectric.buildActivity(TestActivity::class.java).setup().also { shadowOf(it.get()).setIsTaskRoot(false) }.pause().stop().destroy()
        var loaded = false
        a.generateLocalPlaceholder("http://example.test/none.png") { loaded = true }
        // Polls up to 20 times at 100 ms each for the placeholder callback, which must still fire
        // after that teardown.
        repeat(20) { if (!loaded) idle(100) }
        assertTrue(loaded)
    }

    @Test
    fun languageIsSavedReappliedAndToggled() {
        val saved = Locale.getDefault()
        try {
            val listener = LanguageListener().apply { registerForEvents() }
            val a = testActivity()
            a.showScreen(ScreenA::class.java, backstack = false, bundle = Bundle().apply { putString("s", "x") })
            a.showMenu(ScreenC::class.java); idle()
            // setLanguage stores the code under pref::current_lang, updates the configuration and
            // posts exactly one LanguageChangedEvent.
            a.setLanguage("fr")
            assertEquals("fr", Prefs.getString("pref::current_lang", null))
            assertEquals("fr", a.resources.configuration.locale.language)
            assertEquals(1, listener.heard)
            Locale.setDefault(Locale.ENGLISH)
            // A new activity reads the saved language back and sets the default locale to French
            // again.
            testActivity()
            assertEquals("fr", Locale.getDefault().language)
            val before = a.getCurrentFragment()
            a.showScreen(ScreenB::class.java); idle()
            // Toggling from fr goes to en. The menu ScreenC is still present exactly once, and the
            // current screen is a new ScreenA carrying the root's "s" argument instead of the
            // ScreenB shown just before.
            a.toggleLanguage(); idle()
            assertEquals(1, a.supportFragmentManager.fragments.count { it is ScreenC })
            assertEquals("en", Prefs.getString("pref::current_lang", null))
            val after = a.getCurrentFragment()
            assertTrue(after is ScreenA); assertNotSame(before, after)
            assertEquals("x", after!!.arguments!!.getString("s"))
            listener.unregisterForEvents()
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even if an
            // assertion fails.
            Locale.setDefault(saved)
        }
    }
}
