/*
 * A test helper that drives the server over HTTP as both user and worker. Every call goes through
 * call(), which adds the worker key on /internal paths and wraps the answer in a Response;
 * expect() turns a wrong status into an AssertionError. On the worker side the driver keeps one
 * registered session. claim() polls for a ready stage, and the stage output is written as files
 * under the claim's attempt prefix in the storage root. tryComplete() then writes a manifest
 * listing those files and posts its key and hash. Later stages read earlier output back through
 * the manifests named in their claim, so stages must run in FLOW order. ffmpeg and ffprobe run as
 * child processes to make and probe videos.
 */
package io.sylero.support;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Acts as the outside analysis worker over HTTP: registers a worker session, claims stages through
 * /internal (X-Worker-Key), writes the artifacts and manifest.json each stage kind needs under the
 * storage root, and completes them, until the job is REVIEW_READY; then it confirms the review.
 *
 * <pre>
 * var driver = AnalysisWorkerDriver.forTest(port, environment);   // or new AnalysisWorkerDriver(baseUrl, workerKey, storageRoot)
 * String videoId = driver.uploadSampleVideo();   // or uploadVideo(AnalysisWorkerDriver.makeVideo(dir, seconds))
 * AnalysisWorkerDriver.Analysed done = driver.analyse(videoId);   // topics job, topic review confirmed
 * // done.jobId(), done.revision() (confirmed topic-review revision), done.segmentIds()
 * // step by step: createJob(..), runStage(jobId, "MEDIA") .. "TIMELINE", confirmTopicReview(videoId, jobId);
 * // any owner's stage (EXPORT_CLIP, SEGMENT of a clip request, ...): claim(jobId, type) + write(..) + complete(..)
 * </pre>
 * In a test: port from {@code @LocalServerPort}, Environment injected; key and root come from
 * {@code sylero.worker.api-key} and {@code sylero.storage.root}. expect(..) failures throw AssertionError
 * with the response body. Default content: 3 utterances u1..u3 splitting the duration, topics t1 (u1-u2)
 * and t2 (u3); subtitle jobs use the uploaded cues; commerce jobs get product p1 and segment s1.
 */
public class AnalysisWorkerDriver {
    /**
     * One mapper shared by every instance, used both to write request bodies and artifacts and to
     * parse answers and stored files.
     */
    public static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * The order matters because each stage reads earlier output through earlier(). ASR needs
     * MEDIA's media_info unless imported cues are given, and SEGMENT and TIMELINE need the ASR
     * transcript.
     */
    public static final List<String> FLOW = List.of("MEDIA", "ASR", "SEGMENT", "TIMELINE");

    /** A response: HTTP status and parsed JSON body (null when the body is not JSON). */
    public record Response(int status, JsonNode json, String body) {
        /**
         * Returns the parsed body, which is null when the body was empty or not JSON, so callers
         * reading fields must expect JSON answers.
         */
        public JsonNode expect(int expected) {
            if (status != expected) throw new AssertionError("HTTP " + status + " (wanted " + expected + "): " + body);
            return json;
        }
    }

    /** One claimed stage; {@code json} is the whole claim answer. */
    public record Claim(JsonNode json) {
        public String stageId() { return json.path("stage_id").asString(); }
        public String jobId() { return json.path("job_id").asString(); }
        public String stageType() { return json.path("stage_type").asString(); }
        public int attempt() { return json.path("attempt").asInt(); }
        public String runToken() { return json.path("run_token").asString(); }
        public JsonNode config() { return json.path("config"); }
        /** Attempt directory that every artifact and the manifest must live in. */
        public String prefix() {
            // For example, job j1, stage s1, attempt 2 and token r give
            // jobs/j1/stages/s1/attempts/2/r/, with a trailing slash so relative names can be
            // appended directly.
            return "jobs/" + jobId() + "/stages/" + stageId() + "/attempts/" + attempt() + "/" + runToken() + "/";
        }
        /** Body fields {attempt, run_token} for heartbeat, progress and fail calls. */
        public Map<String, Object> credential() {
            // A mutable map, because tryComplete adds the manifest key and hash to it. Insertion
            // order keeps attempt before run_token in the JSON.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("attempt", attempt());
            body.put("run_token", runToken());
            return body;
        }
    }

