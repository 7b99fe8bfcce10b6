// Stand-in for MPAndroidChart's LineChart, which no registry here serves: a View that keeps the
// LineData it is given and draws each set as a polyline scaled to the view, in its own colour.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val colors = intArrayOf(Color.rgb(21, 101, 192), Color.rgb(230, 81, 0))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    fun notifyDataSetChanged() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets ?: return
        val points = sets.flatMap { set -> (0 until set.entryCount).map { set.getEntryForIndex(it) } }
        if (points.isEmpty()) return
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        val spanX = (points.maxOf { it.x } - minX).coerceAtLeast(1f)
        val spanY = (points.maxOf { it.y } - minY).coerceAtLeast(1f)
        sets.forEachIndexed { i, set ->
            paint.color = colors[i % colors.size]
            for (n in 1 until set.entryCount) {
                val a = set.getEntryForIndex(n - 1)
                val b = set.getEntryForIndex(n)
                canvas.drawLine(
                    (a.x - minX) / spanX * width, height - (a.y - minY) / spanY * height,
                    (b.x - minX) / spanX * width, height - (b.y - minY) / spanY * height, paint)
            }
        }
    }
}
