/*
 * Runs the app's main screen, where a retained fragment shows either an empty state, a staggered
 * grid of all lists, or one editable list, switching between them through the listOpen and
 * allListsMode flags and by swapping the floating button's click listener. The activity binds the
 * in-app billing service, creates the fragment on first launch and routes back presses and
 * activity results to it. Lists come from AppPreferences, and after most edits they are saved back
 * and pushed to a paired wearable through WearableSender. Wearable data and messages can replace
 * the lists, the color or a list's geofence flag, and GeofenceManager adds or removes a geofence
 * for a list using location updates.
 */
package com.teltalix.list.ui;

import io.fabric.sdk.android.Fabric;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.teltalix.list.AppUtils;
import com.teltalix.list.R;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.service.AppPreferences;
import com.teltalix.list.service.GeofenceManager;
import com.teltalix.list.service.WearableSender;
import com.teltalix.list.ui.custom.FixedRecyclerView;
import com.teltalix.list.ui.widget.AppWidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Owns the billing binding and a reference to the fragment; MainFragment.onAttach writes that
 * reference, so results and back presses reach the fragment instance that is actually attached.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * Assigned in onCreate on first launch and again by MainFragment.onAttach, which also covers a
   * fragment restored by the fragment manager after recreation.
   */
  MainFragment fragment;

  /**
   * billingService stays null until onServiceConnected delivers the binder and goes back to null
   * on disconnect, so fragment code that reads it can find it null in between.
   */
  private ServiceConnection billingConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      billingService = IInAppBillingService.Stub.asInterface(service);
    }
  };

  /**
   * Read by the fragment's purchase and consume tasks through its mainActivity reference.
   */
  private IInAppBillingService billingService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    setContentView(R.layout.activity_main);

    // The action alone is implicit; setPackage narrows resolution to the Play Store package, and
    // BIND_AUTO_CREATE starts the service if it is not running.
    Intent serviceIntent =
        new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

    // The list_id extra asks for one list to open directly; it reaches the fragment arguments only
    // on first creation, while later intents are read by the fragment's onResume.
    String listId = getIntent().getStringExtra("list_id");
    // When state is restored the fragment manager reattaches the existing fragment, so adding
    // another here would put two fragments in the container.
    if (savedInstanceState == null) {
      fragment = MainFragment.newInstance(listId);
      getFragmentManager().beginTransaction().add(R.id.container, fragment)
          .commit();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unbinds only after onServiceConnected has set billingService, because the field stays null
    // until then.
    if (billingService != null) {
      unbindService(billingConnection);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 3 is the one the fragment passes to startIntentSenderForResult for a donation,
    // and only RESULT_OK leads to consuming the purchase; code 2 is the Play Services resolution
    // started with the activity.
    if (requestCode == 3) {
      if (resultCode == RESULT_OK) {
        fragment.processPurchase(data);
      }
    } else if (requestCode == 2) {
      // The fragment started this resolution with the activity, so its result comes here
      fragment.onActivityResult(requestCode, resultCode, data);
    }
	  super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Back first leaves an open list or selection mode by clicking the title icon, whose listener
    // is backClick; only from the grid or empty state does it finish the activity.
    if (fragment.listOpen || fragment.selectionMode) {
      fragment.appTitleView.performClick();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
	  // Stores the new intent so the fragment's onResume can read a fresh list_id while the
	  // activity is already running.
	  setIntent(intent);
  }

  /**
   * Holds every list, flag and view for the screen, and receives Play Services connection
   * callbacks and wearable data and message events for both the GeofenceManager and WearableSender
   * clients.
   */
  @SuppressWarnings("ResourceType")
public static class MainFragment extends Fragment implements
      GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
      MessageApi.MessageListener {
    private static final String TAG = "MainFragment";
    /**
     * allListsAdapter is built on this same object, so in-place adds and removes show in the grid
     * once notified; selection and delete code copy allListsAdapter.lists back into this field.
     */
    private List<ItemList> lists;
    /**
     * Lists removed by the latest batch delete, kept so the undo button can append them again;
     * null once undone or before any delete.
     */
    private List<ItemList> deletedLists;
    private ItemAdapter itemAdapter;
    private AllListsAdapter allListsAdapter;
    private View fabButton;
    private ImageView fabIcon;
    private ImageButton clearButton;
    private View oneListView;
    private View noListView;
    private FixedRecyclerView oneListRecycler;
    private FixedRecyclerView allListsRecycler;
    private ImageButton colorButton;
    private View actionBarView;
    private TextView actionBarText;
    private ImageView appTitleView;
    private ImageButton donateButton;
    /**
     * listOpen and allListsMode say which screen is showing: showSingleList, showAllLists and
     * showEmptyState set them, and the empty state clears both.
     */
    private boolean listOpen;
    private boolean allListsMode;
    /**
     * True only between enterSelectionMode and exitSelectionMode; it changes what card clicks,
     * back and the donate button do.
     */
    private boolean selectionMode;
    /**
     * True while a Play Services resolution activity is running; it stops onStart from
     * reconnecting and stops further resolutions until onActivityResult with code 2 clears it.
     */
    private boolean resolvingError;
    /**
     * Current theme color, applied to window and bars and used to tint every fab icon and dialog
     * button.
     */
    private int color;
    private int[] colors;
    /**
     * The list shown on the single-list screen; backClick sets it to null when returning to the
     * grid.
     */
    private ItemList currentList;
    /**
     * Last editor that gained focus, kept so its window token can be used to hide the keyboard on
     * scroll, back or reset.
     */
    private View focusedView;
    private Location lastLocation;
    /**
     * Set when the editor action moves focus, so the scroll that move causes does not hide the
     * keyboard; the next scroll callback resets it.
     */
    private boolean ignoreScroll;
    /**
     * Mirrors the stored rate counter; each increment is saved and then passed through
     * promptDonation, which asks only on multiples of ten.
     */
    private int launchCount;
    private View undoSnackbar;
    private TextView undoText;
    private Button undoButton;
    private MainActivity mainActivity;

    /**
     * From the empty state, starts a brand-new lists collection holding one empty list, opens it
     * and builds fresh adapters for both recyclers.
     */
    View.OnClickListener firstListClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shows the remove-geofence icon, the same icon applyColor uses for a list whose geofence
        // is inactive.
        animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_remove_geofence));
        scaleIn(clearButton, 750, 0);
        appTitleView.setClickable(true);
        appTitleView.setBackgroundResource(R.drawable.transparent_background);
        appTitleView.setImageResource(R.drawable.ic_action_back);
        slideInTitle(750);
        // Because lists becomes a new object, the grid adapter below is rebuilt on it instead of
        // being notified.
        lists = new ArrayList<>();
        ItemList newList = new ItemList();
        lists.add(newList);
        currentList = newList;
        itemAdapter = new ItemAdapter(currentList.getItems());
        oneListRecycler.setAdapter(itemAdapter);
        showSingleList();
        allListsAdapter = new AllListsAdapter(lists);
        allListsRecycler.setAdapter(allListsAdapter);
        allListsAdapter.notifyDataSetChanged();
      }
    };

    /**
     * Flips the open list's geofence, then saves and sends all lists so stored and watch copies
     * carry the new flag.
     */
    View.OnClickListener geofenceToggleClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // enableGeofence reads currentList inside its location callback, so the list to fence is
        // whichever one is current when a location arrives.
        if (!currentList.isGeofenceActive()) {
          enableGeofence();
          currentList.setGeofenceActive(true);
        } else {
          disableGeofence();
          currentList.setGeofenceActive(false);
        }

        AppPreferences.getInstance(getActivity()).saveLists(lists);
        // Play Services connected in onStart(), send new list geofence to watch
        WearableSender.getInstance(getActivity()).sendItems(lists);
      }
    };

    /**
     * In grid mode, appends an empty list, makes it current and opens it with a new item adapter.
     */
    View.OnClickListener newListClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ItemList newList = new ItemList();
        lists.add(newList);
        currentList = newList;

        // Picks the fab icon from the new list's own geofence flag, matching the rule in
        // applyColor.
        animateIconSwap(350, getTintedDrawable(newList.isGeofenceActive()
            ? R.drawable.ic_action_set_geofence
            : R.drawable.ic_action_remove_geofence));
        scaleIn(clearButton, 750, 0);
        // Passing false makes the title swap to a clickable back arrow at the end of its
        // slide-out.
        slideTitleAndSetMode(375, false);
        ((EditText) oneListView.findViewById(R.id.title)).setText("");

        showSingleList();
        itemAdapter = new ItemAdapter(currentList.getItems());
        oneListRecycler.setAdapter(itemAdapter);
      }
    };

    /**
     * Saves lists first, then opens a picker over the sixteen palette colors in four columns; its
     * last argument is 1 on tablets and 2 otherwise.
     */
    View.OnClickListener colorPickClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppPreferences.getInstance(getActivity()).saveLists(lists);

        ColorPickerDialog dialog =
            ColorPickerDialog.newInstance(R.string.color_picker_default_title, colors, color, 4,
                AppUtils.isTablet(getActivity()) ? 1 : 2);
        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
          @Override
          public void onColorSelected(int color) {
            // Qualified with MainFragment.this because the callback parameter has the same name as
            // the field; the field must be set before applyColor, which tints icons from it.
            MainFragment.this.color = color;
            AppPreferences.getInstance(getActivity()).saveColor(color);
            applyColor(color);
            WearableSender.getInstance(getActivity()).sendColor();
          }
        });
        dialog.show(getFragmentManager(), "color");
      }
    };

    /**
     * Asks for confirmation before deleting the open list; if other lists remain it returns to the
     * grid, otherwise it resets to the empty state.
     */
    View.OnClickListener clearListClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog dialog =
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_title_delete))
                .setMessage(getString(R.string.dialog_message_delete))
                .setPositiveButton(getString(R.string.dialog_title_delete),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {

                        // With two or more lists, removing the current one still leaves lists to
                        // show, so the grid is the next screen.
                        if (lists.size() > 1) {
                          lists.remove(currentList);
                          GeofenceManager.getInstance(getActivity()).removeGeofence(currentList);

                          slideTitleAndSetMode(375, true);
                          scaleOut(clearButton, 750);
                          animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_add));

                          // Go back to all lists screen
                          showAllLists();
                          WearableSender.getInstance(getActivity()).sendItems(lists);
                        } else {
                          animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_list));
                          scaleOut(clearButton, 750);
                          slideOutTitle(750);

                          // Go back to empty list screen
                          showEmptyState();
                          // Remove geofence request if there is one, we're removing the last list
                          GeofenceManager.getInstance(getActivity())
                              .removeGeofence(currentList);
                          // Replacing the object leaves the grid adapter on the old one; from the
                          // empty state the only way forward is firstListClick, which builds a new
                          // adapter on a new collection.
                          lists = new ArrayList<>();

                          if (focusedView != null) {
                            ((InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(focusedView.getWindowToken(),
                                    0);
                          }

                          // Returning to the empty state counts like a launch toward the donation
                          // prompt as long as the app is not rated.
                          if (!AppPreferences.getInstance(getActivity()).isRated()) {
                            launchCount++;
                            AppPreferences.getInstance(getActivity()).setRateCounter(
                                launchCount);
                            promptDonation();
                          }
                          WearableSender.getInstance(getActivity()).sendItems(lists);
                        }
                      }
                    })
                .setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                    })
                .create();
        // Must run before show because tintDialogButtons works through an OnShowListener.
        tintDialogButtons(dialog, color);
        dialog.show();
      }
    };

    /**
     * Bound to the title icon; with a list open it saves, syncs and returns to the grid, and in
     * selection mode it only leaves selection mode.
     */
    View.OnClickListener backClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listOpen) {
          slideTitleAndSetMode(375, true);
          scaleOut(clearButton, 750);
          animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_add));
          showAllLists();
          if (focusedView != null) {
            ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(
                    focusedView.getWindowToken(), 0);
          }

          // Closing a list counts toward the donation prompt while the app is not rated;
          // promptDonation only asks when the new count is a multiple of ten.
          if (!AppPreferences.getInstance(getActivity()).isRated()) {
            launchCount++;
            AppPreferences.getInstance(getActivity()).setRateCounter(launchCount);
            promptDonation();
          }

          AppPreferences.getInstance(getActivity()).saveLists(lists);
          WearableSender.getInstance(getActivity()).sendItems(lists);
          // Title watchers check currentList for null, so edits after closing do not write into
          // the list that was just closed.
          currentList = null;
        } else if (selectionMode) {
          exitSelectionMode();
        }
      }
    };

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param listId The ID of a list to display upon loading.
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String listId) {
      // Arguments survive fragment recreation, which is why onCreateView removes list_id once it
      // has used it.
      Bundle args = new Bundle();
      args.putString("list_id", listId);
      MainFragment fragment = new MainFragment();
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Unavailable Play Services only produce a log line and an error dialog; setup continues
      // either way.
      if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
        Log.e(TAG, "Outdated Play Services, need version 6587000");
        GooglePlayServicesUtil.getErrorDialog(
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()),
            getActivity(), 1).show();
      }

      // Palette order here is the swatch order in the color picker.
      colors = new int[16];
      colors[0] = getResources().getColor(R.color.red);
      colors[1] = getResources().getColor(R.color.pink);
      colors[2] = getResources().getColor(R.color.purple);
      colors[3] = getResources().getColor(R.color.dark_purple);
      colors[4] = getResources().getColor(R.color.dark_blue);
      colors[5] = getResources().getColor(R.color.blue);
      colors[6] = getResources().getColor(R.color.light_blue);
      colors[7] = getResources().getColor(R.color.cyan);
      colors[8] = getResources().getColor(R.color.teal);
      colors[9] = getResources().getColor(R.color.green);
      colors[10] = getResources().getColor(R.color.light_green);
      colors[11] = getResources().getColor(R.color.light_orange);
      colors[12] = getResources().getColor(R.color.orange);
      colors[13] = getResources().getColor(R.color.brown);
      colors[14] = getResources().getColor(R.color.gray);
      colors[15] = getResources().getColor(R.color.blue_gray);

      // Loads the saved lists and color once per fragment instance; with setRetainInstance they
      // are not reloaded on rotation.
      lists = AppPreferences.getInstance(getActivity()).loadLists();
      color = AppPreferences.getInstance(getActivity()).getColor();

      // MIGRATION - populate List object with List<Item> from old app preferences, if it exists
      List<Item> oldItems = AppPreferences.getInstance(getActivity()).loadItems();
      if (!oldItems.isEmpty()) {
        ItemList migratedList = new ItemList();
        migratedList.setItems(oldItems);
        lists.add(migratedList);
        AppPreferences.getInstance(getActivity()).saveLists(lists);
        AppPreferences.getInstance(getActivity()).removePreference("items");
      }

      // Count app launches while the app hasn't been rated
      if (!AppPreferences.getInstance(getActivity()).isRated()) {
        // Get current number of app launches and increment it
        launchCount = AppPreferences.getInstance(getActivity()).getRateCounter();
        launchCount++;

        // Store the number of launches
        AppPreferences.getInstance(getActivity()).setRateCounter(launchCount);
        promptDonation();
      }

      // Set up geofencing and wearable connections
      GeofenceManager.getInstance(getActivity()).createAndConnect(this, this);
      WearableSender.getInstance(getActivity()).createAndConnect(this, this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_main, container, false);
      // The instance, with its lists, current list and flags, outlives configuration changes;
      // onCreate is not called again, and this method rebuilds views from those fields.
      setRetainInstance(true);

      // Refreshed on each view creation so billing calls use the activity that currently hosts the
      // fragment.
      mainActivity = (MainActivity) getActivity();

      // Runs before the view lookups below, so on first creation only the window colors change;
      // applyColor null-checks the action bar and fab fields.
      applyColor(color);

      noListView = rootView.findViewById(R.id.noListLayout);
      actionBarView = rootView.findViewById(R.id.actionBar);

      actionBarText = (TextView) rootView.findViewById(R.id.actionBarText);
      appTitleView = (ImageView) rootView.findViewById(R.id.appTitle);
      appTitleView.setOnClickListener(backClick);

      undoSnackbar = rootView.findViewById(R.id.undoSnackbar);
      undoButton = (Button) rootView.findViewById(R.id.undoButton);
      // Undo appends the deleted lists to the end rather than their old positions, e.g. with three
      // lists left and two deleted they return at indices 3 and 4, and the pending auto-hide is
      // cancelled.
      undoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (deletedLists != null) {
            int index = lists.size();
            for (ItemList list : deletedLists) {
              lists.add(list);
            }
            allListsAdapter.notifyItemRangeInserted(index, deletedLists.size());
            deletedLists = null;
            handler.removeCallbacks(hideUndoRunnable);
            undoSnackbar.setVisibility(View.GONE);

            AppPreferences.getInstance(getActivity()).saveLists(lists);
            WearableSender.getInstance(getActivity()).sendItems(lists);
          }
        }
      });
      undoText = (TextView) rootView.findViewById(R.id.undoText);

      oneListView = rootView.findViewById(R.id.oneListView);
      oneListRecycler = (FixedRecyclerView) rootView.findViewById(R.id.oneListRecyclerView);
      oneListRecycler.setHasFixedSize(true);
      // No item animator, so inserts, removes and moves in the item list show immediately.
      oneListRecycler.setItemAnimator(null);
      // If the keyboard is showing and this listener is notified,
      // it means the user is scrolling the list, so hide the keyboard.
      oneListRecycler
          .setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
              // Any real scroll while an editor has focus hides the keyboard and drops focus; a
              // scroll flagged by ignoreScroll is let through once.
              if (!ignoreScroll) {
                if (focusedView != null) {
                  ((InputMethodManager) getActivity().getSystemService(
                      Context.INPUT_METHOD_SERVICE))
                      .hideSoftInputFromWindow(
                          focusedView.getWindowToken(), 0);
                  focusedView.clearFocus();
                  focusedView = null;
                }
              } else {
                ignoreScroll = false;
              }
            }
          });

      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
      oneListRecycler.setLayoutManager(layoutManager);
      // On a retained recreation the open list gets its adapter back on the new recycler.
      if (currentList != null) {
        itemAdapter = new ItemAdapter(currentList.getItems());
        oneListRecycler.setAdapter(itemAdapter);
      }

      allListsRecycler = (FixedRecyclerView) rootView.findViewById(R.id.allListsRecyclerView);
      allListsRecycler.setItemAnimator(null);
      // Grid columns: 4 on a landscape tablet, 3 on a portrait tablet or landscape phone, 2 on a
      // portrait phone.
      int columnCount;
      if (AppUtils.isTablet(getActivity())) {
        columnCount = (AppUtils.isLandscape(getActivity())) ? 4 : 3;
      } else {
        columnCount = (AppUtils.isLandscape(getActivity())) ? 3 : 2;
      }

      StaggeredGridLayoutManager staggeredGridLayoutManager =
          new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
      allListsRecycler.setLayoutManager(staggeredGridLayoutManager);
      allListsAdapter = new AllListsAdapter(lists);
      allListsRecycler.setAdapter(allListsAdapter);

      fabButton = rootView.findViewById(R.id.fabButton);
      fabIcon = (ImageView) rootView.findViewById(R.id.fabIcon);

      // A requested id opens that list directly; if no list matches, both flags are cleared so the
      // checks below pick the grid or the empty state.
      String id = getArguments().getString("list_id");
      if (id != null) {
        allListsMode = false;
        listOpen = true;
        for (ItemList list : lists) {
          if (list.getId().equals(id)) {
            currentList = list;
            allListsRecycler.setVisibility(View.GONE);
            oneListRecycler.setVisibility(View.VISIBLE);
            itemAdapter = new ItemAdapter(currentList.getItems());
            oneListRecycler.setAdapter(itemAdapter);
            // Don't fadeIn here, showSingleList() below does it
            break;
          }
        }

        if (currentList == null) {
          // List wasn't found in the loop, probably got deleted
          allListsMode = false;
          listOpen = false;
        }

        // Removed once handled so a later view recreation does not force the list open again.
        getArguments().remove("list_id");
      }

      // Initial icon loading for fabButton
      if (allListsMode || !lists.isEmpty()) {
        fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_add));
        // Initial load for all lists
        showAllLists();
      }
      if (listOpen || (currentList != null && !currentList.getItems().isEmpty())) {
        fabIcon.setImageDrawable(getTintedDrawable(currentList.isGeofenceActive()
            ? R.drawable.ic_action_set_geofence
            : R.drawable.ic_action_remove_geofence));
        appTitleView.setClickable(true);
        appTitleView.setBackgroundResource(R.drawable.transparent_background);
        appTitleView.setImageResource(R.drawable.ic_action_back);
        // Initial load for only one list
        showSingleList();
      }
      if ((allListsMode && !lists.isEmpty()) || (listOpen && (currentList != null))) {
        // app has lists stored, don't show default empty state
      } else {
        fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_list));
        showEmptyState();
      }

      clearButton = (ImageButton) rootView.findViewById(R.id.clearList);
      clearButton.setOnClickListener(clearListClick);

      colorButton = (ImageButton) rootView.findViewById(R.id.changeColor);
      colorButton.setOnClickListener(colorPickClick);

      // Display texts and product ids pair by index, since the chosen dialog row index selects
      // productIds[which]; both arrays must keep the same order and length.
      String[] displayTexts = { "$1 USD", "$2 USD", "$5 USD", "$10 USD", "$20 USD",
          "$50 USD", "$100 USD" };
      String[] productIds = { "one_dollar", "two_dollars", "five_dollars", "ten_dollars",
          "twenty_dollars", "fifty_dollars", "one_hundred_dollars" };

      donateButton = (ImageButton) rootView.findViewById(R.id.donate);
      setupDonateButton(donateButton, displayTexts, productIds);

      // Set initial icons
      if (allListsMode) {
        appTitleView.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
      } else if (!listOpen) {
        appTitleView.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
      }

      // A retained fragment rotated during selection re-enters selection mode; enterSelectionMode
      // labels one selected, then updateSelectionCount corrects the label from the cards' flags.
      if (allListsMode && selectionMode) {
        enterSelectionMode();
        updateSelectionCount();
      }

      return rootView;
    }

    /**
     * Makes the view visible first, then fades it from transparent to opaque over 750 ms.
     */
    public void fadeIn(View v) {
      v.setVisibility(View.VISIBLE);
      AlphaAnimation anim = new AlphaAnimation(0, 1);
      anim.setDuration(750);
      v.startAnimation(anim);
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Gives the activity this instance so it can forward billing results and back presses to it.
      mainActivity = (MainActivity) activity;
      mainActivity.fragment = this;
    }

    /**
     * Consumes a completed donation on a background thread using the purchaseToken from the
     * INAPP_PURCHASE_DATA JSON, then shows a thank-you or error dialog on the UI thread; consuming
     * lets the same product be bought again.
     */
    @SuppressWarnings("unchecked")
    public void processPurchase(final Intent data) {
      new AsyncTask<Intent, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Intent... params) {
          return processInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
          onResult(result);
        }

        protected Boolean processInBackground(Intent... params) {
          try {
            String receipt = params[0].getStringExtra("INAPP_PURCHASE_DATA");
            JSONObject receiptJson = new JSONObject(receipt);
            String token = receiptJson.getString("purchaseToken");

            mainActivity.billingService
                .consumePurchase(3, getActivity().getPackageName(), token);

            return true;
          } catch (Exception e) {
            Log.e(TAG, "Error processing payment", e);
            return false;
          }
        }

        protected void onResult(Boolean result) {
          if (result) {
            // Thank you
            showMessage(null, getString(R.string.dialog_message_donation_thanks));
          } else {
            // Error
            showMessage(getString(R.string.dialog_title_error),
                getString(R.string.dialog_message_donation_error));
          }
        }

      }.execute(data);

    }

    /**
     * Adds this fragment as wearable message and data listener on WearableSender's client;
     * onDestroy removes both.
     */
    @Override
    public void onConnected(Bundle bundle) {
      Wearable.MessageApi.addListener(WearableSender.getInstance(getActivity()).getClient(), this);
      Wearable.DataApi.addListener(WearableSender.getInstance(getActivity()).getClient(), this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Starts at most one resolution at a time, using request code 2; the result comes back through
     * the activity, which forwards it to this fragment's onActivityResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
      // Error while connecting to Play Services
      Log.e(TAG, "Connection to Play Services failed: " + connectionResult.toString());
      if (resolvingError) {
        // Error being resolved, return
        return;
      } else if (connectionResult.hasResolution()) {
        try {
          // Start the resolution
          resolvingError = true;
          connectionResult.startResolutionForResult(getActivity(), 2);
        } catch (IntentSender.SendIntentException e) {
          Log.e(TAG, "Error with resolution intent", e);
          GeofenceManager.getInstance(getActivity()).connect();
          WearableSender.getInstance(getActivity()).connect();
        }
      }
    }

    @Override
    public void onStart() {
      super.onStart();
      // Connecting is skipped while a resolution is pending, so its result is handled first.
      if (!resolvingError) {
        GeofenceManager.getInstance(getActivity()).connect();
        WearableSender.getInstance(getActivity()).connect();
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      // Reads list_id from the activity's intent, which onNewIntent replaces; on first launch the
      // same id was also in the arguments, so the same list is opened again.
      String id = getActivity().getIntent().getStringExtra("list_id");
      if (id != null) {
        allListsMode = false;
        listOpen = true;
        for (ItemList list : lists) {
          if (list.getId().equals(id)) {
            currentList = list;
            allListsRecycler.setVisibility(View.GONE);
            oneListRecycler.setVisibility(View.VISIBLE);
            itemAdapter = new ItemAdapter(currentList.getItems());
            oneListRecycler.setAdapter(itemAdapter);

            // Set all proper views for the found list
            fabIcon.setImageDrawable(getTintedDrawable(currentList.isGeofenceActive()
                ? R.drawable.ic_action_set_geofence
                : R.drawable.ic_action_remove_geofence));
            appTitleView.setClickable(true);
            appTitleView.setBackgroundResource(R.drawable.transparent_background);
            appTitleView.setImageResource(R.drawable.ic_action_back);
            showSingleList();

            break;
          }
        }
        // Handled once, so a later resume doesn't force this list open again
        getActivity().getIntent().removeExtra("list_id");
      }

      // Show loaded item if a loaded list exists and we're looking at that list currently
      if (listOpen) {
        if (currentList == null) {
          listOpen = false;
          allListsMode = true;
          if (!lists.isEmpty()) {
            // Initial load for all lists
            fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_add));
            showAllLists();

            appTitleView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
          } else {
            fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_list));
            showEmptyState();

            appTitleView.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
          }
        } else if (currentList.isGeofenceActive()) {
          fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_set_geofence));
        } else {
          fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_remove_geofence));
        }
      }
    }

    @Override
    public void onPause() {
      super.onPause();
      // Saves lists, asks the home screen widget provider to refresh with the refresh action
      // broadcast, and sends the lists to the watch.
      AppPreferences.getInstance(getActivity()).saveLists(lists);
      // Update widget
      Intent intent = new Intent(getActivity(),
          AppWidgetProvider.class);
      intent.setAction("com.teltalix.list.refresh");
      getActivity().sendBroadcast(intent);
      // Send lists to watch
      WearableSender.getInstance(getActivity()).sendItems(lists);
    }

    @Override
    public void onDestroy() {
      // Wearable listeners are removed and the client is disconnected only when it is currently
      // connected.
      GeofenceManager.getInstance(getActivity()).disconnect();
      GoogleApiClient apiClient = WearableSender.getInstance(getActivity()).getClient();
      if (apiClient != null && apiClient.isConnected()) {
        Wearable.MessageApi.removeListener(apiClient, this);
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();
      }
      super.onDestroy();
    }

    /**
     * For each data item carrying items_handheld, deserializes the full lists collection and
     * replaces the local one; an empty payload returns the app to the empty state.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
      for (DataEvent event : dataEventBuffer) {
        DataMapItem item = DataMapItem.fromDataItem(event.getDataItem());
        if (item.getDataMap().containsKey("items_handheld")) {
          try {
            byte[] data = item.getDataMap().getByteArray("items_handheld");
            final List<ItemList> responseLists = (List<ItemList>) AppUtils.deserialize(data);

            // Play services calls this on its own thread; the adapters read lists on the UI thread
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                lists.clear();
                for (ItemList responseList : responseLists) {
                  lists.add(responseList);
                }
                AppPreferences.getInstance(getActivity()).saveLists(lists);
              }
            });

            if (!responseLists.isEmpty()) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  allListsAdapter.notifyDataSetChanged();
                }
              });
            } else {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Empty list from sync, return app to empty state
                  animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_list));
                  scaleOut(clearButton, 750);
                  slideOutTitle(750);

                  // Clear loaded list, show default screen
                  showEmptyState();
                  // With an empty payload the first runnable has already cleared lists; here it is
                  // replaced by a new empty object, as in the last-list delete path.
                  lists = new ArrayList<>();

                  // Clear any loaded item
                  if (focusedView != null) {
                    ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        focusedView.getWindowToken(), 0);
                  }

                  // Counts toward the donation prompt, as other returns to the empty state do.
                  if (!AppPreferences.getInstance(getActivity()).isRated()) {
                    launchCount++;
                    AppPreferences.getInstance(getActivity()).setRateCounter(launchCount);
                    promptDonation();
                  }
                }
              });
            }
          } catch (Exception e) {
            Log.e(TAG, "Error deserializing item byte array", e);
          }
        }
      }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
      // Receive color, boolean, etc.
      if (messageEvent.getPath().equals("/color/changed")) {
        try {
          byte[] data = messageEvent.getData();
          // The color is saved here on the callback thread, and only the view update is posted to
          // the UI thread.
          color = (Integer) AppUtils.deserialize(data);
          AppPreferences.getInstance(getActivity()).saveColor(color);
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              applyColor(color);
            }
          });
        } catch (Exception e) {
          Log.e(TAG, "Error deserializing color int", e);
        }
      } else if (messageEvent.getPath().equals("/data")) {
        // Wearable asked for data, send handheld data to it
        WearableSender.getInstance(getActivity()).sendData();
      } else if (messageEvent.getPath().equals("/geofence")) {
        try {
          byte[] response = messageEvent.getData();
          // Payload is a String array: index 0 is the list id and index 1 is the flag, where only
          // the exact text "true" turns the geofence on.
          String[] data = (String[]) AppUtils.deserialize(response);

          ItemList listToChange = null;
          for (ItemList list : lists) {
            if (list.getId().equals(data[0])) {
              listToChange = list;
              break;
            }
          }
          if (listToChange != null) {
            listToChange.setGeofenceActive(data[1].equals("true"));
            AppPreferences.getInstance(getActivity()).saveLists(lists);
            final ItemList toChange = listToChange;
            // Once the geofence client connects, adds a geofence around the next reported location
            // for that list when its flag is on, or removes the list's geofence when it is off.
            GeofenceManager.getInstance(getActivity()).createAndConnect(
                new GoogleApiClient.ConnectionCallbacks() {
                  @Override
                  public void onConnected(Bundle bundle) {
                    if (toChange.isGeofenceActive()) {
                      GeofenceManager.getInstance(getActivity()).requestLocationUpdates(
                          new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                              GeofenceManager.getInstance(getActivity()).addGeofence(
                                  location.getLatitude(), location.getLongitude(), toChange);
                            }
                          });
                    } else {
                      GeofenceManager.getInstance(getActivity())
                          .removeGeofence(toChange);
                    }
                  }

                  @Override
                  public void onConnectionSuspended(int i) {
                  }
                },
                new GoogleApiClient.OnConnectionFailedListener() {
                  @Override
                  public void onConnectionFailed(ConnectionResult connectionResult) {
                  }
                });
          }
        } catch (Exception e) {
          Log.e(TAG, "Error getting geofence boolean", e);
        }
      }
    }

    /**
     * Shows the geofence explanation dialog the first time and a toast afterwards, swaps the fab
     * icon, then requests location updates whose listener adds a geofence at the reported position
     * for the current list.
     */
    public void enableGeofence() {
      // Show reminder dialog explaining geofences if it hasn't been shown before
      // This will only show the first time ever, on first geofence selection
      if (!AppPreferences.getInstance(getActivity()).isGeofenceTutorialShown()) {
        showReminderDialog();
        AppPreferences.getInstance(getActivity()).setGeofenceTutorialShown();
      } else {
        Toast toast =
            Toast.makeText(getActivity(),
                getString(R.string.geofence_reminder_on),
                Toast.LENGTH_SHORT);
        // The toast sits 200 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();
      }
      animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_set_geofence));
      GeofenceManager.getInstance(getActivity()).requestLocationUpdates(new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          lastLocation = location;
          GeofenceManager.getInstance(getActivity()).addGeofence(
              lastLocation.getLatitude(), lastLocation.getLongitude(),
              currentList);
        }
      });
    }

    public void disableGeofence() {
      Toast toast =
          Toast.makeText(getActivity(),
              getString(R.string.geofence_reminder_off),
              Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.BOTTOM, 0, 200);
      toast.show();

      // Change icon to prepare for creating a new geofence and disable current one
      animateIconSwap(350, getTintedDrawable(R.drawable.ic_action_remove_geofence));
      // Removes the geofence of the current list; the caller clears the list's flag afterwards.
      GeofenceManager.getInstance(getActivity()).removeGeofence(currentList);
    }

    /**
     * Requires currentList to be set, because the title is filled from its name; the title field
     * is reused, so each call attaches one more watcher, and each of them writes into whichever
     * list is current at the time.
     */
    public void showSingleList() {
      listOpen = true;
      allListsMode = false;

      // Fab now toggles the geofence of this list
      fabButton.setOnClickListener(geofenceToggleClick);

      // Set both views to have the proper default views showing/hidden
      allListsRecycler.setVisibility(View.GONE);
      noListView.setVisibility(View.GONE);

      // Now show the single list
      fadeIn(oneListView);
      EditText title = ((EditText) oneListView.findViewById(R.id.title));
      // Setting the text fires the watchers already attached, which write the same name back into
      // the current list.
      title.setText(currentList.getName());
      title.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          if (currentList != null) {
            // Might catch some crashes if hitting add button, then
            // back button on title view really frantically
            currentList.setName(s.toString());
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });
      title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          if (hasFocus) {
            focusedView = view;
          }
        }
      });
    }

    /**
     * Clears both mode flags and points the fab at firstListClick, which creates the first list.
     */
    public void showEmptyState() {
      allListsMode = false;
      listOpen = false;
      // Show tap to add state, set listener for adding first item
      fabButton.setOnClickListener(firstListClick);
      // Hide the other views
      allListsRecycler.setVisibility(View.GONE);
      oneListView.setVisibility(View.GONE);

      // Fade in the empty state
      fadeIn(noListView);
    }

    /**
     * Notifies the adapter because names, items or membership may have changed while a single list
     * was open.
     */
    public void showAllLists() {
      allListsMode = true;
      listOpen = false;
      // Set fab's icon/click accordingly for adding new lists
      fabButton.setOnClickListener(newListClick);
      allListsAdapter.notifyDataSetChanged();
      // Now show the list of lists in a card view to select from
      noListView.setVisibility(View.GONE);
      oneListView.setVisibility(View.GONE);
      fadeIn(allListsRecycler);
    }

    /**
     * Shrinks the fab icon to nothing around its center, swaps the drawable at the end, then grows
     * it back with a bounce, so the swap takes twice the length, e.g. 350 ms gives 700 ms.
     */
    public void animateIconSwap(long length, final Drawable icon) {
      ScaleAnimation anim =
          new ScaleAnimation(1f, 0f, 1f, 0f, fabIcon.getWidth() / 2, fabIcon.getHeight() / 2);
      anim.setDuration(length);
      anim.setInterpolator(new AnticipateOvershootInterpolator());
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          fabIcon.setImageDrawable(icon);
          ScaleAnimation anim2 =
              new ScaleAnimation(0f, 1f, 0f, 1f, fabIcon.getWidth() / 2,
                  fabIcon.getHeight() / 2);
          anim2.setDuration(length);
          anim2.setInterpolator(new BounceInterpolator());
          fabIcon.startAnimation(anim2);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      fabIcon.startAnimation(anim);
    }

    public void scaleIn(View input, long length, long startOffset) {
      // Visibility is set first so the grow animation is seen; startOffset delays its start.
      input.setVisibility(View.VISIBLE);
      ScaleAnimation anim =
          new ScaleAnimation(0f, 1f, 0f, 1f, input.getWidth() / 2, input.getHeight() / 2);
      anim.setDuration(length);
      anim.setStartOffset(startOffset);
      anim.setInterpolator(new BounceInterpolator());
      input.startAnimation(anim);
    }

    public void scaleOut(final View input, long length) {
      ScaleAnimation anim =
          new ScaleAnimation(1f, 0f, 1f, 0f, input.getWidth() / 2, input.getHeight() / 2);
      anim.setDuration(length);
      anim.setInterpolator(new AnticipateOvershootInterpolator());
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // INVISIBLE rather than GONE, so the shrunk view keeps its place in the layout.
          input.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      input.startAnimation(anim);
    }

    public void slideInTitle(long length) {
      appTitleView.setVisibility(View.VISIBLE);

      // Slides the title in from 300 pixels left of its resting spot.
      TranslateAnimation anim = new TranslateAnimation(-300, 0, 0, 0);
      anim.setDuration(length);
      anim.setInterpolator(new DecelerateInterpolator());
      appTitleView.startAnimation(anim);
    }

    public void slideOutTitle(long length) {
      TranslateAnimation anim = new TranslateAnimation(0, -300, 0, 0);
      anim.setDuration(length);
      anim.setInterpolator(new AccelerateInterpolator());
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          appTitleView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      appTitleView.startAnimation(anim);
    }

    @SuppressWarnings("ResourceAsColor")
    public void slideTitleAndSetMode(long length, final boolean setAllList) {
      TranslateAnimation anim = new TranslateAnimation(0, -300, 0, 0);
      anim.setDuration(length);
      anim.setInterpolator(new AccelerateInterpolator());
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          appTitleView.setVisibility(View.INVISIBLE);
          // Set to update the title text when animation is at end or else
          // the animation will be thrown off if setting visibility at start
          if (!setAllList) {
            appTitleView.setClickable(true);
            appTitleView.setBackgroundResource(R.drawable.transparent_background);
          } else {
            appTitleView.setClickable(false);
            appTitleView.setBackgroundResource(0);
          }
          appTitleView.setImageResource(setAllList ? R.drawable.ic_logo : R.drawable.ic_action_back);
          // Show new title image and slide in
          appTitleView.setVisibility(View.VISIBLE);
          TranslateAnimation anim2 = new TranslateAnimation(-300, 0, 0, 0);
          anim2.setDuration(length);
          anim2.setInterpolator(new DecelerateInterpolator());
          appTitleView.startAnimation(anim2);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      appTitleView.startAnimation(anim);
    }

    @SuppressWarnings("ResourceAsColor")
    public void applyColor(int c) {
      getActivity().getWindow().getDecorView().setBackgroundColor(c);
      if (actionBarView != null) {
        actionBarView.setBackgroundColor(c);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getActivity().getWindow().setStatusBarColor(c);
        getActivity().getWindow().setNavigationBarColor(c);
      }
      if (fabIcon != null) {
        // The fab icon follows the mode: add in the grid, geofence state with a list open, and the
        // list icon in the empty state.
        if (allListsMode) {
          fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_add));
        } else if (listOpen) {
          if (!currentList.isGeofenceActive()) {
            fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_remove_geofence));
          } else {
            fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_set_geofence));
          }
        } else {
          fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_list));
        }
      }
    }

    /**
     * Shows a dialog explaining geofencing.
     */
    public void showReminderDialog() {
      AlertDialog dialog =
          new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.dialog_title_reminders))
              .setMessage(getString(R.string.dialog_message_reminders))
              .setPositiveButton(getString(R.string.ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  })
              .create();
      tintDialogButtons(dialog, color);
      dialog.show();
    }

    /**
     * Colors are applied in an OnShowListener because the dialog buttons exist only once it is
     * shown, and getButton returns null for button types the dialog lacks.
     */
    public static void tintDialogButtons(final AlertDialog dialog, final int color) {
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
          Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
          if (positiveButton != null) {
            positiveButton.setTextColor(color);
          }
          Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
          if (negativeButton != null) {
            negativeButton.setTextColor(color);
          }
          Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
          if (neutralButton != null) {
            neutralButton.setTextColor(color);
          }
        }
      });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 1 comes from the Play Services error dialog and needs nothing; code 2 ends a
      // resolution, and on success only GeofenceManager is reconnected, and only if it is neither
      // connected nor connecting.
      if (requestCode == 1) {
        return;
      } else if (requestCode == 2) {
        // Error resolved with the intent
        resolvingError = false;
        if (resultCode == Activity.RESULT_OK) {
          // Try connecting again
          if (!GeofenceManager.getInstance(getActivity()).isConnecting()
              && !GeofenceManager.getInstance(getActivity()).isConnected()) {
            GeofenceManager.getInstance(getActivity()).connect();
          }
        }
      }
    }

    /**
     * A null title or message leaves that part of the dialog out, as the purchase thank-you does
     * with its title.
     */
    public void showMessage(String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
          .setPositiveButton(getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
      if (title != null) {
        builder.setTitle(title);
      }
      if (message != null) {
        builder.setMessage(message);
      }
      AlertDialog dialog = builder.create();
      tintDialogButtons(dialog, color);
      dialog.show();
    }

    @SuppressWarnings("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enterSelectionMode() {
      selectionMode = true;

      actionBarView.setBackgroundColor(getResources().getColor(android.R.color.black));
      if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        actionBarView.setElevation(10f);
        getActivity().getWindow()
            .setStatusBarColor(getResources().getColor(android.R.color.black));
        getActivity().getWindow().setNavigationBarColor(
            getResources().getColor(android.R.color.black));
      }
      actionBarText.setVisibility(View.VISIBLE);
      actionBarText.setText(String.format(getString(R.string.number_selected), 1));

      scaleOut(appTitleView, 350);
      scaleOut(colorButton, 350);
      scaleOut(donateButton, 350);
      fabButton.setVisibility(View.GONE);
      appTitleView.setClickable(true);
      if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        appTitleView.setBackgroundResource(R.drawable.ripple_white_square);
      } else {
        appTitleView.setBackgroundResource(R.drawable.transparent_background);
      }
      appTitleView.setImageResource(R.drawable.ic_action_back);
      donateButton.setImageResource(R.drawable.ic_action_delete);

      scaleIn(appTitleView, 350, 0);
      scaleIn(donateButton, 350, 0);
    }

    @SuppressWarnings("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void exitSelectionMode() {
      selectionMode = false;
      clearSelectionState();

      actionBarView.setBackgroundColor(color);
      if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        actionBarView.setElevation(0f);
        getActivity().getWindow().setStatusBarColor(color);
        getActivity().getWindow().setNavigationBarColor(color);
      }
      actionBarText.setVisibility(View.GONE);

      scaleOut(appTitleView, 350);
      scaleOut(donateButton, 350);
      appTitleView.setClickable(false);
      appTitleView.setBackgroundResource(0);
      appTitleView.setImageResource(R.drawable.ic_logo);
      donateButton.setImageResource(R.drawable.ic_action_donate);
      // The logo only returns when lists exist; with none the fab shows the list icon for the
      // empty state.
      if (!lists.isEmpty()) {
        scaleIn(appTitleView, 350, 0);
      } else {
        fabIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_action_list));
      }
      fabButton.setVisibility(View.VISIBLE);

      scaleIn(colorButton, 350, 0);
      scaleIn(donateButton, 350, 0);

      if (lists.isEmpty()) {
        // Empty list from deleting, return app to empty state
        slideOutTitle(750);

        // Clear loaded list, show default screen
        showEmptyState();

        // Clear any loaded item
        if (focusedView != null) {
          ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        if (!AppPreferences.getInstance(getActivity()).isRated()) {
          launchCount++;
          AppPreferences.getInstance(getActivity()).setRateCounter(launchCount);
          promptDonation();
        }
      }
    }

    /**
     * Counts flagged lists in the adapter's collection; reaching zero, e.g. after deselecting the
     * only selected card, leaves selection mode.
     */
    public void updateSelectionCount() {
      int count = 0;
      for (ItemList list : allListsAdapter.lists) {
        if (list.isToBeDeleted()) {
          count++;
        }
      }
      actionBarText.setText(String.format(getString(R.string.number_selected), count));
      if (count == 0) {
        exitSelectionMode();
      }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void clearSelectionState() {
      // Clear selection state
      List<ItemList> tempLists = allListsAdapter.lists;
      for (int i = 0; i < tempLists.size(); i++) {
        tempLists.get(i).setToBeDeleted(false);
        // The view holder may not exist for every position
        if (allListsRecycler == null || allListsRecycler.findViewHolderForPosition(i) == null
            || allListsRecycler.findViewHolderForPosition(i).itemView == null) {
          continue;
        }
        View tmpView = allListsRecycler.findViewHolderForPosition(i).itemView;
        tmpView.setBackgroundResource(R.drawable.white_outline_background);
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
          tmpView.setElevation(0f);
        }
      }
      // Points lists at the adapter's collection so both fields refer to the same object
      // afterwards.
      lists = tempLists;
    }

    /**
     * Loads the drawable and multiplies its pixels by the theme color, so white icon pixels take
     * the color.
     */
    public Drawable getTintedDrawable(int drawableResource) {
      Drawable icon = getResources().getDrawable(drawableResource);
      icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      return icon;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setupDonateButton(final View donateButton, final String[] displayTexts,
                                  final String[] productIds) {
      donateButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (selectionMode) {
                deletedLists = new ArrayList<>();
                List<ItemList> tempLists = allListsAdapter.lists;
                // After a removal, i is stepped back so the element that slid into slot i is
                // checked next, e.g. flags on B and C in [A,B,C,D] remove B at 1, then C at 1
                // again.
                for (int i = 0; i < tempLists.size(); i++) {
                  if (tempLists.get(i).isToBeDeleted()) {
                    tempLists.get(i).setToBeDeleted(false);
                    // The view holder may not exist for a selected card scrolled off screen
                    if (allListsRecycler.findViewHolderForPosition(i) != null && allListsRecycler.findViewHolderForPosition(i).itemView != null) {
                      View tmpView = allListsRecycler.findViewHolderForPosition(i).itemView;
                      tmpView.setBackgroundResource(R.drawable.white_outline_background);
                      if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        tmpView.setElevation(0f);
                      }
                    }
                    deletedLists.add(tempLists.remove(i));
                    // Each removal is reported at its current index, which matches the adapter's
                    // list at that moment.
                    allListsRecycler.getAdapter().notifyItemRemoved(i);
                    // Do this again for next item to check(that wasn't just removed)
                    i--;
                  }
                }
                lists = allListsAdapter.lists;

                exitSelectionMode();
                AppPreferences.getInstance(getActivity()).saveLists(lists);
                WearableSender.getInstance(getActivity()).sendItems(lists);

                if (!lists.isEmpty()) {
                  if (deletedLists.size() == 1) {
                    undoText.setText(String.format(
                        getString(R.string.deleted_single),
                        deletedLists.size()));
                  } else {
                    undoText.setText(String.format(
                        getString(R.string.deleted_multiple),
                        deletedLists.size()));
                  }
                  undoSnackbar.setVisibility(View.VISIBLE);
                  // The snackbar hides after 5000 ms unless undo cancels the runnable;
                  // deletedLists is kept after hiding until the next batch delete replaces it.
                  handler.postDelayed(hideUndoRunnable, 5000);
                } else {
                  // Lists are now empty, show empty state
                  showEmptyState();
                }
              } else {
                // Show the donation dialog here
                AlertDialog dialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.dialog_title_donation))
                        .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int which) {
                              }
                            })
                        .setItems(displayTexts,
                            new DialogInterface.OnClickListener() {
                              @SuppressWarnings("ResourceType")
                              @Override
                              public void onClick(final DialogInterface dialog,
                                                  final int which) {
                                // Fetches a buy intent off the UI thread for the chosen product
                                // with a random developer payload; any exception becomes a bundle
                                // whose RESPONSE_CODE is -1.
                                new AsyncTask<Integer, Void, Bundle>() {

                                  @Override
                                  protected Bundle doInBackground(Integer... params) {
                                    return purchaseInBackground(params);
                                  }

                                  @Override
                                  protected void onPostExecute(Bundle result) {
                                    onPurchaseResult(result);
                                  }

                                  protected Bundle purchaseInBackground(Integer... params) {
                                    try {
                                      return mainActivity.billingService
                                              .getBuyIntent(3, getActivity()
                                                  .getPackageName(),
                                                  productIds[params[0]],
                                                  "inapp",
                                                  UUID.randomUUID()
                                                      .toString());
                                    } catch (Exception e) {
                                      Log.e(TAG,
                                          "Error giving donation, failed buy intent", e);
                                      Bundle bundle = new Bundle();
                                      bundle.putInt("RESPONSE_CODE", -1);
                                      return bundle;
                                    }
                                  }

                                  protected void onPurchaseResult(Bundle buyIntentBundle) {
                                    Object o = buyIntentBundle.get("RESPONSE_CODE");
                                    // A missing RESPONSE_CODE or a zero stored as Integer or Long
                                    // counts as success, and the purchase flow starts with request
                                    // code 3, whose result MainActivity passes to processPurchase.
                                    if (o == null
                                        || ((o instanceof Integer) && ((Integer) o) == 0)
                                        || ((o instanceof Long) && ((Long) o) == 0L)) {
                                      // Valid
                                      PendingIntent pendingIntent = null;
                                      try {
                                        pendingIntent =
                                            buyIntentBundle.getParcelable("BUY_INTENT");
                                        getActivity().startIntentSenderForResult(
                                            pendingIntent.getIntentSender(),
                                            3, new Intent(), 0, 0, 0);
                                      } catch (Exception e) {
                                        Log.e(TAG,
                                            "Error giving donation, failed startIntentSenderForResult",
                                            e);
                                        Log.e(TAG, "Object o was " + o);
                                        if (dialog != null) {
                                          dialog.dismiss();
                                        }
                                        // Show error dialog
                                        showMessage(
                                            getString(R.string.dialog_title_error),
                                            getString(R.string.dialog_message_donation_error));
                                      }
                                    } else {
                                      // Error, invalid
                                      if (dialog != null) {
                                        dialog.dismiss();
                                      }
                                      // Show error dialog
                                      showMessage(
                                          getString(R.string.dialog_title_error),
                                          getString(R.string.dialog_message_donation_error));
                                    }
                                  }

                                }.execute(which);
                              }
                            })
                        .create();
                tintDialogButtons(dialog, color);
                dialog.show();
              }
            }
          });
    }

    /**
     * Every tenth counted launch, asks for a donation. Yes opens the donation choices.
     */
    public void promptDonation() {
      if (launchCount % 10 != 0) {
        return;
      }
      AlertDialog dialog =
          new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.dialog_title_donation))
              .setMessage(getString(R.string.dialog_message_donation))
              .setPositiveButton(getString(R.string.ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      donateButton.performClick();
                    }
                  })
              .setNegativeButton(getString(R.string.cancel), null)
              .create();
      tintDialogButtons(dialog, color);
      dialog.show();
    }

    /**
     * Created with the fragment on the main thread, so the delayed snackbar hide runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable hideUndoRunnable = new Runnable() {
      @Override
      public void run() {
        undoSnackbar.setVisibility(View.GONE);
      }
    };

    /**
     * Binds editable rows for the open list and after each change saves and sends the whole lists
     * collection; unchecked items stay above checked ones, with a blank row kept after the last
     * unchecked item for typing new entries.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
      private List<Item> items;

      public ItemAdapter(List<Item> items) {
        super();
        this.items = items;
      }

      @Override
      public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =
            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup,
                false);
        return new ItemViewHolder(v);
      }

      @Override
      public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Item item = items.get(position);

        holder.deleteButton.setTag(holder);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Reads the holder's position at click time rather than at bind time, since rows move
            // when checked or inserted.
            int pos = holder.getPosition();
            if (pos >= 0 && pos < items.size()) {
              items.remove(pos);
              try {
                notifyItemRemoved(pos);
              } catch (Exception e) {
                Log.e(TAG, "Error on notifying an item being removed", e);
              }
              AppPreferences.getInstance(getActivity()).saveLists(lists);
              WearableSender.getInstance(getActivity()).sendItems(lists);
            }
          }
        });

        holder.checkBox.setChecked(item.isChecked());
        // Strike-through is only applied for checked items because a freshly inflated row starts
        // unstyled.
        if (holder.checkBox.isChecked()) {
          styleItemText(item, holder.editText);
        }
        // Attached after setChecked so binding a row does not fire the listener and move items.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            item.setChecked(isChecked);
            styleItemText(item, holder.editText);
            int pos = holder.getPosition();
            // Moves the row after its flag changes: to the end when checked, up to the first
            // checked or blank row when unchecked.
            moveItemOnCheck(pos, isChecked);
            AppPreferences.getInstance(getActivity()).saveLists(lists);
            WearableSender.getInstance(getActivity()).sendItems(lists);
          }
        });

        holder.editText.setText(item.getName());
        holder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Set focus on next item if it exists
            if (holder.getPosition() < items.size() - 1) {
              ItemViewHolder nextHolder =
                  (ItemViewHolder) oneListRecycler.findViewHolderForPosition(
                      holder.getPosition() + 1);
              if (nextHolder != null) {
                nextHolder.editText.requestFocus();
              } else {
                try {
                  oneListRecycler.getLayoutManager()
                      .scrollToPosition(holder.getPosition() + 1);
                } catch (Exception e) {
                  Log.e(TAG, "Error smooth-scrolling to position", e);
                }
                nextHolder = (ItemViewHolder) oneListRecycler.findViewHolderForPosition(
                    holder.getPosition() + 1);
                if (nextHolder != null) {
                  nextHolder.editText.requestFocus();
                }
              }
            } else {
              // This is the last item, keyboard will just dismiss now that this action has been consumed
            }

            // Marks the scroll caused by moving focus so the scroll listener does not hide the
            // keyboard for it.
            ignoreScroll = true;
            AppPreferences.getInstance(getActivity()).saveLists(lists);
            // Send changes to watch
            WearableSender.getInstance(getActivity()).sendItems(lists);
            return true;
          }
        });
        // Added after setText, so binding does not fire it; every change updates the item's name
        // and then keeps the single blank row in place.
        holder.editText.addTextChangedListener(new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            item.setName(s.toString());
            onItemTextChanged(s, holder);
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });
        holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
              holder.deleteButton.setVisibility(View.GONE);
            } else {
              focusedView = v;
              // Focus shows the delete button only for items that have text, and losing focus
              // always hides it.
              if (!StringUtils.isBlank(item.getName())) {
                // Only show the delete button for items with text
                holder.deleteButton.setVisibility(View.VISIBLE);
              }
            }
          }
        });

        // Restores the button for a row that is focused when bound; an item with text in a
        // one-item list gets none here.
        if (holder.editText.hasFocus()) {
          if (StringUtils.isBlank(item.getName())) {
            holder.deleteButton.setVisibility(View.GONE);
          } else {
            if (items.size() > 1) {
              holder.deleteButton.setVisibility(View.VISIBLE);
            }
          }
        } else {
          holder.deleteButton.setVisibility(View.GONE);
        }
      }

      @Override
      public int getItemCount() {
        return items.size();
      }

      /**
       * Typing into the last unchecked row adds a blank row after it, and clearing a row that
       * already has a blank row after it removes that extra blank; e.g. typing into the blank at
       * index 1 of [A, ""] gives [A, B, ""].
       */
      public void onItemTextChanged(CharSequence s, ItemViewHolder holder) {
        if (holder.checkBox.isChecked()) {
          // Don't add anything below a checked item
          return;
        }
        // When the row is last, the || short-circuits before reading the item after it, so the get
        // cannot run past the end.
        if ((holder.getPosition() == items.size() - 1 || items.get(
            holder.getPosition() + 1).isChecked())
            && !StringUtils.isBlank(s)) {
          // Last item in list, or the next item is checked:
          // add a new empty item below this one
          Item item = new Item("");
          items.add(holder.getPosition() + 1, item);
          try {
            notifyItemInserted(holder.getPosition() + 1);
          } catch (Exception e) {
            Log.e(TAG, "Error on notifying item inserted", e);
          }
          holder.deleteButton.setVisibility(View.VISIBLE);
        } else if ((holder.getPosition() + 1 < items.size() && StringUtils
            .isBlank(items.get(
                holder.getPosition() + 1)
                .getName()))
            && StringUtils.isBlank(s)) {
          // If there's another empty item after this item, remove it, not this one
          // We only want one empty item to be able to see
          items.remove(holder.getPosition() + 1);
          try {
            notifyItemRemoved(holder.getPosition() + 1);
          } catch (Exception e) {
            Log.e(TAG, "Error on notifying item removed", e);
          }
          holder.deleteButton.setVisibility(View.GONE);
        }

      }

      @SuppressWarnings("ResourceAsColor")
      public void styleItemText(Item item, TextView textView) {
        if (item.isChecked()) {
          textView.setTextColor(Color.LTGRAY);
          textView.setPaintFlags(textView.getPaintFlags()
              | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
          textView.setTextColor(Color.WHITE);
          textView.setPaintFlags(textView.getPaintFlags()
              & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
      }

      /**
       * Ignores out-of-range positions such as -1 for a row without a position. When unchecking,
       * the first checked or blank slot j is found, and since removing pos shifts later items up,
       * a target after pos becomes j-1, e.g. unchecking D in [A, B, C✓, D] gives [A, B, D, C✓].
       */
      public void moveItemOnCheck(int pos, boolean isChecked) {
        if (pos >= 0 && pos < items.size()) {
          if (!isChecked) {
            // Move item up to the first checked or empty position
            for (int j = 0; j < items.size(); j++) {
              Item tmp = items.get(j);
              if (tmp.isChecked() || StringUtils.isBlank(tmp.getName())) {
                Item itemToMove = items.remove(pos);
                items.add(j > pos ? j - 1 : j, itemToMove);
                try {
                  notifyItemMoved(pos, j > pos ? j - 1 : j);
                } catch (Exception e) {
                  Log.e(TAG, "Error on notifying item moved", e);
                }
                break;
              }
            }
          } else {
            // Move item to end of list
            Item itemToMove = items.remove(pos);
            items.add(itemToMove);
            int toPosition = items.size() - 1;
            try {
              notifyItemMoved(pos, toPosition);
            } catch (Exception e) {
              Log.e(TAG, "Error on notifying item moved", e);
            }
          }
        }
      }

      public class ItemViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private EditText editText;
        private ImageButton deleteButton;

        public ItemViewHolder(View itemView) {
          super(itemView);
          // Not recyclable, so RecyclerView does not hand this holder and its listeners to other
          // positions.
          setIsRecyclable(false);
          checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
          editText = (EditText) itemView.findViewById(R.id.editText);
          deleteButton = (ImageButton) itemView.findViewById(R.id.deleteButton);
        }
      }
    }

    /**
     * Binds one card per list showing its title, up to four item rows and an ellipsis when there
     * are more; a click opens the list or toggles its selection, and a long-press starts selection
     * mode.
     */
    public class AllListsAdapter extends RecyclerView.Adapter<AllListsAdapter.ListViewHolder> {
      private List<ItemList> lists;

      public AllListsAdapter(List<ItemList> lists) {
        this.lists = lists;
      }

      @Override
      public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =
            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_all_items, viewGroup,
                false);
        return new ListViewHolder(v);
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void onBindViewHolder(ListViewHolder holder, int position) {
        final ItemList list = lists.get(position);
        final List<Item> items = list.getItems();
        // A list with no items leaves the inflated card unchanged.
        if (items == null || items.isEmpty()) {
          return;
        }

        if (!StringUtils.isBlank(list.getName())) {
          holder.titleView.setVisibility(View.VISIBLE);
          holder.titleView.setText(list.getName());
        } else {
          // We had a title before, but now need to kill it
          holder.titleView.setVisibility(View.GONE);
        }

        // The first item is always shown
        holder.checkBoxes[0].setChecked(items.get(0).isChecked());
        holder.itemTexts[0].setText(items.get(0).getName());
        styleItemText(items.get(0), holder.itemTexts[0]);

        // Loop through next couple of items
        int i = 1;
        // Rows 1 to 3 are filled from items 1 to 3, and pass 4 only decides the ellipsis; e.g. two
        // items fill row 1, hide rows 2 and 3 and the ellipsis, and stop, while six items with a
        // blank third one show rows 1 and 3 plus the ellipsis.
        for (; i < 5; i++) {
          if (i == 4) {
            // This is the last card view item.
            // Only show the ellipsis if there are more items down the list to show.
            if (items.size() > 4) {
              holder.ellipsisView.setVisibility(View.VISIBLE);
            } else {
              holder.ellipsisView.setVisibility(View.GONE);
            }
          } else {
            // User may have deleted item's contents, or the item itself, account for this
            if (items.size() <= i) {
              // There isn't an item in this index of the list, remove/hide whatever needs to
              for (int j = i; j < 4; j++) {
                holder.itemLayouts[j].setVisibility(View.GONE);
              }
              holder.ellipsisView.setVisibility(View.GONE);
              break;
            } else if (!StringUtils.isBlank(items.get(i).getName())) {
              // The field's text isn't empty, just do a regular populate
              holder.itemLayouts[i].setVisibility(View.VISIBLE);
              holder.checkBoxes[i].setChecked(items.get(i).isChecked());
              holder.itemTexts[i].setText(items.get(i).getName());
              styleItemText(items.get(i), holder.itemTexts[i]);
            } else {
              // User deleted item at this index, remove it from the view
              holder.itemLayouts[i].setVisibility(View.GONE);
            }
          }
        }

        // Background and elevation come from the selection flag, so a card bound again keeps its
        // selected look.
        holder.itemView.setBackgroundResource(list.isToBeDeleted()
            ? R.drawable.white_outline_black_bg_unpressed
            : R.drawable.white_outline_background);
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
          if (list.isToBeDeleted()) {
            holder.itemView.setElevation(5f);
          } else {
            // Reset the elevation set on selected cards
            holder.itemView.setElevation(0f);
          }
        }
        if (list.isGeofenceActive()) {
          holder.geofenceIcon.setVisibility(View.VISIBLE);
        } else {
          holder.geofenceIcon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Outside selection mode the card opens its list with a new item adapter; inside it
            // the click toggles the list's flag and updates the count, which can end selection
            // mode.
            if (!selectionMode) {
              currentList = list;
              slideTitleAndSetMode(350, false);
              scaleIn(clearButton, 750, 0);
              animateIconSwap(350, getTintedDrawable(currentList.isGeofenceActive()
                  ? R.drawable.ic_action_set_geofence
                  : R.drawable.ic_action_remove_geofence));
              itemAdapter = new ItemAdapter(currentList.getItems());
              oneListRecycler.setAdapter(itemAdapter);
              showSingleList();
            } else {
              list.setToBeDeleted(!list.isToBeDeleted());
              v.setBackgroundResource(list.isToBeDeleted()
                  ? R.drawable.white_outline_black_bg_unpressed
                  : R.drawable.white_outline_background);
              if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                if (list.isToBeDeleted()) {
                  v.setElevation(5f);
                } else {
                  // Reset the elevation set on selected cards
                  v.setElevation(0f);
                }
              }
              updateSelectionCount();
            }
          }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
          @SuppressWarnings("ResourceAsColor")
          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public boolean onLongClick(View v) {
            // Long-press enters selection mode with this card already selected, matching the
            // one-selected label set by enterSelectionMode.
            if (!selectionMode) {
              enterSelectionMode();
              list.setToBeDeleted(true);
              v.setBackgroundResource(R.drawable.white_outline_black_bg_unpressed);
              if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                v.setElevation(5f);
              }
            }
            // Consume the event, single click will no longer run if selection mode is on
            return true;
          }
        });
      }

      @Override
      public int getItemCount() {
        return lists.size();
      }

      /**
       * Same styling as ItemAdapter.styleItemText, applied to the preview rows.
       */
      public void styleItemText(Item item, TextView textView) {
        if (item.isChecked()) {
          textView.setTextColor(Color.LTGRAY);
          textView.setPaintFlags(textView.getPaintFlags()
              | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
          textView.setTextColor(Color.WHITE);
          textView.setPaintFlags(textView.getPaintFlags()
              & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
      }

      /**
       * Holds the four preview rows by index 0 to 3, the indexes the bind loop uses for layouts,
       * checkboxes and texts.
       */
      public class ListViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout[] itemLayouts;
        private CheckBox[] checkBoxes;
        private TextView[] itemTexts;
        private TextView ellipsisView;
        private TextView titleView;
        private ImageView geofenceIcon;

        public ListViewHolder(View itemView) {
          super(itemView);
          setIsRecyclable(false);
          itemLayouts = new LinearLayout[4];
          checkBoxes = new CheckBox[4];
          itemTexts = new TextView[4];
          itemLayouts[0] = (LinearLayout) itemView.findViewById(R.id.firstItem);
          itemLayouts[1] = (LinearLayout) itemView.findViewById(R.id.secondItem);
          itemLayouts[2] = (LinearLayout) itemView.findViewById(R.id.thirdItem);
          itemLayouts[3] = (LinearLayout) itemView.findViewById(R.id.fourthItem);
          checkBoxes[0] = (CheckBox) itemView.findViewById(R.id.checkBox1);
          checkBoxes[1] = (CheckBox) itemView.findViewById(R.id.checkBox2);
          checkBoxes[2] = (CheckBox) itemView.findViewById(R.id.checkBox3);
          checkBoxes[3] = (CheckBox) itemView.findViewById(R.id.checkBox4);
          itemTexts[0] = (TextView) itemView.findViewById(R.id.textView1);
          itemTexts[1] = (TextView) itemView.findViewById(R.id.textView2);
          itemTexts[2] = (TextView) itemView.findViewById(R.id.textView3);
          itemTexts[3] = (TextView) itemView.findViewById(R.id.textView4);
          ellipsisView = (TextView) itemView.findViewById(R.id.ellipsis);
          titleView = (TextView) itemView.findViewById(R.id.title);
          geofenceIcon = (ImageView) itemView.findViewById(R.id.geofenceActiveIcon);
        }
      }
    }
  }
}