    /** A manifest entry. */
    public record Artifact(String kind, String key, String sha256) {}

    /** A fully analysed job: REVIEW_READY and its (topic) review confirmed at {@code revision}. */
    public record Analysed(String videoId, String jobId, long revision, List<String> segmentIds) {}

    private final String base;
    private final String workerKey;
    private final Path root;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Random per driver, so two drivers in one JVM never register under the same worker id.
     */
    public final String workerId = "driver-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Null until ensureWorker registers; replaced with a new id whenever a heartbeat is not
     * answered with 200.
     */
    private String sessionId;

    public AnalysisWorkerDriver(String baseUrl, String workerKey, Path storageRoot) {
        this.base = baseUrl;
        this.workerKey = workerKey;
        // Made absolute and normalized once, so resolving any relative storage key lands under one
        // fixed directory.
        this.root = storageRoot.toAbsolutePath().normalize();
    }

    /** For a {@code @SpringBootTest(webEnvironment = RANDOM_PORT)} test: its port and Environment. */
    public static AnalysisWorkerDriver forTest(int port, org.springframework.core.env.Environment environment) {
        // The worker key may be absent, in which case no X-Worker-Key is sent. The storage root is
        // required, and its absence throws at once.
        return new AnalysisWorkerDriver("http://127.0.0.1:" + port, environment.getProperty("sylero.worker.api-key"),
                Path.of(environment.getRequiredProperty("sylero.storage.root")));
    }

    // ---------------------------------------------------------------- HTTP

    public Response call(String method, String path, Object body) {
        return call(method, path, body, Map.of());
    }

