/*
 * Robolectric tests that play the game through the real activity. Each test starts from a fresh
 * board, loads a position through the GameData string form, and then drags tray shapes by sending
 * touch events to the board. The board's background clearing and checker threads and the work they
 * post to the main looper are waited out with await before results are read. Restart tests pause,
 * stop and destroy the activity, then build a new one, so that saving and restoring go through the
 * preferences.
 */
package com.ft.game.puzzle.cubicblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the game, played from the start through touches on the board. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Rows of nine cells in the comma form of the save string; 1 is a colour code, 0 an empty
     * cell.
     */
    private static final String FULL = "1,1,1,1,1,1,1,1,1";
    private static final String EMPTY = "0,0,0,0,0,0,0,0,0";

    private ActivityController<GameActivity> controller;
    private GameMainGridView board;

    @Before
    public void start() {
        // Drops any board left by an earlier test, because the activity takes its board from
        // GameMainGridView.getInstance.
        GameMainGridView.killInstance();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        board = shownBoard();
    }

    private GameMainGridView shownBoard() {
        // The board is the only child that setContentView put in the content frame; read again
        // after a new game or a restart, when a new board replaces it.
        return (GameMainGridView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Rows of the grid, then the tray's pattern indices, score and best score. */
    private void load(String rows, String patterns, int score, int best_score) {
        // The save string is grid rows joined by ';', then ':' and the tray's pattern indices,
        // score and best score; -1 in the tray list leaves that slot empty.
        board.restoreSavedGame(GameData.restoreFromString(rows + ":" + patterns + ":" + score + ":" + best_score));
    }

    private static String rows(String... rows) {
        return String.join(";", rows);
    }

    private int[][] grid() {
        return board.getGameData().grid;
    }

    private RectF cell(int row, int col) throws Exception {
        // Reads the board's private cell rectangles, so drops aim at real screen coordinates
        // whatever size the board was laid out at.
        Field rectangles = GameMainGridView.class.getDeclaredField("rectangles");
        rectangles.setAccessible(true);
        return ((RectF[][]) rectangles.get(board))[row][col];
    }

    private void touch(int action, float x, float y) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Picks up the shape in a tray slot and lets it go with its top-left corner at (x, y). */
    private void drag(int slot, float x, float y) {
        GameShape shape = board.shapes[slot];
        RectF first = Arrays.stream(shape.getShape_grid()).flatMap(Arrays::stream)
                .filter(r -> r != null).findFirst().get();
        // Pressing the centre of the first filled cell lands inside the shape's slot, which is
        // what GameShape.isIn tests.
        float finger_x = first.centerX(), finger_y = first.centerY();
        touch(MotionEvent.ACTION_DOWN, finger_x, finger_y);
        // The finger then moves by the distance from the shape's top-left corner, read after
        // pickup, to the target, so the corner follows the finger onto (x, y).
        finger_x += x - shape.getLeftOffset();
        finger_y += y - shape.getTopOffset();
        touch(MotionEvent.ACTION_MOVE, finger_x, finger_y);
        touch(MotionEvent.ACTION_UP, finger_x, finger_y);
    }

    private void drop(int slot, int row, int col) throws Exception {
        // Aims the shape's top-left corner at the corner of the target cell.
        drag(slot, cell(row, col).left, cell(row, col).top);
    }

    /** Lets the clearing and checker threads run, and the main looper take what they post. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 3 s, idling the main looper each time so that posted work
        // such as the game-over dialog runs; a timeout returns quietly, so await(() -> false)
        // waits the full 3 s.
        for (int waited = 0; waited < 3000 && !condition.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsAnEmptyBoardAndThreeTrayShapes() {
        assertEquals(0, board.score);
        for (int[] row : grid()) {
            assertArrayEquals(new int[9], row);
        }
        for (GameShape shape : board.shapes) {
            assertNotNull(shape);
        }
        // Drawing into a bitmap of the board's size checks that a full draw of the start position
        // raises no exception.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void droppedShapeFillsItsCellsAndScores() throws Exception {
        load(rows(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY), "6;0;3", 10, 10);
        drop(0, 3, 4);
        // pattern 6 is "##/#.", so its free corner stays empty
        int color = grid()[3][4];
        assertTrue(color > 0);
        assertEquals(color, grid()[3][5]);
        assertEquals(color, grid()[4][4]);
        assertEquals(0, grid()[4][5]);
        // The earlier score of 10 plus one point for each of the three cells placed.
        assertEquals(13, board.score);
        assertNull(board.shapes[0]);
        // a shape fits at the far corner, its empty cells hanging off the grid
        drop(1, 8, 8);
        assertTrue(grid()[8][8] > 0);
        assertEquals(14, board.score);
        int filled = 0;
        for (int[] row : grid()) {
            for (int value : row) {
                filled += value != 0 ? 1 : 0;
            }
        }
        // Three cells from the first shape and one from the second; no row or column is full, so
        // nothing was cleared.
        assertEquals(4, filled);
        // After the full wait, no dialog means the checker found room for the "###" still in slot
        // 2.
        await(() -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shapeThatDoesNotFitGoesBackToItsSlot() throws Exception {
        load(rows("0,0,0,0,1,0,0,0,0", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY), "1;1;1", 5, 5);
        String before = board.getGameData().getGameDataString();
        GameShape shape = board.shapes[0];
        int left = shape.getLeftOffset(), top = shape.getTopOffset();
        drop(0, 0, 3);
        drop(0, 5, 8);
        assertEquals(before, board.getGameData().getGameDataString());
        assertEquals(left, shape.getLeftOffset());
        assertEquals(top, shape.getTopOffset());
    }

    @Test
    public void fullRowsAndColumnsClear() throws Exception {
        // the "##" left in the tray fits only once the last cell of column 8 has cleared; this case
        // comes first, as a check still pending from an earlier move would read its grid
        String[] holes = new String[9];
        for (int row = 0; row < 8; row++) {
            String[] cells = FULL.split(",");
            // Row r has its hole at column r % 7, so columns 7 and 8 are filled in rows 0 to 7 and
            // every row up to 7 has a hole elsewhere.
            cells[row % 7] = "0";
            holes[row] = String.join(",", cells);
        }
        holes[8] = "1,1,1,1,1,1,1,0,0";
        load(rows(holes), "0;1;-1", 0, 0);
        drop(0, 8, 8);
        // One point for the dropped cell plus nine for the cleared column 8; row 8 stays because
        // its column 7 is still empty.
        assertEquals(10, board.score);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The await ran its full time, as no dialog appeared: once (8, 8) cleared, the "##" fits
        // at (8, 7).
        assertEquals(0, grid()[8][8]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        load(rows("1,1,1,1,1,1,1,0,0", "0,1,0,0,0,0,0,0,0", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY), "1;1;1", 0, 0);
        drop(0, 0, 7);
        // Two cells placed plus nine cleared from row 0.
        assertEquals(11, board.score);
        await(() -> grid()[0][8] == 0);
        assertArrayEquals(new int[9], grid()[0]);
        // Only the full row clears; a cell in another row is left where it was.
        assertEquals(1, grid()[1][1]);

        String column = "0,0,0,0,0,0,0,0,1";
        load(rows(column, column, column, column, "1,1,1,1,1,1,1,0,0", column, column, column, column), "1;1;1", 0, 0);
        drop(1, 4, 7);
        // Two cells placed, plus row 4 and column 8 cleared: 9 + 9 cells less the shared cell (4,
        // 8), 2 + 17 = 19.
        assertEquals(19, board.score);
        await(() -> grid()[8][8] == 0);
        for (int[] row : grid()) {
            assertArrayEquals(new int[9], row);
        }
    }

    @Test
    public void placingTheThirdShapeRefillsTheTray() throws Exception {
        load(rows(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY), "-1;0;-1", 0, 0);
        // Two slots are already empty, so placing slot 1 uses the last shape and the tray must
        // refill.
        drop(1, 0, 0);
        int triple_tiles = 0;
        for (GameShape shape : board.shapes) {
            assertNotNull(shape);
            // The last nine patterns, indices 10 to 18, are the triple-tile shapes; a refilled
            // tray may hold at most one.
            triple_tiles += shape.getPattern_index() >= GameShape.getPatternLength() - 9 ? 1 : 0;
        }
        assertTrue(triple_tiles <= 1);
    }

    /** Leaves the 3x3 square alone in the tray, on a grid with two holes in each row and column. */
    private void playToGameOver() throws Exception {
        String[] rows = new String[9];
        for (int row = 0; row < 9; row++) {
            String[] cells = FULL.split(",");
            // Holes at columns r and r + 1 (wrapping) leave two holes in every row and column, so
            // one "#" can complete neither and the 3x3 square fits nowhere.
            cells[row] = "0";
            cells[(row + 1) % 9] = "0";
            rows[row] = String.join(",", cells);
        }
        // The "#" dropped next raises the score from 50 to 51, above the stored best of 40.
        load(rows(rows), "0;10;-1", 50, 40);
        drop(0, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void gameOverKeepsTheBestScoreAndStartsANewGame() throws Exception {
        playToGameOver();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Game Over", shadowOf(dialog).getTitle().toString());
        // The checker is read before the click, because a new game replaces the board and its
        // field.
        Thread checker = board.game_over_check_thread;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        checker.join(3000);
        // The checker thread must end once a new game has started.
        assertFalse(checker.isAlive());
        GameMainGridView fresh = shownBoard();
        assertTrue(fresh != board);
        board = fresh;
        assertEquals(0, board.score);
        // The best score was saved when the game ended and is given to the new board from the
        // preferences.
        assertEquals(51, board.best_score);
        for (int[] row : grid()) {
            assertArrayEquals(new int[9], row);
        }
    }

    @Test
    public void bestScoreShowsAfterTheAppStartsAgain() throws Exception {
        playToGameOver();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // The best score now comes only from the preferences, as the destroyed activity's board is
        // gone.
        assertEquals(51, shownBoard().best_score);
    }

    @Test
    public void leftGameResumesAsItWas() throws Exception {
        // Tray of pattern 5 ("##/##"), 2 and 11, with one coloured cell and a score to carry over.
        load(rows(EMPTY, EMPTY, "0,0,0,0,0,0,0,0,7", EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY), "5;2;11", 30, 0);
        drop(0, 4, 4);
        String played = board.getGameData().getGameDataString();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        board = shownBoard();
        // onPause saved the played position and onCreate of the new activity restored it
        // unchanged.
        assertEquals(played, board.getGameData().getGameDataString());
    }
}
