/*
 * A process-wide font registry: each descriptor loads its Typeface from assets when it is built,
 * and lookups by name fall back to the default.
 */
package ca.dorbevan.core.util

import android.content.res.AssetManager
import android.graphics.Typeface

class FontManager {
    class FontDescriptor(assets: AssetManager, name: String, path: String) {
        var name: String = name
        var path: String = path
        var typeface: Typeface = Typeface.createFromAsset(assets, path)
    }

    companion object {
        private val fonts = ArrayList<FontDescriptor>()

        fun add(descriptor: FontDescriptor) {
            fonts.add(descriptor)
        }

        fun getByName(name: String): Typeface {
            val descriptor = fonts.firstOrNull { it.name == name }
            val item = descriptor?.typeface
            if (item == null) return getDefault()
            return item
        }

        fun getDefault(): Typeface {
            // The default is the first registered font, or Typeface.DEFAULT when none has been
            // added.
            return if (fonts.getOrNull(0)?.typeface == null) Typeface.DEFAULT else fonts.getOrNull(0)?.typeface!!
        }
    }
}
