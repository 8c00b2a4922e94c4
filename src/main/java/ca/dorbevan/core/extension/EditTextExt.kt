/*
 * Reads an EditText's text as a String, and shows an error on the field while moving focus to it.
 */
package ca.dorbevan.core.extension

import android.widget.EditText

//-------------------------------------------------------------------------------------------------    getter
val EditText.value: String
  get() = text.toString()


//-------------------------------------------------------------------------------------------------    setter
fun EditText.setErrorAndFocus(error: String?) {
  this.error = error
  this.requestFocus()
}
