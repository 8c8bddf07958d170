/*
 * Bridges the web layer's notification settings to Android. JavaScript calls status,
 * requestPermission, configure, clear and getPendingOpen, which read and write one
 * SharedPreferences file while holding MoonStoragePlugin.LOCK. Static helpers let the background
 * workers reuse the same checks. A binding ties delivery to a player id and the SHA-256 of the
 * stored token, and validBinding wipes it and cancels scheduled work once the token stops
 * matching. configure enqueues a network check every 15 minutes and a daily reminder through
 * WorkManager. show posts notifications whose tap intent carries a destination and the token hash,
 * and consume verifies both before the app navigates.
 */
package com.dradavan.moonmunch;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registered with Capacitor as MoonNotifications; the "notifications" alias maps to
 * POST_NOTIFICATIONS, and getPermissionState and requestPermissionForAlias look it up by that
 * alias.
 */
@CapacitorPlugin(
        name = "MoonNotifications",
        permissions = @Permission(
                alias = "notifications",
                strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class MoonNotificationsPlugin extends Plugin {
    // Name of the private preferences file that holds every key this plugin and the reminder
    // worker read.
    static final String PREFS = "moon_munch_notifications_v1";
    // Intent extra keys set by show and stripped by consume; OWNER carries the token hash the
    // notification was built for.
    static final String OWNER = "moon_munch_notification_owner";
    static final String DESTINATION = "moon_munch_notification_destination";
    // Channel ids are checked one by one in permitted, so the user can block updates and reminders
    // separately.
    static final String CHANNEL = "moon_munch_updates_v1";
    static final String DAILY_CHANNEL = "moon_munch_reminders_v1";
    // Unique work names let repeated enqueues with KEEP avoid duplicates, and let cancelDelivery
    // cancel by name.
    static final String DAILY_WORK = "moon-munch-daily-reminder-v1";
    static final String CHECK_WORK = "moon-munch-notification-checks-v1";
    // The one setting for the server's address: not final, so a run can point it at another host.
    static String API = "https://api.games-studio.example/moon-munch/api";
    // Set just before the system prompt and cleared in afterPermission or on failure; while true,
    // canAskPermission returns false so a second prompt cannot start.
    private boolean permissionInFlight;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Lowercase hex SHA-256, always 64 characters; a byte of -1 formats as "ff" because %02x
    // treats a Byte as unsigned. The checked exception comes from MessageDigest.getInstance.
    static String hash(String value) throws Exception {
        final byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                value.getBytes(StandardCharsets.UTF_8));
        final StringBuilder output = new StringBuilder();
        for (byte item : bytes) output.append(String.format("%02x", item));
        return output.toString();
    }

    // False when the app's notifications are off. Before Android O there are no channels, so
    // app-level consent is enough, and a channel that does not exist yet also counts as allowed.
    static boolean permitted(Context context, String channel) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        final NotificationChannel existing = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channel);
        return existing == null
                || existing.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // Migrates older stored state: a fresh install defaults to enabled, existing
    // state keeps its previous "enabled" flag and counts as an explicit decision.
    static void initializePreference(Context context) {
        synchronized (MoonStoragePlugin.LOCK) {
            final SharedPreferences state = prefs(context);
            // desiredEnabled is written only by this migration or by later user choices, so its
            // presence means the migration already ran.
            if (state.contains("desiredEnabled")) return;
            // Any stored key marks an older install. A fresh install gives desiredEnabled true and
            // explicitDecision false. Older state with enabled false gives desiredEnabled false
            // and explicitDecision true.
            final boolean preexisting = !state.getAll().isEmpty();
            final boolean preserved = !preexisting
                    || state.getBoolean("enabled", false);
            // automaticPermissionAttempted inherits askedPermission, so a prompt shown under the
            // old scheme is not repeated automatically.
            if (!state.edit()
                    .putBoolean("desiredEnabled", preserved)
                    .putBoolean("explicitDecision", preexisting)
                    .putBoolean("automaticPermissionAttempted",
                            state.getBoolean("askedPermission", false))
                    .commit()) {
                // commit reports write failure as false; throwing lets each caller's catch reject
                // the JavaScript call.
                throw new IllegalStateException();
            }
        }
    }

    // Removes both scheduled workers and any posted notifications, using the same tag and ids that
    // show uses.
    static void cancelDelivery(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(CHECK_WORK);
        WorkManager.getInstance(context).cancelUniqueWork(DAILY_WORK);
        NotificationManagerCompat.from(context).cancel("moon-munch", 48101);
        NotificationManagerCompat.from(context).cancel("moon-munch", 48102);
    }

    // Wipes the binding (enabled, playerId, tokenHash, dailyReminder, reminderHour, lastDaily) but
    // carries over the four permission and preference keys.
    static void clearState(Context context) {
        synchronized (MoonStoragePlugin.LOCK) {
            // Migrating first ensures the four carried values are the migrated ones, not defaults.
            initializePreference(context);
            final SharedPreferences state = prefs(context);
            final boolean asked = state.getBoolean("askedPermission", false);
            final boolean desired = state.getBoolean("desiredEnabled", true);
            final boolean explicit = state.getBoolean("explicitDecision", false);
            final boolean automatic =
                    state.getBoolean("automaticPermissionAttempted", false);
            // SharedPreferences applies clear before any puts in the same editor, so the re-added
            // keys survive the commit.
            if (!state.edit()
                    .clear()
                    .putBoolean("askedPermission", asked)
                    .putBoolean("desiredEnabled", desired)
                    .putBoolean("explicitDecision", explicit)
                    .putBoolean("automaticPermissionAttempted", automatic)
                    .commit()) {
                throw new IllegalStateException();
            }
            cancelDelivery(context);
        }
    }

    // Notifications stay bound only while the stored token matches the one they were enabled with.
    static boolean validBinding(Context context) {
        synchronized (MoonStoragePlugin.LOCK) {
            initializePreference(context);
            final SharedPreferences state = prefs(context);
            // enabled holds the app-level permission as it was at configure time; the user's wish
            // and that permission must both be true.
            if (!state.getBoolean("desiredEnabled", true)
                    || !state.getBoolean("enabled", false)) {
                return false;
            }
            // A missing token, a read error or a hash failure all fall through to clearState.
            try {
                final String token = MoonStoragePlugin.readStored(context, "token");
                if (token != null && hash(token).equals(state.getString("tokenHash", ""))) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            // A stale or missing token unbinds immediately, which also cancels workers and posted
            // notifications.
            clearState(context);
            return false;
        }
    }

    // Re-creating an existing channel id updates its name and description but keeps the importance
    // the user chose.
    private void channels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager manager =
                getContext().getSystemService(NotificationManager.class);
        final NotificationChannel updates = new NotificationChannel(
                CHANNEL, "Moon Munch updates", NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription("Your challenge results and ranking updates");
        manager.createNotificationChannel(updates);
        final NotificationChannel reminders = new NotificationChannel(
                DAILY_CHANNEL, "Moon Munch daily reminder",
                NotificationManager.IMPORTANCE_DEFAULT);
        reminders.setDescription("Your optional daily reminder to play");
        manager.createNotificationChannel(reminders);
    }

    // Android 13 and later only, and never while a prompt is in flight; GRANTED and DENIED end
    // here.
    private boolean canAskPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || permissionInFlight) return false;
        final PermissionState current = getPermissionState("notifications");
        if (current == PermissionState.GRANTED || current == PermissionState.DENIED) {
            return false;
        }
        // Never asked and in plain PROMPT allows the first request. Otherwise the rationale flag
        // decides: after one denial it is true, so one more request is allowed; after a second
        // denial it is false.
        if (current == PermissionState.PROMPT
                && !prefs(getContext()).getBoolean("askedPermission", false)) {
            return true;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.POST_NOTIFICATIONS);
    }

    // All the conditions for the single automatic prompt: the user has not opted out or decided,
    // nothing was attempted before, and the system still shows a plain prompt.
    private boolean initialPermissionEligible() {
        final SharedPreferences state = prefs(getContext());
        return state.getBoolean("desiredEnabled", true)
                && !state.getBoolean("explicitDecision", false)
                && !state.getBoolean("automaticPermissionAttempted", false)
                && !state.getBoolean("askedPermission", false)
                && getPermissionState("notifications") == PermissionState.PROMPT
                && canAskPermission();
    }

    private JSObject statusData() {
        synchronized (MoonStoragePlugin.LOCK) {
            final boolean bound = validBinding(getContext());
            final SharedPreferences state = prefs(getContext());
            final boolean appEnabled =
                    NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            final PermissionState current = getPermissionState("notifications");
            // "prompt" only on Android 13 and later, never asked, and not denied or in rationale;
            // otherwise "denied". On Android 12 with notifications off there is no runtime prompt,
            // so the result is "denied".
            final String permission = appEnabled ? "granted"
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && !state.getBoolean("askedPermission", false)
                            && current != PermissionState.DENIED
                            && current != PermissionState.PROMPT_WITH_RATIONALE ? "prompt" : "denied";
            final JSObject out = new JSObject();
            out.put("permission", permission);
            out.put("desiredEnabled", state.getBoolean("desiredEnabled", true));
            out.put("explicitDecision", state.getBoolean("explicitDecision", false));
            out.put("automaticPermissionAttempted",
                    state.getBoolean("automaticPermissionAttempted", false));
            // Both ask flags are forced false once notifications are already on.
            out.put("canAskPermission", !appEnabled && canAskPermission());
            out.put("initialPermissionEligible",
                    !appEnabled && initialPermissionEligible());
            // Reported enabled only when the binding holds and the updates channel is not blocked;
            // dailyReminder also needs its own channel.
            out.put("enabled", bound && permitted(getContext(), CHANNEL));
            out.put("dailyReminder",
                    bound
                    && state.getBoolean("dailyReminder", false)
                            && permitted(getContext(), DAILY_CHANNEL));
            // 18 is the default hour, the same default configure and scheduleDaily use.
            out.put("reminderHour", state.getInt("reminderHour", 18));
            return out;
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            call.resolve(statusData());
        } catch (Exception error) {
            call.reject("Notification settings could not be read. Try again.");
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        synchronized (MoonStoragePlugin.LOCK) {
            try {
                initializePreference(getContext());
                final boolean initial = call.getBoolean("initial", false);
                final boolean explicit = call.getBoolean("explicit", false);
                // An explicit user action skips the automatic-eligibility rules, but both paths
                // still need canAskPermission.
                if ((explicit || (initial && initialPermissionEligible())) && canAskPermission()) {
                    // The flags are committed before the dialog, so even if the process dies
                    // mid-prompt, no automatic request follows.
                    final SharedPreferences.Editor state = prefs(getContext()).edit()
                            .putBoolean("askedPermission", true)
                            .putBoolean("automaticPermissionAttempted", true);
                    // An explicit request also records the user's wish to receive notifications.
                    if (explicit) {
                        state.putBoolean("desiredEnabled", true)
                                .putBoolean("explicitDecision", true);
                    }
                    if (!state.commit()) {
                        throw new IllegalStateException();
                    }
                    // Channels exist before the prompt so the settings screen can show them.
                    channels();
                    // Set before the request, so a call arriving while the dialog is open gets
                    // status instead of a second prompt.
                    permissionInFlight = true;
                    // Capacitor runs afterPermission, by its method name, with this same call once
                    // the user answers.
                    requestPermissionForAlias("notifications", call, "afterPermission");
                } else {
                    // Otherwise it resolves the current status and shows no prompt.
                    call.resolve(statusData());
                }
            } catch (Exception error) {
                // Resets the flag here too, or an exception after it was set would block every
                // later request.
                permissionInFlight = false;
                call.reject("Notification permission could not be requested. Try again in Settings.");
            }
        }
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        synchronized (MoonStoragePlugin.LOCK) {
            // Cleared first, so a failing status read cannot leave later requests blocked.
            permissionInFlight = false;
            try {
                call.resolve(statusData());
            } catch (Exception error) {
                call.reject("Notification settings could not be read. Try again.");
            }
        }
    }

    @PluginMethod
    public void configure(PluginCall call) {
        synchronized (MoonStoragePlugin.LOCK) {
            try {
                initializePreference(getContext());
                final SharedPreferences before = prefs(getContext());
                // Only a caller-marked explicit decision overrides the stored wish; otherwise the
                // stored desiredEnabled decides.
                final boolean explicit = call.getBoolean("explicitDecision", false);
                final boolean enabled = explicit
                        ? call.getBoolean("enabled", false)
                        : before.getBoolean("desiredEnabled", true);
                if (explicit
                        && !before.edit()
                                .putBoolean("desiredEnabled", enabled)
                                .putBoolean("explicitDecision", true)
                                .commit()) {
                    throw new IllegalStateException();
                }
                // Disabling wipes the binding and returns status, which then reports enabled
                // false.
                if (!enabled) {
                    clearState(getContext());
                    call.resolve(statusData());
                    return;
                }
                final String playerId = call.getString("playerId", "");
                final int reminderHour = call.getInt("reminderHour", 18);
                // playerId must be 36 characters of lowercase hex or dashes (UUID shape), and the
                // hour must be 0 to 23.
                if (!playerId.matches("[a-f0-9-]{36}")
                        || reminderHour < 0 || reminderHour > 23) {
                    call.reject("Reconnect your account before enabling notifications.");
                    return;
                }
                final String token = MoonStoragePlugin.readStored(getContext(), "token");
                if (token == null) {
                    call.reject("Connect your account before enabling notifications.");
                    return;
                }
                channels();
                final String newHash = hash(token);
                // A different player or token drops the old binding and its scheduled work before
                // the new values are written.
                final boolean reset = !playerId.equals(before.getString("playerId", ""))
                        || !newHash.equals(before.getString("tokenHash", ""));
                final boolean hourChanged =
                        reminderHour != before.getInt("reminderHour", 18);
                if (reset) clearState(getContext());
                final boolean permission =
                        NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
                // enabled stores the app-level permission that validBinding later requires;
                // dailyReminder defaults to true when the caller omits it.
                if (!prefs(getContext()).edit()
                        .putBoolean("enabled", permission)
                        .putString("playerId", playerId)
                        .putString("tokenHash", newHash)
                        .putBoolean("dailyReminder", call.getBoolean("dailyReminder", true))
                        .putInt("reminderHour", reminderHour).commit()) {
                    throw new IllegalStateException();
                }
                // Without permission the binding is stored but nothing is scheduled.
                if (!permission) {
                    cancelDelivery(getContext());
                    call.resolve(statusData());
                    return;
                }
                final Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build();
                // 15 minutes is WorkManager's minimum periodic interval; KEEP leaves an
                // already-running schedule in place.
                final PeriodicWorkRequest checks = new PeriodicWorkRequest
                        .Builder(MoonNotificationWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES).build();
                WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                        CHECK_WORK, ExistingPeriodicWorkPolicy.KEEP, checks);
                // The daily request is replaced only when the binding or the hour changed;
                // otherwise the existing schedule is kept.
                scheduleDaily(getContext(), reset || hourChanged);
                call.resolve(statusData());
            } catch (Exception error) {
                call.reject("Notification settings could not be saved. Try again.");
            }
        }
    }

    static void scheduleDaily(Context context, boolean update) {
        // Any failed precondition removes the pending reminder instead of scheduling one.
        if (!validBinding(context) || !prefs(context).getBoolean("dailyReminder", false)
                || !permitted(context, DAILY_CHANNEL)) {
            WorkManager.getInstance(context).cancelUniqueWork(DAILY_WORK);
            return;
        }
        // Targets today at the stored hour. With hour 18, at 17:00 the delay is 1 hour; at 19:30
        // the 18:00 time has passed, so it moves to tomorrow and the delay is 22.5 hours.
        final Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, prefs(context).getInt("reminderHour", 18));
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        final PeriodicWorkRequest request = new PeriodicWorkRequest
                .Builder(MoonReminderWorker.class, 24, TimeUnit.HOURS)
                .setInitialDelay(next.getTimeInMillis() - System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS).build();
        // CANCEL_AND_REENQUEUE applies the new delay; KEEP leaves an existing request and its
        // timing as it is.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(DAILY_WORK,
                update ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
                        : ExistingPeriodicWorkPolicy.KEEP,
                request);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            clearState(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject("Notifications could not be cleared. Try again.");
        }
    }

    // Only these four destinations are accepted; a null value fails every comparison.
    static boolean destination(String value) {
        return "global".equals(value)
                || "rankings".equals(value)
                || "road".equals(value)
                || "home".equals(value);
    }

    // Reads and strips the notification extras; only accepts them if they belong to the current binding.
    private String consume(Intent intent) {
        synchronized (MoonStoragePlugin.LOCK) {
            if (intent == null) return null;
            final String value = intent.getStringExtra(DESTINATION);
            final String owner = intent.getStringExtra(OWNER);
            // The extras are removed before validation, so the same intent is never acted on
            // twice, for example by getPendingOpen after handleOnNewIntent.
            intent.removeExtra(DESTINATION);
            intent.removeExtra(OWNER);
            // The owner must equal the current tokenHash, so a notification built for an earlier
            // binding opens nothing.
            return validBinding(getContext())
                    && prefs(getContext()).getString("tokenHash", "").equals(owner)
                    && destination(value) ? value : null;
        }
    }

    // Reads the activity's launch intent for a cold start from a notification; both fields are
    // JSON null when nothing valid is pending.
    @PluginMethod
    public void getPendingOpen(PluginCall call) {
        synchronized (MoonStoragePlugin.LOCK) {
            final JSObject out = new JSObject();
            final String value = consume(getActivity().getIntent());
            out.put("destination", value == null ? JSONObject.NULL : value);
            out.put("playerId", value == null ? JSONObject.NULL
                    : prefs(getContext()).getString("playerId", ""));
            call.resolve(out);
        }
    }

    // With SINGLE_TOP a tap while MainActivity is running arrives here; the retain flag keeps the
    // event for listeners that register later.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        synchronized (MoonStoragePlugin.LOCK) {
            final String value = consume(intent);
            if (value != null) {
                final JSObject out = new JSObject();
                out.put("destination", value);
                out.put("playerId", prefs(getContext()).getString("playerId", ""));
                notifyListeners("notificationOpened", out, true);
            }
        }
    }

    static void show(Context context, boolean daily, String title, String body,
            String destination) {
        final String channel = daily ? DAILY_CHANNEL : CHANNEL;
        // Binding and channel are checked again when posting, since they can change after the work
        // was scheduled.
        if (!validBinding(context) || !permitted(context, channel)) return;
        // The id is also the PendingIntent request code, so each kind has one slot, and a newer
        // notification and its extras replace the earlier one.
        final int id = daily ? 48102 : 48101;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // request code; CLEAR_TOP with SINGLE_TOP reuses a running MainActivity.
        final PendingIntent intent = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class)
                        .putExtra(DESTINATION, destination)
                        .putExtra(OWNER, prefs(context).getString("tokenHash", ""))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Private visibility hides the content on a secure lock screen; setOnlyAlertOnce keeps a
        // replaced notification from sounding again.
        final NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_moon)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(daily ? NotificationCompat.CATEGORY_REMINDER
                        : NotificationCompat.CATEGORY_SOCIAL);
        NotificationManagerCompat.from(context).notify("moon-munch", id, notification.build());
    }
}
