/*
 * Exercises analysis jobs through /api/jobs, with AnalysisWorkerDriver claiming and completing
 * stages as the worker. Before each test a new driver is built and the sample video uploaded
 * again, so tests do not share a video. The tests cover creation with idempotency keys and replay,
 * listing, cancel, and an uploaded SRT in place of speech recognition. They also cover retry after
 * a final stage failure, resume from ASR into a new job, capability answers, and refused input.
 */
package io.sylero.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** Analysis jobs over /api/jobs, driven to their end by AnalysisWorkerDriver. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class AnalysisJobTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    AnalysisWorkerDriver driver;
    String videoId;

    @BeforeEach
    void video() {
        driver = AnalysisWorkerDriver.forTest(port, environment);
        videoId = driver.uploadSampleVideo();
    }

    JsonNode create(String key, Object body) {
        // Returns the body whatever the status code, so a caller can read either a created job or
        // an error_code from it.
        return driver.call("POST", "/api/jobs", body, Map.of("Idempotency-Key", key)).json();
    }

    @Test
    void createsListsReplaysAndCancelsJobs() {
        String key = "job-" + UUID.randomUUID();
        // A non-default max_text_calls of 6 lets the test see the value echoed in the job's
        // budget.
        Map<String, Object> body = Map.of("video_id", videoId, "config", Map.of("max_text_calls", 6));
        JsonNode job = driver.call("POST", "/api/jobs", body, Map.of("Idempotency-Key", key)).expect(201);
        assertThat(job.path("status").asString()).isEqualTo("QUEUED");
        // Four stages are expected, the same count as MEDIA, ASR, SEGMENT and TIMELINE run by the
        // resume test.
        assertThat(job.path("stages")).hasSize(4);
        assertThat(job.path("budget").path("max_text_calls").asInt()).isEqualTo(6);
        String id = job.path("id").asString();
        // The same key with the same body replays the original job instead of creating another;
        // the same key with a different body gives IDEMPOTENCY_CONFLICT.
        assertThat(create(key, body).path("id").asString()).isEqualTo(id);
        assertThat(driver.get("/api/jobs/submissions/" + key).path("id").asString()).isEqualTo(id);
        assertThat(driver.get("/api/jobs/" + id).path("video_id").asString()).isEqualTo(videoId);
        assertThat(driver.get("/api/jobs?limit=100").path("items").findValuesAsString("id")).contains(id);
        assertThat(create(key, Map.of("video_id", videoId, "config", Map.of())).path("error_code").asString())
                .isEqualTo("IDEMPOTENCY_CONFLICT");

        // Cancelling a queued job marks every stage CANCELLED; a second cancel answers CANCELLED
        // again rather than an error.
        JsonNode cancelled = driver.post("/api/jobs/" + id + "/cancel", null);
        assertThat(cancelled.path("status").asString()).isEqualTo("CANCELLED");
        assertThat(cancelled.path("stages").findValuesAsString("status")).containsOnly("CANCELLED");
        assertThat(driver.post("/api/jobs/" + id + "/cancel", null).path("status").asString()).isEqualTo("CANCELLED");

        // Two SRT cues, 0.5 to 2.0 s and 2.5 to 5.0 s, whose texts must come back as the
        // transcript items in cue order.
        String srt = "1\n00:00:00,500 --> 00:00:02,000\nHello there\n\n2\n00:00:02,500 --> 00:00:05,000\nSecond line\n";
        AnalysisWorkerDriver.Analysed subtitled = driver.analyse(videoId, Map.of(), srt);
        JsonNode done = driver.get("/api/jobs/" + subtitled.jobId());
        assertThat(done.path("config").path("transcript_source").asString()).isEqualTo("uploaded_srt_v1");
        // A job fed an uploaded SRT records uploaded_srt_v1 as its transcript source and gets no
        // ASR submissions.
        assertThat(done.path("budget").path("max_asr_submissions").asInt()).isZero();
        assertThat(driver.get("/api/jobs/" + subtitled.jobId() + "/transcript").path("items").findValuesAsString("text"))
                .containsExactly("Hello there", "Second line");
        // Once analysis has reached its end the job can no longer be cancelled.
        assertThat(driver.call("POST", "/api/jobs/" + subtitled.jobId() + "/cancel", null).expect(409)
                .path("error_code").asString()).isEqualTo("JOB_NOT_CANCELLABLE");
    }

    @Test
    void retriesAFailedJobAndResumesFromAsr() {
        String id = driver.createJob(videoId, Map.of(), null);
        driver.runStage(id, "MEDIA");
        driver.runStage(id, "ASR");
        // MEDIA and ASR succeed, and SEGMENT then fails with a non-retryable error, leaving the
        // job FAILED with can_retry true.
        failFinally(id);
        JsonNode failed = driver.get("/api/jobs/" + id);
        assertThat(failed.path("status").asString()).isEqualTo("FAILED");
        assertThat(failed.path("actions").path("can_retry").asBoolean()).isTrue();
        JsonNode retried = driver.post("/api/jobs/" + id + "/retry", null);
        assertThat(retried.path("status").asString()).isEqualTo("RUNNING");
        // Failing SEGMENT again after the retry returns the job to FAILED before it is resumed
        // from ASR.
        failFinally(id);

        String key = "resume-" + UUID.randomUUID();
        // Resume creates a new job under an Idempotency-Key; repeating the call with that key
        // returns the same new job id.
        JsonNode resumed = driver.call("POST", "/api/jobs/" + id + "/resume-from-asr", Map.of("max_text_calls", 5),
                Map.of("Idempotency-Key", key)).expect(201);
        String next = resumed.path("id").asString();
        assertThat(resumed.path("resumed_from_job_id").asString()).isEqualTo(id);
        // As with the SRT job, the resumed job is given no ASR submissions.
        assertThat(resumed.path("budget").path("max_asr_submissions").asInt()).isZero();
        assertThat(driver.call("POST", "/api/jobs/" + id + "/resume-from-asr", Map.of("max_text_calls", 5),
                Map.of("Idempotency-Key", key)).expect(201).path("id").asString()).isEqualTo(next);
        // The new job's MEDIA claim names the failed job in preparation_reuse.source_job_id; MEDIA
        // is still completed before ASR, SEGMENT and TIMELINE run to REVIEW_READY.
        AnalysisWorkerDriver.Claim media = driver.claim(next, "MEDIA");
        assertThat(media.config().path("preparation_reuse").path("source_job_id").asString()).isEqualTo(id);
        driver.complete(media, driver.defaultArtifacts(media));
        for (String type : List.of("ASR", "SEGMENT", "TIMELINE")) driver.runStage(next, type);
        assertThat(driver.get("/api/jobs/" + next).path("status").asString()).isEqualTo("REVIEW_READY");
    }

    /** Claims the SEGMENT stage and fails it with a final error, which fails the job. */
    void failFinally(String jobId) {
        AnalysisWorkerDriver.Claim segment = driver.claim(jobId, "SEGMENT");
        // The fail body starts from the claim's credential, so the failure is posted as the worker
        // that holds the claim.
        Map<String, Object> fail = segment.credential();
        fail.put("error_code", "TEXT_MODEL_REFUSED");
        fail.put("retryable", false);
        driver.post("/internal/stages/" + segment.stageId() + "/fail", fail);
    }

    @Test
    void answersCapabilitiesAndWorkbenchMode() {
        // A worker is made available first, so local-whisper reports worker_available true.
        driver.ensureWorker();
        assertThat(driver.get("/api/job-capabilities/local-whisper").path("worker_available").asBoolean()).isTrue();
        // Each of these capabilities reports a worker_protocol number; the asserts pin the values
        // 33, 31 and 13.
        assertThat(driver.get("/api/job-capabilities/local-whisper-checkpoint").path("worker_protocol").asInt()).isEqualTo(33);
        assertThat(driver.get("/api/job-capabilities/chunked-asr").path("worker_protocol").asInt()).isEqualTo(31);
        assertThat(driver.get("/api/job-capabilities/srt-transcript").path("srt_transcript_supported").asBoolean()).isTrue();
        assertThat(driver.get("/api/job-capabilities/silent-srt-transcript").path("worker_protocol").asInt()).isEqualTo(13);
        // The test profile does not run the workbench in demo mode.
        assertThat(driver.get("/api/workbench-mode").path("demo").asBoolean()).isFalse();
    }

    @Test
    void refusesInvalidJobInput() {
        String key = "bad-" + UUID.randomUUID();
        // Every create below reuses one key, and the final lookup of that key is a 404, so refused
        // requests leave no stored submission behind.
        assertThat(create(key, Map.of("video_id", videoId, "config", Map.of("colour", "red"))).path("error_code").asString())
                .isEqualTo("INVALID_ARGUMENT");
        assertThat(create(key, Map.of("video_id", videoId, "subtitle_srt", "not a subtitle")).path("error_code").asString())
                .isEqualTo("INVALID_SUBTITLE_SRT");
        // A random video id that was never uploaded gives VIDEO_NOT_FOUND.
        assertThat(create(key, Map.of("video_id", UUID.randomUUID().toString())).path("error_code").asString())
                .isEqualTo("VIDEO_NOT_FOUND");
        // A listing limit of 0 is refused with INVALID_ARGUMENT.
        assertThat(driver.call("GET", "/api/jobs?limit=0", null).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_ARGUMENT");
        assertThat(driver.call("GET", "/api/jobs/submissions/" + key, null).expect(404).path("error_code").asString())
                .isEqualTo("JOB_SUBMISSION_NOT_FOUND");
    }
}
