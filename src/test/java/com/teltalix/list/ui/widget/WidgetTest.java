/*
 * Checks the home screen widget under Robolectric: its layout after updates and refresh
 * broadcasts, the rows WidgetService's factory builds for each saved list, and the main-screen
 * launches that taps on the widget or its rows cause. Lists are seeded as Gson JSON under
 * "all_lists" and the colour under "color", the same preferences the main screen uses.
 * nextActivity() idles queued work before reading the started activity. The saved colour is read
 * back by finding which one of sixteen indicator views is visible.
 */
package com.teltalix.list.ui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltalix.list.R;
import com.teltalix.list.TestSupport;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.service.AppPreferences;
import com.teltalix.list.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Parallel to INDICATORS: saving COLORS[i] must make INDICATORS[i] the only visible indicator,
     * so both orders must match.
     */
    private static final int[] COLORS = {R.color.red, R.color.pink, R.color.purple, R.color.dark_purple,
            R.color.dark_blue, R.color.blue, R.color.light_blue, R.color.cyan, R.color.teal, R.color.green,
            R.color.light_green, R.color.light_orange, R.color.orange, R.color.brown, R.color.gray, R.color.blue_gray};
    private static final int[] INDICATORS = {R.id.red, R.id.pink, R.id.purple, R.id.darkPurple, R.id.darkBlue,
            R.id.blue, R.id.lightBlue, R.id.cyan, R.id.teal, R.id.green, R.id.lightGreen, R.id.lightOrange,
            R.id.orange, R.id.brown, R.id.gray, R.id.blueGray};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow creates widgets and renders their current RemoteViews into real views for
     * assertions.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A host applies each update afresh inside an AppWidgetHostView, which setRemoteAdapter needs.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    private static ItemList list(String name, boolean geofence, String... items) {
        ItemList l = new ItemList();
        l.setName(name);
        l.setGeofenceActive(geofence);
        // The default items are cleared so each list holds exactly the given names, all unchecked.
        l.getItems().clear();
        for (String s : items) l.getItems().add(new Item(s));
        return l;
    }

    private void seed(ItemList... lists) {
        prefs.edit().putString("all_lists", new Gson().toJson(Arrays.asList(lists))).commit();
    }

    private int newWidget() {
        // Each call makes a new widget id, which gets its own update from the current preferences.
        return widgets.createWidget(AppWidgetProvider.class, R.layout.widget_layout);
    }

    /** The index of the one visible colour indicator, or -1. */
    private static int indicator(View widget) {
        // Returns -1 both when none is visible and when more than one is, so asserting an index
        // also proves exactly one shows.
        int shown = -1;
        for (int i = 0; i < INDICATORS.length; i++) {
            if (widget.findViewById(INDICATORS[i]).getVisibility() == View.VISIBLE) {
                if (shown != -1) return -1;
                shown = i;
            }
        }
        return shown;
    }

    private Intent nextActivity() {
        TestSupport.idle();
        // Throws if nothing was started, and asserts that what was started is MainActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void updateShowsOneRowPerListAndTheColourOrTheEmptyView() {
        // With no lists the list has no rows and the empty view shows; tapping it opens the main
        // screen with no list_id.
        int id = newWidget();
        View widget = widgets.getViewFor(id);
        assertEquals(0, ((ListView) widget.findViewById(R.id.widgetListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetEmptyView).getVisibility());
        widget.findViewById(R.id.widgetEmptyView).performClick();
        assertFalse(nextActivity().hasExtra("list_id"));

        seed(list("Food", false, "milk"), list("Work", false, "mail"));
        prefs.edit().putInt("color", app.getColor(R.color.red)).commit();
        // After seeding, a refresh broadcast to the provider redraws the widget with two rows,
        // hides the empty view and lights indicator 0, matching the saved red.
        app.sendBroadcast(new Intent(app, AppWidgetProvider.class).setAction("com.teltalix.list.refresh"));
        TestSupport.idle();
        widget = widgets.getViewFor(id);
        assertEquals(2, ((ListView) widget.findViewById(R.id.widgetListView)).getAdapter().getCount());
        assertEquals(View.GONE, widget.findViewById(R.id.widgetEmptyView).getVisibility());
        assertEquals(0, indicator(widget));
        widget.findViewById(R.id.appTitle).performClick();
        assertFalse(nextActivity().hasExtra("list_id"));
    }

    @Test
    public void rowsShowTheirItemsAndOpenTheirList() {
        // food has five items, its first checked and its third blank, plus an active reminder;
        // blank has a title of one space; Empty has no items.
        ItemList food = list("Food", true, "milk", "eggs", " ", "jam", "tea");
        ItemList blank = list(" ", false, "soap");
        food.getItems().get(0).setChecked(true);
        seed(food, blank, list("Empty", false));
        ListView listView = widgets.getViewFor(newWidget()).findViewById(R.id.widgetListView);
        // Builds the factory the service hands out and renders its first three rows into the
        // widget's list.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
        factory.onCreate();
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            RemoteViews views = factory.getViewAt(i);
            views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host's adapter marks rows
            rows[i] = views.apply(app, listView);
        }
        assertEquals("Food", ((TextView) rows[0].findViewById(R.id.title)).getText().toString());
        TextView milk = rows[0].findViewById(R.id.textView1), eggs = rows[0].findViewById(R.id.textView2);
        assertEquals("milk", milk.getText().toString());
        assertEquals(Color.LTGRAY, milk.getCurrentTextColor());
        assertEquals(Color.WHITE, eggs.getCurrentTextColor());
        assertEquals(R.drawable.ic_checkbox_checked, checkImage(rows[0], R.id.checkBox1));
        assertEquals(R.drawable.ic_checkbox_unchecked, checkImage(rows[0], R.id.checkBox2));
        // The blank third item hides its slot, "jam" shows in the fourth, and the ellipsis marks
        // that more items exist.
        assertEquals(View.GONE, rows[0].findViewById(R.id.thirdItem).getVisibility());
        assertEquals("jam", ((TextView) rows[0].findViewById(R.id.textView4)).getText().toString());
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.ellipsis).getVisibility());
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.geofenceActiveIcon).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.secondItem).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.ellipsis).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.geofenceActiveIcon).getVisibility());
        assertEquals("Empty", ((TextView) rows[2].findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, rows[2].findViewById(R.id.secondItem).getVisibility());

        // The host merges a row's fill-in into the template intent and broadcasts it.
        for (int i = 0; i < 2; i++) {
            // The fill-in intent is read from the row view's tag by reflection; its position extra
            // must equal the row index.
            Intent fillIn = ReflectionHelpers.getField(rows[i].getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
            assertEquals(i, fillIn.getIntExtra("position", -1));
            openList(fillIn);
            assertEquals((i == 0 ? food : blank).getId(), nextActivity().getStringExtra("list_id"));
        }
        // Position 3 is past the three saved lists, so nothing is started.
        openList(new Intent().putExtra("position", 3));
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void openList(Intent fillIn) {
        // Sends the open_list action explicitly to the provider, carrying the fill-in extras as
        // the host would merge them.
        app.sendBroadcast(new Intent("com.teltalix.list.open_list").setClass(app, AppWidgetProvider.class).putExtras(fillIn));
    }

    private static int checkImage(View row, int id) {
        // Gives the resource the checkbox image was created from, comparing checked and unchecked
        // icons.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void plusAddsSavesAndOpensANewList() {
        // The new-list button saves a second list after Food and opens the main screen on the new
        // list's id.
        seed(list("Food", false, "milk"));
        widgets.getViewFor(newWidget()).findViewById(R.id.newList).performClick();
        String opened = nextActivity().getStringExtra("list_id");
        List<ItemList> lists = AppPreferences.getInstance(app).loadLists();
        assertEquals(2, lists.size());
        assertEquals(opened, lists.get(1).getId());
    }

    @Test
    public void indicatorShowsExactlyTheSavedColour() {
        // Each colour in turn is saved, then a fresh widget is created so its update reads that
        // colour.
        assertEquals(6, indicator(widgets.getViewFor(newWidget()))); // light_blue by default
        for (int i = 0; i < COLORS.length; i++) {
            prefs.edit().putInt("color", app.getColor(COLORS[i])).commit();
            assertEquals(i, indicator(widgets.getViewFor(newWidget())));
        }
    }
}
