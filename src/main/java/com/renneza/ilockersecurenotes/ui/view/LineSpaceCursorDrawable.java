/*
 * Draws a fixed-colour, fixed-width text cursor whose bounds are overridden so it keeps its own
 * height rather than the full line box.
 */
package com.renneza.ilockersecurenotes.ui.view;

import android.graphics.drawable.ShapeDrawable;
import android.os.Build;

public class LineSpaceCursorDrawable extends ShapeDrawable {
    private boolean isAtBottomLine = false;
    private int height;
    private int lineSpacing;

    public LineSpaceCursorDrawable(boolean isAtBottomLine, int color, int width, int height, int lineSpacing) {
        this.isAtBottomLine = isAtBottomLine;
        this.height = height;
        this.lineSpacing = lineSpacing;
        setDither(false);
        getPaint().setColor(color);
        setIntrinsicWidth(width);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // On the bottom line from Lollipop on it shifts down by lineSpacing: top 100, lineSpacing
        // 8, height 40 gives 108 to 148.
        if (isAtBottomLine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setBounds(left, top + lineSpacing, right, top + lineSpacing + height);
        } else {
            super.setBounds(left, top, right, top + height);
        }
    }
}
