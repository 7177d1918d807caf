package com.renneza.ilockersecurenotes.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text whose cursor is one text line tall, also with extra line spacing. The cursor is a
 * {@link LineSpaceCursorDrawable}, moved down by the spacing when it stands on the last line.
 */
public class LineHeightEditText extends AppCompatEditText {

    public LineHeightEditText(Context context) {
        super(context);
    }

    public LineHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Custom cursor drawables can be set from code only on Android 10 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || getLayout() == null) return;
        boolean atBottomLine = getLayout().getLineForOffset(selStart) == getLineCount() - 1;
        Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        int width = Math.max(2, Math.round(getResources().getDisplayMetrics().density * 2));
        setTextCursorDrawable(new LineSpaceCursorDrawable(atBottomLine, getCurrentTextColor(), width,
                metrics.descent - metrics.ascent, Math.round(getLineSpacingExtra())));
    }
}
