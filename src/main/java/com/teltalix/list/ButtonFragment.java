/*
 * Shows one round, tinted button with a caption inside a host activity and runs one of four
 * actions when it is tapped. newInstance packs colour, icon, caption, action and an extra string
 * into the arguments, and onCreateView reads them back, builds the button and picks the behaviour
 * by comparing the action string. The delete, geofence and open-with-list paths cast the host to
 * ListActivity and read or change its lists in place. The open path with an empty extra casts the
 * host to MainActivity instead. Results reach the caller through the host, which either finishes
 * with the lists as JSON or starts activities on the fragment's behalf.
 */
package com.teltalix.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltalix.list.model.ItemList;

import java.util.List;

public class ButtonFragment extends Fragment {

    /**
     * Keys for the argument Bundle that newInstance writes and onCreateView and the click handler
     * read back.
     */
    private static final String EXTRA_ACTION   = "action";
    private static final String EXTRA_COLOR    = "color";
    private static final String EXTRA_COLUMN   = "column";
    private static final String EXTRA_ICON     = "icon";
    private static final String EXTRA_LIST_SHOWING = "list_showing";
    private static final String EXTRA_OBJECT   = "extra";
    private static final String EXTRA_TEXT     = "text";

    /**
     * Action values that the click handler compares with equals; a value matching none of them
     * makes a tap do nothing.
     */
    public static final String ACTION_CHANGE_COLORS  = "change_colors";
    public static final String ACTION_CHANGE_GEOFENCE = "change_geofence";
    public static final String ACTION_DELETE_LIST    = "delete_list";
    public static final String ACTION_OPEN_PHONE     = "open_phone";

