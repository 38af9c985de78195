/*
 * Base for the Robolectric tests. Before each test it starts a GameServer, points the notifier and
 * push URLs at it through system properties, registers a media provider, and launches MainActivity
 * through its full start-up. Its helpers then play Android's side: they answer pickers and
 * permission requests, read what Unity was sent from the log, and drain AsyncTasks.
 */
package com.alnolia.mahayodha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Launches the game's activity as Android does, beside the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * Created anew for every test by launch.
     */
    protected MainActivity activity;
    /**
     * Records each request it receives; next() hands them out in order and returns null once none
     * are left.
     */
    protected GameServer server;

    @Before
    public void launch() throws IOException {
        server = new GameServer();
        // Both properties are set before the activity is created, so the code that reads them sees
        // this server. In the notify URL, %s is where the query string goes.
        System.setProperty("install.notify.url", server.url("/it.php?%s"));
        System.setProperty("push.server.url", server.url(""));
        // Registered under MediaStore's authority before launch, so media-provider calls made
        // during a capture are answered.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        // setup runs create, start, postCreate, resume and visible, as a real launch does.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The device's media provider: Android has it scan a file:// capture output for apps that
     * target below 30, and it answers with the file's own uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return answer;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as created; the other methods answer nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void stopServer() {
        // Stopping the server after each test means the next launch starts with a fresh server and
        // no leftover requests.
        server.stop();
    }

    /** A network as the device lists it, by type and type name. */
    protected static NetworkInfo network(int type, String typeName, boolean connected) {
        // The network is marked available and connected as given, with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
        // newInstance sets no type name, so the name the device would list is written into the
        // private field by reflection.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /**
     * Android's part for a picker: a camera writes the picture where its capture intent asks, then
     * the result comes back to the activity. Returns the intent inside the chooser.
     */
    protected Intent answerPicker(Intent data, byte[] picture) throws IOException {
        // Takes the next started activity, which must be the picker's chooser; if nothing was
        // started this throws NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only a capture intent carries EXTRA_OUTPUT. When one does, picture must not be null,
        // because it is written out.
        Uri output = inner.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(picture);
            }
        }
        // The result is delivered for the chooser, the intent the picker started. For a camera
        // capture, data is normally null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        return inner;
    }

    /** Android's part for a fragment's permission request: the answer comes back through the activity. */
    protected void answerPermissionRequest(boolean granted) {
        // A fragment's permission request shows up here as a started activity that carries the
        // permission names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // Granting before the result arrives makes later permission checks agree with the
            // answer that is delivered.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Only one result is built, so the request is expected to name a single permission.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** What Unity was sent, each as "object.method(argument)". */
    protected static List<String> unitySent() {
        List<String> messages = new ArrayList<String>();
        // Each log line under UnityPlayer.TAG is one message that was sent to Unity, in the order
        // it was sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for the AsyncTasks started so far, then runs what they handed to the main thread. */
    protected static void finishAsyncTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of the ten-second wait is ignored, so a stuck task shows up later as a
        // missing request rather than failing here.
        done.await(10, TimeUnit.SECONDS);
        // Work the tasks posted back, such as onPostExecute, runs on the main looper, which only
        // runs when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
