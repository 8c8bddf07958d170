/*
 * Checks MoonNotifications against the NotificationServer that Host starts and the synchronous
 * test WorkManager. It covers permission status and requests, and configure binding a player and
 * its stored token to two unique periodic works, which clear and an explicit opt-out cancel. The
 * check work posts server items as notification 48101, the daily work posts a reminder as 48102,
 * and a tap opens a destination only for the current binding. Each test starts with notifications
 * switched off and no token; bind moves it to a signed-in, allowed and configured player.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MoonNotificationsTest extends HostedTest {
    /**
     * A lowercase UUID-shaped player id; its upper-case form is refused by configure.
     */
    private static final String PLAYER = MoonStorageTest.PLAYER;
    private NotificationManager notifications;

    @Before
    public void notificationManager() {
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    private JSObject status() {
        return host.resolved("MoonNotifications", "status", new JSObject());
    }

    /**
     * Uses call, so the looper has run; the call is returned so a test can read either the result
     * or the error.
     */
    private PluginCall configure(String playerId, int hour) {
        return host.call("MoonNotifications", "configure",
            new JSObject().put("playerId", playerId).put("reminderHour", hour));
    }

    /** A signed-in, bound player with notifications allowed, and the server's account for it. */
    private void bind(String token, JSONArray items) throws Exception {
        host.notificationsAllowed(true);
        host.storeToken(token);
        // The server's account for this token holds the items the check work reads and settings
        // with dailyReminder on at hour 9.
        host.server.account(token, items, new JSONObject().put("dailyReminder", true).put("reminderHour", 9));
        // Later steps of each test rely on this bind leaving notifications enabled.
        assertEquals(true, configure(PLAYER, 9).getResolved().opt("enabled"));
    }

    private static JSONObject item(String id, String title, String destination) throws Exception {
        return new JSONObject().put("id", id).put("kind", "global-result").put("title", title)
            .put("body", title + " body").put("destination", destination)
            .put("createdAt", System.currentTimeMillis());
    }

    /**
     * Puts n as eight hex digits in front of a fixed UUID-shaped tail, so id(1) gives
     * "00000001-0000-4000-8000-000000000000" and each n a distinct item id.
     */
    private static String id(int n) {
        return String.format("%08x-0000-4000-8000-000000000000", n);
    }

    private Notification posted(int id) {
        // Looks the notification up in the shadow manager by tag "moon-munch" and id; null when
        // none is posted.
        return shadowOf(notifications).getNotification("moon-munch", id);
    }

    /**
     * Each unique name here has one WorkInfo, so the first entry's state is the work's state.
     */
    private static WorkInfo.State state(List<WorkInfo> work) {
        return work.get(0).getState();
    }

    @Test
    public void statusOnAFreshInstall() {
        // On a fresh install: permission "prompt", eligible for the initial request, disabled, and
        // the default reminder hour 18.
        JSObject status = status();
        assertEquals("prompt", status.opt("permission"));
        assertEquals(true, status.opt("initialPermissionEligible"));
        assertEquals(false, status.opt("enabled"));
        assertEquals(18, status.opt("reminderHour"));
    }

    @Test
    public void explicitPermissionRequestOpensTheDialogAndAnswersWithTheNewStatus() {
        // open keeps the call pending while the dialog is shown; answerPermissionRequest grants,
        // delivers the results and idles, which settles the call with the new status.
        PluginCall request = host.open("MoonNotifications", "requestPermission",
            new JSObject().put("explicit", true));
        assertFalse(request.isSettled());
        host.answerPermissionRequest(true);
        assertEquals("granted", request.getResolved().opt("permission"));
        assertEquals(true, request.getResolved().opt("explicitDecision"));
    }

    @Test
    public void theInitialRequestIsMadeOnce() {
        PluginCall first = host.open("MoonNotifications", "requestPermission",
            new JSObject().put("initial", true));
        assertFalse(first.isSettled());
        host.answerPermissionRequest(false);
        assertEquals("denied", first.getResolved().opt("permission"));
        // Once the initial request has been answered, another initial request resolves at once
        // with initialPermissionEligible false instead of opening a dialog.
        PluginCall again = host.call("MoonNotifications", "requestPermission", new JSObject().put("initial", true));
        assertEquals(false, again.getResolved().opt("initialPermissionEligible"));
    }

    @Test
    public void configureEnablesAndSchedulesClearAndDisableCancel() throws Exception {
        bind("token-a", new JSONArray());
        assertEquals(WorkInfo.State.ENQUEUED, state(host.work(MoonNotificationsPlugin.CHECK_WORK)));
        assertEquals(WorkInfo.State.ENQUEUED, state(host.work(MoonNotificationsPlugin.DAILY_WORK)));
        assertEquals(true, status().opt("dailyReminder"));
        assertEquals(9, status().opt("reminderHour"));

        // clear disables notifications and cancels the check work.
        host.resolved("MoonNotifications", "clear", new JSObject());
        assertEquals(false, status().opt("enabled"));
        assertEquals(WorkInfo.State.CANCELLED, state(host.work(MoonNotificationsPlugin.CHECK_WORK)));

        assertEquals(true, configure(PLAYER, 9).getResolved().opt("enabled"));
        // An explicit opt-out reports both enabled and desiredEnabled false and cancels the daily
        // work.
        JSObject off = host.resolved("MoonNotifications", "configure",
            new JSObject().put("explicitDecision", true).put("enabled", false));
        assertEquals(false, off.opt("enabled"));
        assertEquals(false, off.opt("desiredEnabled"));
        assertEquals(WorkInfo.State.CANCELLED, state(host.work(MoonNotificationsPlugin.DAILY_WORK)));
        // A routine configure does not switch them back on.
        assertEquals(false, configure(PLAYER, 9).getResolved().opt("enabled"));
    }

    @Test
    public void configureRejectsBadInputAndAMissingToken() {
        host.notificationsAllowed(true);
        // With no stored token, configure fails with the Connect message. With a token, an
        // upper-case player id or an hour of 24 or -1 fails with the Reconnect message.
        assertEquals("Connect your account before enabling notifications.", configure(PLAYER, 9).getErrorMessage());
        host.storeToken("token-a");
        assertEquals("Reconnect your account before enabling notifications.",
            configure(PLAYER.toUpperCase(), 9).getErrorMessage());
        assertEquals("Reconnect your account before enabling notifications.", configure(PLAYER, 24).getErrorMessage());
        assertEquals("Reconnect your account before enabling notifications.", configure(PLAYER, -1).getErrorMessage());
    }

    @Test
    public void checkWorkPostsNewItemsOnce() throws Exception {
        JSONArray items = new JSONArray().put(item(id(1), "Challenge won", "global"));
        bind("token-a", items);
        // runPeriodic marks constraints and delays as met, so the check work runs once right away;
        // its one item's title becomes the notification's title.
        host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK);
        assertEquals("Challenge won", shadowOf(posted(48101)).getContentTitle());

        notifications.cancelAll();
        // Two new items produce one summary: the count in the text is 2, because the first item
        // was already posted.
        items.put(item(id(2), "Rank up", "rankings")).put(item(id(3), "Rank down", "rankings"));
        host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK);
        assertEquals("2 challenge and ranking updates are ready.", shadowOf(posted(48101)).getContentText());

        notifications.cancelAll();
        // With no new items nothing is posted, so each item is shown once.
        host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK);
        assertNull(posted(48101));
    }

    @Test
    public void checkWorkRetriesServerErrorsAndUnbindsOnUnauthorized() throws Exception {
        bind("token-a", new JSONArray().put(item(id(1), "Challenge won", "global")));
        // A 500 answer posts nothing and leaves a run attempt count of 1 after one run.
        host.server.outage(500);
        assertEquals(1, host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK).getRunAttemptCount());
        assertNull(posted(48101));
        // A 401 answer drops tokenHash from the plugin's preferences and cancels the check work.
        host.server.outage(401);
        host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK);
        assertFalse(MoonNotificationsPlugin.prefs(host.app).contains("tokenHash"));
        assertEquals(WorkInfo.State.CANCELLED, state(host.work(MoonNotificationsPlugin.CHECK_WORK)));
    }

    @Test
    public void dailyWorkRemindsOnceADayWhileWanted() throws Exception {
        bind("token-a", new JSONArray());
        // The first daily run posts the reminder; a second run right after posts nothing.
        host.runPeriodic(MoonNotificationsPlugin.DAILY_WORK);
        assertEquals("Your moon is ready", shadowOf(posted(48102)).getContentTitle());
        notifications.cancelAll();
        host.runPeriodic(MoonNotificationsPlugin.DAILY_WORK);
        assertNull(posted(48102));

        // commit writes at once, before the next run. Even without lastDaily, no reminder comes
        // with dailyReminder off.
        MoonNotificationsPlugin.prefs(host.app).edit().remove("lastDaily").putBoolean("dailyReminder", false).commit();
        host.runPeriodic(MoonNotificationsPlugin.DAILY_WORK);
        assertNull(posted(48102));
    }

    @Test
    public void tappingANotificationOpensItsDestinationForTheCurrentBindingOnly() throws Exception {
        bind("token-a", new JSONArray().put(item(id(1), "Rank up", "rankings")));
        host.runPeriodic(MoonNotificationsPlugin.CHECK_WORK);
        // The notification's content intent holds the tap intent, which the test replays as a
        // launch intent and as a new intent.
        Intent tap = shadowOf(posted(48101).contentIntent).getSavedIntent();

        host.activity.setIntent(new Intent(tap));
        JSObject pending = host.resolved("MoonNotifications", "getPendingOpen", new JSObject());
        assertEquals("rankings", pending.opt("destination"));
        assertEquals(PLAYER, pending.opt("playerId"));

        // The event is kept until the web layer listens.
        host.controller.newIntent(new Intent(tap));
        // The listener is added after newIntent and still gets "rankings", so the event was held
        // until then.
        List<Object> opened = new ArrayList<>();
        host.activity.getBridge().addListener("MoonNotifications", "notificationOpened",
            data -> opened.add(data.opt("destination")));
        assertEquals(List.of("rankings"), opened);

        // Rebinding with token-b, whose account has no items, makes the old tap stale: a new
        // intent sends no event, and getPendingOpen gives a null destination.
        host.storeToken("token-b");
        host.server.account("token-b", new JSONArray(), new JSONObject());
        configure(PLAYER, 9);
        host.controller.newIntent(new Intent(tap));
        host.activity.setIntent(new Intent(tap));
        assertEquals(JSONObject.NULL, host.resolved("MoonNotifications", "getPendingOpen", new JSObject()).opt("destination"));
        assertEquals(List.of("rankings"), opened);
    }
}
