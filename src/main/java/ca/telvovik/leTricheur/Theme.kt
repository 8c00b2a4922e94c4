package ca.telvovik.leTricheur

/**
 * Card colours by question type: a light background, a dark accent, and the item slots, which
 * alternate and turn to the highlight when selected.
 */
enum class Theme(val light: Int, val dark: Int, private val items: IntArray, private val highlight: Int) {
    MAIN(0xFFE3F2FD.toInt(), 0xFF1565C0.toInt(), intArrayOf(0xFFBBDEFB.toInt(), 0xFF90CAF9.toInt()), 0xFFFFF176.toInt()),
    OR(0xFFFFF8E1.toInt(), 0xFFFF8F00.toInt(), intArrayOf(0xFFFFE082.toInt(), 0xFFFFD54F.toInt()), 0xFFFFFFFF.toInt()),
    MYSTERY(0xFFF3E5F5.toInt(), 0xFF6A1B9A.toInt(), intArrayOf(0xFFE1BEE7.toInt(), 0xFFCE93D8.toInt()), 0xFFFFF176.toInt());

    fun getItemColor(index: Int, selected: Boolean) = if (selected) highlight else items[index % items.size]
}
