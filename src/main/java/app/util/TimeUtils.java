/*
 * Stateless static helpers used across the app: splitting a duration into units, writing one
 * preference, starting a foreground service, building strings and reading a quote list.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.alarm.model.NameValue;

import java.util.ArrayList;

/**
 * Small static helpers shared by the screens, the services and the quote lists.
 */
public class TimeUtils {

    /** One unit of a duration: (value / unit) % mod, e.g. the minutes of a millisecond count. */
    public static long splitUnit(long value, long unit, long mod) {
        // Integer division drops the lower units first. For example, 3,725,000 ms with unit 60,000
        // and mod 60 gives 62 % 60 = 2 minutes. A unit of 0 throws ArithmeticException.
        return (value / unit) % mod;
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /** Sets the action on intent and starts service (the same Intent at every call) in the foreground. */
    public static void dispatchService(Intent intent, String action, Fragment fragment, Intent service) {
        intent.setAction(action);
        ContextCompat.startForegroundService(fragment.requireContext(), service);
    }

    public static StringBuilder wrap(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder buildUpdateQuery(String a, int v, String b, String c, String d) {
        // Appends in argument order, e.g. ("x", 5, "y", "z", "w") gives x5yzw.
        return new StringBuilder(a).append(v).append(b).append(c).append(d);
    }

    public static void addQuotes(String quote1, String author1, ArrayList<NameValue> list, String quote2, String author2) {
        list.add(new NameValue(quote1, author1));
        list.add(new NameValue(quote2, author2));
    }

    public static Object pickQuote(Integer index, int group, ArrayList<NameValue> list) {
        // Wraps index into the first group entries, e.g. index 7 with group 4 reads entry 3. A
        // null index throws on unboxing.
        return list.get(index % group);
    }
}
