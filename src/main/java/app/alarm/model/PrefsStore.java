/*
 * Reads and writes app settings and stopwatch state in the default SharedPreferences, with one
 * static method per key, so callers share state only through the stored values. The setters shown
 * here use apply(). The value is visible to the getters in memory at once, and the disk write
 * happens later. Several int setters go through TimeUtils.putInt instead. Each getter supplies its
 * own default for an absent key, so defaults differ from key to key. The lap list is stored as one
 * JSON string: saveLaps writes it, and loadLaps reads it back into a list the caller passes in.
 */
package app.alarm.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import app.util.TimeUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class PrefsStore {

    /**
     * Uses the application context, as isAlarmSoundEnabled does. The default preferences file is
     * named after the package, so any context of the app reaches the same file. If the key was
     * never written, reading gives true.
     */
    public static void setAlarmSoundEnabled(boolean enabled, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("com_sv_al_se_is_ki", enabled);
        editor.apply();
    }

    public static void setTimeStylePro(boolean timeStylePro, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("ct_time_style_pro", timeStylePro);
        editor.apply();
    }

    public static void setSortMethod(int sortMethod, Context context) {

        TimeUtils.putInt(context, "al_sort_method", sortMethod);
    }

    public static void setAppPosition(int position, Context context) {
        TimeUtils.putInt(context, "com_sv_app_pos", position);
    }

    public static void setLapCount(int lapCount, Context context) {

        TimeUtils.putInt(context, "sw_lap_count", lapCount);
    }

      /**
       * Writes only the total start time. saveStopwatchTimes writes this key too, together with
       * the three other stopwatch times.
       */
      public static void setTotalStartTime(long totalStartTime, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("sw_total_start_time", totalStartTime);
        editor.apply();
    }

    /**
     * The result is the long from getLong boxed into a Long, so it is never null. It is 0 when the
     * key is absent.
     */
    public static Long getTotalStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("sw_total_start_time", 0L);
    }

    /**
     * Stored as a long. getIntervalIndex reads it with getLong, and the default of 1 is used when
     * the key was never set.
     */
    public static void setIntervalIndex(long index, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("it_index", index);
        editor.apply();
    }

    public static void setStopwatchState(int state, Context context) {

        TimeUtils.putInt(context, "stopwatch_state", state);
    }

    public static void setServiceRunning(boolean running, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("sw_service_running", running);
        editor.apply();
    }

    /**
     * Reads the int that setStopwatchState stores under the same key, and gives 0 when the key is
     * absent.
     */
    public static int getStopwatchState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("stopwatch_state", 0);
    }

    public static int getCountdownTimerState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("countdown_timer_state", 0);
    }

    /**
     * This key and the next three getters' keys are written together by saveStopwatchTimes. Each
     * one reads as 0 before the first save.
     */
    public static long getSplitAccumulatedTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("sw_split_accumulated_time", 0L);
    }

    public static Long getSplitStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("sw_split_start_time", 0L);
    }

    public static long getIntervalIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("it_index", 1L);
    }

    public static long getTotalAccumulatedTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("sw_total_accumulated_time", 0L);
    }

      public static boolean isInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("it_is_interval", false);
    }

    /**
     * Appends to laps rather than replacing its contents, so calling this twice on the same list
     * duplicates every stored lap.
     */
    public static void loadLaps(ArrayList<LapRecord> laps, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = preferences.getString("com_sv_sw_lap_list", null);
        // The anonymous TypeToken subclass keeps the generic type ArrayList<LapRecord>, so Gson
        // builds LapRecord objects instead of generic maps.
        Type type = new TypeToken<ArrayList<LapRecord>>() {
        }.getType();
        // fromJson reads leniently, gives null for a null or empty string and for JSON null, and
        // throws when text follows the list.
        ArrayList<LapRecord> lapList = gson.fromJson(json, type);
        // A null result happens when nothing was stored, or when saveLaps was given null. In that
        // case laps is left unchanged.
        if (lapList != null) {
            laps.addAll(lapList);
        }
    }

    /**
     * Replaces the whole stored list on each call. A null list is stored as the JSON text null,
     * and loadLaps reads that back as null, so it adds no laps.
     */
    public static void saveLaps(ArrayList<LapRecord> laps, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json;
        if (laps == null) {
            JsonNull jsonNull = JsonNull.INSTANCE;
            StringWriter writer = new StringWriter();
            // Writing to a StringWriter does not fail in practice, but newJsonWriter and toJson
            // declare IOException. It is rethrown as the unchecked JsonIOException.
            try {
                gson.toJson(jsonNull, gson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        } else {
            // The raw runtime class of the list is passed. For example, one LapRecord(1, 1000,
            // 250) is written as [{"index":1,"startTime":1000,"accumulatedTime":250}] and read
            // back by loadLaps with the same field names.
            Class listClass = laps.getClass();
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(laps, listClass, gson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        }
        editor.putString("com_sv_sw_lap_list", json);
        editor.apply();
    }

    /**
     * All four stopwatch times go through one editor and one apply(). Getters therefore see either
     * all the old values or all the new ones, never a mix.
     */
    public static void saveStopwatchTimes(long splitAccumulatedTime, long totalAccumulatedTime, long totalStartTime, long splitStartTime, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("sw_split_accumulated_time", splitAccumulatedTime);
        editor.putLong("sw_total_accumulated_time", totalAccumulatedTime);
        editor.putLong("sw_total_start_time", totalStartTime);
        editor.putLong("sw_split_start_time", splitStartTime);
        editor.apply();
    }


    /**
     * Defaults to true when the key is absent.
     */
    public static boolean isAlarmClockTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("al_clock_time", true);
    }

    public static boolean isAlarmSoundEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("com_sv_al_se_is_ki", true);
    }

    public static int getSortMethod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("al_sort_method", 0);
    }

    /**
     * The lap count starts at 1 when nothing was stored. It is read back from the key that
     * setLapCount writes through TimeUtils.putInt.
     */
    public static int getLapCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sw_lap_count", 1);
    }

    public static int getQuotesCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("al_quotes_count", 0);
    }

    /**
     * The three custom preset getters each return 0 until their key has been stored.
     */
    public static int getPresetCustomOne(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ct_preset_custom_uno", 0);
    }

       public static int getPresetCustomTwo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ct_preset_custom_dos", 0);
    }

    public static int getPresetCustomThree(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ct_preset_custom_tres", 0);
    }

    /**
     * When the key is absent, the result is page 0.
     */
    public static int getDefaultPage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("gl_la_page", 0);
    }

    public static boolean isTimeStylePro(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ct_time_style_pro", true);
    }

    public static boolean isVolumeControl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sw_volume_control", false);
    }

    public static boolean isHapEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com_sv_hap", false);
    }

    public static boolean isDimSystemBars(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gl_dim_system_bars", false);
    }

  /**
   * The default value is 1, not 0, when the key is absent.
   */
  public static int getScreenResolution(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ph_sc_res", 1);
    }

    /**
     * When no name was stored, the asset path given here as the default is returned.
     */
    public static String getBuiltInImageName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("built_in_image_name", "wallpapers/_venice_coast.jpg");
    }
}
