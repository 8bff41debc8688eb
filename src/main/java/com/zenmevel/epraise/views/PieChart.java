/*
 * Draws a pie chart of ChartData values scaled to the view's width, with an optional two-column
 * legend underneath. setData stores the list by reference and does not redraw. Each onDraw then
 * trims that same list to at most six entries, turns each value into a sweep angle in proportion
 * to its share of the total, and paints the slices clockwise from the top. Colours come by index
 * from a fixed six-entry palette, and legend values print as whole numbers or, when a postfix is
 * set, as percentages.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zenmevel.epraise.model.ChartData;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

public class PieChart extends View {

    private static final String TAG = "PieChart";

    /*
     * It's useful to set up a few member properties to hold a bit of state.
     * Using allocation-heavy objects like RectF and Paint inside draw()
     * is a bad idea because it may cause the GC to skip frames.
     */
    private final RectF pieRectangle;
    private final RectF legendRectangle;
    private final Paint paint;

    /**
     * One colour per slice by index; formatChartData keeps the list at six entries or fewer, so
     * colors[i] stays in range.
     */
    private final int[] colors = {
            Color.rgb(0, 153, 255),
            Color.rgb(0, 200, 120),
            Color.rgb(140, 220, 0),
            Color.rgb(255, 240, 0),
            Color.rgb(255, 180, 55),
            Color.rgb(235, 60, 150)
    };

    /**
     * onDraw only checks whether this is empty; its text is never drawn.
     */
    String chartValuePostfix = "";
    Context context;

    /**
     * When false, onDraw skips the legend and sizes the pie from a 30% side margin instead.
     */
    public boolean showKey = true;

    private ArrayList<ChartData> data;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        // Passes null data, so nothing is drawn until setData supplies a list, except in the
        // layout editor, where demo data is used.
        this(context, attrs, null);
    }

    public PieChart(Context context, AttributeSet attrs, ArrayList<ChartData> data) {
        super(context, attrs);

        if (isInEditMode()) {
            // In edit mode it's nice to have some demo data, so add that here.
            this.data = new ArrayList<>();
            this.data.add(new ChartData("Column A", 50f));
            this.data.add(new ChartData("Column B", 75f));
            this.data.add(new ChartData("Column C", 60f));
        } else {
            this.data = data;
        }

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        pieRectangle = new RectF(0, 0, 0, 0);
        legendRectangle = new RectF(0, 0, 0, 0);
    }

    public void setData(ArrayList<ChartData> data, String chartValuePostfix) {
        this.data = data;
        this.chartValuePostfix = chartValuePostfix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;

        formatChartData(); // If there are more than 6 columns, trims it down to 5 + Other

        // Example with width 1000, the key shown and six entries: keySize 62, legendSpacing 100,
        // chartAreaWidth (2 + 3) * 100 = 500, so the pie's bounding square is 500 wide, from x 250
        // to 750. Without the key, 1000 / 100 * 30 = 300, which leaves 700 starting at x 150.
        int keySize = showKey ? canvas.getWidth() / 16 : 0;
        int legendSpacing = showKey ? canvas.getWidth() / 10 : 0;
        int chartAreaWidth = showKey ? (2 + (int) Math.ceil((float) data.size() / 2)) * legendSpacing : canvas.getWidth() / 100 * 30;
        int chartRadius = canvas.getWidth() - chartAreaWidth;
        int chartSpacing = chartAreaWidth / 2;

        float textSize = (float) (legendSpacing * 0.4);
        paint.setTextSize(textSize);
        pieRectangle.set(chartSpacing, 0, chartSpacing + chartRadius, chartRadius);

        // Calculate the angle that each field has, based on its size
        float start = -90.0f;
        // An angle of -90 degrees points straight up, and each positive sweep moves clockwise from
        // there.
        float[] angleArray = scaleValues();

        // Cycle through the array of angles
        for (int i = 0; i < data.size(); i++) {
            float angle = angleArray[i];
            paint.setColor(colors[i]);

            canvas.drawArc(pieRectangle, start, angle, true, paint);
            start += angle;

            if (showKey) {
                // Even indexes go in the left column and odd ones in the right, and each pair
                // shares a row. Rows start one legendSpacing plus a fifth of it below the pie.
                // Example: with width 1000 and chartRadius 500, i = 3 gives left 500 and top 100 +
                // 20 + 100 + 500 = 720.
                float legendLeft = (i % 2) * (canvas.getWidth() / 2);
                float legendTop = ((float) Math.floor(i / 2) * legendSpacing) + (legendSpacing / 5) + legendSpacing + chartRadius;
                legendRectangle.set(legendLeft, legendTop, legendLeft + (float) (keySize), legendTop + (float) (keySize));
                canvas.drawArc(legendRectangle, 0, 360, true, paint);

                // Switches to dark grey for the label text; the next pass resets the slice colour
                // before drawing. The typeface is loaded from the app's assets again for every
                // legend entry.
                paint.setColor(Color.rgb(34, 34, 34));
                paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf"));

                String value = "";
                // The postfix only chooses the format: when it is empty the value is rounded to a
                // whole number, and anything else sends it through Util.percentFloatToString.
                if (chartValuePostfix.equals("")) {
                    value = String.format("%.0f", data.get(i).value);
                } else {
                    value = Util.percentFloatToString(data.get(i).value);
                }

                // The text starts 1.4 key widths from the column's left edge, which leaves a gap
                // after the coloured dot, and its baseline sits one text size below the dot's top.
                canvas.drawText(data.get(i).label + " (" + value + ")", (float) (legendLeft + ((keySize * 1.4))), legendTop + textSize, paint);
            }
        }
    }

    /**
     * Example: values 50, 75 and 60 total 185, giving sweeps of about 97.3, 145.9 and 116.8
     * degrees, which add up to 360.
     */
    private float[] scaleValues() {
        float[] returnValues = new float[data.size()];
        // Get angle this chart should take up as a proportion (X / total) * 360 degrees (in a circle)
        float total = getTotal();
        for (int i = 0; i < data.size(); i++) {
            returnValues[i] = (data.get(i).value / total) * 360f;
        }
        return returnValues;
    }

    private float getTotal() {
        float total = 0;
        for (int i = 0; i < data.size(); i++) {
            total += data.get(i).value;
        }
        return total;
    }

    /**
     * Changes the list passed to setData in place. Example: with eight entries, the first five
     * stay and entries six to eight become one "Other" entry holding their sum, leaving six. A
     * list of exactly six is left as it is, so later draws change nothing.
     */
    void formatChartData() {
        // If there are more than 6 columns, sum the values from the sixth on as 'Other' and remove them
        if (data.size() > 6) {
            float otherHigherThanFive = 0;
            for (int i = 5; i < data.size(); i++) {
                otherHigherThanFive += data.get(i).value;
            }
            ChartData other = new ChartData("Other", otherHigherThanFive);
            data.subList(5, data.size()).clear();
            data.add(other);
        }
    }

}
