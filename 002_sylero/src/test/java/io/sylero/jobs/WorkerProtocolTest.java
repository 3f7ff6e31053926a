/*
 * Exercises the internal worker protocol against a server on a random port: worker registration
 * and sessions, stage claims with leases and attempts, checkpoints, progress reports, completion
 * manifests checked by the artifact verifier, failures, and chunked or local ASR checkpoints. Each
 * test gets a fresh driver and an uploaded sample video from the @BeforeEach method, creates its
 * own job and claims stages in order through the driver. Stage state is read straight from the
 * job_stage table with JdbcTemplate, and the lease test writes that table to force expiry;
 * awaitStatus polls it because moves such as RETRY_WAIT to READY come from the scan, not from the
 * request itself.
 */
package io.sylero.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;
import io.sylero.support.AnalysisWorkerDriver.Artifact;
import io.sylero.support.AnalysisWorkerDriver.Claim;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** Worker sessions, stage claims, progress, checkpoints, completion rules, failures and scans. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class WorkerProtocolTest {
    /**
     * Fixed model digest that the local checkpoint state and the runtime report both carry, so the
     * two agree on model_sha256.
     */
    static final String WHISPER_MODEL_SHA256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe";
    @LocalServerPort int port;
    @Autowired Environment environment;
    @Autowired JdbcTemplate jdbc;
    AnalysisWorkerDriver driver;
    String videoId;

    @BeforeEach
    void video() {
        driver = AnalysisWorkerDriver.forTest(port, environment);
        videoId = driver.uploadSampleVideo();
    }

    /**
     * Reads the status column directly, bypassing the API; queryForObject throws if the stage id
     * has no row.
     */
    String stageStatus(String stageId) {
        return jdbc.queryForObject("SELECT status FROM job_stage WHERE id=?", String.class, stageId);
    }

    void awaitStatus(String stageId, String status) {
        // Polls at most 100 times, 100 ms apart, so it waits about 10 seconds before the final
        // assertion fails with the last status read.
        for (int i = 0; i < 100 && !status.equals(stageStatus(stageId)); i++) AnalysisWorkerDriver.sleep(100);
        assertThat(stageStatus(stageId)).isEqualTo(status);
    }

    /**
     * Like the ledger test's helper but without stage_id, since stage endpoints take the stage id
     * in the path; pairs must alternate a String key and its value.
     */
    Map<String, Object> with(Claim claim, Object... pairs) {
        Map<String, Object> body = claim.credential();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return body;
    }

    @Test
    void registersHeartbeatsReportsAndUnregistersWorkers() {
        String session = UUID.randomUUID().toString();
        // The worker id comes from the first 8 characters of a random session UUID, so each run
        // registers a distinct worker.
        Map<String, Object> worker = Map.of("worker_id", "w-" + session.substring(0, 8), "session_id", session);
        Map<String, Object> registration = new LinkedHashMap<>(worker);
        // Protocol versions 1 and 31 are announced, matching the executor query filtered by
        // required_worker_protocol=31 below.
        registration.putAll(Map.of("stage_types", List.of("ASR", "MEDIA"), "slots", 2,
                "supported_protocol_versions", List.of(1, 31), "analysis_readiness",
                Map.of("asr", "CONFIGURED", "text", "MISSING", "ocr", "UNKNOWN")));
        assertThat(driver.post("/internal/workers/register", registration).path("outcome").asString()).isEqualTo("REGISTERED");
        assertThat(driver.post("/internal/workers/heartbeat", worker).path("outcome").asString()).isEqualTo("ACCEPTED");
        assertThat(driver.get("/internal/workers/analysis-readiness-capability").path("analysis_readiness_supported").asBoolean()).isTrue();
        JsonNode executors = driver.get("/api/executors?required_worker_protocol=31");
        JsonNode mine = executors.path("workers").valueStream()
                .filter(item -> item.path("worker_id").asString().equals(worker.get("worker_id"))).findFirst().orElseThrow();
        assertThat(mine.path("status").asString()).isEqualTo("ONLINE");
        // Registered as ASR then MEDIA, the stage types come back as MEDIA then ASR, so the server
        // applies its own order.
        assertThat(mine.path("stage_types").toString()).isEqualTo("[\"MEDIA\",\"ASR\"]");
        assertThat(executors.path("analysis_readiness").path("asr").asString()).isEqualTo("CONFIGURED");
        assertThat(driver.post("/internal/workers/unregister", worker).path("outcome").asString()).isEqualTo("UNREGISTERED");
        // After unregister the session is gone, so a heartbeat with the same ids is a 409 rather
        // than a fresh registration.
        assertThat(driver.call("POST", "/internal/workers/heartbeat", worker).expect(409).path("error_code").asString())
                .isEqualTo("WORKER_SESSION_EXPIRED");
        // Zero slots make the registration invalid.
        assertThat(driver.call("POST", "/internal/workers/register", Map.of("worker_id", "w", "session_id", session,
                "stage_types", List.of("MEDIA"), "slots", 0)).expect(400).path("error_code").asString()).isEqualTo("INVALID_WORKER");
        // A driver built with a null key gets a bare 401 on the ready list; a wrong X-Worker-Key
        // header gets 401 with WORKER_UNAUTHORIZED.
        AnalysisWorkerDriver stranger = new AnalysisWorkerDriver("http://127.0.0.1:" + port, null, java.nio.file.Path.of("."));
        assertThat(stranger.call("GET", "/internal/stages/ready", null).status()).isEqualTo(401);
        assertThat(stranger.call("GET", "/internal/stages/ready", null, Map.of("X-Worker-Key", "wrong")).expect(401)
                .path("error_code").asString()).isEqualTo("WORKER_UNAUTHORIZED");
    }

    @Test
    void movesAStageThroughRetriesLeaseExpiryProgressAndCompletion() {
        String jobId = driver.createJob(videoId, Map.of(), null);
        Claim media = driver.claim(jobId, "MEDIA");
        assertThat(driver.post("/internal/stages/" + media.stageId() + "/heartbeat", media.credential())
                .path("stage").path("status").asString()).isEqualTo("RUNNING");
        Artifact probe = driver.writeJson(media, "probe", "media/probe.json", Map.of("probed", true));
        Map<String, Object> checkpoint = with(media, "checkpoint_key", probe.key(), "checkpoint_hash", probe.sha256());
        // The same checkpoint key and hash posted twice is accepted once and then reported
        // ALREADY_APPLIED.
        assertThat(driver.post("/internal/stages/" + media.stageId() + "/checkpoint", checkpoint).path("outcome").asString()).isEqualTo("ACCEPTED");
        assertThat(driver.post("/internal/stages/" + media.stageId() + "/checkpoint", checkpoint).path("outcome").asString()).isEqualTo("ALREADY_APPLIED");
        // A retryable failure parks the stage in RETRY_WAIT at once; awaitStatus then waits for it
        // to become claimable again.
        driver.post("/internal/stages/" + media.stageId() + "/fail", with(media, "error_code", "FFMPEG_TIMEOUT", "retryable", true));
        assertThat(stageStatus(media.stageId())).isEqualTo("RETRY_WAIT");
        awaitStatus(media.stageId(), "READY");

        Claim second = driver.claim(jobId, "MEDIA");
        assertThat(second.attempt()).isEqualTo(2);
        // The second attempt starts from the checkpoint saved during attempt 1.
        assertThat(second.json().path("checkpoint_key").asString()).isEqualTo(probe.key());
        // Once attempt 2 holds the stage, the first attempt's credential is stale and its
        // heartbeat is refused with 409.
        assertThat(driver.call("POST", "/internal/stages/" + media.stageId() + "/heartbeat", media.credential()).expect(409)
                .path("error_code").asString()).isEqualTo("STALE_ATTEMPT");
        // The lease runs out: the scan returns the stage to RETRY_WAIT, then READY, counting the attempt.
        jdbc.update("UPDATE job_stage SET lease_until=CURRENT_TIMESTAMP(6) - INTERVAL 1 SECOND WHERE id=?", second.stageId());
        // Only READY is awaited, since RETRY_WAIT may already be over by the first poll; the
        // stored error code records why the attempt ended.
        awaitStatus(second.stageId(), "READY");
        assertThat(jdbc.queryForObject("SELECT error_code FROM job_stage WHERE id=?", String.class, second.stageId()))
                .isEqualTo("LEASE_EXPIRED");

        Claim third = driver.claim(jobId, "MEDIA");
        // The expired lease counted as attempt 2, so the next claim is attempt 3.
        assertThat(third.attempt()).isEqualTo(3);
        driver.complete(third, driver.defaultArtifacts(third));
        driver.runStage(jobId, "ASR");
        Claim segment = driver.claim(jobId, "SEGMENT");
        // A text progress report with state, attempt counts, timeout and timing fields; the
        // response echoes the state under stage.text_progress.
        Map<String, Object> progress = Map.of("state", "REQUESTING", "attempt_number", 1, "max_attempts", 3,
                "provider", "dashscope", "model_id", "qwen-plus", "timeout_seconds", 60, "elapsed_seconds", 2, "retry_in_seconds", 0);
        assertThat(driver.post("/internal/stages/" + segment.stageId() + "/text-progress", with(segment, "progress", progress))
                .path("stage").path("text_progress").path("state").asString()).isEqualTo("REQUESTING");
        JsonNode windows = driver.post("/internal/stages/" + segment.stageId() + "/topic-window-progress",
                with(segment, "completed_windows", 1, "total_windows", 3)).path("stage").path("topic_window_progress");
        assertThat(windows.path("completed_windows").asInt()).isEqualTo(1);
        // The earlier report set total_windows to 3, and a report with a total of 4 is expected to
        // be refused; the fourth argument passes no extra headers.
        assertThat(driver.call("POST", "/internal/stages/" + segment.stageId() + "/topic-window-progress",
                with(segment, "completed_windows", 2, "total_windows", 4), Map.of()).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_TOPIC_WINDOW_PROGRESS");
        driver.complete(segment, driver.defaultArtifacts(segment));
        Claim timeline = driver.claim(jobId, "TIMELINE");
        // A non-retryable failure in TIMELINE fails the whole job, and the stage's error code
        // shows up in the job view.
        driver.post("/internal/stages/" + timeline.stageId() + "/fail", with(timeline, "error_code", "MODEL_OUTPUT_INVALID", "retryable", false));
        JsonNode job = driver.get("/api/jobs/" + jobId);
        assertThat(job.path("status").asString()).isEqualTo("FAILED");
        assertThat(job.path("stages").findValuesAsString("error_code")).contains("MODEL_OUTPUT_INVALID");
    }

    @Test
    void completionFollowsArtifactVerifierRules() {
        String jobId = driver.createJob(videoId, Map.of(), null);
        Claim media = driver.claim(jobId, "MEDIA");
        List<Artifact> artifacts = driver.defaultArtifacts(media);
        // Only the first default artifact makes an incomplete manifest, refused with 400.
        assertThat(driver.tryComplete(media, artifacts.subList(0, 1), Map.of()).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_MANIFEST");
        // Same key as the real audio artifact but a replaced hash, so the declared hash does not
        // match the stored file and the answer is 409.
        Artifact tampered = new Artifact("audio", artifacts.get(1).key(), "0".repeat(64));
        assertThat(driver.tryComplete(media, List.of(artifacts.get(0), tampered), Map.of()).expect(409).path("error_code").asString())
                .isEqualTo("ARTIFACT_HASH_MISMATCH");
        // Extra manifest fields are checked too: a wrong analysis_generation is an identity
        // mismatch (409), while a review_status field is refused as an invalid manifest (400).
        assertThat(driver.tryComplete(media, artifacts, Map.of("analysis_generation", 99)).expect(409).path("error_code").asString())
                .isEqualTo("ARTIFACT_IDENTITY_MISMATCH");
        assertThat(driver.tryComplete(media, artifacts, Map.of("review_status", "CONFIRMED")).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_MANIFEST");
        JsonNode done = driver.complete(media, artifacts);
        assertThat(done.path("outcome").asString()).isEqualTo("ACCEPTED");
        // Completing again with the same artifacts is idempotent.
        assertThat(driver.complete(media, artifacts).path("outcome").asString()).isEqualTo("ALREADY_APPLIED");
        // A manifest key at the job root rather than under the stage is refused as
        // INVALID_MANIFEST_KEY.
        Map<String, Object> outside = with(media, "manifest_key", "jobs/" + jobId + "/manifest.json", "manifest_hash", "0".repeat(64));
        assertThat(driver.call("POST", "/internal/stages/" + media.stageId() + "/complete", outside).expect(400)
                .path("error_code").asString()).isEqualTo("INVALID_MANIFEST_KEY");
        // An error code of "x" is rejected as INVALID_ARGUMENT.
        assertThat(driver.call("POST", "/internal/stages/" + media.stageId() + "/fail", with(media, "error_code", "x", "retryable", true))
                .expect(400).path("error_code").asString()).isEqualTo("INVALID_ARGUMENT");
        driver.post("/api/jobs/" + jobId + "/cancel", null);
    }

    @Test
    void acceptsChunkedAsrAndLocalWhisperCheckpoints() {
        // The fixed chunk strategy with up to 10 ASR submissions; its ASR claim requires protocol
        // 31, while the local strategy below requires 33.
        String chunked = driver.createJob(videoId, Map.of("asr_strategy", "fixed_15min_v1", "max_asr_submissions", 10), null);
        driver.runStage(chunked, "MEDIA");
        Claim asr = driver.claim(chunked, "ASR");
        assertThat(asr.json().path("required_worker_protocol").asInt()).isEqualTo(31);
        // Chunk artifact for index 0, round 0; the checkpoint lists it by key and hash, and the
        // server then counts 1 completed chunk.
        Artifact part = driver.writeJson(asr, "chunk", "asr-chunks/c_001/completed-" + "a".repeat(32) + ".json", driver.transcript(asr));
        Map<String, Object> plan = plan(asr, "fixed_15min_v1");
        plan.put("completed", List.of(Map.of("index", 0, "round", 0, "key", part.key(), "sha256", part.sha256())));
        Artifact checkpoint = driver.writeJson(asr, "checkpoint", "asr-chunks/checkpoint-" + "b".repeat(32) + ".json", plan);
        assertThat(driver.post("/internal/stages/" + asr.stageId() + "/checkpoint", with(asr, "checkpoint_key", checkpoint.key(),
                "checkpoint_hash", checkpoint.sha256())).path("stage").path("asr_chunk_progress").path("completed_chunks").asInt()).isEqualTo(1);
        driver.complete(asr, driver.defaultArtifacts(asr));

        driver.ensureWorker();
        String local = driver.createJob(videoId, Map.of("asr_strategy", "local_whisper_v1"), null);
        driver.runStage(local, "MEDIA");
        Claim whisper = driver.claim(local, "ASR");
        assertThat(whisper.json().path("required_worker_protocol").asInt()).isEqualTo(33);
        List<Map<String, Object>> rows = List.of(Map.of("utterance_id", "whisper_u000001", "source_chunk_id", "local_whisper_c001",
                "start_ms", 0, "end_ms", 3000, "text", "Hello from whisper"));
        Artifact rowsFile = driver.writeJson(whisper, "chunk", "asr-local/c001/completed-" + "c".repeat(32) + ".json", rows);
        // The local checkpoint reuses the shared plan fields and adds its own schema version,
        // binary and model digests, language and chunk length; stage_input_hash is set again from
        // the claim's input hash.
        Map<String, Object> state = plan(whisper, "local_whisper_checkpoint_v1");
        state.remove("stage_input_hash");
        state.putAll(Map.of("schema_version", "1.0", "stage_input_hash", whisper.json().path("input_hash").asString(),
                "binary_sha256", "d".repeat(64), "model_sha256", WHISPER_MODEL_SHA256, "language", "en", "chunk_seconds", 900,
                "completed", List.of(Map.of("index", 0, "key", rowsFile.key(), "sha256", rowsFile.sha256()))));
        Artifact saved = driver.writeJson(whisper, "checkpoint", "asr-local/checkpoint-" + "e".repeat(32) + ".json", state);
        assertThat(driver.post("/internal/stages/" + whisper.stageId() + "/checkpoint", with(whisper, "checkpoint_key", saved.key(),
                "checkpoint_hash", saved.sha256())).path("stage").path("asr_chunk_progress").path("total_chunks").asInt()).isEqualTo(1);
        Artifact transcript = driver.writeJson(whisper, "transcript", "asr/transcript.json", rows);
        // The runtime report repeats the checkpoint's binary and model digests and the audio
        // digest from the plan, and its transcript_sha256 names the transcript artifact completed
        // alongside it.
        Map<String, Object> runtime = new LinkedHashMap<>(Map.of("schema_version", "1.0", "backend", "whisper.cpp",
                "binary_sha256", "d".repeat(64), "model_sha256", WHISPER_MODEL_SHA256, "model_size_bytes", 147951465,
                "audio_sha256", state.get("audio_sha256"), "language", "en", "chunk_seconds", 900));
        runtime.put("transcript_sha256", transcript.sha256());
        Artifact report = driver.writeJson(whisper, "asr_runtime", "asr/runtime.json", runtime);
        // The transcript and the runtime report together are enough for the local ASR stage to
        // succeed.
        assertThat(driver.complete(whisper, List.of(transcript, report)).path("stage").path("status").asString()).isEqualTo("SUCCEEDED");
        driver.post("/api/jobs/" + chunked + "/cancel", null);
        driver.post("/api/jobs/" + local + "/cancel", null);
    }

    /** The audio plan fields every ASR checkpoint repeats (6 s of 16 kHz frames, one chunk). */
    Map<String, Object> plan(Claim claim, String strategy) {
        // audio stays null if no upstream manifest lists an artifact of kind audio; if several do,
        // the last one read wins.
        String audio = null;
        for (JsonNode ref : claim.json().path("artifacts"))
            for (JsonNode artifact : driver.readJson(ref.path("manifest_key").asString()).path("artifacts"))
                if ("audio".equals(artifact.path("kind").asString())) audio = artifact.path("sha256").asString();
        // The duration comes from the MEDIA stage's media_info artifact.
        long duration = driver.earlier(claim, "MEDIA", "media_info").path("duration_ms").asLong();
        // frame_count is duration_ms times 16, the samples per millisecond at 16 kHz: 6000 ms
        // gives 96000 frames; chunk_count is fixed at 1 for the short sample.
        return new LinkedHashMap<>(Map.of("strategy", strategy, "video_sha256", claim.json().path("source_hash").asString(),
                "audio_sha256", audio, "stage_input_hash", claim.json().path("input_hash").asString(),
                "duration_ms", duration, "frame_count", duration * 16, "chunk_count", 1));
    }
}
