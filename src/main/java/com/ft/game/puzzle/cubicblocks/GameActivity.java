package com.ft.game.puzzle.cubicblocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The start: shows the board, keeps the best score, and saves the game when it is left so that
 * the next start resumes it.
 */
public class GameActivity extends Activity {
    private static final String BEST_SCORE = "best_score";
    private static final String GAME_DATA = "game_data";
    private SharedPreferences preferences;
    private GameMainGridView game_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("game", MODE_PRIVATE);
        game_view = GameMainGridView.getInstance(this);
        String saved_game = preferences.getString(GAME_DATA, null);
        if (saved_game != null) {
            game_view.restoreSavedGame(GameData.restoreFromString(saved_game));
        }
        showBoard();
    }

    private void showBoard() {
        game_view.setBestScore(preferences.getLong(BEST_SCORE, 0));
        setContentView(game_view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences.edit().putString(GAME_DATA, game_view.getGameData().getGameDataString()).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The board is bound to this activity: the next one gets its own, restored from the save.
        GameMainGridView.killInstance();
    }

    /** Called from the board's checker thread. */
    public void submitScore(int score) {
        preferences.edit().putLong(BEST_SCORE, score).apply();
        game_view.setBestScore(score);
        game_view.postInvalidate();
    }

    /** Called from the board's checker thread. */
    public void showGameOverDialog(final String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(message)
                .setCancelable(false)
                .setPositiveButton("New game", (dialog, which) -> newGame())
                .show());
    }

    private void newGame() {
        preferences.edit().remove(GAME_DATA).apply();
        GameMainGridView.killInstance();
        game_view = GameMainGridView.getInstance(this);
        showBoard();
    }
}
