/*
 * Drives the home-screen widget. onUpdate builds one RemoteViews per widget id, binds its list to
 * WidgetService, and wires every tap to broadcast back to this same provider with a custom action.
 * onReceive dispatches on that action: it opens a tapped list, refreshes all widgets, opens the
 * main screen, or creates and saves a new empty list and then opens it. Lists are always read
 * fresh from AppPreferences, which is shared with WidgetService, so a row's position and the
 * stored order must agree at tap time.
 */
package com.teltalix.list.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.teltalix.list.R;
import com.teltalix.list.model.ItemList;
import com.teltalix.list.service.AppPreferences;
import com.teltalix.list.ui.MainActivity;

import java.util.List;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    private static final String TAG = "AppWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget instance gets its own RemoteViews built from scratch and is pushed at the
        // end of its iteration.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Encoding the intent, widget-id extra included, into its own data URI makes intents
            // for different ids unequal under Intent.filterEquals, which ignores extras; without
            // it the system could reuse one factory binding for every widget.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // The list rows come from the WidgetService factory that the system binds with this
            // intent.
            rv.setRemoteAdapter(R.id.widgetListView, intent);
            // Called before updateAppWidget so the colour indicator state goes out in the same
            // RemoteViews push.
            showColorIndicator(context, rv);

            // The empty view is displayed when the collection has no items
            rv.setEmptyView(R.id.widgetListView, R.id.widgetEmptyView);

            // Open List
            Intent clickIntent = new Intent(context, AppWidgetProvider.class);
            // Rows of a collection view cannot hold their own PendingIntents, so one template is
            // set here; each row's fill-in intent adds a "position" extra, which onReceive uses to
            // pick the list.
            clickIntent.setAction("com.teltalix.list.open_list");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's
            // extras; the three broadcasts differ in action, so they stay separate PendingIntents
            // despite sharing request code 0.
            PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.widgetListView, clickPI);


            // Open main list overview
            Intent mainIntent = new Intent(context, AppWidgetProvider.class);
            mainIntent.setAction("com.teltalix.list.main");
            mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            mainIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent mainPI = PendingIntent.getBroadcast(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping either the empty-state view or the app title goes through the
            // "com.teltalix.list.main" branch of onReceive.
            rv.setOnClickPendingIntent(R.id.widgetEmptyView, mainPI);
            rv.setOnClickPendingIntent(R.id.appTitle, mainPI);

            // New list button
            Intent newListIntent = new Intent(context, AppWidgetProvider.class);
            newListIntent.setAction("com.teltalix.list.new_list");
            newListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            newListIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent newPI = PendingIntent.getBroadcast(context, 0, newListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The new-list button is handled in onReceive by appending and saving an empty list
            // before opening it.
            rv.setOnClickPendingIntent(R.id.newList, newPI);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch on the custom actions; every broadcast, matched or not, still reaches
        // super.onReceive at the end, which handles the standard widget update actions.
        if (intent.getAction().equals("com.teltalix.list.open_list")) {
            // Lists are reloaded, not cached, and the position from the row's fill-in intent
            // indexes them; the default -1 or an index past the end, e.g. position 3 with only 3
            // lists stored, opens nothing.
            List<ItemList> itemLists = AppPreferences.getInstance(context).loadLists();
            int position = intent.getIntExtra("position", -1);
            if (position >= 0 && position < itemLists.size()) {
                ItemList itemList = itemLists.get(position);
                Intent i = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context here is a broadcast
                // receiver, not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // MainActivity is told which list to show by its id, not by its widget position.
                i.putExtra("list_id", itemList.getId());
                context.startActivity(i);
            }
        } else if (intent.getAction().equals("com.teltalix.list.refresh")) {
            // notifyAppWidgetViewDataChanged makes each factory reload its lists in
            // onDataSetChanged; the following onUpdate rebuilds the outer views so the colour
            // indicator matches the current preference.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, AppWidgetProvider.class);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.widgetListView);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
        } else if (intent.getAction().equals("com.teltalix.list.main")) {
            Intent main = new Intent(context, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        } else if (intent.getAction().equals("com.teltalix.list.new_list")) {
            // The new list is appended at the end and saved before MainActivity starts, so the
            // activity can look it up by the id read from the freshly built object.
            ItemList list = new ItemList();
            List<ItemList> itemLists = AppPreferences.getInstance(context).loadLists();
            itemLists.add(list);
            AppPreferences.getInstance(context).saveLists(itemLists);
            Intent main = new Intent(context, MainActivity.class);
            main.putExtra("list_id", list.getId());
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
        super.onReceive(context, intent);
    }

    /**
     * Shows the color indicator of the selected color
     */
    public void showColorIndicator(Context context, RemoteViews views) {
        // Hide all color indicators first
        views.setViewVisibility(R.id.red, View.GONE);
        views.setViewVisibility(R.id.pink, View.GONE);
        views.setViewVisibility(R.id.purple, View.GONE);
        views.setViewVisibility(R.id.darkPurple, View.GONE);
        views.setViewVisibility(R.id.darkBlue, View.GONE);
        views.setViewVisibility(R.id.blue, View.GONE);
        views.setViewVisibility(R.id.lightBlue, View.GONE);
        views.setViewVisibility(R.id.cyan, View.GONE);
        views.setViewVisibility(R.id.teal, View.GONE);
        views.setViewVisibility(R.id.green, View.GONE);
        views.setViewVisibility(R.id.lightGreen, View.GONE);
        views.setViewVisibility(R.id.lightOrange, View.GONE);
        views.setViewVisibility(R.id.orange, View.GONE);
        views.setViewVisibility(R.id.brown, View.GONE);
        views.setViewVisibility(R.id.gray, View.GONE);
        views.setViewVisibility(R.id.blueGray, View.GONE);

        // Because all sixteen indicators were hidden above, this chain leaves exactly one visible,
        // compared against each colour resource in turn.
        int color = AppPreferences.getInstance(context).getColor();
        if (color == context.getResources().getColor(R.color.red)) {
            views.setViewVisibility(R.id.red, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.pink)) {
            views.setViewVisibility(R.id.pink, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.purple)) {
            views.setViewVisibility(R.id.purple, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.dark_purple)) {
            views.setViewVisibility(R.id.darkPurple, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.dark_blue)) {
            views.setViewVisibility(R.id.darkBlue, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.blue)) {
            views.setViewVisibility(R.id.blue, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.light_blue)) {
            views.setViewVisibility(R.id.lightBlue, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.cyan)) {
            views.setViewVisibility(R.id.cyan, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.teal)) {
            views.setViewVisibility(R.id.teal, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.green)) {
            views.setViewVisibility(R.id.green, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.light_green)) {
            views.setViewVisibility(R.id.lightGreen, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.light_orange)) {
            views.setViewVisibility(R.id.lightOrange, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.orange)) {
            views.setViewVisibility(R.id.orange, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.brown)) {
            views.setViewVisibility(R.id.brown, View.VISIBLE);
        } else if (color == context.getResources().getColor(R.color.gray)) {
            views.setViewVisibility(R.id.gray, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.blueGray, View.VISIBLE);
        }
    }
}
