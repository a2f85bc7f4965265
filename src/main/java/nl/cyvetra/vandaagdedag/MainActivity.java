/*
 * Hosts a WebView that loads the bundled studio page from a virtual https host and acts as the
 * native side for that page. Requests to the host are answered locally: app assets come from
 * /assets/, old .m4a files from /legacy/, and NativeAudio serves /native-audio/. Every other
 * request is blocked, except https requests to api.example. The page triggers native actions by
 * navigating to /native/, /share or /legacy/delete/ URLs, and shouldOverrideUrlLoading acts on
 * each one and then cancels the navigation. NativeAudio sends its results back as vdd-native
 * events, and lifecycle callbacks send vdd-resumed, vdd-background and vdd-record-page.
 */
package nl.cyvetra.vandaagdedag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * This is the default domain of WebViewAssetLoader. shouldInterceptRequest answers every
     * request to it locally and never sends one to the network.
     */
    private static final String LOCAL_HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://" + LOCAL_HOST + "/assets/studio/index.html";
    /**
     * The two request codes keep the native recording flow and the WebView getUserMedia flow apart
     * in onRequestPermissionsResult.
     */
    private static final int MIC_PERMISSION = 81;
    private static final int NATIVE_MIC_PERMISSION = 82;

    private WebView web;
    /**
     * Holds the one WebView audio-capture request that is waiting on the system dialog. It is
     * cleared on a result, on cancellation and in onStop.
     */
    private PermissionRequest pending;
    /**
     * True only between onResume and onPause. While it is false, start navigations and web
     * microphone requests are refused.
     */
    private boolean foreground;
    /**
     * Holds the elapsedRealtime of the last finger lift on the WebView. A /native/start navigation
     * without a gesture is accepted only if this is at most 1500 ms old.
     */
    private long lastUserTouch;
    private FrameLayout frame;
    private NativeAudio nativeAudio;
    /**
     * Holds the request id and topic of a native start that waits for RECORD_AUDIO. A newer start
     * that arrives before the result overwrites both.
     */
    private String nativePending;
    private int nativeTopic;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(16, 35, 63));
        getWindow().setNavigationBarColor(Color.rgb(244, 246, 250));
        // Keeping the screen on stops a display timeout from pausing the activity, because onPause
        // would end a running recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.rgb(244, 246, 250));
        setContentView(frame);
        // Only one of the two listeners is installed. Both pad the frame so that the WebView stays
        // clear of the system bars, and from API 30 also clear of the display cutout.
        if (Build.VERSION.SDK_INT >= 30) frame.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets safe = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            frame.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        if (Build.VERSION.SDK_INT < 30) frame.setOnApplyWindowInsetsListener((v, insets) -> {
            frame.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // This asks for a first inset pass so that the padding is right before any later inset
        // change.
        frame.requestApplyInsets();
        // The sink serializes each event into the detail of a CustomEvent and posts it to the
        // WebView. The web == current check drops an event that arrives after onDestroy has set
        // web to null.
        nativeAudio = new NativeAudio(this, event -> {
            WebView current = web;
            if (current != null) current.post(() -> {
                if (web == current) current.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent(\"vdd-native\",{detail:" + event.toString() + "}))",
                        null);
            });
        });
        // Creating a WebView can throw when the system WebView is missing or disabled. In that
        // case the frame shows a text that asks the user to update Android System WebView.
        try {
            configureWeb();
        } catch (Exception unavailable) {
            TextView message = new TextView(this);
            message.setText("Werk Android System WebView bij en open Vandaag de Dag opnieuw.");
            message.setTextSize(20);
            message.setPadding(24, 40, 24, 24);
            frame.addView(message);
        }
    }

    private void configureWeb() {
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/legacy/", this::legacy)
                .addPathHandler("/native-audio/", nativeAudio::resource)
                .build();
        web = new WebView(this);
        // Only ACTION_UP is timed. Returning false lets the WebView still receive every touch.
        web.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) lastUserTouch = SystemClock.elapsedRealtime();
            return false;
        });
        frame.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " VandaagDeDagNative/0.5");
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        // Text zoom follows the system font scale, clamped to 100..180. For example, 1.3 gives
        // 130, 0.85 gives 100, and 2.0 gives 180.
        settings.setTextZoom(Math.max(100, Math.min(180,
                Math.round(getResources().getConfiguration().fontScale * 100f))));
        android.webkit.CookieManager.getInstance().setAcceptCookie(false);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A local path that no handler matches gets an empty 404 instead of null, because
                // null would let the WebView fetch the URL itself.
                if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost())) {
                    WebResourceResponse response = assets.shouldInterceptRequest(uri);
                    return response != null ? response : new WebResourceResponse(
                            "text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }
                // Returning null lets the WebView load api.example normally. Any other URL gets an
                // empty 403.
                if ("https".equals(uri.getScheme()) && "api.example".equals(uri.getHost()))
                    return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A /native/ navigation is always consumed. The command runs only for a
                // 32-character lowercase hex id while the current page is inside /assets/studio/.
                if (request.isForMainFrame() && "https".equals(uri.getScheme())
                        && LOCAL_HOST.equals(uri.getHost()) && uri.getPath() != null
                        && uri.getPath().startsWith("/native/")) {
                    String id = uri.getQueryParameter("request");
                    if (id != null && id.matches("[a-f0-9]{32}") && web.getUrl() != null
                            && web.getUrl().startsWith("https://" + LOCAL_HOST + "/assets/studio/")) {
                        if ("/native/start".equals(uri.getPath())) {
                            // A start is refused in the background, or when there is no gesture
                            // and the last touch is older than 1500 ms. For example, a touch at
                            // 10000 allows a request at 11200 but refuses one at 11600.
                            if (!foreground || (!request.hasGesture()
                                    && SystemClock.elapsedRealtime() - lastUserTouch > 1500)) {
                                nativeAudio.error(id, "Tik op Opname starten om te beginnen.");
                                return true;
                            }
                            // A missing or non-numeric topic stays 0, and NativeAudio clamps the
                            // value to 0..7.
                            int topic = 0;
                            try { topic = Integer.parseInt(uri.getQueryParameter("topic")); }
                            catch (Exception ignored) { }
                            // Without RECORD_AUDIO, the id and topic are parked, and recording
                            // starts from onRequestPermissionsResult.
                            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                nativePending = id;
                                nativeTopic = topic;
                                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                                        NATIVE_MIC_PERMISSION);
                            } else nativeAudio.start(id, topic);
                        } else if ("/native/stop".equals(uri.getPath()))
                            nativeAudio.stop(id, "button");
                        else if ("/native/delete".equals(uri.getPath()))
                            nativeAudio.remove(uri.getQueryParameter("file"));
                    }
                    return true;
                }
                // Share needs a gesture and at most 8000 characters. A failing chooser is ignored,
                // and the navigation is cancelled either way.
                if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost())
                        && "/share".equals(uri.getPath()) && request.hasGesture()) {
                    String text = uri.getQueryParameter("text");
                    if (text != null && text.length() <= 8000) {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text);
                        try {
                            startActivity(Intent.createChooser(send, "Deel je aflevering"));
                        } catch (Exception ignored) { }
                    }
                    return true;
                }
                // The pattern admits only a bare name of the form vandaagdedag_ followed by 8
                // digits, an underscore, 6 digits and .m4a. This means the deleted file is always
                // directly in the files directory.
                if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost())
                        && uri.getPath() != null && uri.getPath().startsWith("/legacy/delete/")
                        && request.hasGesture()) {
                    String file = uri.getLastPathSegment();
                    if (file != null && file.matches("vandaagdedag_[0-9]{8}_[0-9]{6}\\.m4a")) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Oude opname verwijderen?")
                                .setMessage("Deze lokale opname uit versie 0.2 definitief verwijderen?")
                                .setNegativeButton("Bewaren", null)
                                .setPositiveButton("Verwijderen", (d, w) -> {
                                    // This runs on the dialog's button click. The page hears
                                    // vdd-legacy-changed only if the file existed and was deleted.
                                    File old = new File(getFilesDir(), file);
                                    if (old.isFile() && old.delete())
                                        web.evaluateJavascript(
                                                "window.dispatchEvent(new Event('vdd-legacy-changed'))", null);
                                }).show();
                    }
                    return true;
                }
                // Navigation inside the studio pages loads in the WebView itself.
                if ("https".equals(uri.getScheme()) && LOCAL_HOST.equals(uri.getHost())
                        && uri.getPath() != null && uri.getPath().startsWith("/assets/studio/"))
                    return false;
                // With a gesture, a site.example link opens in an external app. Every other
                // navigation is dropped silently.
                if (request.hasGesture() && "https".equals(uri.getScheme())
                        && "site.example".equals(uri.getHost())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (Exception ignored) { }
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // This moves to the UI thread because pending and foreground are also used there.
                // A request is denied unless the app is in the foreground, the origin is the local
                // host and the only resource is audio capture.
                runOnUiThread(() -> {
                    if (!foreground || !"https".equals(request.getOrigin().getScheme())
                            || !LOCAL_HOST.equals(request.getOrigin().getHost())
                            || request.getResources().length != 1
                            || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0]))
                        request.deny();
                    else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED)
                        request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                    else {
                        // Only one WebView request waits on the system dialog. An earlier one is
                        // denied and replaced; its dialog, still open, answers the newer one.
                        PermissionRequest older = pending;
                        pending = request;
                        if (older != null) older.deny();
                        else requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                                MIC_PERMISSION);
                    }
                });
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clearing pending keeps a later dialog result from granting or denying a request
                // the page has already withdrawn.
                if (pending == request) pending = null;
            }
        });
        web.loadUrl(HOME);
    }

    /**
     * index.json lists each matching file as {name, createdAt}, with createdAt taken from
     * lastModified. A matching name is streamed as audio/mp4. Anything else, or any exception,
     * gets an empty 404.
     */
    private WebResourceResponse legacy(String relative) {
        try {
            if ("index.json".equals(relative)) {
                JSONArray array = new JSONArray();
                // listFiles returns null when the directory cannot be read, and that case yields
                // an empty array.
                File[] files = getFilesDir().listFiles();
                if (files != null) for (File file : files) {
                    if (file.isFile() && file.getName().matches("vandaagdedag_[0-9]{8}_[0-9]{6}\\.m4a")) {
                        JSONObject item = new JSONObject();
                        item.put("name", file.getName());
                        item.put("createdAt", file.lastModified());
                        array.put(item);
                    }
                }
                return new WebResourceResponse("application/json", "UTF-8",
                        new ByteArrayInputStream(array.toString().getBytes(StandardCharsets.UTF_8)));
            }
            if (relative.matches("vandaagdedag_[0-9]{8}_[0-9]{6}\\.m4a")) {
                File file = new File(getFilesDir(), relative);
                if (file.isFile()) return new WebResourceResponse("audio/mp4", null,
                        new FileInputStream(file));
            }
        } catch (Exception ignored) { }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Each request code is handled on its own. The system dialog pauses the activity and its result
     * arrives just before onResume, so a grant is used at once; otherwise the caller gets an error
     * or a denial.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code == NATIVE_MIC_PERMISSION && nativePending != null) {
            String id = nativePending;
            nativePending = null;
            // An empty grants array, as when the dialog is dismissed, counts as a denial.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
                nativeAudio.start(id, nativeTopic);
            else nativeAudio.error(id, "Geef de app microfoontoegang en tik opnieuw op Opname starten.");
        }
        if (code == MIC_PERMISSION && pending != null) {
            PermissionRequest request = pending;
            pending = null;
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
                request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else request.deny();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is set before vdd-resumed is dispatched, so a start sent in response is
        // accepted.
        foreground = true;
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.dispatchEvent(new Event(\"vdd-resumed\"))", null);
        }
    }

    /**
     * Leaving the foreground ends any recording and dispatches the background event. That event is
     * sent before the WebView is paused.
     */
    @Override protected void onPause() {
        // The flag is cleared first, so a start navigation that arrives during the pause is
        // refused.
        foreground = false;
        if (nativeAudio != null) nativeAudio.stopForBackground();
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('vdd-background'))", null);
            web.onPause();
        }
        super.onPause();
    }

    /**
     * The permission dialog only pauses the activity; a waiting web permission request is denied
     * once the activity is no longer visible.
     */
    @Override protected void onStop() {
        if (pending != null) {
            pending.deny();
            pending = null;
        }
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, and the page is told to show its
        // recording page.
        setIntent(intent);
        if (web != null)
            web.evaluateJavascript("window.dispatchEvent(new Event(\"vdd-record-page\"))", null);
    }

    @Override public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when that
        // history is empty.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // A running recording is stopped and kept before the WebView is torn down.
        if (nativeAudio != null) nativeAudio.stopForBackground();
        if (web != null) {
            web.stopLoading();
            frame.removeView(web);
            web.destroy();
            // Setting web to null makes late sink events and lifecycle calls skip the destroyed
            // view.
            web = null;
        }
        super.onDestroy();
    }
}
