// Stand-in for MPAndroidChart, which no registry here serves: one labelled line of points.
package com.github.mikephil.charting.data

class LineDataSet(private val entries: MutableList<Entry>, val label: String) {
    val entryCount: Int get() = entries.size

    fun getEntryForIndex(index: Int): Entry = entries[index]

    fun addEntry(e: Entry) {
        entries.add(e)
    }
}
