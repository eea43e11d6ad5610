/*
 * Shows one selected list on the watch as a one-row pager of four pages: the checkable items, a
 * reminder toggle, a delete button and an open-on-phone button. onCreate decodes all lists from
 * JSON in the intent and picks the one whose id matches, and the pages and ButtonFragment work
 * directly on that shared object. Checking an item reorders it and sends every list to the phone,
 * and colour changes from the data layer repaint the background while the client is connected.
 * finish returns the lists, as changed in place, to the caller as JSON.
 */
package com.teltalix.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener,
                    DataApi.DataListener {

    /**
     * Intent extra keys; EXTRA_COLOR is also the data map key checked in onDataChanged.
     */
    public static final String  EXTRA_COLOR    = "color";
    public static final String  EXTRA_ID       = "id";
    public static final String  EXTRA_LISTS    = "lists";

    private static final String TAG = ListActivity.class.getSimpleName();

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; ButtonFragment reaches
     * it through getClient.
     */
    private GoogleApiClient mGoogleApiClient;
    private GridViewPager mGridViewPager;
    private int mColorTheme;
    /**
     * Same object as the matching entry in mLists, so changes made through it show up in the JSON
     * that finish returns.
     */
    private ItemList mSelectedList;
    private List<ItemList> mLists;
    private String mListId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment state is restored: the items page is an anonymous fragment, which can't be
        // instantiated again, and the pager builds its pages anew.
        super.onCreate(null);
        setContentView(R.layout.activity_list);

        // Set up GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Get data passed in the intent
        mColorTheme = getIntent().getIntExtra(EXTRA_COLOR, getResources().getColor(R.color.light_blue));
        String jsonLists = getIntent().getStringExtra(EXTRA_LISTS);
        Type type = new TypeToken<List<ItemList>>(){}.getType();
        // The TypeToken supplies the full generic type, so Gson builds ItemList elements rather
        // than generic maps.
        mLists = new Gson().fromJson(jsonLists, type);
        mListId = getIntent().getStringExtra(EXTRA_ID);
        // Picks the first list whose id equals the requested id.
        for (ItemList list : mLists) {
            if (list.getId().equals(mListId)) {
                mSelectedList = list;
                break;
            }
        }
        // finish only schedules closing, so the rest of onCreate still runs; the overridden finish
        // returns the lists unchanged.
        if (mSelectedList == null) {
            Toast.makeText(getApplicationContext(), "Error opening list", Toast.LENGTH_SHORT).show();
            finish();
        }

        mGridViewPager = (GridViewPager) findViewById(R.id.pager);
        mGridViewPager.setBackgroundColor(mColorTheme);
        mGridViewPager.setAdapter(new ListGridPagerAdapter(this, getFragmentManager()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onConnected adds the data listener once this connection completes.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // The listener is removed before disconnecting, also while still connecting, so the client
        // doesn't connect and add it while the activity is stopped.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void finish() {
        // Send back updated data. The result must be set before finishing to reach the caller.
        Intent i = getIntent();
        String jsonList = new Gson().toJson(mLists);
        i.putExtra("data", jsonList);
        setResult(RESULT_OK, i);
        super.finish();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The data listener is added only after connecting, since the data API call needs a
        // connected client.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Only changed items whose data map holds the colour key are used; if several arrive
            // in one buffer, the last one wins.
            DataMapItem mapItem = DataMapItem.fromDataItem(event.getDataItem());
            if (mapItem.getDataMap().containsKey(EXTRA_COLOR)) {
                mColorTheme = mapItem.getDataMap().getInt(EXTRA_COLOR);
                // The background change is posted to the UI thread because views may only be
                // changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridViewPager.setBackgroundColor(mColorTheme);
                    }
                });
            }
        }
    }

    /** Helper method to adjust the positions of items and reorder checked items. Called when an item is checked/unchecked. */
    public void adjustForCheckedItems(int position, boolean isChecked, ItemAdapter adapter) {
        // Unchecking scans from the top for the first item that is checked or has a blank name and
        // moves the unchecked item into that slot. Example: [A, B, X checked, Y checked] with Y
        // unchecked at 3 finds i = 2, so the result is [A, B, Y, X]. When i is after position, the
        // removal shifts it down by one, so i - 1 is used. If no such item exists, nothing moves
        // and the adapter isn't notified.
        if (!isChecked) {
            for (int i = 0; i < mSelectedList.getItems().size(); i++) {
                Item currentItem = mSelectedList.getItems().get(i);
                if (currentItem.isChecked() || StringUtils.isBlank(currentItem.getName())) {
                    // Move this item to above it and stop the loop
                    Item tempItem = mSelectedList.getItems().remove(position);
                    mSelectedList.getItems().add(i > position ? i - 1 : i, tempItem);
                    // A failed notify is logged and not rethrown, so the click handler still goes
                    // on to send the items.
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "Error on notifying item moved", e);
                    }
                    return;
                }
            }
        } else {
            // Checking moves the item to the end, for example [A, B, C] with A checked becomes [B,
            // C, A].
            Item tempItem = mSelectedList.getItems().remove(position);
            mSelectedList.getItems().add(tempItem);
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "Error on notifying item moved", e);
            }
        }
    }

    public GridViewPager getGridViewPager() {
        return mGridViewPager;
    }

    public GoogleApiClient getClient() {
        return mGoogleApiClient;
    }

    public ItemList getSelectedList() {
        return mSelectedList;
    }

    public String getListId() {
        return mListId;
    }

    /**
     * Returns the live list, not a copy; ButtonFragment's delete removes entries from it directly.
     */
    public List<ItemList> getAllLists() {
        return mLists;
    }

    /**
     * Column 0 holds the items, column 1 the reminder toggle, column 2 the delete button, and
     * every later column the open-on-phone button, in a single row of four columns.
     */
    public class ListGridPagerAdapter extends FragmentGridPagerAdapter {

        public ListGridPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int row, int col) {
            Fragment f;
            if (col == 0) {
                // The items page is an anonymous fragment that reads the activity's fields
                // directly.
                f = new Fragment() {
                    @Nullable
                    @Override
                    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                        View v = inflater.inflate(R.layout.fragment_list, container, false);
                        WearableListView listView = (WearableListView) v.findViewById(R.id.listView);
                        listView.setGreedyTouchMode(true);
                        Display d = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        d.getSize(size);
                        // Screen height / 4 in pixels. Example: a 320 px screen gives 80 px.
                        listView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (int) (size.y / 4.0), getResources().getDisplayMetrics()), 0, 0);

                        // The adapter wraps the selected list's own item list, so reorders made by
                        // adjustForCheckedItems appear after notifyDataSetChanged.
                        final ItemAdapter adapter = new ItemAdapter(getActivity(), mSelectedList.getItems());
                        listView.setAdapter(adapter);
                        listView.setBackgroundColor(mColorTheme);

                        listView.setClickListener(new WearableListView.ClickListener() {
                            @Override
                            public void onClick(WearableListView.ViewHolder viewHolder) {
                                Item item = (Item) viewHolder.itemView.getTag();
                                // Only normal rows react. Blank rows have no Item tag.
                                if (viewHolder.getItemViewType() == ItemAdapter.VIEW_TYPE_NORMAL) {
                                    ItemAdapter.ItemViewHolder vh = (ItemAdapter.ItemViewHolder) viewHolder;
                                    // Toggle the item checked/unchecked
                                    item.setChecked(!item.isChecked());

                                    // The strike-through on the tapped row is updated at once,
                                    // before the list is reordered.
                                    Utils.strikethroughText(item, vh.textView);

                                    // Reorder the list for the new checked state
                                    adjustForCheckedItems(vh.getPosition(), item.isChecked(), adapter);

                                    // Every list is sent, not only the selected one.
                                    HandheldHelper.sendItems(mGoogleApiClient, mLists);
                                }
                            }

                            @Override
                            public void onTopEmptyRegionClick() {}
                        });
                        return v;
                    }
                };
            } else if (col == 1) {
                // Geofence reminders
                int icon;
                // The icon, caption and extra all come from the flag as it was when this page was
                // built.
                if (mSelectedList.isGeofenceActive()) {
                    icon = R.drawable.ic_action_set_geofence;
                } else {
                    icon = R.drawable.ic_action_remove_geofence;
                }
                String text;
                if (mSelectedList.isGeofenceActive()) {
                    text = "Turn reminder off";
                } else {
                    text = "Turn reminder on";
                }
                // The extra tells ButtonFragment which way the toggle goes.
                f = ButtonFragment.newInstance(mColorTheme, icon, text, ButtonFragment.ACTION_CHANGE_GEOFENCE, (mSelectedList.isGeofenceActive()) ? "unset_geofence" : "set_geofence");
            } else if (col == 2) {
                // Delete this list
                f = ButtonFragment.newInstance(mColorTheme, R.drawable.ic_action_delete, "Delete list", ButtonFragment.ACTION_DELETE_LIST, "");
            } else {
                // Open list's Android counterpart
                f = ButtonFragment.newInstance(mColorTheme, R.drawable.ic_phone, "Open on phone", ButtonFragment.ACTION_OPEN_PHONE, mSelectedList.getId());
            }
            return f;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount(int row) {
            return 4;
        }
    }

    public class ItemAdapter extends WearableListView.Adapter {

        /**
         * Rows whose item name is blank use the blank layout and don't react to taps.
         */
        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_BLANK  = 1;

        /**
         * The same list object the caller passed in, not a copy.
         */
        private List<Item> items;
        private LayoutInflater inflater;

        public ItemAdapter(Context c, List<Item> list) {
            this.items = list;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == VIEW_TYPE_NORMAL) {
                return new ItemViewHolder(inflater.inflate(R.layout.list_item, viewGroup, false));
            } else {
                return new BlankViewHolder(inflater.inflate(R.layout.list_item_blank, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
            // Blank rows bind nothing and get no tag, which is why the click listener checks the
            // view type first.
            if (viewHolder.getItemViewType() == VIEW_TYPE_NORMAL) {
                ItemViewHolder vh = (ItemViewHolder) viewHolder;
                final Item item = items.get(i);
                vh.checkbox.setChecked(item.isChecked());
                vh.textView.setText(item.getName());
                Utils.strikethroughText(item, vh.textView);
                vh.itemView.setTag(item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Item i = items.get(position);
            // StringUtils.isBlank is true for a null name, an empty name or one made only of
            // whitespace.
            if (StringUtils.isBlank(i.getName())) {
                return VIEW_TYPE_BLANK;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }

        public class ItemViewHolder extends WearableListView.ViewHolder {
            private CheckBox checkbox;
            private TextView textView;
            public ItemViewHolder(View v) {
                super(v);
                checkbox = (CheckBox) v.findViewById(R.id.checkbox);
                textView = (TextView) v.findViewById(R.id.item);
            }
        }

        public class BlankViewHolder extends WearableListView.ViewHolder {
            public BlankViewHolder(View v) {
                super(v);
            }
        }
    }
}
