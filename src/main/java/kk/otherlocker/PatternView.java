/*
 * Draws a square grid of dots, records which dots one finger stroke passes through, and reports
 * progress to a PatternListener. Touch events go to detectCell, which uses cellAt to hit-test a
 * point and addCell to append cells, filling in any dot the stroke skipped on a straight line. The
 * selected array and the pattern list hold that state together, and both are rebuilt whenever a
 * stroke starts or the pattern is cleared. onDraw reads the same state, colours the path by
 * DisplayMode and hides it in the stealth modes. A pending delayed clear is a single Runnable that
 * every new stroke or reset cancels first.
 */
package kk.otherlocker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An n x n grid of dots that the user connects with one stroke. The cells are kept in the order
 * they were touched; getPatternString() spells them as one character per cell.
 */
public class PatternView extends View {

    /**
     * Wrong switches onDraw to the red colour, a more opaque path, tinted cell images and the
     * error stealth flag; every clear, reset and new stroke returns to Correct.
     */
    public enum DisplayMode {Correct, Wrong}

    /**
     * onPatternDetected is called for every cell added, onPatternComplete when the finger lifts.
     */
    public interface PatternListener {
        void onPatternStarted();

        void onPatternCleared();

        void onPatternComplete();

        void onPatternDetected();
    }

    /**
     * Immutable grid position, with row and column each from 0 to size - 1. Hit tests create a
     * fresh instance every time, so code compares cells by their fields.
     */
    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private static final int CORRECT_COLOR = 0xFF2196F3;
    private static final int WRONG_COLOR = 0xFFFF4444;

    /**
     * Number of rows and columns, 3 unless setSize changes it.
     */
    private int size = 3;
    private int selectedBitmapId;
    private Bitmap selectedBitmap;
    /**
     * selected[row][column] mirrors membership in pattern, so a repeat visit is rejected without
     * scanning the list; the two are always reset together.
     */
    private boolean[][] selected;
    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedback;
    private boolean stealthMode;
    private boolean errorStealthMode;
    /**
     * True from touch-down until lift or cancel; while it is true, onDraw adds a segment from the
     * last cell to touchX, touchY.
     */
    private boolean drawing;
    private float touchX, touchY;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    /**
     * One shared instance, so removeCallbacks cancels exactly the clear that clearPatternDelayed
     * posted.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unselected dots are grey. The path paint strokes with round caps and joins so that
        // segments meeting at a dot look continuous.
        dotPaint.setColor(0xFF9E9E9E);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setUp();
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setSelectedBitmap(int resId) {
        selectedBitmapId = resId;
    }

    /**
     * Only stores the value. cellSize and the hit test use it at once, but the selected array is
     * reallocated only by setUp, clearPattern or a touch-down.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /**
     * Hides the path and markers while the display is Correct; the dots still draw.
     */
    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    /**
     * Like stealth mode, but it applies only while the display mode is Wrong.
     */
    public void setInErrorStealthMode(boolean stealth) {
        errorStealthMode = stealth;
        invalidate();
    }

    /**
     * Applies the size and the selected-cell image; call it after changing either.
     */
    public void setUp() {
        selected = new boolean[size][size];
        pattern.clear();
        // Resource id 0 means no image, and onDraw then draws circle outlines with the path paint
        // instead.
        selectedBitmap = selectedBitmapId != 0
                ? BitmapFactory.decodeResource(getResources(), selectedBitmapId) : null;
        invalidate();
    }

