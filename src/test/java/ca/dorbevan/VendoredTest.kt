/*
 * Checks two vendored helpers against real library behaviour: the RxBinding pageSelections stream
 * on a ViewPager, and kotson's type and hierarchy registration builders on Gson. Animal and Dog
 * give a base class and a subclass so the two builders can be told apart.
 */
package ca.dorbevan

import android.support.v4.view.ViewPager
import ca.dorbevan.core.view.pages
import com.github.salomonbrys.kotson.HierarchyRegistrationBuilder
import com.github.salomonbrys.kotson.SimpleRegistrationBuilder
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.jakewharton.rxbinding.support.v4.view.pageSelections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

open class Animal(val n: String)
class Dog : Animal("d")

@RunWith(RobolectricTestRunner::class)
class VendoredTest {

    @Test
    fun pageSelectionsFollowThePager() {
        val vp = ViewPager(RuntimeEnvironment.getApplication()).apply { adapter = pages(3) }
        val seen = ArrayList<Int>()
        // The stream emits the current item 0 on subscribe.
        val s = vp.pageSelections().subscribe { seen += it }
        // Setting 2 twice yields one 2, because the pager does not reselect its current page.
        vp.currentItem = 2; vp.currentItem = 2; vp.currentItem = 1
        // The 0 set after unsubscribing is never recorded.
        s.unsubscribe(); vp.currentItem = 0
        assertEquals(listOf(0, 2, 1), seen)
    }

    @Test
    fun registrationBuildersMatchTypeOrHierarchy() {
        val ser = JsonSerializer<Animal> { src, _, _ -> JsonPrimitive("animal:" + src.n) }
        val simple = GsonBuilder().also { SimpleRegistrationBuilder<Animal>(it, Animal::class.java).typeAdapter(ser) }.create()
        assertEquals("\"animal:a\"", simple.toJson(Animal("a")))
        // The simple builder matches Animal exactly, so a Dog falls through to Gson's reflective
        // output.
        assertEquals("{\"n\":\"d\"}", simple.toJson(Dog()))
        val tree = GsonBuilder().also { HierarchyRegistrationBuilder(it, Animal::class.java).typeAdapter(ser) }.create()
        // The hierarchy builder also covers subclasses, so the same Dog now goes through the
        // serializer.
        assertEquals("\"animal:d\"", tree.toJson(Dog()))
    }
}
