// Stand-in for the chart library com.github.mikephil.charting (not served by any registry): see README.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart: grid lines and labels of the x axis and the left y axis, and each line of its
 * data as straight segments, scaled to the axes' ranges. It has no touch gestures, so there is no
 * zoom to turn off.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored, as this view takes no touch; in the library it turns pinch and drag scaling on or
     * off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Only stores the data: axis ranges stay as set (0 to 1 by default), while the library derives
     * them from the data.
     */
    public void setData(LineData data) {
        this.data = data;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float labelHeight = xAxis.isEnabled() ? dp(xAxis.getTextSize() + xAxis.getYOffset()) : 0;
        float top = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? labelHeight : 0;
        float width = getWidth();
        float height = getHeight() - labelHeight;
        float xRange = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float yRange = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setTextAlign(Paint.Align.CENTER);
        if (xAxis.isEnabled()) {
            paint.setTextSize(dp(xAxis.getTextSize()));
            float labelY = top == 0 ? getHeight() - dp(xAxis.getYOffset()) : dp(xAxis.getTextSize());
            // Draws count + 1 labels, 7 for 6, where the library with force set draws exactly
            // count.
            for (int i = 0; i <= xAxis.getLabelCount(); i++) {
                float value = xAxis.getLabelValue(i);
                float x = (value - xAxis.getAxisMinimum()) / xRange * width;
                drawGridLine(canvas, xAxis, x, top, x, top + height);
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value, xAxis), x, labelY, paint);
            }
        }
        if (axisLeft.isEnabled()) {
            paint.setTextSize(dp(axisLeft.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i <= axisLeft.getLabelCount(); i++) {
                float value = axisLeft.getLabelValue(i);
                float y = top + height - (value - axisLeft.getAxisMinimum()) / yRange * height;
                drawGridLine(canvas, axisLeft, 0, y, width, y);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value, axisLeft), 0, y, paint);
            }
        }
        // Axes are drawn even without data; the library instead shows only its no-data text.
        if (data == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = (set.getEntryForIndex(i).getX() - xAxis.getAxisMinimum()) / xRange * width;
                float y = top + height - (set.getEntryForIndex(i).getY() - axisLeft.getAxisMinimum()) / yRange * height;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, paint);
        }
    }

    private void drawGridLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        if (axis.isDrawGridLinesEnabled()) {
            paint.setColor(axis.getGridColor());
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
