/*
 * Lets the user pick one of sixteen theme colours from a scrolling wearable list and returns the
 * choice to the caller. The adapter resolves the colour resources once into packed colour ints,
 * pairs each one by index with a name from a string array, and tags each row with its colour. A
 * tap reads that tag back and finishes with it under ListActivity.EXTRA_COLOR, which
 * ButtonFragment's change-colours action asks for with REQUEST_COLOR.
 */
package com.teltalix.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ColorActivity extends Activity {

    private WearableListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);

        mListView = (WearableListView) findViewById(R.id.listView);
        mListView.setAdapter(new ColorAdapter(this));
        mListView.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // The tag is the packed colour int that onBindViewHolder set on this row.
                Integer tag = (Integer) viewHolder.itemView.getTag();
                Intent data = new Intent();
                data.putExtra(ListActivity.EXTRA_COLOR, tag);
                setResult(RESULT_OK, data);
                finish();
            }

            // Taps on the empty area above the list are ignored, so the activity stays open.
            @Override
            public void onTopEmptyRegionClick() {}
        });
    }

    private static final class ColorAdapter extends WearableListView.Adapter {
        private LayoutInflater inflater;
        /**
         * colors and colorNames are matched by index; the names array needs at least as many
         * entries as colors, because the row count comes from colors alone.
         */
        private int[] colors;
        private String[] colorNames;

        public ColorAdapter(Context c) {
            this.inflater = LayoutInflater.from(c);
            // Resolved once at construction; the order here is the order of the rows.
            colors = new int[] {
                c.getResources().getColor(R.color.red),
                c.getResources().getColor(R.color.pink),
                c.getResources().getColor(R.color.purple),
                c.getResources().getColor(R.color.dark_purple),
                c.getResources().getColor(R.color.dark_blue),
                c.getResources().getColor(R.color.blue),
                c.getResources().getColor(R.color.light_blue),
                c.getResources().getColor(R.color.cyan),
                c.getResources().getColor(R.color.teal),
                c.getResources().getColor(R.color.green),
                c.getResources().getColor(R.color.light_green),
                c.getResources().getColor(R.color.light_orange),
                c.getResources().getColor(R.color.orange),
                c.getResources().getColor(R.color.brown),
                c.getResources().getColor(R.color.gray),
                c.getResources().getColor(R.color.blue_gray)
            };
            colorNames = c.getResources().getStringArray(R.array.color_names);
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ColorViewHolder(inflater.inflate(R.layout.list_item_color, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
            ColorViewHolder vh = (ColorViewHolder) viewHolder;
            vh.colorView.setCircleColor(colors[i]);
            // Every circle gets the same fixed radius regardless of its colour.
            vh.colorView.setCircleRadius(20);
            vh.textView.setText(colorNames[i]);
            // The click listener reads this tag to know which colour was chosen.
            vh.itemView.setTag(colors[i]);
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        /**
         * Finds the circle and text views once per inflated row, so binding doesn't search the
         * layout again.
         */
        public static class ColorViewHolder extends WearableListView.ViewHolder {
            private CircledImageView colorView;
            private TextView textView;
            public ColorViewHolder(View v) {
                super(v);
                colorView = (CircledImageView) v.findViewById(R.id.circle);
                textView = (TextView) v.findViewById(R.id.text);
            }
        }
    }
}
