/*
 * Drives MainActivity under Robolectric and checks each behaviour three ways: what the screen
 * shows, what is stored under the "all_lists" preference, and what is put on the wearable data
 * bus. Each test seeds lists as Gson JSON and launches the activity with start(). It then acts
 * through view clicks or dialog buttons and calls settle(), so queued work and animations finish
 * before it asserts. The data listener added in setUp collects every sent DataMap into sent, and
 * last() and watch() read the newest matching one. Rows are written and compared as text, with "+"
 * marking a checked item and "_" a blank name.
 */
package com.teltalix.list.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltalix.list.AppUtils;
import com.teltalix.list.HandheldHelper;
import com.teltalix.list.R;
import com.teltalix.list.TestSupport;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * prefs is the default shared preferences file, the same store the activity reads and writes,
     * so seed() and saved() see its data directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** What the watch side of the bus receives. */
    private final List<DataMap> sent = new ArrayList<>();
    /**
     * Both fields are replaced by every start(), so in tests that launch more than once, later
     * assertions act on the newest activity only.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The listener is registered with a null client and appends each event's DataMap to sent
        // in arrival order, which last() then scans from the end.
        Wearable.DataApi.addListener(null, events -> {
            for (DataEvent e : events) {
                sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
            }
        });
    }

    // ---- the phone screen ----

    @Test
    public void launchShowsCardsAndCountsTheLaunch() {
        // With lists saved, the grid shows with the add icon on the fab. The launch counter goes
        // from 0 to 1, and a first launch opens no dialog.
        seed(list("A", "a"), list("B", "b"));
        start(null);
        assertTrue(shows(R.id.allListsRecyclerView));
        assertNotNull(card(1));
        assertEquals(R.drawable.ic_action_add, fabIcon());
        assertEquals(1, prefs.getInt("rate_counter", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fabMakesTheFirstListThenNewListsAndOpensThem() {
        // With nothing saved, the empty layout and the list icon show. Each fab tap creates a list
        // and opens it with a single blank row, and tapping appTitle goes back to the grid, so two
        // taps leave two saved lists.
        start(null);
        assertTrue(shows(R.id.noListLayout));
        assertEquals(R.drawable.ic_action_list, fabIcon());
        click(R.id.fabButton);
        assertTrue(shows(R.id.oneListView));
        assertEquals("_", shown());
        click(R.id.appTitle);
        assertNotNull(card(0));
        click(R.id.fabButton);
        assertTrue(shows(R.id.oneListView));
        assertEquals("", text(R.id.title));
        assertEquals("_", shown());
        click(R.id.appTitle);
        assertEquals(2, saved().size());
    }

    @Test
    public void editTitleTypeAndDeleteAreSavedAndSent() throws Exception {
        // Trace from rows a,b: typing "bread" into row 1 gives a,bread,_ because typing adds a
        // blank row. Deleting row 0 then gives bread,_, and that result must reach the saved JSON
        // and the watch payload.
        ItemList l = list("Old", "a", "b");
        seed(l, list("Other", "z"));
        start(l.getId());
        ((EditText) v(R.id.title)).setText("Shop");
        type(1, "bread");
        // The delete button is checked with isShown only after the row's text field takes focus.
        row(0).findViewById(R.id.editText).requestFocus();
        View delete = row(0).findViewById(R.id.deleteButton);
        assertTrue(delete.isShown());
        delete.performClick();
        settle();
        assertEquals("bread,_", shown());
        // Checks that the deleted row's view has left the recycler, not only its adapter entry.
        assertOneChildPerItem(R.id.oneListRecyclerView);
        assertEquals("Shop", saved().get(0).getName());
        assertEquals("bread,_", names(saved().get(0)));
        assertEquals("bread,_", names(watch().get(0)));
        // Emptying "bread" also removes the blank row after it, so bread,_ becomes a single _.
        type(0, "");
        assertEquals("_", shown());
        assertOneChildPerItem(R.id.oneListRecyclerView);
    }

    @Test
    public void backSavesAndSendsSelectionBackAndPause() throws Exception {
        // Back from an open list saves and sends the edited title. A second back leaves the
        // selection mode that the long-press started.
        ItemList l = list("A", "a");
        seed(l, list("B", "b"));
        start(l.getId());
        ((EditText) v(R.id.title)).setText("AA");
        a.onBackPressed();
        settle();
        assertTrue(shows(R.id.allListsRecyclerView));
        assertEquals("AA", saved().get(0).getName());
        assertEquals("AA", watch().get(0).getName());
        card(0).performLongClick();
        assertTrue(shows(R.id.actionBarText));
        a.onBackPressed();
        settle();
        assertFalse(shows(R.id.actionBarText));
        // Clearing sent and the stored lists first proves that pause itself writes both lists and
        // sends them again; without this, the earlier back press would already satisfy the checks.
        sent.clear();
        prefs.edit().remove("all_lists").commit();
        controller.pause();
        settle();
        assertEquals(2, saved().size());
        assertEquals(2, watch().size());
        // get(0) is the first broadcast recorded in this test, and it must carry the refresh
        // action.
        assertEquals("com.teltalix.list.refresh",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void trashAsksThenDeletesAndTheLastOneRemovesItsGeofence() throws Exception {
        // Both lists start with their geofence flag on and a fence registered. Cancelling the
        // trash dialog keeps the list open, and confirming deletes it and removes its fence only.
        // Deleting the last list empties the fences and the watch payload and shows the empty
        // layout.
        ItemList l1 = list("A", "a"), l2 = list("B", "b");
        l1.setGeofenceActive(true);
        l2.setGeofenceActive(true);
        seed(l1, l2);
        for (ItemList l : Arrays.asList(l1, l2)) {
            // The request id is the list id; the assertions match registered fences to lists by
            // these keys.
            Geofence fence = new Geofence.Builder().setRequestId(l.getId()).build();
            LocationServices.GeofencingApi.addGeofences(null, Collections.singletonList(fence), null);
        }
        start(l1.getId());
        click(R.id.clearList);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shows(R.id.oneListView));
        click(R.id.clearList);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(R.id.allListsRecyclerView));
        assertEquals("B", watch().get(0).getName());
        assertEquals(1, watch().size());
        assertEquals(Collections.singleton(l2.getId()), GeofencingApi.getRegisteredGeofences().keySet());
        card(0).performClick();
        settle();
        click(R.id.clearList);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(R.id.noListLayout));
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
        assertTrue(watch().isEmpty());
    }

    @Test
    public void longPressSelectsTapsToggleDeleteAndUndo() throws Exception {
        // Long-press starts selection mode with a count and a black bar, and tapping another card
        // adds it. In this mode the donate view deletes the selected cards: with A and B selected,
        // only C stays saved and sent.
        seed(list("A", "a"), list("B", "b"), list("C", "c"));
        start(null);
        card(0).performLongClick();
        assertEquals("1 selected", text(R.id.actionBarText));
        assertEquals(Color.BLACK, barColor());
        card(1).performClick();
        assertEquals("2 selected", text(R.id.actionBarText));
        click(R.id.donate);
        assertEquals(1, saved().size());
        assertEquals("C", watch().get(0).getName());
        assertTrue(shows(R.id.undoSnackbar));
        assertEquals("2 lists deleted", text(R.id.undoText));
        assertOneChildPerItem(R.id.allListsRecyclerView);
        // Undo puts all three lists back and hides the snackbar.
        click(R.id.undoButton);
        assertEquals(3, saved().size());
        assertFalse(shows(R.id.undoSnackbar));
        assertOneChildPerItem(R.id.allListsRecyclerView);
        // A long-press then a tap on the same card unselects it, and selection mode ends once
        // nothing is selected.
        card(0).performLongClick();
        card(0).performClick();
        assertFalse(shows(R.id.actionBarText));
        card(0).performLongClick();
        click(R.id.donate);
        assertEquals(2, saved().size());
        assertOneChildPerItem(R.id.allListsRecyclerView);

        // A card selected, then scrolled off screen, is unselected too when selection mode ends
        ItemList[] many = new ItemList[30];
        // Thirty lists are enough that scrolling to the end leaves card 0 with no view, which
        // assertNull(card(0)) confirms.
        for (int i = 0; i < many.length; i++) {
            many[i] = list("L" + i, "x");
        }
        seed(many);
        start(null);
        card(0).performLongClick();
        RecyclerView grid = (RecyclerView) v(R.id.allListsRecyclerView);
        grid.scrollToPosition(many.length - 1);
        settle();
        assertNull(card(0));
        // Back ends selection mode while card 0 is off screen. Deleting only the last card then
        // leaves 29 saved, so card 0 was unselected too.
        a.onBackPressed();
        card(many.length - 1).performLongClick();
        click(R.id.donate);
        assertEquals(many.length - 1, saved().size());
    }

    @Test
    public void colourPickIsSavedAppliedAndSent() {
        // The colour dialog holds sixteen swatches and the first one yields R.color.red. The pick
        // is stored under "color", tints the bar and the fab icon, and is sent in a DataMap with a
        // "color" key.
        seed(list("A", "a"), list("B", "b"));
        start(null);
        click(R.id.changeColor);
        GridLayout swatches = (GridLayout) dialog().getView();
        assertEquals(16, swatches.getChildCount());
        swatches.getChildAt(0).performClick();
        settle();
        int red = a.getResources().getColor(R.color.red);
        assertEquals(red, prefs.getInt("color", 0));
        assertEquals(red, barColor());
        // The fab icon is tinted with a MULTIPLY filter of the picked colour, compared as an equal
        // filter object.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.MULTIPLY),
                ((ImageView) v(R.id.fabIcon)).getDrawable().getColorFilter());
        assertEquals(red, last("color").getInt("color"));
    }

    @Test
    public void fabTogglesTheReminderGeofence() throws Exception {
        // On an open list the fab opens the "Location reminders" dialog. No fence exists until
        // fix() supplies a location, after which the list's fence is registered and the flag is
        // saved and sent. Later taps switch the reminder off and on with a toast each.
        ItemList l = list("A", "a");
        seed(l, list("B", "b"));
        start(l.getId());
        click(R.id.fabButton);
        assertEquals("Location reminders", dialog().getTitle());
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
        fix();
        assertEquals(Collections.singleton(l.getId()), GeofencingApi.getRegisteredGeofences().keySet());
        assertTrue(saved().get(0).isGeofenceActive());
        assertTrue(watch().get(0).isGeofenceActive());
        click(R.id.fabButton);
        assertEquals("Reminder off", ShadowToast.getTextOfLatestToast());
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
        assertFalse(saved().get(0).isGeofenceActive());
        click(R.id.fabButton);
        assertEquals("Reminder on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donationIsUnpaidWithoutBillingAndAPurchaseIsConsumed() {
        // Makes AsyncTask work run at once on the calling thread. In the first round no billing
        // service is bound, so choosing item 2 ends in the "Error" dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(null);
        click(R.id.donate);
        ShadowAlertDialog choices = dialog();
        assertEquals(7, choices.getItems().length);
        choices.clickOnItem(2);
        settle();
        assertEquals("Error", dialog().getTitle());

        // Binds the test's Billing stub for the billing bind intent, so the second launch reaches
        // getBuyIntent and later consumePurchase.
        Billing billing = new Billing();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), billing);
        start(null);
        click(R.id.donate);
        dialog().clickOnItem(2);
        settle();
        assertEquals("five_dollars", billing.sku);
        // The buy intent is launched as an intent sender with request code 3. The result below is
        // delivered with that same code so that the activity handles it.
        assertEquals(3, shadowOf(a).getLastIntentSenderRequest().requestCode);
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"tok\"}");
        // The purchase data is JSON whose purchaseToken must reach consumePurchase unchanged
        // before the thank-you message shows.
        shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, result);
        settle();
        assertEquals("tok", billing.token);
        assertEquals("Thank you for your donation!", dialog().getMessage());
    }

    @Test
    public void listIdOpensThatListAndAnUnknownIdShowsGridOrEmpty() {
        // A known list_id opens that list with its rows, checked state included.
        ItemList l1 = list("A", "a"), l2 = list("B", "b", "+c");
        seed(l1, l2);
        start(l2.getId());
        assertTrue(shows(R.id.oneListView));
        assertEquals("B", text(R.id.title));
        assertEquals("b,+c", shown());
        // An unknown id falls back to the grid when lists exist.
        start("unknown");
        assertTrue(shows(R.id.allListsRecyclerView));
        assertFalse(shows(R.id.oneListView));
        // With no lists stored, an unknown id shows the empty layout instead.
        prefs.edit().remove("all_lists").commit();
        start("unknown");
        assertTrue(shows(R.id.noListLayout));
    }

    @Test
    public void watchListsColourDataAndGeofence() throws Exception {
        // A client connected with the Wearable API plays the watch. Lists it sends replace all
        // saved lists, so only W remains and card 1 has no view.
        seed(list("A", "a"), list("B", "b"));
        start(null);
        GoogleApiClient w = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        w.connect();
        settle();
        ItemList l = list("W", "w");
        HandheldHelper.sendItems(w, new ArrayList<>(Collections.singletonList(l)));
        settle();
        assertEquals("W", saved().get(0).getName());
        assertEquals(1, saved().size());
        assertNull(card(1));
        int red = a.getResources().getColor(R.color.red);
        // The colour change is announced and then messaged on "/color/changed". Only after that
        // are the stored colour and the bar checked.
        HandheldHelper.colorThemeChanged(red, w);
        Wearable.MessageApi.sendMessage(w, "peer", "/color/changed", new byte[] {1});
        settle();
        assertEquals(red, prefs.getInt("color", 0));
        assertEquals(red, barColor());
        // A data request is answered with a DataMap holding both the colour and the serialized
        // lists.
        HandheldHelper.getData(w);
        settle();
        DataMap data = last("color");
        assertEquals(red, data.getInt("color"));
        assertEquals("W", ((List<ItemList>) AppUtils.deserialize(data.getByteArray("items_wearable"))).get(0).getName());
        // A geofence request for an unknown id registers nothing; only l's request leads to a
        // fence once a fix arrives, and "false" removes it again.
        HandheldHelper.sendGeofenceData(w, new String[] {"unknown", "true"});
        HandheldHelper.sendGeofenceData(w, new String[] {l.getId(), "true"});
        settle();
        fix();
        assertEquals(Collections.singleton(l.getId()), GeofencingApi.getRegisteredGeofences().keySet());
        assertTrue(saved().get(0).isGeofenceActive());
        HandheldHelper.sendGeofenceData(w, new String[] {l.getId(), "false"});
        settle();
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
        assertFalse(saved().get(0).isGeofenceActive());
        // An empty list from the watch clears every saved list and shows the empty layout.
        HandheldHelper.sendItems(w, new ArrayList<ItemList>());
        settle();
        assertTrue(shows(R.id.noListLayout));
        assertTrue(saved().isEmpty());

        // Play services calls a live listener on its own thread: the shown lists change on the UI
        // thread only
        List<DataEvent> events = new ArrayList<>();
        // This second listener keeps the raw DataEvents from the next send, so the same event can
        // be replayed into the fragment below.
        Wearable.DataApi.addListener(null, buffer -> buffer.forEach(events::add));
        HandheldHelper.sendItems(w, new ArrayList<>(Collections.singletonList(l)));
        settle();
        seed(list("A", "a"), list("B", "b"));
        start(null);
        // onDataChanged runs on a plain thread, with a DataEventBuffer built by reflection from
        // the captured event.
        Thread binder = new Thread(() -> a.fragment.onDataChanged(ReflectionHelpers.callConstructor(
                DataEventBuffer.class, ReflectionHelpers.ClassParameter.from(DataEvent.class, events.get(0)))));
        binder.start();
        binder.join();
        RecyclerView grid = (RecyclerView) v(R.id.allListsRecyclerView);
        // After the thread has finished, the grid still shows two lists. Only settle(), which runs
        // the main looper, applies the change, so the update is posted to the UI thread rather
        // than applied on the caller's thread.
        assertEquals(2, grid.getAdapter().getItemCount());
        settle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("W", saved().get(0).getName());
    }

    @Test
    public void tenthLaunchPromptsAndYesOpensTheDonationChoices() {
        // Starting at 9, this launch raises the counter to 10 and shows the Donate prompt. Yes
        // opens the choices, where item 2 reads "$5 USD".
        prefs.edit().putInt("rate_counter", 9).commit();
        start(null);
        assertEquals(10, prefs.getInt("rate_counter", 0));
        assertEquals("Donate", dialog().getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("$5 USD", dialog().getItems()[2]);
    }

    // ---- the list rules beneath it ----

    @Test
    public void tickMovesToTheEndAndUntickAboveTheFirstCheckedOrBlankRow() {
        // Trace from +a,+b,_: unticking row 0 keeps a above the first checked row, giving a,+b,_.
        // Ticking a moves it to the end, giving +b,_,+a, and unticking it there puts it above +b,
        // giving a,+b,_ again. Unticking b then gives a,b,_.
        ItemList l = list(null, "+a", "+b", "");
        seed(l);
        start(l.getId());
        check(0);
        assertEquals("a,+b,_", names(saved().get(0)));
        check(0);
        assertEquals("+b,_,+a", names(saved().get(0)));
        check(2);
        assertEquals("a,+b,_", names(saved().get(0)));
        check(1);
        assertEquals("a,b,_", names(saved().get(0)));
        assertEquals("a,b,_", shown());
    }

    @Test
    public void typingAddsOneBlankRowAndEmptyingRemovesTheNextBlank() {
        // Editing a row that already has a blank row below adds no row, so a,bbb,_ keeps three
        // rows.
        ItemList l = list(null, "a", "b");
        seed(l);
        start(l.getId());
        type(1, "bb");
        assertEquals("a,bb,_", shown());
        type(1, "bbb");
        assertEquals("a,bbb,_", shown());
        // Emptying row 1 also removes the blank row after it, leaving a,_. Ticking a gives _,+a,
        // and typing "n" into the blank gives n,_,+a, with the new blank row placed before the
        // checked item.
        type(1, "");
        assertEquals("a,_", shown());
        check(0);
        type(0, "n");
        assertEquals("n,_,+a", shown());
    }

    @Test
    public void cardShowsTitleFourItemsCheckStateEllipsisAndReminder() {
        // full has a blank title and five items; part has a blank item between x and +y.
        ItemList full = list(" ", "a", "+b", "c", "d", "e"), part = list("T", "x", "", "+y");
        full.setGeofenceActive(true);
        seed(full, part);
        start(null);
        View c = card(0);
        // A title of only a space is not shown on the card.
        assertFalse(shows(c, R.id.title));
        assertEquals("a,+b,c,d", preview(c));
        TextView b = (TextView) c.findViewById(R.id.textView2), first = (TextView) c.findViewById(R.id.textView1);
        assertEquals(Color.LTGRAY, b.getCurrentTextColor());
        // A checked preview line is light grey and struck through; an unchecked line is white with
        // no strike.
        assertTrue((b.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Color.WHITE, first.getCurrentTextColor());
        assertEquals(0, first.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertTrue(shows(c, R.id.ellipsis));
        assertTrue(shows(c, R.id.geofenceActiveIcon));
        c = card(1);
        assertEquals("T", text(c, R.id.title));
        assertEquals("x,+y", preview(c));
        // part has three items, the blank one among them, and shows only x and +y with no
        // ellipsis. full shows four of its five items plus the ellipsis.
        assertFalse(shows(c, R.id.ellipsis));
        assertFalse(shows(c, R.id.geofenceActiveIcon));
    }

    @Test
    public void bothOldItemsFormatsMigrateIntoOneListAndTheKeyIsRemoved() {
        // A lone "items" key holds a list in the form with short keys a and b. It is added as a
        // new list after the existing ones, and the key is removed.
        seed(list("Old", "x"));
        prefs.edit().putString("items", "[{\"a\":\"milk\",\"b\":true},{\"a\":\"eggs\",\"b\":false}]").commit();
        start(null);
        assertEquals(2, saved().size());
        assertEquals("+milk,eggs", names(saved().get(1)));
        assertFalse(prefs.contains("items"));
        // The second form uses name and checked; items without checked come in unchecked, and the
        // new list again goes last.
        prefs.edit().putString("items", "[{\"name\":\"tea\",\"checked\":true},{\"name\":\"jam\"},{\"name\":\"b\"}]").commit();
        start(null);
        assertEquals(3, saved().size());
        assertEquals("+tea,jam,b", names(saved().get(2)));
        assertFalse(prefs.contains("items"));
    }

    // ---- helpers ----

    /** The test's own billing service: hands out a buy intent and records the consumed token. */
    static class Billing extends IInAppBillingService.Stub {
        /**
         * Both stay null until the activity calls the matching method, and the donation test
         * asserts on both.
         */
        String sku;
        String token;

        @Override
        public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            Bundle b = new Bundle();
            // Response code 0 with an immutable PendingIntent is what leads the activity on to
            // launch the purchase flow checked in the donation test.
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public int consumePurchase(int version, String pkg, String token) {
            // Returning 0 here is followed by the thank-you dialog in the donation test.
            this.token = token;
            return 0;
        }
    }

    /** "+" before a name marks a checked item; "_" stands for a blank one (in names, shown, preview). */
    private static ItemList list(String name, String... items) {
        // name may be null, as in the list-rule tests; a new ItemList has its own id, which seed
        // stores and the tests use as list_id.
        ItemList l = new ItemList();
        l.setName(name);
        List<Item> list = new ArrayList<>();
        for (String s : items) {
            // replace strips every "+" in the string, not only a leading one, while startsWith
            // alone decides the checked flag.
            Item item = new Item(s.replace("+", ""));
            item.setChecked(s.startsWith("+"));
            list.add(item);
        }
        l.setItems(list);
        return l;
    }

    private void seed(ItemList... lists) {
        // Overwrites all stored lists with exactly these, in order; commit writes synchronously,
        // so the next start() reads them.
        prefs.edit().putString("all_lists", new Gson().toJson(Arrays.asList(lists))).commit();
    }

    private List<ItemList> saved() {
        // The "[]" default makes a removed key read as an empty list, and each call parses afresh,
        // so it always reflects the latest save.
        return new Gson().fromJson(prefs.getString("all_lists", "[]"), new TypeToken<List<ItemList>>() {}.getType());
    }

    private DataMap last(String key) {
        // Scans newest first; returns null when no sent map has the key.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).containsKey(key)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private List<ItemList> watch() throws Exception {
        // The wearable payload is a byte array that AppUtils turns back into the list of lists.
        return (List<ItemList>) AppUtils.deserialize(last("items_wearable").getByteArray("items_wearable"));
    }

    private void start(String listId) {
        // The list_id extra is set even when listId is null; start("unknown") exercises the
        // fallback.
        Intent intent = new Intent(app, MainActivity.class).putExtra("list_id", listId);
        // setup() takes the new activity through create, start and resume before the test
        // continues.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = controller.get();
        settle();
    }

    /** Runs the main looper, frames and animations included. */
    private void settle() {
        TestSupport.idle();
        // Advancing the paused main looper by one second also runs tasks posted with delays up to
        // that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private boolean shows(int id) {
        // Reads the view's own visibility flag, not its parents', and needs the id to exist in the
        // activity.
        return v(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Removed rows and cards leave the screen: one child view per item. */
    private void assertOneChildPerItem(int recyclerId) {
        RecyclerView recycler = (RecyclerView) v(recyclerId);
        // Holds only while every item fits on screen, because off-screen items have no child view.
        assertEquals(recycler.getAdapter().getItemCount(), recycler.getChildCount());
    }

    private int barColor() {
        // Assumes the action bar background is a ColorDrawable.
        return ((ColorDrawable) v(R.id.actionBar).getBackground()).getColor();
    }

    private static ShadowAlertDialog dialog() {
        // Wraps the latest dialog shown in this test, which can be an older one if the last action
        // opened none.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void press(int button) {
        // Settles after the click so the work the dialog button starts finishes before the next
        // assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private void click(int id) {
        v(id).performClick();
        settle();
    }

    private void fix() {
        // Feeds one GPS-provider location through the shadow LocationManager; the reminder tests
        // register a fence only after this.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    private int fabIcon() {
        // Gives the resource id the fab drawable was created from, compared with R.drawable
        // constants.
        return shadowOf(((ImageView) v(R.id.fabIcon)).getDrawable()).getCreatedFromResId();
    }

    private View card(int position) {
        // Returns null for a position with no laid-out view, either off screen or past the end.
        return ((RecyclerView) v(R.id.allListsRecyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private View row(int position) {
        return ((RecyclerView) v(R.id.oneListRecyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private void check(int position) {
        // A checkbox click reorders and saves the list, which settle lets finish before names() or
        // shown() is read.
        row(position).findViewById(R.id.checkbox).performClick();
        settle();
    }

    private void type(int position, String text) {
        ((EditText) row(position).findViewById(R.id.editText)).setText(text);
        settle();
    }

    private static String fmt(boolean checked, CharSequence name) {
        // Example: a checked blank item gives "+_", and an unchecked "milk" gives "milk".
        return (checked ? "+" : "") + (name.length() == 0 ? "_" : name);
    }

    /** The rows of the open list as shown. */
    private String shown() {
        List<String> rows = new ArrayList<>();
        // Calls row(i) for each item, so it works only for lists whose rows are all laid out.
        for (int i = 0; i < ((RecyclerView) v(R.id.oneListRecyclerView)).getAdapter().getItemCount(); i++) {
            rows.add(fmt(((CheckBox) row(i).findViewById(R.id.checkbox)).isChecked(), text(row(i), R.id.editText)));
        }
        return String.join(",", rows);
    }

    private static String names(ItemList l) {
        List<String> rows = new ArrayList<>();
        for (Item item : l.getItems()) {
            rows.add(fmt(item.isChecked(), item.getName()));
        }
        return String.join(",", rows);
    }

    /** The shown item rows of a card. */
    private static String preview(View card) {
        int[] boxIds = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4};
        int[] textIds = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A preview line counts only when its container is visible, so hidden slots such as
            // part's blank item are skipped.
            if (((View) card.findViewById(boxIds[i]).getParent()).getVisibility() == View.VISIBLE) {
                rows.add(fmt(((CheckBox) card.findViewById(boxIds[i])).isChecked(), text(card, textIds[i])));
            }
        }
        return String.join(",", rows);
    }
}
