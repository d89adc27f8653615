/*
 * Loads a drawable resource by id, resolved against the given context's theme.
 */
package com.ft.game.puzzle.cubicblocks;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MMUtils {

    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id, context.getTheme());
    }
}
