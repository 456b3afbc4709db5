/*
 * Stand-in for MPAndroidChart's BarChart (the chart library is not served by the registries): a
 * View, usable from a layout, that draws the bars of its data in the data set's colour, with its
 * description at the bottom right and the parts that are switched on.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final AxisBase xAxis = new AxisBase();
    private final ComponentBase legend = new ComponentBase();

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private float yMax;
    private String description = "Description";
    private boolean drawBorders;
    private boolean drawGridBackground = true;
    private boolean dragEnabled = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(10));
        descriptionPaint.setColor(Color.BLACK);
        descriptionPaint.setTextSize(dp(9));
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionTextSize(float size) {
        descriptionPaint.setTextSize(dp(Math.max(6f, Math.min(16f, size))));
    }

    public void setDescriptionTypeface(Typeface typeface) {
        descriptionPaint.setTypeface(typeface);
    }

    public void setDescriptionColor(int color) {
        descriptionPaint.setColor(color);
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    /**
     * The flag is only stored, because this stub handles no touch events, unlike MPAndroidChart,
     * where it decides whether dragging moves the chart.
     */
    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    /** Takes in the data's new values: the highest bar fills the chart's height. */
    public void notifyDataSetChanged() {
        yMax = data == null ? 0 : data.getDataSet().getYMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (drawGridBackground) {
            barPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, barPaint);
        }
        if (data == null) {
            canvas.drawText("No chart data available.", left, (top + bottom) / 2, textPaint);
            return;
        }
        BarDataSet set = data.getDataSet();
        int count = Math.max(1, data.getXVals().size());
        float width = (right - left) / count;
        barPaint.setColor(set.getColor());
        for (BarEntry e : set.getEntries()) {
            float height = yMax > 0 ? e.getVal() / yMax * (bottom - top) : 0;
            float x = left + e.getXIndex() * width;
            canvas.drawRect(x + width * 0.1f, bottom - height, x + width * 0.9f, bottom, barPaint);
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(String.valueOf(e.getVal()), x, bottom - height, textPaint);
            }
        }
        drawAxes(canvas, left, top, right, bottom);
        // Only the data set's label is drawn as text, without the colour forms that
        // MPAndroidChart's legend draws.
        if (legend.isEnabled()) {
            canvas.drawText(set.getLabel(), left, top + textPaint.getTextSize(), textPaint);
        }
        if (drawBorders) {
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, linePaint);
        }
        canvas.drawText(description, right, bottom - descriptionPaint.descent(), descriptionPaint);
    }

    private void drawAxes(Canvas canvas, float left, float top, float right, float bottom) {
        if (axisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, linePaint);
            if (axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(String.valueOf(yMax), left, top + textPaint.getTextSize(), textPaint);
            }
            if (axisLeft.isDrawGridLinesEnabled()) {
                for (int i = 1; i < 4; i++) {
                    float y = top + (bottom - top) * i / 4;
                    canvas.drawLine(left, y, right, y, linePaint);
                }
            }
        }
        // This stub draws just the line and no labels or grid for the right axis, whatever their
        // settings, unlike MPAndroidChart.
        if (axisRight.isEnabled()) {
            canvas.drawLine(right, top, right, bottom, linePaint);
        }
        // No x labels from the data's x values are drawn, unlike MPAndroidChart's x axis.
        if (xAxis.isEnabled()) {
            canvas.drawLine(left, bottom, right, bottom, linePaint);
        }
    }
}
