package com.pridavo.lormerex.core.pref;

/**
 * Preferences shared across processes; no member is used yet.
 */
public class TraySharedPreference {
}
