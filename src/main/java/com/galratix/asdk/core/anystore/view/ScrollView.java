/*
 * ScrollView that reports a settable solid background color, black by default, through
 * getSolidColor. Android draws fading edges with that color when it is non-zero; setting 0
 * restores the normal fading.
 */
package com.galratix.asdk.core.anystore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
    private int solidColor = Color.BLACK;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getSolidColor() {
        return solidColor;
    }

    public void setSolidColor(int color) {
        solidColor = color;
    }
}
