/*
 * Keeps the app's lists, theme color and flags in the default SharedPreferences, with list data
 * stored as Gson JSON under "all_lists". One instance is shared per process and is built on the
 * application context the first time getInstance is called. Most writers follow the write with
 * BackupManager.dataChanged so the backup agent picks up the change; setRateCounter does not.
 * loadItems reads a separate "items" key and can turn JSON that uses the keys "a" and "b" into
 * Item objects.
 */
package com.teltalix.list.service;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltalix.list.R;
import com.teltalix.list.model.Item;
import com.teltalix.list.model.ItemDeprecated;
import com.teltalix.list.model.ItemList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppPreferences {

    private static AppPreferences instance;

    private Context context;
    private SharedPreferences prefs;
    private BackupManager backupManager;

    private AppPreferences(Context c) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an activity or service.
        context = c.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        backupManager = new BackupManager(context);
    }

    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void saveLists(List<ItemList> lists) {
        Gson gson = new Gson();
        String listsString = gson.toJson(lists);
        // apply writes asynchronously, so this returns before the JSON is on disk.
        prefs.edit().putString("all_lists", listsString).apply();
        // Tells the backup system that preference data changed, so the next backup run includes
        // the new lists.
        backupManager.dataChanged();
    }

    public void saveColor(int color) {
        prefs.edit().putInt("color", color).apply();
        backupManager.dataChanged();
    }

    public void setGeofenceTutorialShown() {
        prefs.edit().putBoolean("geofence_tutorial", true).apply();
        backupManager.dataChanged();
    }

    public List<Item> loadItems() {
        String itemsString = prefs.getString("items", "");
        // The empty default means the key was never written; callers get a new empty list instead
        // of null.
        if (itemsString.equals("")) {
            return new ArrayList<>();
        } else {
            // The format is detected by substring, so any JSON containing "a": or "b": anywhere,
            // even inside item text, takes the conversion path.
            if (itemsString.contains("\"a\":") || itemsString.contains("\"b\":")) {
                // Items are the old kind, which need to be converted to the new Item object
                Type type = new TypeToken<List<ItemDeprecated>>() {
                }.getType();
                Gson gson = new Gson();
                List<ItemDeprecated> oldItems = gson.fromJson(itemsString, type);
                List<Item> newItems = new ArrayList<>();
                for (ItemDeprecated i : oldItems) {
                    // Text comes from "a" and the checked state from "b". The result is not saved
                    // back, so this conversion runs on every load.
                    Item temp = new Item(i.getName());
                    temp.setChecked(i.isChecked());
                    newItems.add(temp);
                }
                return newItems;
            } else {
                Type type = new TypeToken<List<Item>>() {
                }.getType();
                return new Gson().fromJson(itemsString, type);
            }
        }
    }

    public List<ItemList> loadLists() {
        String listsString = prefs.getString("all_lists", "");
        // An empty string means no lists have been saved yet; an empty list is returned.
        if (listsString.equals("")) {
            return new ArrayList<>();
        } else {
            Type type = new TypeToken<List<ItemList>>() {
            }.getType();
            return new Gson().fromJson(listsString, type);
        }
    }

    public int getColor() {
        // Falls back to the light_blue resource color until saveColor has stored a value.
        return prefs.getInt("color", context.getResources().getColor(R.color.light_blue));
    }

    public boolean isGeofenceTutorialShown() {
        return prefs.getBoolean("geofence_tutorial", false);
    }

    public boolean isRated() {
        return prefs.getBoolean("rate", false);
    }

    public int getRateCounter() {
        return prefs.getInt("rate_counter", 0);
    }

    public void setRateCounter(int num) {
        // Unlike the other setters, this write does not call dataChanged.
        prefs.edit().putInt("rate_counter", num).apply();
    }

    public void removePreference(String pref) {
        // Removing a key makes later reads return their defaults, for example false or 0.
        prefs.edit().remove(pref).apply();
        backupManager.dataChanged();
    }
}
