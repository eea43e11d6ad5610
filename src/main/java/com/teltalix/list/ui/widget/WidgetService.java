/*
 * Supplies the rows of the widget's list, one per saved ItemList. The system binds this service
 * with the intent built in AppWidgetProvider.onUpdate, and ItemsFactory loads all lists from
 * AppPreferences on create and again whenever the provider signals a data change. Each row shows
 * the list's name, up to four of its items with checkbox state, an ellipsis when there are more
 * than four, and a geofence icon. Every row also carries a fill-in intent with its position, which
 * the provider's click template turns into an open_list broadcast.
 */
package com.teltalix.list.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltalix.list.R;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.service.AppPreferences;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WidgetService extends RemoteViewsService {

    public static final String TAG = "WidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return createViewFactory(intent);
    }

    /**
     * The intent is not read, so every widget id gets a factory over the same saved lists.
     */
    public ItemsFactory createViewFactory(Intent intent) {
        return new ItemsFactory(getApplicationContext());
    }

    class ItemsFactory implements RemoteViewsFactory {

        private List<ItemList> itemLists;
        private Context context;

        public ItemsFactory(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onCreate() {
            // onCreate and onDataSetChanged both replace the whole snapshot; getCount and
            // getViewAt read only this field.
            itemLists = AppPreferences.getInstance(context).loadLists();
        }

        @Override
        public void onDataSetChanged() {
            itemLists = AppPreferences.getInstance(context).loadLists();
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // Relies on onCreate having run first, as the RemoteViewsFactory lifecycle provides,
            // so itemLists is set.
            return itemLists.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position outside the current snapshot returns null instead of a row.
            if (itemLists.size() > 0 && position >= 0 && position < itemLists.size()) {
                ItemList itemList = itemLists.get(position);
                List<Item> items = itemList.getItems();
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_all_items);
                // The three slot arrays are indexed 0 to 3, so slot i of the layout shows
                // items.get(i).
                int[] itemLayouts = new int[]{R.id.firstItem, R.id.secondItem, R.id.thirdItem, R.id.fourthItem};
                int[] checkBoxes = new int[]{R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4};
                int[] textViews = new int[]{R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};

                // Set list name
                if (!StringUtils.isBlank(itemList.getName())) {
                    rv.setViewVisibility(R.id.title, View.VISIBLE);
                    rv.setTextViewText(R.id.title, itemList.getName());
                } else {
                    rv.setViewVisibility(R.id.title, View.GONE);
                }

                // Do the first item separately, as we only make the 2nd-4th items visible if the items OVERALL exist (list size > 1 does not mean there are items AT LEAST 2)
                if (!items.isEmpty()) {
                    // With no items, slot 0 keeps its layout defaults, and the loop below then
                    // hides slots 1 to 3.
                    rv.setImageViewResource(checkBoxes[0], items.get(0).isChecked() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                    rv.setTextViewText(textViews[0], items.get(0).getName());
                    rv.setTextColor(textViews[0], items.get(0).isChecked() ? Color.LTGRAY : Color.WHITE);
                }

                // i runs 1 to 4: values 1 to 3 fill slots, and 4 only decides the ellipsis. With 3
                // items, slots 0 to 2 fill, then at i 3 size 3 <= 3 hides slot 3 and the ellipsis
                // and breaks; with 6 items all four slots fill and i 4 shows the ellipsis since 6
                // > 4.
                for (int i = 1; i < 5; i++) {
                    // Set ellipsis visibility if needed
                    if (i == 4) {
                        if (items.size() > 4) {
                            rv.setViewVisibility(R.id.ellipsis, View.VISIBLE);
                        } else {
                            rv.setViewVisibility(R.id.ellipsis, View.GONE);
                        }
                        continue;
                    }

                    // Make further views GONE if they aren't needed
                    if (items.size() <= i) {
                        for (int j = i; j < 4; j++) {
                            rv.setViewVisibility(itemLayouts[j], View.GONE);
                        }
                        rv.setViewVisibility(R.id.ellipsis, View.GONE);
                        break;
                    }

                    // Make layout visible if it has a name
                    if (!StringUtils.isBlank(items.get(i).getName())) {
                        rv.setViewVisibility(itemLayouts[i], View.VISIBLE);
                        rv.setImageViewResource(checkBoxes[i], items.get(i).isChecked() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                        rv.setTextViewText(textViews[i], items.get(i).getName());
                        // Checked items get light gray text to match the checked checkbox image;
                        // unchecked ones stay white.
                        rv.setTextColor(textViews[i], items.get(i).isChecked() ? Color.LTGRAY : Color.WHITE);
                    } else {
                        rv.setViewVisibility(itemLayouts[i], View.GONE);
                    }
                }

                if (itemList.isGeofenceActive()) {
                    rv.setViewVisibility(R.id.geofenceActiveIcon, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.geofenceActiveIcon, View.GONE);
                }

                // Only the position is filled in; the provider's template supplies the action and
                // widget id, and onReceive maps the position back to a list.
                Intent i = new Intent();
                i.putExtra("position", position);
                rv.setOnClickFillInIntent(R.id.widgetItemLayout, i);

                return rv;
            }
            return null;
        }

        @Override
        public RemoteViews getLoadingView() {
            // No custom loading view; the default one is used
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses widget_all_items, so one view type covers them all.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are only positions and are declared unstable, so the host cannot assume an id
            // still names the same list after a reload.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
