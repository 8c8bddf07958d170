package com.dradavan.moonmunch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dradavan.moonmunch.standin.AndroidKeyStoreProvider;
import com.dradavan.moonmunch.standin.GoogleSignInProvider;
import com.dradavan.moonmunch.standin.NotificationServer;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;

/**
 * Android's and the web layer's part around the app: the device keystore, the sign-in provider in
 * place of the framework credential service, WorkManager, the notification server, and MainActivity.
 */
final class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationServer server;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Host() throws Exception {
        AndroidKeyStoreProvider.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = NotificationServer.start();
        MoonNotificationsPlugin.API = server.api();
        ServiceInfo provider = new ServiceInfo();
        provider.packageName = app.getPackageName();
        provider.name = GoogleSignInProvider.class.getName();
        provider.metaData = new Bundle();
        provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider.name);
        shadowOf(app.getPackageManager()).addOrUpdateService(provider);
        withoutCredentialService(app);
        // Until the user grants POST_NOTIFICATIONS, Android 13+ shows no notifications.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        controller.create();
        withoutCredentialService(activity);
        controller.start().postCreate(null).resume().visible();
    }

    private static void withoutCredentialService(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        ((ShadowContextImpl) Shadow.extract(context)).removeSystemService(Context.CREDENTIAL_SERVICE);
    }

    /** Starts a call as the web layer does without letting the main looper run, so it may still be open. */
    PluginCall open(String plugin, String method, JSObject options) {
        return activity.getBridge().call(plugin, method, options);
    }

    /** Calls a plugin method as the web layer does and lets the main looper run its callbacks. */
    PluginCall call(String plugin, String method, JSObject options) {
        PluginCall call = open(plugin, method, options);
        idle();
        return call;
    }

    /** The signed-in player's token, kept in MoonStorage as the web layer does. */
    void storeToken(String token) {
        resolved("MoonStorage", "set", new JSObject().put("key", "token").put("value", token));
    }

    JSObject resolved(String plugin, String method, JSObject options) {
        PluginCall call = call(plugin, method, options);
        if (call.getResolved() == null) {
            throw new AssertionError(plugin + "." + method + " did not resolve: " + call.getErrorCode()
                + " " + call.getErrorMessage());
        }
        return call.getResolved();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's answer to the notification permission: the system permission and the app switch. */
    void notificationsAllowed(boolean allowed) {
        if (allowed) shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(allowed);
    }

    /** Answers the permission dialog that the activity opened. */
    void answerPermissionRequest(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        notificationsAllowed(allow);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    List<WorkInfo> work(String uniqueName) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
    }

    /** Lets WorkManager run the unique periodic work now, as if its time and constraints had come. */
    WorkInfo runPeriodic(String uniqueName) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        WorkInfo info = work(uniqueName).get(0);
        driver.setAllConstraintsMet(info.getId());
        driver.setInitialDelayMet(info.getId());
        driver.setPeriodDelayMet(info.getId());
        return WorkManager.getInstance(app).getWorkInfoById(info.getId()).get();
    }

    @Override
    public void close() {
        server.close();
    }
}
