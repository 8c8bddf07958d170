/*
 * Posts the daily reminder each time WorkManager runs the periodic request from
 * MoonNotificationsPlugin.scheduleDaily.
 */
package com.dradavan.moonmunch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

public class MoonReminderWorker extends Worker {
    public MoonReminderWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        // Holding the shared lock keeps preference reads and writes consistent with the plugin.
        synchronized (MoonStoragePlugin.LOCK) {
            try {
                final SharedPreferences state = MoonNotificationsPlugin.prefs(context);
                // Conditions that no longer hold end the run as success, so WorkManager does not
                // retry it.
                if (isStopped()
                        || !MoonNotificationsPlugin.validBinding(context)
                        || !state.getBoolean("dailyReminder", false)
                        || !MoonNotificationsPlugin.permitted(context,
                                MoonNotificationsPlugin.DAILY_CHANNEL)) {
                    return Result.success();
                }
                // At most one reminder per calendar day.
                final Calendar now = Calendar.getInstance();
                // Year and day of year joined by a dash give a key that changes once per local
                // day.
                final String date = now.get(Calendar.YEAR) + "-" + now.get(Calendar.DAY_OF_YEAR);
                if (date.equals(state.getString("lastDaily", ""))) return Result.success();
                MoonNotificationsPlugin.show(context, true, "Your moon is ready",
                        "A new sky, a little crunch. Come play Moon Munch.", "home");
                // A failed write of the day key asks WorkManager to retry.
                return state.edit().putString("lastDaily", date).commit()
                        ? Result.success() : Result.retry();
            } catch (SecurityException ignored) {
                return Result.success();
            } catch (Exception error) {
                return Result.retry();
            }
        }
    }
}
