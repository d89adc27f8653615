/*
 * Builds a tray shape from one text pattern into a 3x3 grid of colour codes and keeps one screen
 * rectangle for each filled cell. The constructor parses the pattern, takes its paint colour from
 * GameColorMap and places it in its slot with shapeDown. shapeUp, setLeftOffset and setTopOffset
 * move or rescale it, and each of them rebuilds the rectangles through layout, so the rectangles
 * follow the current offsets and scale.
 */
package com.ft.game.puzzle.cubicblocks;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A tray shape: its pattern, its colour and the screen rectangles of its cells, drawn smaller in
 * its tray slot and at the grid's size while it is dragged.
 */
public class GameShape {
    private static final int GRID_LENGTH = 3;
    private static final float TRAY_SCALE = .6f;
    // Rows separated by '/', '#' for a filled cell; the last nine are the triple-tile shapes.
    private static final String[] PATTERNS = {
            "#", "##", "#/#", "###", "#/#/#", "##/##",
            "##/#.", "##/.#", ".#/##", "#./##",
            "###/###/###",
            "#../#../###", "###/#../#..", "###/..#/..#", "..#/..#/###",
            "###/.#./.#.", ".#./.#./###", "#../###/#..", "..#/###/..#"};
    /**
     * Colour code for each entry of PATTERNS, matched by index, so both arrays must keep the same
     * length; the code is written into every filled cell of the parsed pattern.
     */
    private static final int[] COLOR_CODES = {1, 2, 2, 3, 3, 4, 5, 5, 5, 5, 6, 7, 7, 7, 7, 8, 8, 8, 8};

    private int pattern_index;
    private int[][] pattern;
    /**
     * A cell stays null where the pattern is empty, because layout only creates rectangles for
     * filled cells, so readers must skip nulls.
     */
    private RectF[][] shape_grid;
    private Paint paint;
    private int gap, width;
    private int slot_left, slot_width, tray_top;
    /**
     * Screen position of the shape's top-left cell corner: set by shapeDown in the tray, and by
     * the setters while the shape is dragged.
     */
    private int left_offset, top_offset;
    /**
     * TRAY_SCALE in the tray and 1 while dragged; it scales both the cell width and the gap.
     */
    private float scale;

    public static int getGridLength() {
        return GRID_LENGTH;
    }

    public static int getPatternLength() {
        return PATTERNS.length;
    }

    public static GameShape createRandomShape(int top, int left, int index, int gap, int width,
                                              int corner_radius, int screen_width) {
        // Math.random() is below 1, so the cast gives an index from 0 to PATTERNS.length - 1, each
        // equally likely.
        return createShape((int) (Math.random() * getPatternLength()), top, left, index, gap, width,
                corner_radius, screen_width);
    }

    public static GameShape createShape(int pattern_index, int top, int left, int index, int gap,
                                        int width, int corner_radius, int screen_width) {
        return new GameShape(pattern_index, top, index, gap, width, screen_width);
    }

    private GameShape(int pattern_index, int top, int index, int gap, int width, int screen_width) {
        this.pattern_index = pattern_index;
        this.gap = gap;
        this.width = width;
        // The screen is split into three equal slots; with screen_width 1080, slot 2 starts at x
        // 720.
        slot_width = screen_width / 3;
        slot_left = index * slot_width;
        tray_top = top;
        pattern = new int[GRID_LENGTH][GRID_LENGTH];
        // A row shorter than three characters leaves the rest of that grid row at 0, so "#" fills
        // only cell (0,0).
        String[] rows = PATTERNS[pattern_index].split("/");
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length(); j++) {
                if (rows[i].charAt(j) == '#') {
                    pattern[i][j] = COLOR_CODES[pattern_index];
                }
            }
        }
        int[] rgb = GameColorMap.getInstance().getRGB(COLOR_CODES[pattern_index]);
        paint = new Paint();
        paint.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        shape_grid = new RectF[GRID_LENGTH][GRID_LENGTH];
        shapeDown();
    }

    /** Back to its tray slot, centred in it at tray scale. */
    public void shapeDown() {
        scale = TRAY_SCALE;
        int columns = getTrimmedPattern()[0].length;
        // Centres the trimmed, scaled span in the slot: with width 100, gap 10, a 360-wide slot
        // and two columns the span is (2*110-10)*0.6 = 126, so the shape starts 117 px into its
        // slot.
        left_offset = slot_left + Math.round((slot_width - (columns * (width + gap) - gap) * scale) / 2);
        // The top is not centred; every shape hangs from the tray's top edge.
        top_offset = tray_top;
        layout();
    }

    /** Picked up: the grid's scale, from the same top-left corner. */
    public void shapeUp() {
        // Offsets are kept, so the shape grows right and down from its tray corner.
        scale = 1;
        layout();
    }

    private void layout() {
        // Cell pitch: with width 100, gap 10 and scale 0.6 it is 66, and each cell is 60 wide.
        float step = (width + gap) * scale;
        for (int i = 0; i < GRID_LENGTH; i++) {
            for (int j = 0; j < GRID_LENGTH; j++) {
                if (pattern[i][j] != 0) {
                    shape_grid[i][j] = new RectF(left_offset + j * step, top_offset + i * step,
                            left_offset + j * step + width * scale, top_offset + i * step + width * scale);
                }
            }
        }
    }

    /** A touch anywhere in the shape's tray slot takes it. */
    public boolean isIn(float x, float y) {
        // The hit area is the full slot width and the unscaled height of three cells, which is
        // larger than the shape drawn at tray scale.
        return x >= slot_left && x < slot_left + slot_width
                && y >= tray_top && y < tray_top + GRID_LENGTH * (width + gap);
    }

    /** The pattern without its empty rows and columns, which lie below and right of it. */
    public int[][] getTrimmedPattern() {
        int rows = 0, columns = 0;
        for (int i = 0; i < GRID_LENGTH; i++) {
            for (int j = 0; j < GRID_LENGTH; j++) {
                if (pattern[i][j] != 0) {
                    // Only the furthest filled row and column are tracked, so only empty rows and
                    // columns after them are dropped; "#/#" trims to 2 rows by 1 column.
                    rows = Math.max(rows, i + 1);
                    columns = Math.max(columns, j + 1);
                }
            }
        }
        int[][] trimmed = new int[rows][columns];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(pattern[i], 0, trimmed[i], 0, columns);
        }
        return trimmed;
    }

    /**
     * One point for each filled cell: "###/###/###" gives 9, "#" gives 1.
     */
    public int getDropScore() {
        int cells = 0;
        for (int[] row : pattern) {
            for (int value : row) {
                if (value != 0) {
                    cells++;
                }
            }
        }
        return cells;
    }

    /**
     * Returns the live array rather than a copy, so a caller's changes alter this shape.
     */
    public int[][] getPattern() {
        return pattern;
    }

    public RectF[][] getShape_grid() {
        return shape_grid;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getPattern_index() {
        return pattern_index;
    }

    public int getLeftOffset() {
        return left_offset;
    }

    public int getTopOffset() {
        return top_offset;
    }

    /**
     * The rectangles are rebuilt at once, so drawing and hit tests see the new position.
     */
    public void setLeftOffset(int left_offset) {
        this.left_offset = left_offset;
        layout();
    }

    public void setTopOffset(int top_offset) {
        this.top_offset = top_offset;
        layout();
    }
}
