/*
 * Wraps one private SharedPreferences file named app_shared_preferences behind typed getters and
 * setters. Instances come only from Companion.create, which opens the file and keeps a single
 * Editor. Each private put or remove helper writes through that editor and calls apply, so every
 * setter persists asynchronously on its own. Favorites are kept as one key per contact rather than
 * as a single list.
 */
package com.solnevel.ios13.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PreferenceStore() {
    }

    private static String prefsName = "app_shared_preferences";

    /**
     * Returns the stored int, or defValue when the key has never been written.
     */
    private final int getInt(String tag, int defValue) {
        SharedPreferences prefs2 = prefs;
        return prefs2 != null ? prefs2.getInt(tag, defValue) : 0;
    }

    /**
     * Writing and applying in one step leaves no pending edits on the shared editor between calls.
     */
    private final void putString(String tag, String value) {
        SharedPreferences.Editor editor2 = editor;
        if (editor2 != null) {
            editor2.putString(tag, value);
        }
        SharedPreferences.Editor editor3 = editor;
        if (editor3 != null) {
            editor3.apply();
        }
    }

    /**
     * Reading with "" as the default means an absent key and a stored empty value look the same to
     * callers.
     */
    private final String getString(String tag) {
        String string;
        SharedPreferences prefs2 = prefs;
        if (prefs2 == null || (string = prefs2.getString(tag, "")) == null) {
            string = "";
        }
        return string;
    }

    private final void putInt(String tag, int value) {
        SharedPreferences.Editor editor2 = editor;
        if (editor2 != null) {
            editor2.putInt(tag, value);
        }
        SharedPreferences.Editor editor3 = editor;
        if (editor3 != null) {
            editor3.apply();
        }
    }


    private final void remove(String tag) {
        SharedPreferences.Editor editor2 = editor;
        if (editor2 != null) {
            editor2.remove(tag);
        }
        SharedPreferences.Editor editor3 = editor;
        if (editor3 != null) {
            editor3.apply();
        }
    }


    public static final class Companion {
        private Companion() {
        }

        /**
         * The private constructor makes this the only way to get a store. prefs is assigned before
         * edit() is called, so the editor belongs to the same file.
         */
        public static final PreferenceStore create(Context context) {
            PreferenceStore store = new PreferenceStore();
            store.prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
            SharedPreferences preferences = store.prefs;
            store.editor = preferences != null ? preferences.edit() : null;
            return store;
        }
    }

    static {
        Companion = new Companion();
        prefsName = "app_shared_preferences";
    }

    public static final Companion Companion;

    public static final String getPrefsName() {
        return prefsName;
    }

    public final String getPath() {
        return getString("PATH");
    }

    public final void setPath(String path) {
        putString("PATH", path);
    }

    /**
     * The argument is the default returned when no index_task value is stored.
     */
    public final int getIndexTask(int indexTask) {
        return getInt("index_task", indexTask);
    }

    public final void setIndexTask(int indexTask) {
        putInt("index_task", indexTask);
    }

    public final String getBlockNumbers() {
        return getString("block");
    }

    public final void setBlockNumbers(String blockNumbers) {
        putString("block", blockNumbers);
    }

    // A contact is a favorite when a non-empty value is stored under its own key
    public final boolean isFavorite(String contactId) {
        return getString("tag_favorites" + contactId).length() > 0;
    }

    public final void addFavorite(String contactId) {
        putString("tag_favorites" + contactId, contactId);
    }

    public final void removeFavorite(String contactId) {
        remove("tag_favorites" + contactId);
    }

    public final int getDefaultSimSlot(){
        // -1 is returned until a slot has been saved.
        return getInt("default_sim_slot", -1);
    }

    public final void setDefaultSimSlot(int slot){
        putInt("default_sim_slot", slot);
    }


}
