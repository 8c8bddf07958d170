/*
 * Background WorkManager job that fetches the first page of notifications with the stored bearer
 * token and posts a single local notification summarizing unseen items. It reads the token under
 * MoonStoragePlugin.LOCK and runs the HTTP request without holding it. It then takes the lock
 * again and confirms the binding and token are unchanged before saving reminder settings and the
 * seen-id map to shared preferences. Rejected credentials clear state, server errors and rate
 * limits retry, and other non-200 responses fail.
 */
package com.dradavan.moonmunch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoonNotificationWorker extends Worker {
  public MoonNotificationWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override public Result doWork() {
    Context context = getApplicationContext();
    String bearer; HttpURLConnection connection = null;
    // The binding check and token read happen together under the shared lock, and the lock is
    // released before the slow network call.
    synchronized (MoonStoragePlugin.LOCK) {
      if (!MoonNotificationsPlugin.validBinding(context)) return Result.success();
      try {
        bearer = MoonStoragePlugin.readStored(context, "token");
      } catch (Exception error) {
        return Result.success();
      }
    }
    try {
      URL url = URI.create(MoonNotificationsPlugin.API + "/notifications?page=1").toURL();
      connection = (HttpURLConnection) url.openConnection();
      // With redirects off, a 3xx response reaches the status check below and ends in failure.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      connection.setRequestProperty("Authorization", "Bearer " + bearer);
      connection.setRequestProperty("Accept", "application/json");
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) {
        synchronized (MoonStoragePlugin.LOCK) {
          // State is cleared only if the stored token still equals the one sent, so a token saved
          // by a newer sign-in during the request is not wiped.
          if (bearer.equals(MoonStoragePlugin.readStored(context, "token")))
            MoonNotificationsPlugin.clearState(context);
        }
        return Result.success();
      }
      // For example, 503 or 429 returns retry, while 404 returns failure.
      if (status != 200) return status >= 500 || status == 429 ? Result.retry() : Result.failure();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // The 131,072-byte cap is checked before each write, so an oversized body fails without
          // buffering past the limit.
          if (data.size() + read > 128 * 1024) return Result.failure();
          data.write(buffer, 0, read);
        }
      }
      JSONObject payload = new JSONObject(data.toString(StandardCharsets.UTF_8.name()));
      JSONArray items = payload.getJSONArray("items");
      JSONObject preferences = payload.getJSONObject("preferences");
      synchronized (MoonStoragePlugin.LOCK) {
        // The work done outside the lock is discarded if the worker was stopped, the binding was
        // lost or the token changed meanwhile.
        if (isStopped() || !MoonNotificationsPlugin.validBinding(context)
            || !bearer.equals(MoonStoragePlugin.readStored(context, "token")))
          return Result.success();
        SharedPreferences state = MoonNotificationsPlugin.prefs(context);
        int hour = preferences.optInt("reminderHour", 18);
        if (hour < 0 || hour > 23) hour = 18;
        int oldHour = state.getInt("reminderHour", 18);
        boolean oldDaily = state.getBoolean("dailyReminder", false);
        if (!state.edit()
            .putBoolean("dailyReminder", preferences.optBoolean("dailyReminder", true))
            .putInt("reminderHour", hour).commit()) return Result.retry();
        // The second argument is true only when the hour or the daily flag differs from the stored
        // values.
        MoonNotificationsPlugin.scheduleDaily(context,
            hour != oldHour || preferences.optBoolean("dailyReminder", true) != oldDaily);
        // Returning here skips the final commit, so neither the pruned map nor new ids are saved.
        if (!preferences.optBoolean("inApp", true)
            || !MoonNotificationsPlugin.permitted(context, MoonNotificationsPlugin.CHANNEL))
          return Result.success();
        JSONObject seen = new JSONObject(state.getString("seen", "{}"));
        long nowMs = payload.getLong("serverNow");
        // With serverNow at 1,000,000,000,000, the horizon is 999,395,200,000, which is
        // 604,800,000 ms earlier.
        long horizon = nowMs - 7L * 24L * 60L * 60L * 1000L;
        // Forget seen ids older than one week of server time.
        for (Iterator<String> it = seen.keys(); it.hasNext();)
          if (seen.optLong(it.next()) < horizon) it.remove();
        JSONObject newest = null;
        int newCount = 0;
        // Only the first 50 items are checked, and newest keeps the first one that qualifies in
        // array order.
        for (int i = 0, n = Math.min(50, items.length()); i < n; i++) {
          JSONObject item = items.getJSONObject(i);
          String id = item.optString("id");
          String kind = item.optString("kind");
          if (!id.matches("[a-f0-9-]{36}")
              || !MoonNotificationsPlugin.destination(item.optString("destination"))
              || item.optLong("createdAt") < horizon
              || !item.isNull("readAt") || seen.has(id)) continue;
          if (kind.startsWith("global") && !preferences.optBoolean("challengeResults", true)) continue;
          if (kind.startsWith("rank") && !preferences.optBoolean("rankChanges", true)) continue;
          if (newest == null) newest = item;
          newCount++;
          // Each id is stored with its createdAt, so the pruning loop drops it a week later.
          seen.put(id, item.getLong("createdAt"));
        }
        if (newest != null) {
          // A single item uses its own text; three items give "3 challenge and ranking updates are
          // ready." Both are then cut to 120 and 400 characters.
          String title = newCount == 1 ? newest.optString("title", "Moon Munch") : "Moon Munch updates";
          String body = newCount == 1 ? newest.optString("body", "A challenge or ranking update is ready.")
              : newCount + " challenge and ranking updates are ready.";
          MoonNotificationsPlugin.show(context, false, title.length() > 120 ? title.substring(0, 120) : title,
              body.length() > 400 ? body.substring(0, 400) : body, newest.getString("destination"));
        }
        if (!state.edit().putString("seen", seen.toString()).commit()) return Result.retry();
      }
      return Result.success();
    } catch (SecurityException error) {
      return Result.success();
    } catch (Exception error) {
      // IO errors, JSON parse errors and missing required keys all lead to a retry.
      return Result.retry();
    } finally {
      // The connection is disconnected on every exit path, including the early returns inside the
      // try.
      if (connection != null) connection.disconnect();
    }
  }
}
