/*
 * Static event hub for the JavaFX UI that keeps a set of listeners for settings being saved and
 * one callback for changes to how skipped log lines are shown. Each notification is posted to the
 * FX application thread with Platform.runLater rather than run on the caller's thread.
 */
package com.peldenex.gui.events;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

public final class AppSettingsEvents {
    private AppSettingsEvents() {}

    /**
     * The insertion-ordered set keeps a callback that is registered twice only once and runs
     * callbacks in registration order. Access is not synchronized.
     */
    private static final Set<Runnable> settingsSavedCallbacks = new LinkedHashSet<>();

    public static void registerSettingsSavedCallback(Runnable callback) {
        if (callback != null) {
            settingsSavedCallbacks.add(callback);
        }
    }

    public static void unregisterSettingsSavedCallback(Runnable callback) {
        settingsSavedCallbacks.remove(callback);
    }

    public static void notifySettingsSaved() {
        // The loop walks a snapshot, so changes to the set during posting do not affect this
        // round. Registration skips null, which List.copyOf would reject.
        for (Runnable callback : List.copyOf(settingsSavedCallbacks)) {
            Platform.runLater(callback);
        }
    }

    /**
     * This slot holds only one listener: setting a new one replaces the previous one, and null
     * clears it.
     */
    private static Runnable skippedLogLineDisplayChangedCallback;

    public static void setSkippedLogLineDisplayChangedCallback(Runnable callback) {
        skippedLogLineDisplayChangedCallback = callback;
    }

    public static void notifySkippedLogLineDisplayChanged() {
        if (skippedLogLineDisplayChangedCallback != null) {
            Platform.runLater(skippedLogLineDisplayChangedCallback);
        }
    }
}