    public List<Cell> getPattern() {
        // Returns a copy, so callers cannot change the recorded stroke; the Cell objects
        // themselves are immutable.
        return new ArrayList<Cell>(pattern);
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            // Each cell becomes the index row * size + column, offset from '1'. On a 3 x 3 grid,
            // row 1, column 2 gives index 5 and the character '6', so the cells read '1' to '9'.
            // Larger grids continue past '9' into the following character codes.
            sb.append((char) ('1' + cell.row * size + cell.column));
        }
        return sb.toString();
    }

    public void clearPattern() {
        // Cancels any pending delayed clear first, so it cannot fire later on a new stroke.
        removeCallbacks(clearRunnable);
        pattern.clear();
        selected = new boolean[size][size];
        drawing = false;
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long delayMillis) {
        // Removing before posting keeps at most one clear pending, so a second call restarts the
        // delay.
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, delayMillis);
    }

    /**
     * Drops a pending delayed clear and returns to the Correct display; the cells stay.
     */
    public void resetState() {
        removeCallbacks(clearRunnable);
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Side of one square cell: the smaller padded dimension split into size parts, which keeps the
     * grid square. A 300 x 400 content area with size 3 gives 100.
     */
    private float cellSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / (float) size;
    }

    private float centerX(int column) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the square grid inside the padded width, then moves in by half a cell. With a
        // 300 x 400 view, no padding and size 3, centerX(0) is 0 + 50 = 50 and centerY(0) is (400
        // - 300) / 2 + 50 = 100.
        return getPaddingLeft() + (w - cellSize() * size) / 2 + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (h - cellSize() * size) / 2 + cellSize() * (row + 0.5f);
    }

    /**
     * The cell whose hit circle (0.35 of a cell around its centre) holds the point, or null.
     */
    private Cell cellAt(float x, float y) {
        // Neighbouring centres are one cell apart, so hit circles of radius 0.35 cells never
        // overlap. At most one cell can match, and the gaps between dots select nothing.
        float radius = cellSize() * 0.35f;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                float dx = x - centerX(column), dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private void addCell(int row, int column) {
        // Cells already in the stroke are ignored here as well, which lets detectCell pass
        // in-between cells without checking them.
        if (selected[row][column]) {
            return;
        }
        selected[row][column] = true;
        pattern.add(new Cell(row, column));
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            // onPatternStarted fires only for the first cell of a stroke, just before
            // onPatternDetected for that same cell.
            if (pattern.size() == 1) {
                listener.onPatternStarted();
            }
            listener.onPatternDetected();
        }
    }

    /**
     * Adds the touched cell and, first, any unselected cells lying on the straight line from the
     * last cell to it, so a stroke cannot jump over a dot.
     */
    private void detectCell(float x, float y) {
        Cell cell = cellAt(x, y);
        // A point outside every hit circle, or over a cell already used, changes nothing.
        if (cell == null || selected[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // steps is never 0 here, because the new cell is unselected and so differs from the
            // last one. Dividing each offset by the gcd is exact and gives the smallest grid step
            // along the line. From (0,0) to (2,2), steps is 2 and (1,1) is added first; from (0,0)
            // to (1,2), steps is 1 and nothing lies in between.
            int steps = gcd(Math.abs(dr), Math.abs(dc));
            for (int i = 1; i < steps; i++) {
                addCell(last.row + dr / steps * i, last.column + dc / steps * i);
            }
        }
        addCell(cell.row, cell.column);
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm on non-negative values. gcd(3, 0) is 3, so a straight move of three
        // rows yields two in-between cells.
        return b == 0 ? a : gcd(b, a % b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing and leaves the stroke state untouched.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke drops any pending delayed clear and starts from an empty grid in
                // Correct mode, without calling onPatternCleared.
                removeCallbacks(clearRunnable);
                pattern.clear();
                selected = new boolean[size][size];
                displayMode = DisplayMode.Correct;
                drawing = true;
                detectCell(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched intermediate samples are hit-tested in order, so a fast swipe cannot
                // skip a dot that lies between two reported positions.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                detectCell(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift that touched no cell reports no completion.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternComplete();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel goes through clearPattern, so the listener receives onPatternCleared.
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        boolean wrong = displayMode == DisplayMode.Wrong;
        // Wrong uses the error stealth flag and Correct the normal one; in either case the grey
        // dots are still drawn.
        boolean hidden = wrong ? errorStealthMode : stealthMode;
        int color = wrong ? WRONG_COLOR : CORRECT_COLOR;

        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                canvas.drawCircle(centerX(column), centerY(row), cell * 0.06f, dotPaint);
            }
        }
        if (hidden || pattern.isEmpty()) {
            return;
        }

        pathPaint.setColor(color);
        // A Wrong path is drawn more opaque (200) than a Correct one (128), and the stroke width
        // scales with the cell size.
        pathPaint.setAlpha(wrong ? 200 : 128);
        pathPaint.setStrokeWidth(cell * 0.08f);
        Cell previous = null;
        for (Cell c : pattern) {
            if (previous != null) {
                canvas.drawLine(centerX(previous.column), centerY(previous.row),
                        centerX(c.column), centerY(c.row), pathPaint);
            }
            previous = c;
        }
        // previous holds the last cell here, because the pattern was checked to be non-empty.
        if (drawing) {
            canvas.drawLine(centerX(previous.column), centerY(previous.row), touchX, touchY, pathPaint);
        }

        // SRC_ATOP keeps the image's own alpha but paints its visible pixels in the wrong colour;
        // a null filter draws the image unchanged.
        bitmapPaint.setColorFilter(wrong ? new PorterDuffColorFilter(WRONG_COLOR, PorterDuff.Mode.SRC_ATOP) : null);
        pathPaint.setAlpha(255);
        // Markers span 0.6 of a cell, centred on the dot, and the fallback circles are drawn fully
        // opaque, unlike the path.
        float half = cell * 0.3f;
        for (Cell c : pattern) {
            float x = centerX(c.column), y = centerY(c.row);
            rect.set(x - half, y - half, x + half, y + half);
            if (selectedBitmap != null) {
                canvas.drawBitmap(selectedBitmap, null, rect, bitmapPaint);
            } else {
                canvas.drawOval(rect, pathPaint);
            }
        }
    }
}
