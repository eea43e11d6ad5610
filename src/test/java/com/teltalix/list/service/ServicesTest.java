/*
 * Tests the phone app's background parts in one Robolectric application: its data-layer listener,
 * the geofence and notification-action services, the backup agent, and AppUtils' class-checked
 * reading. setUp seeds two saved lists and records in heard everything that would reach the watch,
 * message paths as strings and data items as DataMaps. A test sends a message with send() and
 * reads the reply with lastMap(). Saved state is read back through AppPreferences and the default
 * preferences, and refreshes() counts refresh broadcasts.
 */
package com.teltalix.list.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.teltalix.list.AppUtils;
import com.teltalix.list.R;
import com.teltalix.list.TestSupport;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.ui.MainActivity;
import com.teltalix.list.ui.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** What the watch would hear: message paths and data maps. */
    private final List<Object> heard = new ArrayList<>();
    private ItemList food, work;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the listeners below are the only ones on the bus.
        TestSupport.reset();
        Wearable.DataApi.addListener(null, events -> {
            // Each data item put through Wearable.DataApi is kept as its DataMap.
            for (DataEvent e : events) heard.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        });
        // Also hears the test's own messages from send(), so after a send heard starts with that
        // path.
        Wearable.MessageApi.addListener(null, m -> heard.add(m.getPath()));
        food = list("Food", "milk", "eggs");
        work = list("Work", "mail");
        // Saved as Gson JSON under all_lists, where AppPreferences and the listener read the
        // lists.
        prefs.edit().putString("all_lists", new Gson().toJson(Arrays.asList(food, work))).commit();
    }

    private static ItemList list(String name, String... items) {
        ItemList l = new ItemList();
        l.setName(name);
        // Removes the constructor's blank row.
        l.getItems().clear();
        for (String s : items) l.getItems().add(new Item(s));
        return l;
    }

    private List<ItemList> saved() {
        return AppPreferences.getInstance(app).loadLists();
    }

    private void send(String path, Object payload) throws Exception {
        // Clears heard first, so afterwards it holds only this message and any reply.
        heard.clear();
        // The payload goes as Java-serialised bytes, the form HandheldHelper sends; null stays
        // null.
        Wearable.MessageApi.sendMessage(null, "peer", path, payload == null ? null : AppUtils.serialize(payload));
        TestSupport.idle();
    }

    private long refreshes() {
        // Counts every refresh broadcast since the test began, since the shadow keeps them all.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.teltalix.list.refresh".equals(i.getAction())).count();
    }

    private DataMap lastMap() {
        // The reply's DataMap comes last, after the message path; if nothing answered, the last
        // entry is that path and the cast fails.
        return (DataMap) heard.get(heard.size() - 1);
    }

    @Test
    public void listenerSavesWatchChangesAndIgnoresUnknownPaths() throws Exception {
        Robolectric.buildService(DataLayerListenerService.class).create();
        PutDataMapRequest req = PutDataMapRequest.create("/items");
        // The watch's /items data item, built the way HandheldHelper.sendItems builds it, holding
        // Work and a new list but not Food.
        req.getDataMap().putByteArray("items_handheld", AppUtils.serialize(new ArrayList<>(Arrays.asList(work, list("New", "a")))));
        Wearable.DataApi.putDataItem(null, req.asPutDataRequest());
        TestSupport.idle();
        // The saved lists are replaced by the watch's, in the watch's order.
        assertEquals("Work", saved().get(0).getName());
        assertEquals("New", saved().get(1).getName());
        // The item update is followed by one refresh broadcast.
        assertEquals(1, refreshes());

        int red = app.getColor(R.color.red);
        send("/color/changed", red);
        assertEquals(red, prefs.getInt("color", 0));
        assertEquals(2, refreshes());
        // A payload that is not an Integer is logged as an error and leaves the colour as it was,
        // but a refresh is still broadcast.
        send("/color/changed", "not a colour");
        assertEquals(red, prefs.getInt("color", 0));
        assertEquals(3, refreshes());
        assertTrue(ShadowLog.getLogsForTag("DataLayerListenerService").stream().anyMatch(l -> l.type == Log.ERROR));

        // An unknown path gets no refresh, no reply, no screen and no change to the lists; heard
        // holds only the test's own message.
        send("/unknown", "x");
        assertEquals(3, refreshes());
        assertEquals(Arrays.asList("/unknown"), heard);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, saved().size());
    }

    @Test
    public void listenerOpensAppAndAnswersWatch() throws Exception {
        int teal = app.getColor(R.color.teal);
        // Committed before the service starts, so the replies below carry teal.
        prefs.edit().putInt("color", teal).commit();
        Robolectric.buildService(DataLayerListenerService.class).create();
        // The phone's main screen opens at the given list through the list_id extra.
        send("/open_app", work.getId());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(work.getId(), open.getStringExtra("list_id"));
        // With no payload, the main screen opens without a list_id extra.
        send("/open_app", null);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("list_id"));

        // /color alone returns a DataMap with the color int.
        send("/color", null);
        assertEquals(teal, lastMap().getInt("color"));
        // /items returns the saved lists, serialised under items_wearable.
        send("/items", null);
        assertEquals("Food", ((List<ItemList>) AppUtils.deserialize(lastMap().getByteArray("items_wearable"))).get(0).getName());
        // /data returns both in one DataMap.
        send("/data", null);
        assertEquals(teal, lastMap().getInt("color"));
        assertEquals(2, ((List<ItemList>) AppUtils.deserialize(lastMap().getByteArray("items_wearable"))).size());
    }

    @Test
    public void listenerSetsGeofenceFlag() throws Exception {
        Robolectric.buildService(DataLayerListenerService.class).create();
        // Turning the reminder on saves the flag, but no geofence is registered until a location
        // arrives.
        send("/geofence", new String[] {work.getId(), "true"});
        assertTrue(saved().get(1).isGeofenceActive());
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
        // A simulated GPS location lets the service register a fence under the list's id.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        TestSupport.idle();
        assertEquals(Arrays.asList(work.getId()), new ArrayList<>(GeofencingApi.getRegisteredGeofences().keySet()));

        String before = prefs.getString("all_lists", "");
        // An unknown id leaves the saved JSON exactly as it was, so nothing is rewritten.
        send("/geofence", new String[] {"no such id", "true"});
        assertEquals(before, prefs.getString("all_lists", ""));
        // Off clears the flag and removes the list's fence.
        send("/geofence", new String[] {work.getId(), "false"});
        assertFalse(saved().get(1).isGeofenceActive());
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
    }

    private void fire(int transition, int error) {
        // Carries the transition and food's id as the triggering id, the extras GeofencingEvent
        // reads.
        Intent intent = new Intent(app, GeofenceNotificationService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Arrays.asList(food.getId())));
        // -1 means no error extra at all.
        if (error != -1) intent.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error);
        // onHandleIntent is called directly after create, so the work runs on the test thread.
        Robolectric.buildService(GeofenceNotificationService.class, intent).create().get().onHandleIntent(intent);
        TestSupport.idle();
    }

    @Test
    public void geofenceExitClearsFlagAndNotifies() throws Exception {
        food.setGeofenceActive(true);
        work.setGeofenceActive(true);
        // Both lists are active with a fence each, registered directly, so only the service's
        // handling is under test.
        AppPreferences.getInstance(app).saveLists(Arrays.asList(food, work));
        List<Geofence> fences = new ArrayList<>();
        for (ItemList l : saved()) fences.add(new Geofence.Builder().setRequestId(l.getId()).build());
        LocationServices.GeofencingApi.addGeofences(null, fences, null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // First a transition other than exit, then an exit carrying an error code: neither may
        // clear a flag, drop a fence or post a notification, and the tag logs two lines across the
        // two calls.
        fire(1, -1);
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, 1000);
        assertTrue(saved().get(0).isGeofenceActive());
        assertEquals(2, GeofencingApi.getRegisteredGeofences().size());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(2, ShadowLog.getLogsForTag("GeofenceNotificationService").size());

        // A clean exit for food clears only food's flag and fence, and posts a notification.
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, -1);
        assertFalse(saved().get(0).isGeofenceActive());
        assertTrue(saved().get(1).isGeofenceActive());
        assertEquals(Arrays.asList(work.getId()), new ArrayList<>(GeofencingApi.getRegisteredGeofences().keySet()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The last of the content intent's intents is the one a tap opens: the phone's main screen
        // at food's list.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals(food.getId(), tap[tap.length - 1].getStringExtra("list_id"));
        // The wearable action runs NotificationActionService with the openApp action.
        NotificationCompat.Action check = new NotificationCompat.WearableExtender(n).getActions().get(0);
        assertEquals("Check list", check.getTitle());
        Intent action = shadowOf(check.getActionIntent()).getSavedIntent();
        assertEquals(NotificationActionService.class.getName(), action.getComponent().getClassName());
        assertEquals("openApp", action.getAction());
    }

    @Test
    public void checkListActionOpensWatchApp() {
        NotificationActionService service = Robolectric.buildService(NotificationActionService.class).create().get();
        // Any action other than openApp sends nothing.
        service.onHandleIntent(new Intent("other"));
        TestSupport.idle();
        assertTrue(heard.isEmpty());
        // openApp sends /open_app_wearable, the path the watch's listener opens its main screen
        // for.
        service.onHandleIntent(new Intent("openApp"));
        TestSupport.idle();
        assertEquals(Arrays.asList("/open_app_wearable"), heard);
    }

    @Test
    public void backupAgentBacksUpDefaultPreferences() throws Exception {
        // The manifest names BackupAgent as the app's backup agent.
        assertEquals(BackupAgent.class.getName(), app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName);
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        // The framework's backup runs natively, so the helper's file list is read from the agent.
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        // The helper registered as prefs backs up exactly one preferences file: the default one,
        // where the lists and the colour are saved.
        assertArrayEquals(new String[] {PreferenceManager.getDefaultSharedPreferencesName(app)}, files);
    }

    @Test
    public void testActivityOpensEmpty() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        // The content frame has no child views.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void deserializeReadsListsButRefusesOtherClasses() throws Exception {
        // A round trip keeps the rows and the ids.
        List<ItemList> lists = (List<ItemList>) AppUtils.deserialize(AppUtils.serialize(new ArrayList<>(Arrays.asList(food, work))));
        assertEquals("eggs", lists.get(0).getItems().get(1).getName());
        assertEquals(work.getId(), lists.get(1).getId());
        try {
            // A File inside the list must stop the read; the exception names the refused class.
            AppUtils.deserialize(AppUtils.serialize(new ArrayList<>(Arrays.asList(food, new File("x")))));
            fail();
        } catch (InvalidClassException expected) {
            assertEquals("java.io.File", expected.classname);
        }
    }
}
