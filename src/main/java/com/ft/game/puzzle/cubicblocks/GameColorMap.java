package com.ft.game.puzzle.cubicblocks;

/**
 * Colour of each grid value: 0 is the empty cell, every other code a shape's colour. Codes stay
 * below 16, so that a product of nine cells never overflows to 0.
 */
public class GameColorMap {
    private static GameColorMap instance = null;
    private final int[][] colors = {
            {204, 204, 204}, // empty
            {231, 76, 60},   // red
            {230, 126, 34},  // orange
            {241, 196, 15},  // yellow
            {46, 204, 113},  // green
            {26, 188, 156},  // turquoise
            {52, 152, 219},  // blue
            {155, 89, 182},  // purple
            {233, 30, 99},   // pink
    };

    public static synchronized GameColorMap getInstance() {
        if (instance == null) {
            instance = new GameColorMap();
        }
        return instance;
    }

    public int[] getRGB(int code) {
        return colors[code];
    }
}