    private Activity mActivity;
    private CircledImageView mButton;
    private DelayedConfirmationView mConfirmView;
    private int mColorTheme;
    private int mIconRes;
    private String mText;
    private TextView mTextView;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {}
    };

    public ButtonFragment() {

    }

    /**
     * Arguments go in a Bundle so they survive fragment recreation. color is used directly as the
     * multiply colour in getColoredDrawable, so callers pass a packed colour int, not a resource
     * id.
     */
    public static ButtonFragment newInstance(int color, int iconRes, String name, String action, String extra) {
        ButtonFragment f = new ButtonFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_COLOR, color);
        args.putInt(EXTRA_ICON, iconRes);
        args.putString(EXTRA_TEXT, name);
        args.putString(EXTRA_ACTION, action);
        // extra holds a list id for the open-on-phone action, "set_geofence" or "unset_geofence"
        // for the geofence action, or an empty string.
        args.putString(EXTRA_OBJECT, extra);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_button, container, false);

        mConfirmView = (DelayedConfirmationView) v.findViewById(R.id.confirm);

        // The host is kept so the click handler and the delete timer callback can cast it and call
        // it later.
        mActivity = getActivity();
        mColorTheme = getArguments().getInt(EXTRA_COLOR);
        mIconRes = getArguments().getInt(EXTRA_ICON);
        mText = getArguments().getString(EXTRA_TEXT);
        // extra is final so the anonymous click listener below can capture it.
        final String extra = getArguments().getString(EXTRA_OBJECT);

        View background = v.findViewById(R.id.background);

        mTextView = (TextView) v.findViewById(R.id.text);
        mTextView.setText(mText);

        mButton = (CircledImageView) v.findViewById(R.id.button);
        mButton.setBackgroundResource(R.drawable.circle_white_background);
        mButton.setShadowVisibility(1f);

        // mColorTheme must already be read from the arguments at this point, because
        // getColoredDrawable tints the icon with it.
        Drawable icon = getColoredDrawable(mIconRes);
        mButton.setImageDrawable(icon);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is read from the arguments at tap time rather than cached in a field.
                String action = getArguments().getString(EXTRA_ACTION);
                if (action.equals(ACTION_OPEN_PHONE)) {
                    // Open phone with this list
                    if (extra.equals("")) {
                        // An empty extra means no list is chosen, so the phone app is opened
                        // without a list through MainActivity's client; otherwise the list id is
                        // passed through ListActivity's client.
                        HandheldHelper.openApp(((MainActivity) mActivity).getClient(), null);
                    } else {
                        HandheldHelper.openApp(((ListActivity) mActivity).getClient(), extra);
                    }
                    // The open-on-phone animation is shown after the request is handed to
                    // HandheldHelper, with an empty message.
                    Intent i = new Intent(mActivity, ConfirmationActivity.class);
                    i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                    i.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "");
                    mActivity.startActivity(i);
                } else if (action.equals(ACTION_CHANGE_COLORS)) {
                    // Start the color choosing activity
                    Intent i = new Intent(mActivity, ColorActivity.class);
                    // This starts from the activity, so ColorActivity's result (REQUEST_COLOR)
                    // goes to the host's onActivityResult, not to this fragment.
                    mActivity.startActivityForResult(i, MainActivity.REQUEST_COLOR);
                } else if (action.equals(ACTION_DELETE_LIST)) {
                    // The button is swapped for the countdown view and disabled, so the same
                    // button can't start a second 3000 ms countdown while one is running.
                    mButton.setVisibility(View.GONE);
                    mConfirmView.setVisibility(View.VISIBLE);
                    mButton.setEnabled(false);
                    mTextView.setText("Deleting...");
                    mConfirmView.setTotalTimeMs(3000);
                    mConfirmView.start();
                    // Letting the timer run out deletes the list; tapping the countdown cancels
                    // it.
                    mConfirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                        @Override
                        public void onTimerFinished(View view) {
                            // The success animation is started first, then the list is removed and
                            // the host closes.
                            Intent i = new Intent(mActivity, ConfirmationActivity.class);
                            i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                            i.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Deleted!");
                            mActivity.startActivity(i);

                            // Delete the list
                            List<ItemList> allLists = ((ListActivity) mActivity).getAllLists();
                            String id = ((ListActivity) mActivity).getListId();
                            // Removes only the first list whose id equals the host's list id; if
                            // none matches, the lists are left as they were. getAllLists returns
                            // the host's own mLists, so this removal changes the host's data
                            // directly.
                            for (int index = 0; index < allLists.size(); index++) {
                                if (allLists.get(index).getId().equals(id)) {
                                    allLists.remove(index);
                                    break;
                                }
                            }
                            // ListActivity.finish sets the result again from its mLists under the
                            // same "data" key; because allLists is that same list object, both
                            // results lack the deleted list.
                            String data = new Gson().toJson(allLists);
                            Intent returnData = new Intent();
                            returnData.putExtra("data", data);
                            mActivity.setResult(Activity.RESULT_OK, returnData);
                            mActivity.finish();
                        }

                        @Override
                        public void onTimerSelected(View view) {
                            // Cancelling restores the button and its caption and clears the
                            // listener, so the countdown no longer reaches the deletion code in
                            // onTimerFinished.
                            mConfirmView.setVisibility(View.GONE);
                            mButton.setVisibility(View.VISIBLE);
                            mTextView.setText("Delete list");
                            mConfirmView.setListener(null);
                            // The button stays disabled for 1000 ms after cancelling before it can
                            // be tapped again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mButton.setEnabled(true);
                                }
                            }, 1000);
                        }
                    });
                } else if (action.equals(ACTION_CHANGE_GEOFENCE)) {
                    // The flag is flipped on the host's selected list object before branching, so
                    // the change is also in mLists that finish returns.
                    ItemList list = ((ListActivity) mActivity).getSelectedList();
                    list.setGeofenceActive(!list.isGeofenceActive());
                    // extra records the state from when the page was built: "set_geofence" means
                    // reminders were off and are now turned on; any other value turns them off.
                    // Both branches notify the pager adapter so it can refresh its pages from the
                    // new flag.
                    if (extra.equals("set_geofence")) {
                        // Notify adapter
                        ((ListActivity) mActivity).getGridViewPager().getAdapter().notifyDataSetChanged();
                        // Set geofence
                        String listId = ((ListActivity) mActivity).getSelectedList().getId();
                        // The geofence message is the list id and the new state as the string
                        // "true".
                        String[] data = {listId, "true"};
                        HandheldHelper.sendGeofenceData(((ListActivity) mActivity).getClient(), data);

                        Intent i = new Intent(mActivity, ConfirmationActivity.class);
                        i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                        i.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Reminders on");
                        mActivity.startActivity(i);
                    } else {
                        // Notify adapter
                        ((ListActivity) mActivity).getGridViewPager().getAdapter().notifyDataSetChanged();
                        // Remove geofence
                        String listId = ((ListActivity) mActivity).getSelectedList().getId();
                        // Same message as the other branch, with "false" as the state.
                        String[] data = {listId, "false"};
                        HandheldHelper.sendGeofenceData(((ListActivity) mActivity).getClient(), data);

                        Intent i = new Intent(mActivity, ConfirmationActivity.class);
                        i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                        i.putExtra(ConfirmationActivity.EXTRA_MESSAGE, "Reminders off");
                        mActivity.startActivity(i);
                    }
                }
            }
        });

        return v;
    }

    /**
     * MULTIPLY multiplies each icon pixel channel by the colour's channel divided by 255. For
     * example, a white pixel (255) under a colour channel of 0x40 ends up at 0x40, so white parts
     * take the theme colour and transparent parts stay transparent.
     */
    public Drawable getColoredDrawable(int id) {
        // Convert icon to drawable and color it
        Drawable d = getResources().getDrawable(id);
        d.setColorFilter(mColorTheme, PorterDuff.Mode.MULTIPLY);
        return d;
    }

}
