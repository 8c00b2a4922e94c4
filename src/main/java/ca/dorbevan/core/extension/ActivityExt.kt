/*
 * Extension helpers for activities cover view lookup and click wiring, alert dialogs, showing one
 * tagged dialog fragment, the soft keyboard and an email chooser. Each works through the
 * receiver's views, window, fragment manager or system services, so view lookups need the layout
 * to be set already.
 */
package ca.dorbevan.core.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

fun <T : View> Activity.find(refId: Int): T {
  return findViewById(refId) as T
}

fun Activity.onClick(refId: Int, func: (v: View) -> Unit) {
  find<View>(refId).setOnClickListener { func(it) }
}

fun Activity.setSoftInputMode(mode: Int) {
  window?.setSoftInputMode(mode)
}

fun Activity.alert(title: String?, message: String, ok: String, no: String, funcOk: (() -> Unit)? = null) {
  // Declared before the dialog exists so the button handlers can dismiss their own dialog; it is
  // filled in once create() returns.
  var hide: (() -> Unit)? = null
  val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message)
      .setPositiveButton(ok) { _, _ ->
        funcOk?.invoke()
        // The caller's action runs before the dialog is dismissed.
        hide?.invoke()
      }
      .setNegativeButton(no) { _, _ -> hide?.invoke() }
      .create()

  hide = {
    dialog.dismiss()
  }
  dialog.show()
}

fun Activity.alert(title: String?, message: String, ok: String, func: (() -> Unit)? = null) {
  AlertDialog.Builder(this).setTitle(title).setMessage(message)
      .setNeutralButton(ok) { _, _ -> func?.invoke() }
      .show()
}

fun Activity.alert(title: Int?, message: Int, ok: Int, func: (() -> Unit)? = null) {
  AlertDialog.Builder(this).setMessage(message)
      .setNeutralButton(ok) { _, _ -> func?.invoke() }
      .apply {
        // The title is set only when given, since setTitle here takes a resource id.
        if (title != null) setTitle(title)
      }.show()
}

fun AppCompatActivity.showDialog(frag: DialogFragment) {
  val ft = supportFragmentManager.beginTransaction()

  // Any fragment already tagged "dialog" is removed in the same transaction, so only one such
  // dialog is shown at a time.
  supportFragmentManager.findFragmentByTag("dialog").apply {
    if (this != null) ft.remove(this)
  }

  // Back then pops the dialog and restores the prior state.
  ft.addToBackStack(null)

  frag.show(ft, "dialog")
}

fun Activity.hideKeyboard() {
  val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.hideSoftInputFromWindow(find<View>(android.R.id.content).windowToken, 0)
}

fun Activity.showKeyboard() {
  val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // This toggles, so it hides the keyboard if it is already showing.
  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

fun Activity.mailTo(email: String, subject: String? = null, body: String? = null, dialogTitle: String? = null) {
  // The address goes in as the mailto scheme-specific part, and the extras are added only when
  // non-null.
  val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)).apply {
    if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
    if (body != null) putExtra(Intent.EXTRA_TEXT, body)
  }
  startActivity(Intent.createChooser(intent, dialogTitle))
}
