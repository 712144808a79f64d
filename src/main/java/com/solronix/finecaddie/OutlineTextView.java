/*
 * Text view that can draw an outline around its text. When outlined is set, draw first paints the
 * text as a stroke of outlineWidth in outlineColor. It then restores the fill style and the
 * earlier text colors and paints the text normally on top.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
    private boolean outlined = false;
    private float outlineWidth = 0.0f;
    private int outlineColor;

    public OutlineTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Indexes 0, 1 and 2 follow the order of AttrIds.attributeIds: the outline flag, the color
        // (default opaque white) and the width (default 0).
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attributeIds);

        this.outlined = typedArray.getBoolean(0, false);
        this.outlineWidth = typedArray.getFloat (2, 0.0f);
        this.outlineColor = typedArray.getColor (1, 0xFFFFFFFF);
        // recycle must come after every value has been read, since the array cannot be used
        // afterwards.
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.outlined) {
            // Backup states
             
            ColorStateList previousTextColor = this.getTextColors();
             
            // Outline
             
            this.getPaint().setStyle(Paint.Style.STROKE);
            // The stroke width stays set after drawing, but it has no effect once the style is
            // back to FILL.
            this.getPaint().setStrokeWidth(this.outlineWidth);
             
            this.setTextColor(this.outlineColor);
             
            super.draw(canvas);
             
            // Restore states
             
            this.getPaint().setStyle(Paint.Style.FILL);
             
            this.setTextColor(previousTextColor);
        }
         
        super.draw(canvas);
    }
}
