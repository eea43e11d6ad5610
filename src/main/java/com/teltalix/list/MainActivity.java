/*
 * Shows the user's lists on a wearable as a grid of pages and keeps them in step with the handheld
 * through the Wearable Data API. onCreate builds the client and pager, onStart connects,
 * onConnected registers the listeners and calls HandheldHelper.getData, and onStop removes the
 * listeners and disconnects. Data changes, and edits returned from ListActivity, replace the
 * shared fields mLists and mColorTheme and then reset or refresh the pager adapter. The adapter
 * reads those fields each time it builds a page, so each field must be set before the adapter is
 * reset. Each list gets a row: column 0 previews it, column 1 offers a colour change, and column 2
 * offers opening on the phone.
 */
package com.teltalix.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends Activity implements DataApi.DataListener, MessageApi.MessageListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Key for the theme colour, both when it is passed to ListActivity and when it is read from a
     * REQUEST_COLOR result.
     */
    public static final String EXTRA_COLOR = "color";
    /**
     * onActivityResult tells results apart by these request codes.
     */
    public static final int REQUEST_COLOR = 1;
    public static final int REQUEST_LIST = 2;
    
    private static final String TAG = MainActivity.class.getSimpleName();
    
    private GridViewPager mGridViewPager;
    private GoogleApiClient       mGoogleApiClient;
    /**
     * Replaced as a whole, never edited in place here; when empty, the adapter shows a single
     * "Make a list" page.
     */
    private List<ItemList>        mLists;
    /**
     * Colour int used as the pager background and handed to every button fragment.
     */
    private int                   mColorTheme;
    /**
     * Lets the anonymous Runnable in onDataChanged reach the activity, since `this` inside it is
     * the Runnable.
     */
    private MainActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // No fragment state is restored: the preview pages are anonymous fragments, which can't be
        // instantiated again, and the pager builds its pages anew.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        mActivity = this;

        // The client is only built here; onStart connects it and onConnected adds the listeners.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Default theme until the handheld or a colour result supplies another.
        mColorTheme = getResources().getColor(R.color.light_blue);
        mLists = new ArrayList<>();
        mGridViewPager = (GridViewPager) findViewById(R.id.pager);
        mGridViewPager.setBackgroundColor(mColorTheme);
        // mLists must already be set here, because the adapter reads it for its row count and
        // pages.
        mGridViewPager.setAdapter(new ListGridPagerAdapter(this, getFragmentManager()));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop()
    {
        // A client still connecting is disconnected too, so it doesn't connect and add the
        // listeners while the activity is stopped.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()))
        {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, and their data Intent is not read.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_COLOR)
            {
                // Falls back to light blue if the result carries no colour extra.
                mColorTheme = data.getIntExtra(EXTRA_COLOR, getResources().getColor(R.color.light_blue));
                // Makes the pager refresh its pages, whose button fragments are created with
                // mColorTheme.
                mGridViewPager.getAdapter().notifyDataSetChanged();
                mGridViewPager.setBackgroundColor(mColorTheme);
                // Sends the new colour to the handheld so both devices show the same theme.
                HandheldHelper.colorThemeChanged(mColorTheme, mGoogleApiClient);
            }
            else if (requestCode == REQUEST_LIST)
            {
                // ListActivity returns the complete set of lists as JSON under "data". The
                // TypeToken keeps the generic element type, so Gson builds ItemList objects rather
                // than plain maps.
                String jsonList = data.getStringExtra("data");
                Type type = new TypeToken<List<ItemList>>(){}.getType();
                mLists = new Gson().fromJson(jsonList, type);
                // A new adapter is set rather than a notify, because the row count and column
                // count may change with the lists.
                mGridViewPager.setAdapter(new ListGridPagerAdapter(this, getFragmentManager()));
                // Pushes the edited lists back to the handheld.
                HandheldHelper.sendItems(mGoogleApiClient, mLists);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // Both keys are checked for each event, so a single data item can change the colour and
        // the lists together.
        for(DataEvent event : dataEvents)
        {
            DataMapItem mapItem = DataMapItem.fromDataItem(event.getDataItem());

            if (mapItem.getDataMap().containsKey("color"))
            {
                // View changes go through runOnUiThread, which runs them at once when already on
                // the UI thread. The Runnable reads mColorTheme when it runs, so it sees the
                // latest value.
                mColorTheme = mapItem.getDataMap().getInt("color");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mGridViewPager.setBackgroundColor(mColorTheme);
                    }
                });
            }
            
            // Lists from the handheld arrive as a serialized byte array, not as the JSON used with
            // ListActivity.
            if (mapItem.getDataMap().containsKey("items_wearable"))
            {
                try
                {
                    // Receive list data, populate list
                    byte[] data = mapItem.getDataMap().getByteArray("items_wearable");
                    // mLists is replaced only if HandheldHelper.fromByteArray returns. If it
                    // throws, the error is logged and the current lists and pages stay unchanged.
                    mLists = (List<ItemList>) HandheldHelper.fromByteArray(data);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mGridViewPager.setAdapter(new ListGridPagerAdapter(mActivity, mActivity.getFragmentManager()));
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error deserializing item byte array", e);
                }
            }
        }
    }

    /**
     * Message events are received, but nothing is done with them.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {

    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        // Runs only once connected, the first point at which the client can be used for requests.
        HandheldHelper.getData(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    public GridViewPager getGridViewPager()
    {
        return mGridViewPager;
    }
    
    public GoogleApiClient getClient()
    {
        return mGoogleApiClient;
    }

    public void adjustForCheckedItems(int index, boolean checked, ItemAdapter adapter)
    {
        
    }

    /**
     * Builds the pages from mLists and mColorTheme on demand. The Context argument is accepted,
     * but only the FragmentManager is passed on.
     */
    public class ListGridPagerAdapter extends FragmentGridPagerAdapter
    {
        public ListGridPagerAdapter(Context ctx, FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getFragment(int row, final int col)
        {
            Fragment fragment = null;
            if (col == 0)
            {
                // With no lists, getRowCount reports one row and getColumnCount two, so row 0
                // column 0 holds the "Make a list" button.
                if (mLists.isEmpty())
                {
                    fragment = ButtonFragment.newInstance(mColorTheme, R.drawable.ic_phone, "Make a list", "open_phone", "");
                }
                else
                {
                    // Copied into a final local so the anonymous fragment can use it.
                    // mLists.get(index) runs only when the view is created, so it reads whatever
                    // mLists holds at that time.
                    final int index = row;
                    fragment = new Fragment()
                    {
                        @Nullable
                        @Override
                        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
                        {
                            View v = inflater.inflate(R.layout.fragment_list_overview, container, false);
                            final ItemList list = mLists.get(index);
                            
                            // The preview has four fixed item slots taken from the layout. Slot 0
                            // is never hidden here; slots 1 to 3 and the ellipsis are shown or
                            // hidden below.
                            LinearLayout[] layouts = new LinearLayout[4];
                            CheckBox[] boxes = new CheckBox[4];
                            TextView[] textviews = new TextView[4];
                            layouts[0] = (LinearLayout) v.findViewById(R.id.firstItem);
                            layouts[1] = (LinearLayout) v.findViewById(R.id.secondItem);
                            layouts[2] = (LinearLayout) v.findViewById(R.id.thirdItem);
                            layouts[3] = (LinearLayout) v.findViewById(R.id.fourthItem);
                            boxes[0] = (CheckBox) v.findViewById(R.id.checkBox1);
                            boxes[1] = (CheckBox) v.findViewById(R.id.checkBox2);
                            boxes[2] = (CheckBox) v.findViewById(R.id.checkBox3);
                            boxes[3] = (CheckBox) v.findViewById(R.id.checkBox4);
                            textviews[0] = (TextView) v.findViewById(R.id.textView1);
                            textviews[1] = (TextView) v.findViewById(R.id.textView2);
                            textviews[2] = (TextView) v.findViewById(R.id.textView3);
                            textviews[3] = (TextView) v.findViewById(R.id.textView4);
                            TextView ellipsis = (TextView) v.findViewById(R.id.ellipsis);
                            TextView title = (TextView) v.findViewById(R.id.title);
                            ImageView geofenceActiveIcon = (ImageView) v.findViewById(R.id.geofenceActiveIcon);

                            List<Item> items = list.getItems();

                            // A null, empty or whitespace-only name hides the title instead of
                            // showing a blank line.
                            if (!StringUtils.isBlank(list.getName()))
                            {
                                title.setVisibility(View.VISIBLE);
                                title.setText(list.getName());
                            }
                            else
                            {
                                title.setVisibility(View.GONE);
                            }
                            
                            // Set the checkbox and text and list appearance
                            // Row 0 is filled with no blank check, and left as it is for a list
                            // with no items.
                            if (!items.isEmpty())
                            {
                                boxes[0].setChecked(items.get(0).isChecked());
                                textviews[0].setText(items.get(0).getName());
                                Utils.strikethroughText(items.get(0), textviews[0]);
                            }
                            
                            // Passes 1 to 3 fill slots and pass 4 decides the ellipsis. With 2
                            // items: i=1 fills slot 1, then at i=2 size 2 is not greater than 2,
                            // so slots 2 and 3 and the ellipsis are hidden and the loop breaks.
                            // With 6 items: slots 1 to 3 are filled and i=4 shows the ellipsis.
                            for (int i = 1; i < 5; i++)
                            {
                                if (i == 4)
                                {
                                    if (items.size() > 4)
                                    {
                                        // We have more than 4 items, so show the ellipsis
                                        ellipsis.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        ellipsis.setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    if (items.size() > i)
                                    {
                                        // An item with a blank name hides its slot instead of
                                        // showing an empty row, but it still counts toward the
                                        // more-than-four check for the ellipsis.
                                        if (!StringUtils.isBlank(items.get(i).getName()))
                                        {
                                            layouts[i].setVisibility(View.VISIBLE);
                                            boxes[i].setChecked(items.get(i).isChecked());
                                            textviews[i].setText(items.get(i).getName());
                                            Utils.strikethroughText(items.get(i), textviews[i]);
                                        }
                                        else
                                        {
                                            layouts[i].setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        // We have no more items, so hide the rest of the layouts
                                        for (int g = i; g < 4; g++)
                                        {
                                            layouts[g].setVisibility(View.GONE);
                                        }
                                        ellipsis.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            }

                            if (list.isGeofenceActive())
                                geofenceActiveIcon.setVisibility(View.VISIBLE);
                            else
                                geofenceActiveIcon.setVisibility(View.GONE);
                            
                            // Tapping anywhere on the preview opens the list in ListActivity.
                            v.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Intent i = new Intent(getApplicationContext(), ListActivity.class);
                                    i.putExtra(EXTRA_COLOR, mColorTheme);
                                    i.putExtra("id", list.getId());
                                    // All lists are sent along with the chosen id, and
                                    // ListActivity returns the full set, which is handled under
                                    // REQUEST_LIST.
                                    i.putExtra("lists", new Gson().toJson(mLists));
                                    // Started through the activity, so the result comes to
                                    // MainActivity.onActivityResult.
                                    getActivity().startActivityForResult(i, REQUEST_LIST);
                                }
                            });
                            return v;
                        }
                    };
                }
            }
            else
            {
                // Column 1 shows the change colors button,
                // column 2 shows the open on phone button when there are lists
                if (col == 1)
                {
                    fragment = ButtonFragment.newInstance(mColorTheme, R.drawable.ic_action_color, "Change colors", "change_colors", "");
                }
                else if (col == 2 && !mLists.isEmpty())
                {
                    fragment = ButtonFragment.newInstance(mColorTheme, R.drawable.ic_phone, "Open on phone", "open_phone", "");
                }
            }

            return fragment;
        }

        @Override
        public int getRowCount()
        {
            // There is at least one row even with no lists, to hold the "Make a list" page.
            return mLists.isEmpty() ? 1 : mLists.size();
        }

        @Override
        public int getColumnCount(int i)
        {
            // Every row has the same number of columns: 2 with no lists, 3 otherwise.
            return mLists.isEmpty() ? 2 : 3;
        }
    }

    /**
     * Binds items to a WearableListView. Items with blank names get a separate empty row layout
     * instead of a checkbox row.
     */
    public class ItemAdapter extends WearableListView.Adapter
    {
        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_BLANK = 1;

        private List<Item> items;
        private LayoutInflater inflater;

        public ItemAdapter(Context ctx, List<Item> items)
        {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type from getItemViewType picks the layout, so a blank item never receives
            // an ItemViewHolder.
            return viewType == VIEW_TYPE_NORMAL ?
                    new ItemViewHolder(inflater.inflate(R.layout.list_item, parent, false)) :
                    new BlankViewHolder(inflater.inflate(R.layout.list_item_blank, parent, false));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position)
        {
            // Blank rows have nothing to bind.
            if (holder.getItemViewType() == VIEW_TYPE_NORMAL)
            {
                ItemViewHolder vh = (ItemViewHolder) holder;
                final Item item = items.get(position);
                vh.checkbox.setChecked(item.isChecked());
                vh.textView.setText(item.getName());
                Utils.strikethroughText(item, vh.textView);
                // Stores the Item on the row view, so code holding only the view can reach its
                // item.
                vh.itemView.setTag(item);
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            Item item = items.get(position);
            // StringUtils.isBlank treats null, empty and whitespace-only names as blank.
            return StringUtils.isBlank(item.getName()) ? VIEW_TYPE_BLANK : VIEW_TYPE_NORMAL;
        }

        public class ItemViewHolder extends WearableListView.ViewHolder
        {
            private CheckBox checkbox;
            private TextView textView;

            public ItemViewHolder(View itemView)
            {
                super(itemView);

                checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
                textView = (TextView) itemView.findViewById(R.id.item);
            }
        }

        public class BlankViewHolder extends WearableListView.ViewHolder
        {
            public BlankViewHolder(View itemView)
            {
                super(itemView);
            }
        }
    }
    
}
