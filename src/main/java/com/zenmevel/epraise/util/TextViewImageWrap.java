package com.zenmevel.epraise.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lineCount lines of a paragraph by the image width, so the text flows beside
 * the image and then under it.
 */
public class TextViewImageWrap implements LeadingMarginSpan.LeadingMarginSpan2 {
    private final int lineCount;
    private final int margin;

    public TextViewImageWrap(int lineCount, int margin) {
        this.lineCount = lineCount;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? margin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lineCount;
    }
}
