package com.brivotix.android.library;

/**
 * Base of the apps' preference helpers, which keep their settings in static methods.
 */
public class PreferenceHelper {
}
