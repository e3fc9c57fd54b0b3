/*
 * Lets NetworkImageView measure as usual, then replaces the height so the loaded image keeps its
 * aspect ratio at the measured width.
 */
package com.galratix.asdk.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 幅に合わせて、画像の縦横比で高さを決めるネットワーク画像。
 */
public class ExpandableHeightImageView extends NetworkImageView {

    public ExpandableHeightImageView(Context context) {
        super(context);
    }

    public ExpandableHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        // Skipped while no image is set or its intrinsic width is unknown (-1) or zero, which also
        // avoids division by zero. For example, width 600 with a 400x300 image gives 600*300/400 =
        // 450.
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        }
    }
}
