// Stand-in for the colour picker library's ColorPickerSwatch: one round colour swatch; the
// selected one carries a ring. A tap reports its colour.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ColorPickerSwatch extends View {

    public ColorPickerSwatch(Context context, final int color, boolean checked,
                             final OnColorSelectedListener listener) {
        super(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (checked) {
            circle.setStroke((int) (4 * getResources().getDisplayMetrics().density), Color.DKGRAY);
        }
        setBackground(circle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(color);
            }
        });
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
