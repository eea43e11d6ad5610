/*
 * Runs the watch app under Robolectric's watch configuration, with the phone's listener service in
 * the same application, so both sides talk through Wearable.MessageApi and DataApi in one JVM and
 * share one set of default preferences. Each test seeds the phone's colour and lists with phone(),
 * drives the watch screens by clicking views, and then checks what the screens show and what was
 * sent, which setUp records in sent. Screens started for a result are handed over by hand: cover()
 * right after the click that starts one, and back() once that screen has set its result.
 */
package com.teltalix.list;

import static com.teltalix.list.TestSupport.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.service.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WatchTest {

    /**
     * The one application both apps run in; saved state is read back from its default preferences
     * through prefs() and AppPreferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each MessageEvent that reaches the listener added in setUp, in arrival order; last() picks
     * from it by path.
     */
    private final List<MessageEvent> sent = new ArrayList<>();
    private ItemList groceries;
    private ItemList chores;

    @Before
    public void setUp() throws Exception {
        // Must come before addListener below, since reset empties the listener lists and would
        // drop this test's recorder.
        TestSupport.reset();
        Wearable.MessageApi.addListener(null, sent::add);
        // Built anew for each test, so each test gets new random ids.
        groceries = list("Groceries", "Milk", "Eggs");
        chores = list("Chores", "Dishes");
    }

    @Test
    public void mainScreenShowsWhatThePhoneHas() {
        // The phone has a colour but no lists, so the watch should show only its two fixed pages.
        phone(color(R.color.red));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = c.get();
        // Creating the watch's main screen must ask the phone for its data.
        assertNotNull(last("/data"));
        assertEquals(asList("Make a list", "Change colors"), texts(pager(main)));
        assertEquals(color(R.color.red), background(main));
        // Page (0,0) is the make-a-list page here; its button asks the phone to open with null
        // data, and the phone's listener starts the phone's own main screen.
        tap(page(main, 0, 0));
        assertNull(last("/open_app").getData());
        assertNotNull(lastStarted(com.teltalix.list.ui.MainActivity.class));

        // Stopping, changing what the phone has and starting again checks that coming back to the
        // foreground brings in the new colour and lists.
        c.pause().stop();
        // The list named Empty has no rows at all, not even the blank one, since list() clears it.
        phone(color(R.color.green), groceries, chores, list("Empty"));
        c.start().resume();
        idle();
        assertEquals(color(R.color.green), background(main));
        assertEquals(9, pages(main).size());
        List<String> row = new ArrayList<>();
        for (View page : pages(main).subList(0, 3)) {
            row.addAll(texts(page));
        }
        // The first list's page shows its name and then each row's text, followed by the colour
        // page and the open-on-phone page; texts() skips empty text, so no blank entries appear.
        assertEquals(asList("Groceries", "Milk", "Eggs", "Change colors", "Open on phone"), row);
        // After recreation the same nine pages must be there, so the lists survive a configuration
        // change.
        c.recreate();
        idle();
        assertEquals(9, pages(c.get()).size());
    }

    @Test
    public void colourPickRecoloursAndTellsThePhone() throws Exception {
        phone(color(R.color.light_blue));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = c.get();
        // Page (0,1) is the colour page; its button starts ColorActivity for a result.
        tap(page(main, 0, 1));
        // Must follow the click directly, as cover() takes the newest intent started for a result.
        IntentForResult request = cover(c);
        assertEquals(ColorActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_COLOR, request.requestCode);

        // Starts the picker with the very intent the main screen sent.
        ColorActivity colors = Robolectric.buildActivity(ColorActivity.class, request.intent).setup().get();
        idle();
        WearableListView listView = colors.findViewById(R.id.listView);
        assertEquals(16, listView.getAdapter().getItemCount());
        assertEquals(asList("Red", "Pink", "Purple"), texts(listView).subList(0, 3));
        // Clicking a row picks its colour and finishes the picker, with the colour in the color
        // extra.
        row(listView, "Purple").performClick();
        assertTrue(colors.isFinishing());
        int purple = color(R.color.purple);
        assertEquals(purple, shadowOf(colors).getResultIntent().getIntExtra("color", 0));
        // Hands the picker's result back; the main screen then recolours its pager and its colour
        // button and sends /color/changed to the phone.
        back(c, request, colors);
        assertEquals(purple, background(main));
        // MULTIPLY tints the button image with the chosen colour.
        assertEquals(new PorterDuffColorFilter(purple, PorterDuff.Mode.MULTIPLY),
                ((CircledImageView) page(main, 0, 1).findViewById(R.id.button)).getDrawable().getColorFilter());
        assertEquals(purple, AppUtils.deserialize(last("/color/changed").getData()));
        // The saved colour changes as well, read back through AppPreferences from the shared
        // preferences.
        assertEquals(purple, AppPreferences.getInstance(app).getColor());
    }

    @Test
    public void listScreenPagesAndResults() throws Exception {
        phone(color(R.color.teal), groceries, chores);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Clicking the list page itself, not its button, opens the list screen for a result.
        page(main.get(), 0, 0).performClick();
        IntentForResult request = cover(main);
        assertEquals(MainActivity.REQUEST_LIST, request.requestCode);
        // A copy of the real request with an id that no list has; the list screen must finish at
        // once in create.
        Intent unknown = new Intent(request.intent).putExtra("id", "none");
        assertTrue(Robolectric.buildActivity(ListActivity.class, unknown).create().get().isFinishing());

        // The real request names the first list, Groceries, by its id.
        ActivityController<ListActivity> c = Robolectric.buildActivity(ListActivity.class, request.intent).setup();
        idle();
        // Recreated before any check, so every step below also covers a rebuilt screen.
        c.recreate();
        idle();
        ListActivity list = c.get();
        assertEquals(color(R.color.teal), background(list));
        // 1: Milk ticked, lists sent
        row((ViewGroup) page(list, 0, 0), "Milk").performClick();
        idle();
        // Ticking Milk moved it to the end, index 1 of the two rows, and the lists the watch sent
        // end up saved, where loadLists reads them.
        Item milk = AppPreferences.getInstance(app).loadLists().get(0).getItems().get(1);
        assertTrue(milk.getName().equals("Milk") && milk.isChecked());
        // 2: reminder on
        tap(page(list, 0, 1));
        // The reminder toggle sends the list id and "true" as a serialised String array, the form
        // the phone's /geofence handler reads.
        assertArrayEquals(new String[] {groceries.getId(), "true"},
                (String[]) AppUtils.deserialize(last("/geofence").getData()));
        assertEquals("Reminders on", confirmed());
        // The button text flips to offer the opposite action.
        assertEquals(asList("Turn reminder off"), texts(page(list, 0, 1)));
        // 4: open on phone
        tap(page(list, 0, 3));
        // Open on phone sends this list's id, where the main screen's button sends null.
        assertEquals(groceries.getId(), AppUtils.deserialize(last("/open_app").getData()));

        // leaving returns all lists, set by finish, when Android takes the result
        list.finish();
        // finish() itself sets RESULT_OK, so the result is there before back() hands it over.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The shadow keeps the result code and intent after destroy, and back() reads them from
        // there.
        c.pause().stop().destroy();
        back(main, request, list);
        // The main screen took the returned lists: Milk, now ticked, shows after Eggs.
        assertEquals(asList("Groceries", "Eggs", "Milk"), texts(page(main.get(), 0, 0)));

        // 3: delete, cancelled, then done
        page(main.get(), 0, 0).performClick();
        request = cover(main);
        list = Robolectric.buildActivity(ListActivity.class, request.intent).setup().get();
        idle();
        // Page (0,2) is the delete page; its button starts a delayed delete and the confirm view
        // cancels it, as the checks after each three-second wait show.
        View delete = page(list, 0, 2);
        View button = delete.findViewById(R.id.button);
        button.performClick();
        delete.findViewById(R.id.confirm).performClick();
        // Runs tasks posted within the next three seconds; a delete still pending would finish the
        // screen here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(list.isFinishing());
        // After the cancel the button can be used again and shows only its label.
        assertTrue(button.isEnabled());
        assertEquals(asList("Delete list"), texts(delete));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no cancel, the delayed delete finishes the screen and shows the Deleted!
        // confirmation.
        assertTrue(list.isFinishing());
        assertEquals("Deleted!", confirmed());
        back(main, request, list);
        // One list is left, so three pages.
        assertEquals(3, pages(main.get()).size());
        assertEquals(asList("Chores", "Dishes"), texts(page(main.get(), 0, 0)));
        // The saved JSON equals Gson's form of the untouched chores list, so the delete removed
        // Groceries and changed nothing else.
        assertEquals(new Gson().toJson(asList(chores)), prefs().getString("all_lists", ""));
    }

    @Test
    public void listenerOpensWatchAppOnlyForItsPath() {
        // Only the watch's own listener runs here, with no phone listener to answer.
        Robolectric.buildService(DataLayerListenerService.class).create();
        // /open_app is the phone's path; the watch's listener must start nothing for it.
        Wearable.MessageApi.sendMessage(null, "peer", "/open_app", null);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // /open_app_wearable, the path the phone's notification action sends, starts the watch's
        // main screen.
        Wearable.MessageApi.sendMessage(null, "peer", "/open_app_wearable", null);
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void centreColourRowGrowsAndShowsItsText() {
        ColorActivity colors = Robolectric.setupActivity(ColorActivity.class);
        idle();
        WearableListView listView = colors.findViewById(R.id.listView);
        // More than two rows are needed so that a centre row can be compared with the others.
        assertTrue(listView.getChildCount() > 2);
        int centred = checkCentred(listView);
        // Scrolling by two row heights brings another row to the centre, and that row must then be
        // the grown one.
        listView.scrollBy(0, listView.getChildAt(0).getHeight() * 2);
        idle();
        assertNotEquals(centred, checkCentred(listView));
    }

    @Test
    public void tapReordersItemsLikeThePhone() throws Exception {
        // Rows A, B, a blank row and C; C at index 3 is ticked.
        ItemList todo = list("Todo", "A", "B", "", "C");
        todo.getItems().get(3).setChecked(true);
        Intent intent = new Intent(app, ListActivity.class).putExtra("id", todo.getId())
                .putExtra("lists", new Gson().toJson(asList(chores, todo)));
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        idle();
        ViewGroup listView = (ViewGroup) page(list, 0, 0);
        listView.getChildAt(2).performClick(); // the blank row does nothing
        assertEquals("A B _ C+", order(listView));
        row(listView, "A").performClick(); // ticked: to the end
        idle();
        assertEquals("B _ C+ A+", order(listView));
        assertTrue(struck(row(listView, "A")));
        row(listView, "C").performClick(); // unticked: above the first checked or blank row
        idle();
        assertEquals("B C _ A+", order(listView));
        assertFalse(struck(row(listView, "C")));

        ItemList abc = list("Abc", "A", "B", "C");
        abc.getItems().get(2).setChecked(true);
        // The same intent with new extras starts a second screen on a list whose last row is
        // already ticked.
        intent.putExtra("id", abc.getId()).putExtra("lists", new Gson().toJson(asList(abc)));
        listView = (ViewGroup) page(Robolectric.buildActivity(ListActivity.class, intent).setup().get(), 0, 0);
        idle();
        row(listView, "A").performClick();
        idle();
        assertEquals("B C+ A+", order(listView));
        row(listView, "C").performClick(); // unticked before the other ticked ones: stays above them
        idle();
        assertEquals("B C A+", order(listView));
    }

    /**
     * Clears the blank row the ItemList constructor adds, so the list holds exactly the given rows
     * in order.
     */
    private static ItemList list(String name, String... names) {
        ItemList list = new ItemList();
        list.setName(name);
        list.getItems().clear();
        for (String n : names) {
            list.getItems().add(new Item(n));
        }
        return list;
    }

    /** The phone's saved colour and lists, its listener alive. */
    private void phone(int color, ItemList... lists) {
        // commit() writes at once, so the data is there before the screen or the service reads it;
        // the lists go in as Gson JSON under all_lists.
        prefs().edit().putInt("color", color)
                .putString("all_lists", new Gson().toJson(asList(lists))).commit();
        // Builds the phone's listener, so the watch's requests in this application get answered.
        Robolectric.buildService(com.teltalix.list.service.DataLayerListenerService.class).create();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private int color(int res) {
        // Resolves a colour resource to the ARGB int the screens paint with.
        return app.getResources().getColor(res);
    }

    private MessageEvent last(String path) {
        MessageEvent found = null;
        for (MessageEvent e : sent) {
            // Keeps overwriting, so the newest matching message wins.
            found = e.getPath().equals(path) ? e : found;
        }
        // Fails the test, naming the path, when no such message was sent.
        assertNotNull(path, found);
        return found;
    }

    /** The screen started for a result covers the main screen, which Android pauses and stops. */
    private static IntentForResult cover(ActivityController<MainActivity> main) {
        // Stops the main screen before reading the request, as Android does once the new screen
        // covers it.
        main.pause().stop();
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    /** Back to the main screen as Android returns: restart and start, the result, resume. */
    private static void back(ActivityController<MainActivity> main, IntentForResult request, Activity screen) {
        main.restart();
        // Delivers the covering screen's own result code and intent under the original request.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.resume();
        idle();
    }

    private String confirmed() {
        // Reads the text of the newest confirmation screen; this also empties the started-activity
        // queue.
        return lastStarted(ConfirmationActivity.class).getStringExtra(ConfirmationActivity.EXTRA_MESSAGE);
    }

    /** Empties Robolectric's queue of started activities, newest first. */
    private Intent lastStarted(Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Keeps only the first match, the newest, while the loop drains the rest; null when
            // none of that class was started.
            found = found == null && i.getComponent().getClassName().equals(type.getName()) ? i : found;
        }
        return found;
    }

    private static int background(Activity a) {
        // The pager's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) a.findViewById(R.id.pager).getBackground()).getColor();
    }

    /** The pages that the pager stand-in lays out, row by row: lines of page containers. */
    private static List<View> pages(Activity a) {
        List<View> out = new ArrayList<>();
        ViewGroup lines = (ViewGroup) pager(a).getChildAt(0);
        for (int i = 0; i < lines.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) lines.getChildAt(i);
            for (int j = 0; j < line.getChildCount(); j++) {
                // Each page container wraps the page view as its first child.
                out.add(((ViewGroup) line.getChildAt(j)).getChildAt(0));
            }
        }
        return out;
    }

    private static View page(Activity a, int row, int col) {
        // The index is row times that row's column count plus col, which holds while every row
        // above has as many columns: row 1, col 2 with 3 columns gives index 5.
        return pages(a).get(row * ((GridViewPager) pager(a)).getAdapter().getColumnCount(row) + col);
    }

    private static ViewGroup pager(Activity a) {
        return a.findViewById(R.id.pager);
    }

    private static void tap(View page) {
        // Clicks the page's button view, then runs what the click posted.
        page.findViewById(R.id.button).performClick();
        idle();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views and their children add nothing; a visible tree is read depth-first, each
        // non-empty TextView before its children.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Lays the list out tall enough that every row is a child, as on a full watch screen. */
    private static void showAll(ViewGroup listView) {
        // The width stays as laid out; the exact 2000-pixel height makes the list lay out views
        // for all rows the tests use.
        listView.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, listView.getWidth(), 2000);
    }

    private static View row(ViewGroup listView, String text) {
        showAll(listView);
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Returns the first row with the text anywhere inside it; null when no row shows it,
            // so a caller's click then throws NullPointerException.
            if (texts(listView.getChildAt(i)).contains(text)) {
                return listView.getChildAt(i);
            }
        }
        return null;
    }

    /** The rows as shown: name, + when ticked, _ for a blank row. */
    private static String order(ViewGroup listView) {
        StringBuilder out = new StringBuilder();
        showAll(listView);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkbox);
            // A row without a checkbox is the blank row; otherwise its first text is the name,
            // with + for a ticked box. For A, then B ticked, then a blank row, this gives " A B+
            // _" before trimming.
            out.append(box == null ? " _" : " " + texts(row).get(0) + (box.isChecked() ? "+" : ""));
        }
        return out.toString().trim();
    }

    private static boolean struck(View row) {
        // True when the item text is drawn with the strike-through flag.
        return (((TextView) row.findViewById(R.id.item)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** Only the centre row grows, with full text; returns its position. */
    private static int checkCentred(WearableListView listView) {
        View centred = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            // The offset of the row's centre from the list's centre: in a 400-pixel list, a row
            // from 150 to 250 gives (400 − 400)/2 = 0, and one from 0 to 100 gives |(100 − 400)/2|
            // = 150.
            int distance = Math.abs((row.getTop() + row.getBottom() - listView.getHeight()) / 2);
            // Strict less-than keeps the upper row when two rows tie.
            centred = distance < best ? row : centred;
            best = Math.min(best, distance);
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            // The centre row's circle is scaled to 1.6 and its text fully opaque; every other row
            // keeps scale 1 and half-transparent text.
            assertEquals(row == centred ? 1.6f : 1f, row.findViewById(R.id.circle).getScaleY(), 0);
            assertEquals(row == centred ? 1f : 0.5f, row.findViewById(R.id.text).getAlpha(), 0);
        }
        return listView.getChildAdapterPosition(centred);
    }
}
