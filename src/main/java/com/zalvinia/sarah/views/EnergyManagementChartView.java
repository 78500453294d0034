/*
 * Draws an energy-consumption line chart over a time window, with labelled vertical time columns,
 * ten horizontal grid lines and "W" value labels on the left. applyPoints sorts the readings by
 * timestamp, derives a rounded Y maximum and builds the time columns through setXScale. drawMe
 * then maps timestamps and values through minX, maxX and maxY into pixels. Drags and pinches move
 * or resize the minX/maxX window through setXScale and redraw. When the finger lifts after either
 * gesture, handleScrollFinished asks the fragment for data over the new window, so setFragment
 * must be called before any gesture ends.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalvinia.sarah.data.EnergyUsageItem;
import com.zalvinia.sarah.fragments.EnergyManagementChartFragment;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EnergyManagementChartView extends View {
    private static final String TAG = "EnergyManChartView";
    /**
     * Colour selectors passed to getColor and getFont; any value other than BLUE or WHITE, RED
     * included, falls through to the red default.
     */
    private static final int RED = 0;
    private static final int BLUE = 1;
    private static final int WHITE = 3;
    /**
     * Refreshed from the canvas clip bounds at the start of each drawMe.
     */
    private int canvasHeight;
    private int canvasWidth;

    private static final int BOTTOM_AREA_HEIGHT_DP = 42;
    private static final int BOTTOM_CHART_AREA_MARGIN_DP = 9;
    private static final int LEFT_AREA_WIDTH_DP = 63;
    /**
     * Pixel sizes computed once in init from the dp constants above.
     */
    private int leftAreaWidth;
    private int bottomAreaHeight;
    private int bottomChartAreaMarginHeight;

    private float lineWidth;

    private static final int CHART_LINE_WIDTH_DP = 4;
    private float chartLineWidth;
    /**
     * Set in drawMe and read by onScroll to turn a pixel drag into milliseconds; it stays 0 until
     * the first draw.
     */
    int chartAreaWidth;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Set by the gesture callbacks and cleared on ACTION_UP, so a data refresh is requested only
     * after a drag or pinch has actually moved the window.
     */
    private boolean mIsScrolling = false;
    private boolean mIsScaling = false;

    EnergyManagementChartFragment sarahFragment;

    public EnergyManagementChartView(Context context) {
        super(context);
    }

    public EnergyManagementChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EnergyManagementChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setFragment(EnergyManagementChartFragment sarahFragment) {
        this.sarahFragment = sarahFragment;
    }

    /**
     * Converts the dp constants to pixels and creates both gesture detectors; it runs only from
     * the two constructors that take attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        leftAreaWidth = dpToPx(context, LEFT_AREA_WIDTH_DP);
        bottomAreaHeight = dpToPx(context, BOTTOM_AREA_HEIGHT_DP);
        bottomChartAreaMarginHeight = dpToPx(context, BOTTOM_CHART_AREA_MARGIN_DP);
        lineWidth = dpToFloatPx(context, 1f);
        chartLineWidth = dpToFloatPx(context, CHART_LINE_WIDTH_DP);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, gestureListener);
        invalidate();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors are called before their results are combined, so each one sees every
        // event even when the other consumes it.
        boolean scale = scaleDetector.onTouchEvent(ev);
        boolean gesture = gestureDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP && (mIsScrolling || mIsScaling)) {
            SarahLog.d(TAG, "OnTouchListener --> onTouch ACTION_UP");
            mIsScrolling = false;
            mIsScaling = false;
            SarahLog.d(TAG, "handle scroll finished");
            // onTouchEvent passes true here whether the gesture was a drag or a pinch.
            handleScrollFinished(true);
        }
        return scale || gesture;
    }

    public void handleScrollFinished(boolean fromPinch) {
        // Truncates the double window bounds to epoch milliseconds for the fragment's request.
        sarahFragment.requestDataRefresh(new Date((long) minX), new Date((long) maxX), fromPinch);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMe(canvas);
    }


    /**
     * Draws in two clip phases: backgrounds, column lines and time labels while clipped to the
     * right of the left panel, then grid lines and Y labels with no clip, then the data line
     * clipped to the chart area.
     */
    protected void drawMe(Canvas canvas) {

        canvas.save(Canvas.CLIP_SAVE_FLAG);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF3F3F3F);
        paint.setAntiAlias(true);
        Rect clipBounds = canvas.getClipBounds();
        int originalWidth = clipBounds.width();
        int originalHeight = clipBounds.height();
        canvasWidth = originalWidth;
        canvasHeight = originalHeight;

        // Left and bottom panels share one grey, and the chart area above the bottom margin is
        // filled slightly darker.
        canvas.drawRect(0, 0, leftAreaWidth, canvasHeight, paint);
        canvas.drawRect(0, canvasHeight - bottomAreaHeight, canvasWidth, canvasHeight, paint);

        paint.setColor(0xFF333333);
        canvas.drawRect(leftAreaWidth, 0, canvasWidth, canvasHeight - bottomAreaHeight - bottomChartAreaMarginHeight, paint);

        chartAreaWidth = canvasWidth - leftAreaWidth;
        int chartAreaHeight = canvasHeight - bottomAreaHeight - bottomChartAreaMarginHeight;

        paint.setColor(0xFF464646);
        canvas.clipRect(leftAreaWidth, 0, canvasWidth, canvasHeight);

        Paint bottomFontPaint = getFont(getContext(), WHITE);
        // yScale puts value 0 at the chart bottom: with chartAreaHeight 900 and maxY 500 it is 1.8
        // px per unit, so 250 draws at y=450. xScale is pixels per millisecond: 1200 px over a
        // one-hour window gives 1/3000 px per ms.
        double yScale = ((double) chartAreaHeight) / maxY;
        double xScale = ((double) chartAreaWidth) / (maxX - minX);
        for (Column c : columns) {
            float x1 = (float) (leftAreaWidth + (c.date.getTime() - minX) * xScale);
            SarahLog.d(TAG, "will draw column at " + x1);
            canvas.drawLine(x1, 0, x1, canvasHeight - bottomAreaHeight, paint);

            // The label format follows the column's unit; for example an HOUR_OF_DAY column at
            // 9:00 reads "09:00", and a DATE column gives the padded day followed by the month
            // abbreviation.
            Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
            cal.setTime(c.date);
            String disp = "";

            switch (c.scaleType) {
                case Calendar.YEAR:
                    disp = "" + cal.get(Calendar.YEAR);
                    break;
                case Calendar.MONTH:
                    disp = getMonthNameAbbr(cal.get(Calendar.MONTH)) + " " + cal.get(Calendar.YEAR);
                    break;
                case Calendar.DATE:
                    disp = formatWithLeadingZero(cal.get(Calendar.DAY_OF_MONTH)) + " " + getMonthNameAbbr(cal.get(Calendar.MONTH));
                    break;
                case Calendar.HOUR_OF_DAY:
                    disp = formatWithLeadingZero(cal.get(Calendar.HOUR_OF_DAY)) + ":00";
                    break;
                case Calendar.MINUTE:
                    disp = formatWithLeadingZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" + formatWithLeadingZero(cal.get(Calendar.MINUTE));
                    break;
                case Calendar.SECOND:
                    disp = formatWithLeadingZero(cal.get(Calendar.MINUTE)) + "." + formatWithLeadingZero(cal.get(Calendar.SECOND));
                    break;
            }

            // The label is centred on the column line, and its baseline sits one text height below
            // chartAreaHeight plus twice the margin.
            drawText(canvas, disp, bottomFontPaint, (int) x1, chartAreaHeight + bottomChartAreaMarginHeight * 2, false);
        }

        paint.setColor(getColor(WHITE));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(leftAreaWidth, 0, leftAreaWidth, canvasHeight - bottomAreaHeight, paint);
        canvas.drawLine(leftAreaWidth, canvasHeight - bottomAreaHeight, canvasWidth, canvasHeight - bottomAreaHeight, paint);

        // Restoring drops the clip so the Y labels can be drawn inside the left panel.
        canvas.restore();
        canvas.save(Canvas.CLIP_SAVE_FLAG);

        // Grid line i sits i integer steps of chartAreaHeight/LINES above the bottom and is
        // labelled minGrainY*i, so with maxY 500 the labels run 0, 50 … 450. Below maxY 10 the
        // labels keep their decimals; otherwise minGrainY is truncated to an int before
        // multiplying.
        int LINES = 10;

        for (int i = 0; i < LINES; i++) {
            paint.setColor(0xFF464646);
            canvas.drawLine(leftAreaWidth, chartAreaHeight - (chartAreaHeight / LINES) * i, leftAreaWidth + canvasWidth, chartAreaHeight - (chartAreaHeight / LINES) * i, paint);
            String s = (maxY < 10) ? "" + minGrainY * i : "" + (int) minGrainY * i;
            bottomFontPaint.setColor(getColor(BLUE));
            // The blue "W" is right-aligned one margin left of the axis, and its returned width
            // lets the number be right-aligned just left of it.
            int w = (int) drawText(canvas, "W", bottomFontPaint, leftAreaWidth - bottomChartAreaMarginHeight, chartAreaHeight - (chartAreaHeight / LINES) * i, true);
            bottomFontPaint.setColor(getColor(WHITE));
            drawText(canvas, s, bottomFontPaint, leftAreaWidth - bottomChartAreaMarginHeight - w, chartAreaHeight - (chartAreaHeight / LINES) * i, true);
        }

        paint.setColor(getColor(BLUE));
        paint.setStrokeWidth(chartLineWidth);
        // Clipping to the area above the bottom margin cuts off segments whose points fall outside
        // the time window.
        canvas.clipRect(leftAreaWidth, 0, canvasWidth, chartAreaHeight);
        // history is sorted by applyPoints_, so consecutive readings join into one polyline; with
        // fewer than two readings nothing is drawn.
        for (int i = 0; i < history.size() - 1; i++) {
            float x1 = (float) (leftAreaWidth + ((double) history.get(i).getTimestamp().getTime() - minX) * xScale);
            float y1 = (float) (chartAreaHeight - ((float) history.get(i).getEnergyConsumed() * yScale));
            float x2 = (float) (leftAreaWidth + ((double) history.get(i + 1).getTimestamp().getTime() - minX) * xScale);
            float y2 = (float) (chartAreaHeight - history.get(i + 1).getEnergyConsumed() * yScale);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        canvas.restore();
    }

    /**
     * Pads single digits to two characters, e.g. 7 becomes "07".
     */
    private String formatWithLeadingZero(int val) {
        String s = Integer.toString(val);
        if (s.length() < 2)
            s = "0" + s;
        return s;
    }

    /**
     * month is 0-based as in Calendar.MONTH. The day is set to 1 first so that setting the month
     * on, say, the 31st cannot roll into the next month.
     */
    public static String getMonthNameAbbr(int month) {
        Calendar cal = Calendar.getInstance(Utils.getSarahTimeZone());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        SimpleDateFormat month_date = Utils.getSarahDateFormat("MMM");
        String month_name = month_date.format(cal.getTime());
        return month_name;
    }

    /**
     * Height is descent minus ascent. Right-aligned text gets half that added to centerY, which
     * centres it vertically; centred text gets the full height, so it sits below centerY. The
     * alignment set here stays on the shared paint, and the measured width is returned.
     */
    private float drawText(Canvas c, String text, Paint paint, int x, int centerY, boolean alignRight) {
        RectF bounds = new RectF();
        bounds.right = paint.measureText(text, 0, text.length());
        bounds.bottom = paint.descent() - paint.ascent();

        paint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.CENTER);
        if (alignRight)
            c.drawText(text, x, centerY + bounds.bottom / 2, paint);
        else
            c.drawText(text, x, centerY + bounds.bottom, paint);

        return bounds.width();
    }

    public static int getColor(int type) {
        switch (type) {
            case BLUE:
                return 0xFF007AFF;
            case WHITE:
                return 0xFFFFFFFF;
            default:
                return 0xFFC20000;
        }
    }

    /**
     * The returned Paint comes from the size-keyed cache, so every caller using 14 dp shares one
     * object, and the colour and alignment set here change it for all of them.
     */
    public static Paint getFont(Context c, int color) {
        Paint fp = getFontPaint(c, dpToPx(c, 14), "DINNextLTPro-Regular");
        fp.setTextAlign(Paint.Align.CENTER);
        fp.setColor(getColor(color));
        return fp;
    }

    /**
     * Uses the horizontal physical density xdpi divided by 160: at xdpi 320 there are 2 px per dp,
     * so 42 dp becomes 84 px.
     */
    public static int dpToPx(Context c, int dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int px = (int) Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public static float dpToFloatPx(Context c, float dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        float px = (float) (dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    // custom fonts for all text ---------------------

    static Typeface tf_;
    /**
     * tf_ is loaded once, from the first font name requested, and returned for every later name.
     * fontPaints caches one Paint per pixel text size.
     */
    static Hashtable<Float, Paint> fontPaints = new Hashtable<>();

    public static synchronized Typeface getCustomTypeFace(Context ctx, String name) {
        if (tf_ == null) {
            tf_ = Utils.getCustomFont(ctx, name);
        }
        return tf_;
    }

    /**
     * Synchronized on the class, like getCustomTypeFace, so a Paint is created only once for each
     * size.
     */
    public static synchronized Paint getFontPaint(Context ctx, float size, String fontName) {
        Paint fontPaint_ = fontPaints.get(size);
        if (fontPaint_ == null) {
            fontPaint_ = new Paint();
            fontPaint_.setTypeface(getCustomTypeFace(ctx, fontName));
            fontPaint_.setTextSize(size);
            fontPaint_.setAntiAlias(true);
            fontPaints.put(size, fontPaint_);
        }
        return fontPaint_;
    }

    // initially shows the last hour
    double minX = System.currentTimeMillis() - 3600000L;
    /**
     * Window bounds in epoch milliseconds, kept as doubles for the scaling arithmetic.
     */
    double maxX = System.currentTimeMillis();
    /**
     * Defaults used until the first data arrives; setYScale replaces both.
     */
    private double minGrainY = 10;
    private double maxY = 100;
    /**
     * Calendar field used as the column unit. This is not the same thing as the local pixel-scale
     * variables named xScale in drawMe and onScroll.
     */
    int xScale = Calendar.HOUR_OF_DAY;
    List<EnergyUsageItem> history = new ArrayList<>();
    List<Column> columns = new ArrayList<>();

    /**
     * A null list is ignored and the previous data stays. Otherwise the columns are rebuilt for
     * the current window and a redraw is scheduled.
     */
    public void applyPoints(List<EnergyUsageItem> history) {
        if (history != null) {
            applyPoints_(history);
            setXScale(new Date((long) minX), new Date((long) maxX));
            invalidate();
        }
    }

    public void applyPoints_(List<EnergyUsageItem> history) {
        // Keeps the caller's list itself and sorts it in place, so later changes by the caller
        // show up in the chart.
        this.history = history;
        Collections.sort(history, new Comparator<EnergyUsageItem>() {
            @Override
            public int compare(EnergyUsageItem lhs, EnergyUsageItem rhs) {
                long result = lhs.getTimestamp().getTime() - rhs.getTimestamp().getTime();
                // Compares on the sign of the long difference, which avoids the overflow that
                // casting the difference to int could cause.
                return result > 0 ? 1 : (result < 0 ? -1 : 0);
            }
        });
        setYScale();
    }

    private void setYScale() {
        // Starting at 1 gives maxY 1 when history is empty or every value is below 1.
        double maxEnergy = 1;
        for (EnergyUsageItem i : history)
            maxEnergy = Math.max(i.getEnergyConsumed(), maxEnergy);

        double occ = Math.log10(maxEnergy);
        double rounded = Math.pow(10, (int) Math.floor(occ));
        double subOct = Math.ceil(maxEnergy / rounded);
        // Rounds the maximum up to its leading digit times a power of ten: 437 gives log10 ≈ 2.64,
        // rounded 100, ceil(4.37) 5, so maxY 500 and minGrainY 50; exactly 1000 stays 1000.
        maxY = subOct * rounded;
        minGrainY = maxY / 10;
    }

    /**
     * Remember the last window width and its step, so a pure drag reuses the same column spacing.
     */
    double previousDifference;
    int previousScale;

    private void setXScale(Date min, Date max) {
        Calendar cMin = Calendar.getInstance(Utils.getSarahTimeZone());
        Calendar cMax = Calendar.getInstance(Utils.getSarahTimeZone());
        // Swaps reversed bounds so that cMin is never after cMax.
        if (max.before(min)) {
            cMin.setTime(max);
            cMax.setTime(min);
        } else {
            cMin.setTime(min);
            cMax.setTime(max);
        }
        minX = cMin.getTimeInMillis();
        maxX = cMax.getTimeInMillis();
        double difference = Math.abs(maxX - minX);

        List<Column> columns = new ArrayList<>();

        int[] toReset = new int[0];

        long diff = cMax.getTimeInMillis() - cMin.getTimeInMillis();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        // Months are counted as 30 days and years as 12 such months.
        long months = days / 30;
        long years = months / 12;

        // Picks the coarsest unit with more than two whole units in the window. The default hour
        // has hours = 1, so it falls through to MINUTE. toReset lists the finer fields that cMin
        // then has set to 0.
        if (years > 2) {
            xScale = Calendar.YEAR;
            toReset = new int[5];
            toReset[0] = Calendar.MONTH;
            toReset[1] = Calendar.DATE;
            toReset[2] = Calendar.HOUR_OF_DAY;
            toReset[3] = Calendar.MINUTE;
            toReset[4] = Calendar.SECOND;
        } else if (months > 2) {
            xScale = Calendar.MONTH;
            toReset = new int[4];
            toReset[0] = Calendar.DATE;
            toReset[1] = Calendar.HOUR_OF_DAY;
            toReset[2] = Calendar.MINUTE;
            toReset[3] = Calendar.SECOND;
        } else if (days > 2) {
            xScale = Calendar.DATE;
            toReset = new int[3];
            toReset[0] = Calendar.HOUR_OF_DAY;
            toReset[1] = Calendar.MINUTE;
            toReset[2] = Calendar.SECOND;
        } else if (hours > 2) {
            xScale = Calendar.HOUR_OF_DAY;
            toReset = new int[2];
            toReset[0] = Calendar.MINUTE;
            toReset[1] = Calendar.SECOND;
        } else if (minutes > 2) {
            xScale = Calendar.MINUTE;
            toReset = new int[1];
            toReset[0] = Calendar.SECOND;
        } else {
            xScale = Calendar.SECOND;
        }

        for (int t : toReset)
            cMin.set(t, 0);

        // Counts the unit steps from the adjusted cMin until cMax is reached; a one-hour MINUTE
        // window gives about 60.
        int amount = 0;
        Calendar cMinTmp = Calendar.getInstance(Utils.getSarahTimeZone());
        cMinTmp.setTime(cMin.getTime());
        while (cMinTmp.before(cMax)) {
            cMinTmp.add(xScale, 1);
            amount++;
        }

        int eachN = 1;
        // 60 steps gives eachN = 1 + 10 = 11.
        eachN += amount / 6;
        // previousScale is 0 only on the first call. If the window width is unchanged within 0.001
        // ms, as in a drag, the stored step is reused; otherwise the new one is stored. Either way
        // the step is rounded afterwards.
        if (previousScale == 0)
            previousScale = eachN;
        else {
            if (Math.abs(difference - previousDifference) < 0.001)
                eachN = previousScale;
            else {
                previousDifference = difference;
                previousScale = eachN;
            }
        }

        // round eachN to the nearest power of two
        int eachNN = eachN;
        int mod = 1;
        while (eachNN > 1) {
            eachNN = eachNN >>> 1;
            mod *= 2;
        }

        // mod is the largest power of two not above eachN, so 11 gives mod 8, and |11−8|=3 beats
        // |11−16|=5, giving 8. A tie such as 12 (4 against 4) goes to the larger value, 16.
        if (Math.abs(eachN - mod) < Math.abs(eachN - mod * 2))
            eachN = mod;
        else
            eachN = mod * 2;

        // The counter follows the field value offset by −500 and advances once per unit step. A
        // column is added at each step where it is a multiple of eachN, placed after the add, so
        // the last column may land at or past cMax.
        int valSum = cMin.get(xScale) - 500;

        while (cMin.before(cMax)) {
            cMin.add(xScale, 1);
            valSum++;
            if (valSum % eachN == 0)
                columns.add(new Column(xScale, cMin.getTime()));
        }
        // The list is built locally and swapped in whole, so drawMe never iterates a partly built
        // list.
        this.columns = columns;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to deliver scroll events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mIsScrolling = true;
            // Converts milliseconds per pixel: 3,600,000 ms over 1200 px is 3000 ms/px. A 10 px
            // drag to the left (positive distanceX) shifts both bounds 30,000 ms later.
            double xScale = ((double) (maxX - minX)) / chartAreaWidth;
            double xDelta = distanceX * xScale;
            setXScale(new Date((long) (minX + xDelta)), new Date((long) (maxX + xDelta)));
            invalidate();
            return true;
        }
    };

    /*
     * ============================================
     * ===== ===== Scale Listener
     * ============================================
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mIsScaling = true;
            double scaleFactor = detector.getScaleFactor();
            double width = maxX - minX;
            double newWidth = width * scaleFactor;
            // The centre stays fixed while the width shrinks by (factor−1)·width. For example,
            // width 3,600,000 and factor 1.1 give diff −180,000, so each bound moves 180,000
            // inward and spreading the fingers zooms in.
            double diff = (width - newWidth) / 2.0;
            long newMinX = (long) (minX - diff);
            long newMaxX = (long) (maxX + diff);
            setXScale(new Date(newMinX), new Date(newMaxX));
            invalidate();
            return true;
        }
    }

    DecimalFormat df = new DecimalFormat("##");

    /**
     * One labelled vertical line at date; scaleType selects the label format in drawMe.
     */
    class Column {
        int scaleType;
        Date date;

        public Column(int scaleType, Date date) {
            this.scaleType = scaleType;
            this.date = date;
        }
    }
}
