// Stand-in for MPAndroidChart, which no registry here serves: the lines that a LineChart shows.
package com.github.mikephil.charting.data

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: List<LineDataSet> = dataSets.toList()

    fun addEntry(e: Entry, dataSetIndex: Int) {
        dataSets[dataSetIndex].addEntry(e)
    }
}