    public Response call(String method, String path, Object body, Map<String, String> headers) {
        try {
            // A null body sends nothing. A String is sent unchanged as already-encoded JSON, and
            // any other object is serialized with JSON.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : JSON.writeValueAsString(body)));
            if (body != null) request.header("Content-Type", "application/json");
            // The key goes only on /internal paths. Caller headers are added afterwards, and
            // header() appends rather than replaces.
            if (path.startsWith("/internal/") && workerKey != null) request.header("X-Worker-Key", workerKey);
            headers.forEach(request::header);
            return response(http.send(request.build(), HttpResponse.BodyHandlers.ofString()));
        } catch (IOException | InterruptedException failure) {
            // Checked I/O and interrupt failures are rethrown unchecked, so test code can call
            // these helpers without throws clauses.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * get and post accept only 200. Endpoints that answer 201 or an error have to go through call
     * and expect.
     */
    public JsonNode get(String path) { return call("GET", path, null).expect(200); }

    public JsonNode post(String path, Object body) { return call("POST", path, body).expect(200); }

    private static Response response(HttpResponse<String> raw) {
        JsonNode json;
        try {
            // An empty body gives null without parsing, and a body that fails to parse also gives
            // null. The raw text is kept either way for error messages.
            json = raw.body().isEmpty() ? null : JSON.readTree(raw.body());
        } catch (RuntimeException notJson) {
            json = null;
        }
        return new Response(raw.statusCode(), json, raw.body());
    }

    // ---------------------------------------------------------------- videos and jobs

    /** Makes a small H.264/AAC MP4 (testsrc + sine) with ffmpeg. */
    public static Path makeVideo(Path dir, int seconds) {
        Path file = dir.resolve("v" + UUID.randomUUID() + ".mp4");
        // Builds a lavfi test pattern at 320x240 and 25 fps with a sine tone. -shortest stops at
        // the shorter input, and the output is H.264 yuv420p with AAC audio. -y overwrites without
        // prompting.
        run(List.of("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=320x240:rate=25", "-f", "lavfi", "-i",
                "sine=duration=" + seconds, "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", file.toString()));
        return file;
    }

    /**
     * Cached across all drivers in the JVM and guarded by the class lock below.
     */
    private static Path sample;

    /** Uploads a 6 s sample video (made once per JVM with ffmpeg); returns the video id. */
    public String uploadSampleVideo() {
        // The class lock makes concurrent first callers produce the file once. The upload itself
        // runs outside the lock.
        synchronized (AnalysisWorkerDriver.class) {
            try {
                if (sample == null) sample = makeVideo(Files.createTempDirectory("sylero-sample"), 6);
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return uploadVideo(sample);
    }

    /** POST /api/videos (multipart field file); returns the video id. */
    public String uploadVideo(Path mp4) {
        try {
            // The multipart body is built by hand. A random boundary is followed by the part
            // header for field file, the raw MP4 bytes, then the closing delimiter ending in "--".
            String boundary = "b" + UUID.randomUUID();
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/videos"))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, Files.readAllBytes(mp4), tail))).build();
            // The upload must answer 201; the new video id is read from the body.
            return response(http.send(request, HttpResponse.BodyHandlers.ofString())).expect(201).path("id").asString();
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** POST /api/jobs with a fresh Idempotency-Key; config may be empty, srt null for ASR. */
    public String createJob(String videoId, Map<String, Object> config, String srt) {
        // config is always sent, even when empty, while subtitle_srt is added only when given.
        // Each call sends a new random Idempotency-Key.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("video_id", videoId);
        body.put("config", config);
        if (srt != null) body.put("subtitle_srt", srt);
        return call("POST", "/api/jobs", body, Map.of("Idempotency-Key", "k-" + UUID.randomUUID()))
                .expect(201).path("id").asString();
    }

    /** Creates a job (topics mode unless config says otherwise), runs all four stages and confirms its review. */
    public Analysed analyse(String videoId) { return analyse(videoId, Map.of(), null); }

    public Analysed analyse(String videoId, Map<String, Object> config, String srt) {
        String jobId = createJob(videoId, config, srt);
        // Each stage in FLOW is claimed and completed in turn, and the job must then be
        // REVIEW_READY.
        for (String type : FLOW) runStage(jobId, type);
        JsonNode job = get("/api/jobs/" + jobId);
        if (!"REVIEW_READY".equals(job.path("status").asString())) throw new AssertionError("Job not ready: " + job);
        // The analysis_mode stored on the job, not the config passed in, chooses between topic
        // review and product review.
        return "topics".equals(job.path("config").path("analysis_mode").asString())
                ? confirmTopicReview(videoId, jobId) : confirmReview(videoId, jobId);
    }

    /** Enables every model topic, saves it as revision 1 and confirms it. */
    public Analysed confirmTopicReview(String videoId, String jobId) {
        JsonNode review = get("/api/jobs/" + jobId + "/topic-review");
        List<Map<String, Object>> segments = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Copies every segment of the model's review with enabled forced to true, and collects
        // their ids in the same order.
        for (JsonNode segment : review.path("segments")) {
            ids.add(segment.path("id").asString());
            segments.add(Map.of("id", segment.path("id").asString(), "start_ms", segment.path("start_ms").asLong(),
                    "end_ms", segment.path("end_ms").asLong(), "title", segment.path("title").asString(),
                    "summary", segment.path("summary").asString(), "keywords", segment.path("keywords"), "enabled", true));
        }
        // Saves against the fetched revision as base_revision, then confirms the revision the
        // server returns.
        long revision = call("PUT", "/api/jobs/" + jobId + "/topic-review", Map.of("base_revision",
                review.path("revision").asLong(), "segments", segments), Map.of()).expect(200).path("revision").asLong();
        post("/api/jobs/" + jobId + "/topic-review/confirm", Map.of("revision", revision));
        return new Analysed(videoId, jobId, revision, ids);
    }

    /** Commerce jobs: confirms revision 0 of the product review as the model made it. */
    public Analysed confirmReview(String videoId, String jobId) {
        JsonNode review = get("/api/jobs/" + jobId + "/review");
        // Confirms the fetched revision unedited. The revision in the confirm answer is the one
        // reported back.
        long revision = post("/api/jobs/" + jobId + "/review/confirm",
                Map.of("revision", review.path("revision").asLong())).path("revision").asLong();
        List<String> ids = new ArrayList<>();
        review.path("segments").forEach(segment -> ids.add(segment.path("id").asString()));
        return new Analysed(videoId, jobId, revision, ids);
    }

    // ---------------------------------------------------------------- worker protocol

    /** Registers (or heartbeats) this driver's worker: every stage type, protocols 1..33, 8 slots. */
    public void ensureWorker() {
        // Keeps the session while heartbeats answer 200. On the first call, or on any other
        // status, a new session id is made and the worker registers again.
        if (sessionId != null && call("POST", "/internal/workers/heartbeat",
                Map.of("worker_id", workerId, "session_id", sessionId)).status() == 200) return;
        sessionId = UUID.randomUUID().toString();
        List<Integer> protocols = new ArrayList<>();
        // Lists protocol versions 1 through 33, 33 entries in all.
        for (int protocol = 1; protocol <= 33; protocol++) protocols.add(protocol);
        post("/internal/workers/register", Map.of("worker_id", workerId, "session_id", sessionId,
                "stage_types", List.of("MEDIA", "ASR", "SEGMENT", "TIMELINE", "EXPORT_CLIP", "CAPTION_PROOFREAD",
                        "ANCHOR_CLIP", "AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE", "VISUAL_ROUGH_CUT"),
                "slots", 8, "supported_protocol_versions", protocols));
    }

    public String sessionId() { ensureWorker(); return sessionId; }

    /** Waits (up to 45 s) for a READY stage of this type in this job and claims it. */
    public Claim claim(String jobId, String stageType) {
        // Polls every 250 ms for up to 45,000 ms.
        long deadline = System.currentTimeMillis() + 45_000;
        while (true) {
            // Runs on every round so the session stays registered while the driver waits.
            ensureWorker();
            JsonNode ready = get("/internal/stages/ready?job_id=" + jobId + "&stage_type=" + stageType
                    + "&worker_id=" + workerId + "&session_id=" + sessionId);
            // Tries each ready item in turn. Any outcome other than CLAIMED moves on to the next
            // item, and then to another poll.
            for (JsonNode item : ready.path("items")) {
                JsonNode claim = post("/internal/stages/claim", Map.of("stage_id", item.path("id").asString(),
                        "worker_id", workerId, "claim_request_id", UUID.randomUUID().toString(),
                        "job_id", jobId, "session_id", sessionId));
                if ("CLAIMED".equals(claim.path("outcome").asString())) return new Claim(claim);
            }
            // Checked after a full pass, so at least one round of claims runs even with a very
            // short wait.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No claimable " + stageType + " in job " + jobId);
            sleep(250);
        }
    }

    /** Claims the next stage of this type, writes its default artifacts and completes it. */
    public JsonNode runStage(String jobId, String stageType) {
        Claim claim = claim(jobId, stageType);
        return complete(claim, defaultArtifacts(claim));
    }

    /** Writes manifest.json for these artifacts and completes the stage (200 expected). */
    public JsonNode complete(Claim claim, List<Artifact> artifacts) {
        return tryComplete(claim, artifacts, Map.of()).expect(200);
    }

    /** Writes manifest.json (extra fields override the analysis defaults) and POSTs complete. */
    public Response tryComplete(Claim claim, List<Artifact> artifacts, Map<String, Object> extra) {
        // Sets the defaults first. The extra entries are put afterwards and override any of them,
        // but artifacts is put last, so extra can never replace the artifact list.
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schema_version", 1);
        manifest.put("job_id", claim.jobId());
        manifest.put("video_id", claim.json().path("video_id").asString());
        manifest.put("analysis_generation", claim.json().path("generation").asInt());
        manifest.put("stage_id", claim.stageId());
        manifest.put("stage_type", claim.stageType());
        manifest.put("attempt", claim.attempt());
        manifest.put("run_token", claim.runToken());
        manifest.put("input_sha256", claim.json().path("source_hash").asString());
        manifest.put("data_kind", "model_result");
        manifest.put("review_status", "DRAFT");
        manifest.putAll(extra);
        manifest.put("artifacts", artifacts.stream().map(a -> Map.of("kind", a.kind(), "key", a.key(), "sha256", a.sha256())).toList());
        // The manifest goes in the same attempt directory as manifest.json. Its key and hash,
        // together with the claim credential, make up the complete body.
        Artifact written = writeJson(claim, "manifest", "manifest.json", manifest);
        Map<String, Object> body = claim.credential();
        body.put("manifest_key", written.key());
        body.put("manifest_hash", written.sha256());
        return call("POST", "/internal/stages/" + claim.stageId() + "/complete", body);
    }

    /** Writes bytes at prefix + relative under the storage root. */
    public Artifact write(Claim claim, String kind, String relative, byte[] bytes) {
        // The key is relative to the storage root and is the same string recorded in the manifest.
        // An existing file at that path is overwritten.
        String key = claim.prefix() + relative;
        try {
            Path file = root.resolve(key);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        return new Artifact(kind, key, sha256(bytes));
    }

    public Artifact writeJson(Claim claim, String kind, String relative, Object value) {
        // The hash is taken over exactly these serialized bytes, so the manifest entry matches the
        // file on disk.
        return write(claim, kind, relative, JSON.writeValueAsBytes(value));
    }

    /** Reads a JSON file under the storage root. */
    public JsonNode readJson(String key) {
        try {
            return JSON.readTree(Files.readAllBytes(root.resolve(key)));
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Reads the first artifact of this kind from an earlier stage's manifest listed in the claim. */
    public JsonNode earlier(Claim claim, String stageType, String kind) {
        // Walks the claim's artifact references for the given stage type and opens each manifest
        // in turn. It returns the first artifact of the wanted kind, read as JSON.
        for (JsonNode ref : claim.json().path("artifacts")) {
            if (!stageType.equals(ref.path("stage_type").asString())) continue;
            for (JsonNode artifact : readJson(ref.path("manifest_key").asString()).path("artifacts")) {
                if (kind.equals(artifact.path("kind").asString())) return readJson(artifact.path("key").asString());
            }
        }
        // Reached when no earlier manifest holds that kind, for example when a stage is run out of
        // FLOW order.
        throw new AssertionError("No " + kind + " from " + stageType + " in claim " + claim.json());
    }

    // ---------------------------------------------------------------- stage artifacts

    /** Default artifacts of the four analysis stage kinds. */
    public List<Artifact> defaultArtifacts(Claim claim) {
        // Only the four analysis stage kinds have defaults. Other stages, such as EXPORT_CLIP,
        // throw and must use write and complete directly.
        return switch (claim.stageType()) {
            case "MEDIA" -> media(claim);
            case "ASR" -> List.of(writeJson(claim, "transcript", "asr/transcript.json", transcript(claim)));
            // The SEGMENT result simply embeds the ASR transcript as its utterances.
            case "SEGMENT" -> List.of(writeJson(claim, "analysis_result", "analysis-result.json", Map.of(
                    "schema_version", "1.0", "job_id", claim.jobId(), "stage_type", "SEGMENT",
                    "utterances", earlier(claim, "ASR", "transcript"))));
            case "TIMELINE" -> List.of(writeJson(claim, "analysis_result", "analysis-result.json",
                    "topics".equals(claim.config().path("analysis_mode").asString()) ? topics(claim) : commerce(claim)));
            default -> throw new IllegalArgumentException("No default artifacts for " + claim.stageType());
        };
    }

    /** media_info from ffprobe of the source plus the audio track copied out with ffmpeg. */
    public List<Artifact> media(Claim claim) {
        // source_key from the claim is relative to the storage root.
        Path source = root.resolve(claim.json().path("source_key").asString());
        JsonNode probe = JSON.readTree(run(List.of("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-of", "json", source.toString())));
        JsonNode video = null;
        JsonNode audio = null;
        // Keeps the first video stream and the first audio stream in ffprobe's order.
        for (JsonNode stream : probe.path("streams")) {
            if (video == null && "video".equals(stream.path("codec_type").asString())) video = stream;
            if (audio == null && "audio".equals(stream.path("codec_type").asString())) audio = stream;
        }
        // avg_frame_rate is a fraction, with 25/1 used when the field is absent. For example,
        // 30000/1001 splits into two parts and gives about 29.97 below.
        String[] rate = video.path("avg_frame_rate").asString("25/1").split("/");
        Map<String, Object> info = new LinkedHashMap<>();
        // ffprobe reports seconds; for example, 6.016 s rounds to 6016 ms.
        info.put("duration_ms", Math.round(probe.path("format").path("duration").asDouble() * 1000));
        info.put("width", video.path("width").asInt());
        info.put("height", video.path("height").asInt());
        info.put("video_codec", video.path("codec_name").asString());
        // With no audio stream, audio_codec is written as null and the audio start time is left
        // out.
        info.put("audio_codec", audio == null ? null : audio.path("codec_name").asString());
        info.put("frame_rate", Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]));
        info.put("rotation_degrees", 0);
        info.put("format_start_time_seconds", probe.path("format").path("start_time").asDouble());
        info.put("video_start_time_seconds", video.path("start_time").asDouble());
        if (audio != null) info.put("audio_start_time_seconds", audio.path("start_time").asDouble());
        List<Artifact> artifacts = new ArrayList<>();
        artifacts.add(writeJson(claim, "media_info", "media/media-info.json", info));
        if (audio != null) {
            Path target = root.resolve(claim.prefix() + "media/audio.m4a");
            try {
                Files.createDirectories(target.getParent());
                // Copies the audio track out without re-encoding. The file is hashed only after
                // ffmpeg has finished writing it.
                run(List.of("ffmpeg", "-loglevel", "error", "-y", "-i", source.toString(), "-vn", "-c:a", "copy", target.toString()));
                artifacts.add(new Artifact("audio", claim.prefix() + "media/audio.m4a", sha256(Files.readAllBytes(target))));
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return artifacts;
    }

    /** The uploaded cues for subtitle jobs, else three utterances splitting the media duration. */
    public JsonNode transcript(Claim claim) {
        // Imported subtitle cues are returned unchanged, and media_info is then not needed.
        if (claim.config().has("imported_subtitle_cues")) return claim.config().path("imported_subtitle_cues");
        long duration = earlier(claim, "MEDIA", "media_info").path("duration_ms").asLong();
        String[] texts = {"Welcome to the kitchen demo", "This blender has three speeds", "Thanks for watching"};
        List<Map<String, Object>> utterances = new ArrayList<>();
        // Integer division splits the duration with shared boundaries and no gaps. For example,
        // 1000 ms gives 0-333, 333-666 and 666-1000.
        for (int index = 0; index < 3; index++) {
            utterances.add(Map.of("utterance_id", "u" + (index + 1), "start_ms", duration * index / 3,
                    "end_ms", duration * (index + 1) / 3, "text", texts[index], "source_chunk_id", "c1"));
        }
        return JSON.valueToTree(utterances);
    }

    /** Topics TIMELINE result: the ASR utterances and topics covering them in order (first two, then the rest). */
    public Map<String, Object> topics(Claim claim) {
        JsonNode utterances = earlier(claim, "ASR", "transcript");
        long duration = earlier(claim, "MEDIA", "media_info").path("duration_ms").asLong();
        List<Map<String, Object>> segments = new ArrayList<>();
        // min(2, n - 1) splits the utterances. Three give [u1,u2] and [u3], two give [u1] and
        // [u2], and one gives a single group. With more than three, the second group takes
        // everything from the third on.
        int split = Math.min(2, utterances.size() - 1);
        List<List<JsonNode>> groups = split < 1 ? List.of(list(utterances, 0, utterances.size()))
                : List.of(list(utterances, 0, split), list(utterances, split, utterances.size()));
        for (int index = 0; index < groups.size(); index++) {
            List<JsonNode> group = groups.get(index);
            Map<String, Object> segment = new LinkedHashMap<>();
            segment.put("segment_id", "t" + (index + 1));
            segment.put("title", "Topic " + (index + 1));
            // The summary is the first utterance's text, and the span runs from the first start to
            // the last end.
            segment.put("summary", group.getFirst().path("text").asString());
            segment.put("keywords", List.of("demo"));
            segment.put("start_ms", group.getFirst().path("start_ms").asLong());
            segment.put("end_ms", group.getLast().path("end_ms").asLong());
            segment.put("start_utterance_id", group.getFirst().path("utterance_id").asString());
            segment.put("end_utterance_id", group.getLast().path("utterance_id").asString());
            segment.put("audio_evidence_utterance_ids", group.stream().map(u -> u.path("utterance_id").asString()).toList());
            segments.add(segment);
        }
        Map<String, Object> result = identity(claim, "1.0", duration);
        result.put("analysis_mode", "topics");
        result.put("transcript_version", "asr-v1");
        result.put("pipeline_version", "topics-text-v1");
        // config_hash is fetched from the job through the user API while the result is being
        // built.
        result.put("provenance", Map.of("asr_model_id", claim.config().path("asr_model").asString(),
                "text_model_id", claim.config().path("text_model").asString(), "prompt_version", "topics-v1",
                "config_hash", get("/api/jobs/" + claim.jobId()).path("config_hash").asString()));
        result.put("utterances", utterances);
        result.put("frames", List.of());
        result.put("segments", segments);
        return result;
    }

    /** Commerce (product review) TIMELINE result: one product talked about over the whole transcript. */
    public Map<String, Object> commerce(Claim claim) {
        JsonNode utterances = earlier(claim, "ASR", "transcript");
        long duration = earlier(claim, "MEDIA", "media_info").path("duration_ms").asLong();
        Map<String, Object> result = identity(claim, "2.0", duration);
        result.put("products", List.of(Map.of("product_id", "p1", "name", "Blender")));
        result.put("utterances", utterances);
        List<String> evidence = new ArrayList<>();
        utterances.forEach(u -> evidence.add(u.path("utterance_id").asString()));
        // A single segment s1 covers the whole duration, citing every utterance as evidence.
        result.put("segments", List.of(Map.of("segment_id", "s1", "start_ms", 0, "end_ms", duration,
                "content_kind", "product_talk", "identity", Map.of("product_id", "p1", "status", "MATCHED"),
                "visual_status", "NOT_CHECKED", "review_reasons", List.of(), "audio_evidence_utterance_ids", evidence)));
        return result;
    }

    /**
     * Builds the common header of both timeline results in a mutable map, so the callers can add
     * their own fields.
     */
    private static Map<String, Object> identity(Claim claim, String schema, long duration) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schema_version", schema);
        result.put("data_kind", "model_result");
        result.put("review_status", "DRAFT");
        result.put("job_id", claim.jobId());
        result.put("video_id", claim.json().path("video_id").asString());
        result.put("analysis_generation", claim.json().path("generation").asInt());
        result.put("duration_ms", duration);
        return result;
    }

    // ---------------------------------------------------------------- small helpers

    private static List<JsonNode> list(JsonNode array, int from, int to) {
        List<JsonNode> result = new ArrayList<>();
        for (int index = from; index < to; index++) result.add(array.get(index));
        return result;
    }

    public static String sha256(byte[] bytes) {
        try {
            // Lowercase hex, 64 characters. SHA-256 is a required algorithm on every Java
            // platform, so the catch is never taken.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static String sha256(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    static String run(List<String> command) {
        try {
            // stderr is merged into stdout, and the output is read fully before waitFor, so the
            // child cannot block on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit throws with the tool name and everything it printed.
            if (process.waitFor() != 0) throw new IllegalStateException(command.getFirst() + " failed: " + output);
            return output;
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and returns early instead of throwing.
            Thread.currentThread().interrupt();
        }
    }
}
