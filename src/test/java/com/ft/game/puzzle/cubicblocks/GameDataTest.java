/*
 * Checks that a game written by getGameDataString and read back by restoreFromString keeps its
 * grid, tray indices with an empty slot, score and best score.
 */
package com.ft.game.puzzle.cubicblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameDataTest {

    @Test
    public void stringFormRestoresTheSameGame() {
        int[][] grid = new int[9][9];
        // Values in opposite corners, one of them two digits long, show whether rows and columns
        // come back in order and multi-digit cells parse whole.
        grid[0][8] = 3;
        grid[8][0] = 12;
        GameData restored = GameData.restoreFromString(
                new GameData(grid, new int[]{4, -1, 18}, 123, 456).getGameDataString());
        assertArrayEquals(grid, restored.grid);
        assertArrayEquals(new int[]{4, -1, 18}, restored.shape_pattern_indices);
        assertEquals(123, restored.score);
        assertEquals(456, restored.bestScore);
    }
}
