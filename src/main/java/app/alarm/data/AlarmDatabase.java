package app.alarm.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the countdown timer (table ct_ta, row 1), the interval timers (it_ta)
 * and the alarms. Callers that take getWritableDatabase() close it themselves.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alarm_timer_pro.db";
    private static final int DATABASE_VERSION = 1;

    private static AlarmDatabase instance;
    private final Context appContext;

    private AlarmDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /** The one instance for the running application. */
    public static synchronized AlarmDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AlarmDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // --- ct_ta schema (countdown timer) ---
        // --- it_ta schema (interval timers) ---
        // --- alarms schema ---
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //*********************************************************************************************
    // ct_ta: the countdown timer
    //*********************************************************************************************

    //*********************************************************************************************
    // it_ta: the interval timers
    //*********************************************************************************************

    //*********************************************************************************************
    // The alarms
    //*********************************************************************************************
}
