package io.sylero.exports;

import io.sylero.support.AnalysisWorkerDriver;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Acts as the worker for EXPORT_CLIP stages (ffmpeg cuts the clip from the uploaded source) and
 * builds the state the export, caption and proofreading tests start from.
 */
public record ExportFixture(AnalysisWorkerDriver driver, Path root, int port, Path dir) {
    /** For a RANDOM_PORT test: its port, Environment and a temporary directory for videos. */
    public static ExportFixture forTest(int port, org.springframework.core.env.Environment environment, Path dir) {
        return new ExportFixture(AnalysisWorkerDriver.forTest(port, environment),
                Path.of(environment.getRequiredProperty("sylero.storage.root")).toAbsolutePath().normalize(), port, dir);
    }

    /** An analysed topics job with a created export of its given topics. */
    public record Exported(String videoId, String jobId, String exportId, JsonNode export) {
        public String clipId(int index) { return export.path("clips").get(index).path("id").asText(); }
    }

    /** Uploads a 6 s video, analyses it (topics t1 0-4000 ms, t2 4000-6000 ms) and exports these topics. */
    public Exported export(String... topics) {
        String videoId = driver.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6));
        var analysed = driver.analyse(videoId);
        JsonNode export = driver.call("POST", "/api/exports", Map.of("job_id", analysed.jobId(), "approved_revision",
                analysed.revision(), "segment_ids", List.of(topics), "profile", "h264-aac-v1")).expect(201);
        return new Exported(videoId, analysed.jobId(), export.path("id").asText(), export);
    }

    /** One topic exported and its clip rendered. */
    public Exported rendered() {
        Exported exported = export("t1");
        render(driver.claim(exported.jobId(), "EXPORT_CLIP")).expect(200);
        return exported;
    }

    /** Captions of the clip initialised and revision 0 confirmed; returns the confirmed snapshot. */
    public JsonNode confirmedCaptions(String exportId, String clipId) {
        String path = "/api/exports/" + exportId + "/clips/" + clipId + "/captions";
        driver.post(path, null);
        return driver.post(path + "/confirm", Map.of("revision", 0, "acknowledge_review", true));
    }

    /** Cuts the claimed clip's span from the source, writes clip + media_info and completes the stage. */
    public AnalysisWorkerDriver.Response render(AnalysisWorkerDriver.Claim claim) {
        JsonNode export = claim.config().path("export");
        return driver.tryComplete(claim, artifacts(claim, export), manifestFields(claim, export));
    }

    /** The export fields the manifest of an EXPORT_CLIP stage repeats. */
    public static Map<String, Object> manifestFields(AnalysisWorkerDriver.Claim claim, JsonNode export) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("data_kind", export.has("caption_render") ? "captioned_export" : "reviewed_export");
        fields.put("review_status", "CONFIRMED");
        for (String name : List.of("export_id", "clip_id", "snapshot_hash", "segment_id", "encoding_profile")) {
            fields.put(name, export.path(name).asText());
        }
        for (String name : List.of("approved_revision", "start_ms", "end_ms")) fields.put(name, export.path(name).asLong());
        fields.put("stage_input_hash", claim.json().path("input_hash").asText());
        if (export.has("caption_render")) {
            fields.put("render_mode", "CAPTIONED");
            fields.put("caption_render_hash", export.path("caption_render_hash").asText());
        }
        return fields;
    }

    public List<AnalysisWorkerDriver.Artifact> artifacts(AnalysisWorkerDriver.Claim claim, JsonNode export) {
        try {
            Path clip = root.resolve(claim.prefix() + "clip.mp4");
            Files.createDirectories(clip.getParent());
            long start = export.path("start_ms").asLong(), end = export.path("end_ms").asLong();
            ffmpeg("-ss", seconds(start), "-i", root.resolve(claim.json().path("source_key").asText()).toString(),
                    "-t", seconds(end - start), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.toString());
            List<AnalysisWorkerDriver.Artifact> artifacts = new ArrayList<>();
            artifacts.add(new AnalysisWorkerDriver.Artifact("clip", claim.prefix() + "clip.mp4",
                    AnalysisWorkerDriver.sha256(Files.readAllBytes(clip))));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("duration_ms", end - start);
            info.put("width", 320);
            info.put("height", 240);
            info.put("video_codec", "h264");
            info.put("audio_codec", "aac");
            info.put("frame_rate", 25);
            artifacts.add(driver.writeJson(claim, "media_info", "media-info.json", info));
            return artifacts;
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String seconds(long ms) { return String.format(java.util.Locale.ROOT, "%.3f", ms / 1000.0); }

    private static void ffmpeg(String... arguments) {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        command.addAll(List.of(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + output);
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** GET or HEAD returning raw bytes and headers (for video, zip and caption files). */
    public HttpResponse<byte[]> raw(String method, String path, Map<String, String> headers) {
        try {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .method(method, HttpRequest.BodyPublishers.noBody());
            headers.forEach(request::header);
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
