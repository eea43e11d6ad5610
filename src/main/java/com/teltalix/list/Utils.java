/*
 * Shows a checked item's text in light grey with a strike-through and an unchecked item's text in
 * plain white, changing only the strike-through paint flag.
 */
package com.teltalix.list;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.teltalix.list.model.Item;

public class Utils
{
    public static void strikethroughText(Item item, TextView tv)
    {
        if (item.isChecked())
        {
            tv.setTextColor(Color.LTGRAY);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            tv.setTextColor(Color.WHITE);
            tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
