/*
 * Tests MainActivity under Robolectric through the clients it installs on its WebView.
 * shouldInterceptRequest serves the local origin's pages and data, shouldOverrideUrlLoading
 * handles the /native, /legacy and /share commands, and the WebChromeClient handles the page's
 * permission requests. Answers come back as JavaScript run on the WebView, which lastScript reads
 * from the shadow after idling the main looper. lastEvent parses the detail JSON of the vdd-native
 * CustomEvent. Each test starts from a fresh activity that holds the microphone permission, and
 * clips are checked as files in recordings-v5 under the files directory.
 */
package nl.cyvetra.vandaagdedag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What MainActivity and NativeAudio do, through the clients that the activity gives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host of the local origin. request() puts it in front of any path that starts with "/".
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Opening of every native event script. lastEvent strips it, and the three closing characters,
     * to reach the JSON.
     */
    static final String EVENT = "window.dispatchEvent(new CustomEvent(\"vdd-native\",{detail:";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    WebViewClient client;
    WebChromeClient chrome;
    /**
     * Recordings folder. Tests count its entries to show that a refused or discarded clip left no
     * files behind.
     */
    File dir;

    /**
     * The microphone is granted before setup, so each test starts with RECORD_AUDIO held. Tests
     * that need it missing call denyMicrophone themselves.
     */
    @Before public void launch() {
        grantMicrophone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
        dir = new File(activity.getFilesDir(), "recordings-v5");
    }

    /** The WebView in the activity's frame. */
    static WebView webOf(MainActivity activity) {
        // Assumes the content view's first child is a container whose first child is the WebView.
        // A different layout makes the casts fail.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Always a main-frame GET with no headers and no redirect. gesture sets hasGesture, and a
     * start without a gesture is refused unless there was a recent touch.
     */
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url.startsWith("/") ? ORIGIN + url : url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Always sends a gesture. It returns true when the activity handles or swallows the URL, and
     * false when the WebView may load it.
     */
    boolean navigate(String url) { return client.shouldOverrideUrlLoading(web, request(url, true)); }

    WebResourceResponse fetch(String url) { return client.shouldInterceptRequest(web, request(url, false)); }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Idles the main looper first so that posted scripts have run. Only the latest script is
     * returned; earlier ones are lost.
     */
    String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * For a script EVENT + {"event":"started"} + "}))", cutting the prefix and the last three
     * characters leaves {"event":"started"}.
     */
    JSONObject lastEvent() throws Exception {
        String script = lastScript();
        assertTrue(script, script.startsWith(EVENT));
        return new JSONObject(script.substring(EVENT.length(), script.length() - 3));
    }

    /**
     * 32 hex characters. Request ids of this form are accepted, while a short id like ABC is
     * ignored.
     */
    static String id() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * Uses a gesture and a fresh request id. It returns whatever event follows, which may be an
     * error.
     */
    JSONObject start(int topic) throws Exception {
        navigate("/native/start?request=" + id() + "&topic=" + topic);
        return lastEvent();
    }

    /** Writes bytes in the microphone's place and lets time pass. */
    void speak(String id, int bytes, long millis) throws Exception {
        try (FileOutputStream audio = new FileOutputStream(new File(dir, id + ".m4a"))) {
            audio.write(new byte[bytes]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stops with a new request id, unrelated to the clip id, and returns the event the stop
     * produced.
     */
    JSONObject record(String id, int bytes, long millis) throws Exception {
        speak(id, bytes, millis);
        navigate("/native/stop?request=" + id());
        return lastEvent();
    }

    /**
     * Reads the private nativeAudio field of the activity, then NativeAudio's recorder, by
     * reflection, so renaming either field breaks this. The result is the running clip's recorder,
     * whose shadow listeners the tests fire.
     */
    MediaRecorder recorder() throws Exception {
        Field audio = MainActivity.class.getDeclaredField("nativeAudio");
        audio.setAccessible(true);
        Field recorder = NativeAudio.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        return (MediaRecorder) recorder.get(audio.get(activity));
    }

    /** Answers the open system permission dialog the way Android does, through the activity result. */
    void answerPermission(int result) {
        // Peeks the permission request intent the activity started. receiveResult then delivers
        // the answer as if the system dialog had returned; the names and results arrays pair up by
        // index.
        Intent dialog = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    /**
     * Changes what the application's permission checks report. denyMicrophone makes the next start
     * or page request ask the system instead.
     */
    static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void denyMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    }

    // The studio page from the packaged assets, and the local origin's rules.
    @Test public void launchServesTheStudioPageFromTheLocalOrigin() throws Exception {
        assertEquals(ORIGIN + "/assets/studio/index.html", shadowOf(web).getLastLoadedUrl());
        // The screen stays on while the studio is open.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(100, web.getSettings().getTextZoom());
        // At font scale 2.0 the zoom is 180, not 200, so the activity does not pass the scale
        // straight through.
        RuntimeEnvironment.setFontScale(2.0f);
        MainActivity large = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(180, webOf(large).getSettings().getTextZoom());
        WebResourceResponse page = fetch("/assets/studio/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("Opname starten"));
        WebResourceResponse missing = fetch("/elsewhere/index.html");
        assertEquals(404, missing.getStatusCode());
        assertEquals("", body(missing));
        WebResourceResponse foreign = fetch("https://tracker.example/x.js");
        assertEquals(403, foreign.getStatusCode());
        assertEquals("", body(foreign));
        assertEquals(403, fetch("http://api.example/v1").getStatusCode());
        assertNull(fetch("https://api.example/v1"));
    }

    // A saved clip, its metadata, the list and the stream.
    @Test public void startAndStopSaveAClipThatIsListedAndStreamed() throws Exception {
        // Requested topic 12 comes back as 7, so the activity changes an out-of-range topic before
        // starting.
        JSONObject started = start(12);
        assertEquals("started", started.getString("event"));
        assertEquals(7, started.getInt("topic"));
        assertFalse(started.getBoolean("complete"));
        String id = started.getString("id");
        // The metadata file exists from the start, before any audio.
        assertTrue(new File(dir, id + ".json").isFile());
        speak(id, 4096, 3500);
        // The list stays empty while recording, so only finished clips are listed.
        assertEquals("[]", body(fetch("/native-audio/index.json")));
        navigate("/native/stop?request=" + id());
        JSONObject stopped = lastEvent();
        assertEquals("stopped", stopped.getString("event"));
        assertEquals("button", stopped.getString("reason"));
        assertTrue(stopped.getBoolean("complete"));
        assertEquals(3500, stopped.getLong("durationMs"));
        JSONArray list = new JSONArray(body(fetch("/native-audio/index.json")));
        assertEquals(1, list.length());
        assertEquals(id, list.getJSONObject(0).getString("id"));
        assertEquals(3500, list.getJSONObject(0).getLong("durationMs"));
        WebResourceResponse audio = fetch("/native-audio/" + id + ".m4a");
        assertEquals("audio/mp4", audio.getMimeType());
        assertEquals(4096, audio.getData().readAllBytes().length);
        // A clip id that was never recorded gets 404. The metadata .json of a real clip is not
        // served either.
        assertEquals(404, fetch("/native-audio/" + id() + ".m4a").getStatusCode());
        assertEquals(404, fetch("/native-audio/" + id + ".json").getStatusCode());
    }

    // A start needs a gesture or a recent touch, the foreground, no other clip and no call.
    @Test public void startNeedsAGestureOrTouchTheForegroundAndAFreeMicrophone() throws Exception {
        // Idling 2000 ms first lets earlier touches age, so the gesture-less start that follows
        // has no recent touch to count on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        client.shouldOverrideUrlLoading(web, request("/native/start?request=" + id() + "&topic=1", false));
        assertEquals("error", lastEvent().getString("event"));
        // A refused start leaves no files.
        assertEquals(0, dir.list().length);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP on the WebView counts as a recent touch, so the same gesture-less start now
        // succeeds.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        client.shouldOverrideUrlLoading(web, request("/native/start?request=" + id() + "&topic=1", false));
        assertEquals("started", lastEvent().getString("event"));
        navigate("/native/stop?request=" + id());

        // While paused, a start is refused even with a gesture.
        controller.pause();
        assertEquals("error", start(1).getString("event"));
        controller.resume();
        assertEquals("started", start(1).getString("event"));
        // A second start while a clip is running is refused with its own message.
        JSONObject again = start(2);
        assertEquals("error", again.getString("event"));
        assertTrue(again.getString("message").contains("al een opname"));
        navigate("/native/stop?request=" + id());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        JSONObject call = start(1);
        assertEquals("error", call.getString("event"));
        assertTrue(call.getString("message").contains("gesprek"));
    }

    // The system permission is asked for, and its answer starts or refuses.
    @Test public void startAsksForTheMicrophoneAndFollowsTheAnswer() throws Exception {
        denyMicrophone();
        String first = id();
        navigate("/native/start?request=" + first + "&topic=3");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        JSONObject refused = lastEvent();
        assertEquals("error", refused.getString("event"));
        // The error carries the request id of the start it answers, so the page can match it.
        assertEquals(first, refused.getString("request"));

        navigate("/native/start?request=" + id() + "&topic=3");
        // The activity is paused while the dialog is open. An answer delivered while paused still
        // starts the waiting clip with its topic of 3.
        controller.pause();
        grantMicrophone();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        JSONObject started = lastEvent();
        controller.resume();
        assertEquals("started", started.getString("event"));
        assertEquals(3, started.getInt("topic"));
    }

    // A clip under 3 s or under 256 bytes is discarded with its files.
    @Test public void shortOrEmptyClipsAreDiscarded() throws Exception {
        // 4096 bytes over 2000 ms is under the 3 s minimum. 100 bytes over 5000 ms is under 256
        // bytes and is reported as interrupted.
        JSONObject shortClip = record(start(0).getString("id"), 4096, 2000);
        assertEquals("discarded", shortClip.getString("event"));
        assertTrue(shortClip.getString("message").contains("te kort"));
        JSONObject empty = record(start(0).getString("id"), 100, 5000);
        assertEquals("discarded", empty.getString("event"));
        assertTrue(empty.getString("message").contains("onderbroken"));
        // Both discarded clips lost their audio and metadata.
        assertEquals(0, dir.list().length);

        String unsaved = start(0).getString("id");
        File meta = new File(dir, unsaved + ".json");
        // A directory in place of the metadata file makes saving fail. The stop then reports an
        // error and removes the audio.
        meta.delete();
        new File(meta, "blocked").mkdirs();
        JSONObject failed = record(unsaved, 4096, 3000);
        assertEquals("error", failed.getString("event"));
        assertTrue(failed.getString("message").contains("niet worden bewaard"));
        assertFalse(new File(dir, unsaved + ".m4a").exists());
    }

    // The recorder stops by itself at its limit, on an error, on pause and on destroy.
    @Test public void recordingStopsAtTheLimitOnAnErrorInTheBackgroundAndOnDestroy() throws Exception {
        String id = start(0).getString("id");
        speak(id, 4096, 3000);
        MediaRecorder recorder = recorder();
        // Firing the max-duration info on the live recorder stops the clip with reason limit.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("limit", lastEvent().getString("reason"));

        String second = start(0).getString("id");
        speak(second, 4096, 3000);
        recorder = recorder();
        // A recorder error stops the clip with reason interrupted.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals("interrupted", lastEvent().getString("reason"));

        String third = start(0).getString("id");
        speak(third, 4096, 3000);
        // Pausing stops the running clip; the event names its id.
        controller.pause();
        JSONObject background = lastEvent();
        assertEquals("background", background.getString("reason"));
        assertEquals(third, background.getString("id"));

        controller.resume();
        String fourth = start(0).getString("id");
        speak(fourth, 4096, 3000);
        // After destroy the WebView is detached and no event can be read, so the metadata file
        // shows the clip was saved as complete.
        controller.destroy();
        assertNull(web.getParent());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(dir, fourth + ".json").toPath()), StandardCharsets.UTF_8));
        assertTrue(saved.getBoolean("complete"));
    }

    // Delete removes audio and metadata, but not the clip being recorded.
    @Test public void deleteRemovesARecordingButKeepsTheRunningClip() throws Exception {
        String saved = start(0).getString("id");
        record(saved, 4096, 3000);
        String running = start(0).getString("id");
        // Zero milliseconds only creates the audio file; the clip keeps running.
        speak(running, 4096, 0);
        navigate("/native/delete?request=" + id() + "&file=" + saved);
        // Deleting the running clip's id is ignored, and both of its files stay.
        navigate("/native/delete?request=" + id() + "&file=" + running);
        assertFalse(new File(dir, saved + ".m4a").exists());
        assertFalse(new File(dir, saved + ".json").exists());
        assertTrue(new File(dir, running + ".m4a").exists());
        assertTrue(new File(dir, running + ".json").exists());
    }

    // Older recordings in the files directory are listed, streamed and deleted after confirming.
    @Test public void legacyRecordingsAreListedStreamedAndDeletedAfterConfirming() throws Exception {
        String name = "vandaagdedag_20250301_101500.m4a";
        File old = new File(activity.getFilesDir(), name);
        Files.write(old.toPath(), new byte[300]);
        // createdAt in the list is the file's last-modified time.
        old.setLastModified(1_740_823_000_000L);
        // notes.m4a is neither listed nor served, so only certain file names count as older
        // recordings.
        Files.write(new File(activity.getFilesDir(), "notes.m4a").toPath(), new byte[3]);
        JSONArray list = new JSONArray(body(fetch("/legacy/index.json")));
        assertEquals(1, list.length());
        assertEquals(name, list.getJSONObject(0).getString("name"));
        assertEquals(1_740_823_000_000L, list.getJSONObject(0).getLong("createdAt"));
        assertEquals(300, fetch("/legacy/" + name).getData().readAllBytes().length);
        assertEquals(404, fetch("/legacy/notes.m4a").getStatusCode());

        // Delete returns true and only opens a confirmation dialog. The negative button keeps the
        // file.
        assertTrue(navigate("/legacy/delete/" + name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oude opname verwijderen?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(old.exists());
        navigate("/legacy/delete/" + name);
        // Confirming deletes the file and tells the page through a vdd-legacy-changed event.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("window.dispatchEvent(new Event('vdd-legacy-changed'))", lastScript());
        assertFalse(old.exists());
    }

    // Share opens the chooser for the page's text; a text over 8000 characters is dropped.
    @Test public void shareOpensTheChooserWithTheText() {
        assertTrue(navigate("/share?text=" + Uri.encode("Mijn aflevering")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Deel je aflevering", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Mijn aflevering", send.getStringExtra(Intent.EXTRA_TEXT));
        // A text of 8001 characters is still consumed, but no chooser opens.
        assertTrue(navigate("/share?text=" + "a".repeat(8001)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Studio pages load, site.example opens outside, the rest and bad commands are swallowed.
    @Test public void linksAndCommandsFollowTheOriginRules() throws Exception {
        // The studio page itself, fragment included, is left to the WebView.
        assertFalse(navigate("/assets/studio/index.html#opnemen"));
        assertTrue(navigate("https://site.example/over"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://site.example/over", view.getDataString());
        // Without a gesture the site.example link is consumed but not opened. The null check below
        // shows that none of these three links started an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://site.example/over", false)));
        assertTrue(navigate("https://other.example/"));
        assertTrue(navigate("/assets/other/index.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String before = lastScript();
        // ABC is not a valid request id, so the command runs nothing and no script follows.
        assertTrue(navigate("/native/start?request=ABC&topic=1"));
        assertEquals(before, lastScript());
        // Once a non-studio page is loaded, even a valid command is ignored and no clip is
        // created.
        web.loadUrl(ORIGIN + "/assets/other/index.html");
        assertTrue(navigate("/native/start?request=" + id() + "&topic=1"));
        assertEquals(before, lastScript());
        assertEquals(0, dir.list().length);
    }

    /**
     * Records what the chrome client does with a page permission request: which resources it
     * granted, or that it denied.
     */
    static class Capture extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Capture(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Idles the main looper because the decision may be posted rather than made at once.
     */
    Capture ask(String origin, String... resources) {
        Capture request = new Capture(origin, resources);
        chrome.onPermissionRequest(request);
        ShadowLooper.idleMainLooper();
        return request;
    }

    // The page's audio capture.
    @Test public void pageMicrophoneIsGrantedOnlyToTheLocalOriginInTheForeground() {
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // Audio alone from the local origin is granted. Another origin, or audio together with
        // video, is denied.
        assertEquals(audio, ask(ORIGIN + "/", audio).granted[0]);
        assertTrue(ask("https://other.example/", audio).denied);
        assertTrue(ask(ORIGIN + "/", audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);

        denyMicrophone();
        // Without the app permission the system is asked. A second page request replaces the
        // first, which is denied.
        Capture older = ask(ORIGIN + "/", audio);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Capture newer = ask(ORIGIN + "/", audio);
        assertTrue(older.denied);
        controller.pause();
        // The answer arrives while paused and grants the newer request.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        controller.resume();
        assertEquals(audio, newer.granted[0]);

        Capture cancelled = ask(ORIGIN + "/", audio);
        // A request the page cancelled is not denied later, but one still waiting is denied when
        // the activity stops.
        chrome.onPermissionRequestCanceled(cancelled);
        Capture waiting = ask(ORIGIN + "/", audio);
        controller.pause().stop();
        assertFalse(cancelled.denied);
        assertTrue(waiting.denied);
        grantMicrophone();
        // After stop, requests are denied even with the permission granted, as the activity is not
        // in the foreground.
        assertTrue(ask(ORIGIN + "/", audio).denied);
    }

    // Resume, a new intent, Back.
    @Test public void lifecycleEventsReachThePageAndBackFollowsHistory() {
        // Pause, resume and a new intent each send the page an event. Note the different quote
        // styles in the scripts.
        controller.pause();
        assertEquals("window.dispatchEvent(new Event('vdd-background'))", lastScript());
        controller.resume();
        assertEquals("window.dispatchEvent(new Event(\"vdd-resumed\"))", lastScript());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("window.dispatchEvent(new Event(\"vdd-record-page\"))", lastScript());
        shadowOf(web).setCanGoBack(true);
        // Back goes back in the WebView's history when it can, and finishes the activity when it
        // cannot.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
