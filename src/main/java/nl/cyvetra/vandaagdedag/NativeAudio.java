/*
 * start creates a MediaRecorder that writes <id>.m4a and also writes an <id>.json that is still
 * marked incomplete. stop then either finalizes the clip or deletes both files. The activity calls
 * start, stop and remove from page navigations and calls stopForBackground from onPause and
 * onDestroy. The recorder's limit and error listeners call stop on the UI thread. resource serves
 * the clip list and audio through the asset loader, and it lists only metadata marked complete
 * whose audio file exists, so a clip left incomplete stays hidden.
 */
package nl.cyvetra.vandaagdedag;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records one microphone clip at a time into recordings-v5. Each clip is a 32-hex id with an .m4a
 * audio file and a .json metadata file, and progress is reported as JSON events through the sink.
 * The synchronized methods guard recorder, current and startedAt.
 */
final class NativeAudio {
    /**
     * Every outcome of start and stop reaches the page as an object whose event is started,
     * stopped, discarded or error.
     */
    interface Sink { void emit(JSONObject event); }

    private final Activity activity;
    private final Sink sink;
    private final File dir;
    private MediaRecorder recorder;
    private JSONObject current;
    private long startedAt;

    NativeAudio(Activity activity, Sink sink) {
        this.activity = activity;
        this.sink = sink;
        dir = new File(activity.getFilesDir(), "recordings-v5");
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * This matches ids made in start, which are a random UUID without its hyphens: 32 lowercase
     * hex characters.
     */
    private static boolean valid(String id) {
        return id != null && id.matches("[a-f0-9]{32}");
    }

    private File audio(String id) { return new File(dir, id + ".m4a"); }
    private File meta(String id) { return new File(dir, id + ".json"); }

    /**
     * A JSON failure is swallowed so that reporting an error never throws into start or stop.
     */
    void error(String request, String message) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", "error");
            event.put("request", request);
            event.put("message", message);
            sink.emit(event);
        } catch (Exception ignored) { }
    }

    /**
     * The metadata is written to <id>.part, synced to disk, then renamed over <id>.json. A reader
     * therefore sees either the old file or the whole new one, and a failed rename throws.
     */
    private void writeMeta(JSONObject value) throws Exception {
        String id = value.getString("id");
        File part = new File(dir, id + ".part");
        try (FileOutputStream output = new FileOutputStream(part)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!part.renameTo(meta(id))) throw new IOException("Metadata kon niet worden bewaard.");
    }

    synchronized void start(String request, int topic) {
        // Only one recorder may exist. A second start is answered with an error and the running
        // clip is not disturbed.
        if (recorder != null) {
            error(request, "Er loopt al een opname. Tik op stoppen om die te bewaren.");
            return;
        }
        AudioManager phone = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // During a phone or VoIP call the microphone is refused up front instead of failing inside
        // MediaRecorder.
        if (phone != null && (phone.getMode() == AudioManager.MODE_IN_CALL
                || phone.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
            error(request, "Je telefoon gebruikt de microfoon voor een gesprek. Rond dat eerst af en probeer opnieuw.");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Exception lastProblem = null;
        // The second attempt falls back to the default source at a lower quality.
        for (int attempt = 0; attempt < 2; attempt++) {
            MediaRecorder created = null;
            try {
                created = Build.VERSION.SDK_INT >= 31
                        ? new MediaRecorder(activity) : new MediaRecorder();
                created.setAudioSource(attempt == 0 ? MediaRecorder.AudioSource.MIC
                        : MediaRecorder.AudioSource.DEFAULT);
                // The privacy-sensitive flag is set only on the first attempt with the MIC source.
                if (Build.VERSION.SDK_INT >= 30 && attempt == 0)
                    created.setPrivacySensitive(true);
                created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                created.setAudioChannels(1);
                created.setAudioSamplingRate(attempt == 0 ? 44100 : 16000);
                created.setAudioEncodingBitRate(attempt == 0 ? 128000 : 64000);
                created.setOutputFile(audio(id).getAbsolutePath());
                // The limit is 20 minutes, which is 1,200,000 ms. When it is reached, the info
                // listener stops the clip with reason "limit" and an empty request id, because no
                // page request caused it.
                created.setMaxDuration(20 * 60 * 1000);
                created.setOnInfoListener((ignored, what, unused) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                        activity.runOnUiThread(() -> stop("", "limit"));
                });
                created.setOnErrorListener((ignored, what, unused) ->
                        activity.runOnUiThread(() -> stop("", "interrupted")));
                JSONObject metadata = new JSONObject();
                metadata.put("id", id);
                // The topic is clamped to 0..7, so -3 is stored as 0 and 9 as 7.
                metadata.put("topic", Math.max(0, Math.min(7, topic)));
                metadata.put("createdAt", System.currentTimeMillis());
                metadata.put("durationMs", 0);
                metadata.put("complete", false);
                metadata.put("consentVersion", "2026-10-25-v2");
                // The fields are set only after start succeeds. If writeMeta then throws, the
                // catch below releases this recorder, resets the fields and deletes both files
                // before the next attempt.
                created.prepare();
                created.start();
                recorder = created;
                current = metadata;
                startedAt = SystemClock.elapsedRealtime();
                writeMeta(metadata);
                JSONObject event = new JSONObject(metadata.toString());
                event.put("event", "started");
                event.put("request", request);
                sink.emit(event);
                return;
            } catch (Exception problem) {
                lastProblem = problem;
                // The recorder is reset and released, and any partial audio and metadata are
                // deleted, so a failed attempt leaves nothing behind.
                try { if (created != null) { created.reset(); created.release(); } }
                catch (Exception ignored) { }
                recorder = null;
                current = null;
                audio(id).delete();
                meta(id).delete();
            }
        }
        // Only a SecurityException gets the permission message. Every other failure is reported as
        // the microphone being busy.
        error(request, lastProblem instanceof SecurityException
                ? "Geef Vandaag de Dag toegang tot de microfoon en tik opnieuw op Opname starten."
                : "De microfoon is nog niet beschikbaar. Stop een andere opname of telefoongesprek en probeer opnieuw.");
    }

    synchronized void stop(String request, String reason) {
        MediaRecorder active = recorder;
        if (active == null) return;
        JSONObject metadata = current;
        // The fields are cleared before anything else, so any later stop call made while the
        // recorder is still being stopped returns at once.
        recorder = null;
        current = null;
        boolean good = false;
        // MediaRecorder.stop throws when no valid audio was captured. In that case good stays
        // false and the clip is discarded.
        try { active.stop(); good = true; }
        catch (Exception ignored) { }
        finally {
            try { active.reset(); active.release(); } catch (Exception ignored) { }
        }
        try {
            long length = SystemClock.elapsedRealtime() - startedAt;
            String id = metadata.getString("id");
            // A clip is discarded if stop failed, if it ran under 3000 ms, or if its file is under
            // 256 bytes. For example, 2500 ms gives the too-short message, and a 5000 ms clip
            // whose stop failed gives the interruption message.
            if (!good || length < 3000 || audio(id).length() < 256) {
                audio(id).delete();
                meta(id).delete();
                JSONObject event = new JSONObject();
                event.put("event", "discarded");
                event.put("request", request);
                event.put("message", length < 3000
                        ? "Opname te kort. Neem minimaal drie seconden op."
                        : "De opname werd onderbroken. Probeer opnieuw.");
                sink.emit(event);
                return;
            }
            // The final metadata carries the measured duration and complete set to true, and this
            // is what makes the clip appear in index.json.
            metadata.put("durationMs", length);
            metadata.put("complete", true);
            try { writeMeta(metadata); }
            catch (Exception unsaved) {
                // Without its final metadata the clip is never listed, so both files go, as in start.
                audio(id).delete();
                meta(id).delete();
                error(request, "De opname kon niet worden bewaard. Maak ruimte vrij en probeer opnieuw.");
                return;
            }
            JSONObject event = new JSONObject(metadata.toString());
            event.put("event", "stopped");
            event.put("request", request);
            event.put("reason", reason);
            sink.emit(event);
        } catch (Exception problem) {
            error(request, "De opname staat op je telefoon. Open Mijn gesprekken opnieuw om haar terug te vinden.");
        }
    }

    synchronized void stopForBackground() {
        // A background stop uses reason "background" and an empty request id.
        if (recorder != null) stop("", "background");
    }

    synchronized void remove(String id) {
        if (!valid(id)) return;
        // An invalid id is ignored, and so is the clip that is currently recording, so its files
        // are never deleted from under the recorder.
        if (current != null && id.equals(current.optString("id"))) return;
        audio(id).delete();
        meta(id).delete();
    }

    /**
     * This is synchronized with start and stop, so the list is built between writes to the
     * recorder state.
     */
    synchronized WebResourceResponse resource(String relative) {
        try {
            if ("index.json".equals(relative)) {
                JSONArray array = new JSONArray();
                File[] files = dir.listFiles();
                if (files != null) for (File file : files) {
                    if (file.getName().matches("[a-f0-9]{32}\\.json")) try (FileInputStream input =
                            new FileInputStream(file)) {
                        // At most 4096 bytes are read from each metadata file in a single read.
                        byte[] bytes = new byte[(int) Math.min(file.length(), 4096)];
                        int read = input.read(bytes);
                        if (read > 0) {
                            JSONObject item = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
                            if (item.optBoolean("complete") && valid(item.optString("id"))
                                    && audio(item.getString("id")).isFile())
                                array.put(item);
                        }
                    }
                }
                return new WebResourceResponse("application/json", "UTF-8",
                        new ByteArrayInputStream(array.toString().getBytes(StandardCharsets.UTF_8)));
            }
            if (relative.matches("[a-f0-9]{32}\\.m4a")) {
                // The first 32 characters of the name are the id, for example the part of <id>.m4a
                // before the extension.
                String id = relative.substring(0, 32);
                if (audio(id).isFile())
                    return new WebResourceResponse("audio/mp4", null, new FileInputStream(audio(id)));
            }
        } catch (Exception ignored) { }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }
}
