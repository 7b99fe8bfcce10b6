// Stand-in for MPAndroidChart, which no registry here serves: one point of a line.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)
