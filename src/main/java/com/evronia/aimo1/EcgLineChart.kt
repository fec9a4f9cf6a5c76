/*
 * Draws a paged ECG trace on an MPAndroidChart LineChart, 200 points per page. The chart
 * constructor sets the axes and styling once. addPoint32 then appends samples, clears the page
 * when it fills, rebuilds the single data set from mPoint and redraws. Labels assume 50 points per
 * second, so each page spans 4 seconds, and currentPoint shifts the labels by 4 seconds per
 * completed page.
 */
package com.evronia.aimo1

import android.graphics.Color
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/**
 * 类：ECG折线图 类
 */
class EcgLineChart {
    /**
     * Total points added since the last setDefault. Unlike currentPointCount it does not wrap, so
     * it picks the seconds offset for the x labels.
     */
    var currentPoint: Int = 0
    /**
     * X position for the next point on the current page; it reaches maxCount after a full page and
     * is reset to 0 when the next point arrives.
     */
    private var currentPointCount: Int = 0
    var mPoint = ArrayList<Entry>()
    var lineList = ArrayList<ILineDataSet>()
    private lateinit var mView: LineChart
    private val maxCount = 200
    var min = -30
    var max = 130
    /**
     * Raw values of the current page only, cleared together with mPoint when a page fills.
     */
    var datalist: ArrayList<Int> = ArrayList()

    private lateinit var lineData: LineData

    private lateinit var xAxis: XAxis

    private lateinit var leftYAxis: YAxis

    private lateinit var ecgLine: LineDataSet

    enum class MV(val mv: Float) {
        MV_5(0.2f),
        MV_10(0.1f),

        MV_25(0.04f),
        MV_50(0.02f),

        MV_100(0.01f),

        MV_200(0.005f),
    }

    /**
     * Leaves the lateinit chart fields unset, so addPoint32, update or show throw
     * UninitializedPropertyAccessException on an instance built this way.
     */
    constructor() {}

    /**
     * @param mView 显示心电图的 LineChart
     */
    constructor(mView: LineChart) : this() {

        this.mView = mView

        mView.setScaleEnabled(false)

        lineList = ArrayList()

        lineData = LineData(lineList)
        mPoint = ArrayList(maxCount)

        /***** 横坐标设置 *****/
        xAxis = mView.getXAxis()
        // One label per x slot; the formatter blanks all but multiples of 50.
        xAxis.setLabelCount(maxCount, true)
        xAxis.axisMinimum = 0f
        xAxis.axisMaximum = maxCount.toFloat()
        // 显示网格线
        xAxis.setDrawGridLines(true)
        xAxis.setGridColor(Color.GRAY)
        xAxis.setYOffset(-1.5f)
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        // 每 50 个点标一次秒数
        xAxis.setValueFormatter { value, _ ->
            val i = Math.round(value)
            // Example: x 100 gives "2s", while x 75 gives an empty label.
            if (i % 50 == 0) {
                "" + i / 50 + "s"
            } else ""
        }


        xAxis.textColor = -0xffff75
        xAxis.textSize = 18f

        /***** 纵坐标设置 *****/
        leftYAxis = mView.getAxisLeft()
        leftYAxis.setLabelCount(8, true)
        leftYAxis.textSize = 3f
        leftYAxis.setTextColor(Color.BLACK)
        leftYAxis.setDrawGridLines(true)

        val rightYAxis = mView.axisRight
        rightYAxis.setDrawGridLines(true)
        leftYAxis.gridColor = Color.GRAY
        rightYAxis.isEnabled = false

        // min is applied only here, while addPoint32 re-reads max, so a later change to min has no
        // effect on the axis.
        leftYAxis.axisMinimum = min.toFloat()
        leftYAxis.axisMaximum = max.toFloat()

        // 不显示纵坐标标签
        leftYAxis.setValueFormatter { _, _ -> "" }

        mView.description.isEnabled = false
        mView.legend.isEnabled = false

        /***** Line 设置区域 *****/
        // 设置 ECG Line
        ecgLine = getEcgLine(mPoint)
        lineList.clear()
        lineList.add(ecgLine)
        mView.data = lineData
    }

    /**
     * 设置 Line
     * 样式
     */
    private fun getEcgLine(data: List<Entry>): LineDataSet {
        val set = LineDataSet(data, "ECG Line")

        set.setDrawCircleHole(false)
        set.color = Color.BLUE
        set.setDrawCircles(false)
        set.mode = LineDataSet.Mode.CUBIC_BEZIER
        set.highLightColor = Color.TRANSPARENT
        set.setDrawValues(false)
        set.lineWidth = 3f
        return set
    }

    /**
     * 新添加的点，横坐标在线段中填充
     */
    fun addPoint32(data: List<Int>) {
        // Each point is placed at currentPointCount on the x axis; when a page is full the old
        // points are dropped first, so the chart shows only the current page.
        for (point in data) {
            // 满一页后，换页重写
            if (currentPointCount == maxCount) {
                // 曲线清零
                mPoint.clear()
                datalist.clear()
                // 横坐标清零
                currentPointCount = 0
            }
            datalist.add(point)
            mPoint.add(Entry(currentPointCount.toFloat(), point.toFloat()))
            currentPoint += 1
            // 每页 4 秒，按页数偏移横坐标的秒数
            if (currentPoint <= 200) {
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50
                        "${j}s"
                    } else ""
                }
            } else if (currentPoint > 200 && currentPoint <= 400) {
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50 + 4
                        "${j}s"
                    } else ""
                }
            } else if (currentPoint > 400 && currentPoint <= 600) {
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50 + 8
                        "${j}s"
                    } else ""
                }
            } else if (currentPoint > 600 && currentPoint <= 800) {
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50 + 12
                        "${j}s"
                    } else ""
                }
            } else if (currentPoint > 800 && currentPoint <= 1000) {
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50 + 16
                        "${j}s"
                    } else ""
                }
            } else {
                // Same rule for later pages: currentPoint 1001 gives 1000 / 200 * 4 = 20 seconds,
                // continuing from the 16 used up to 1000.
                val offset = (currentPoint - 1) / maxCount * 4
                xAxis.setValueFormatter { value, _ ->
                    val i = Math.round(value)
                    if (i % 50 == 0) {
                        val j = i / 50 + offset
                        "${j}s"
                    } else ""
                }
            }
            currentPointCount++
        }
        // Re-applying max lets a changed max take effect on the next batch.
        leftYAxis.axisMaximum = max.toFloat()
        // 重新生成 ECG Line
        ecgLine = getEcgLine(mPoint)

        // 重新将 Set 加入 Set List
        lineList.clear()
        lineList.add(ecgLine)
        // 屏幕显示
        mView.data = lineData
        mView.invalidate()
    }

    /**
     * 恢复初始界面
     */
    fun setDefault() {
        // Resets the page and the seconds offset but neither assigns mView.data nor redraws, so
        // update or show is needed for the cleared chart to appear.
        mPoint.clear()
        datalist.clear()
        currentPoint = 0
        currentPointCount = 0
        ecgLine = getEcgLine(mPoint)
        lineList.clear()
        lineList.add(ecgLine)
    }

    /**
     * 数据更新后，调用此方法刷新图表。
     */
    fun update() {
        mView.data = lineData
        show()
    }

    /**
     * 用于初始化图表显示
     */
    fun show() {
        mView.invalidate()
    }
}
