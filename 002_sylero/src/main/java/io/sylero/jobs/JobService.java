/*
 * Runs analysis jobs and their stages, with all state kept in database rows. create and
 * resumeFromAsr insert an analysis_job row plus one job_stage row per FLOW step. Workers find
 * stages through ready, take them with claim, keep them alive with heartbeat and the progress
 * calls, and finish them with complete or fail. A stage may belong to the analysis itself or to an
 * export, clip-request or agent-turn record, and the matching service is asked whether that owner
 * is active, to verify results and to refresh its status. Every mutation runs in a READ_COMMITTED
 * transaction after lockParent row-locks the job, the owner and the stage. A scheduled scan
 * returns expired leases and elapsed retry waits to READY, and advance unblocks the next FLOW step
 * once every shard of the current one has succeeded.
 */
package io.sylero.jobs;

import io.sylero.agent.AgentService;
import io.sylero.captions.CaptionRenderSpec;
import io.sylero.clips.ClipRequestService;
import io.sylero.dispatch.StageWakeups;
import io.sylero.exports.ExportService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Service
@EnableScheduling
public class JobService {
    /**
     * Order of the analysis pipeline. Every new job gets one stage per entry, all with shard key
     * "0". Only MEDIA starts READY. advance readies the entry after the one that finished, and
     * finishing the last entry moves the job to REVIEW_READY. ready also accepts these names as
     * stage types.
     */
    private static final List<String> FLOW = List.of("MEDIA", "ASR", "SEGMENT", "TIMELINE");
    /**
     * The only keys a caller may put in a job config; config() rejects anything else.
     * transcript_source and subtitle_sha256 are not in this set, so only create and resumeFromAsr
     * can add them, after validation has run.
     */
    private static final Set<String> CONFIG_FIELDS = Set.of(
            "asr_model", "text_model", "text_fallback_models", "visual_provider",
            "max_text_calls", "max_asr_submissions", "ocr_sampling", "ocr_max_frames",
            "analysis_mode", "asr_strategy");
    /**
     * topicWindowProgress compares the request's property names to this set with equals, so a
     * payload with a missing key or an extra key is rejected.
     */
    private static final Set<String> TOPIC_PROGRESS_FIELDS = Set.of(
            "attempt", "run_token", "completed_windows", "total_windows");
    /**
     * Upper bound on total_windows in topic window progress; a report of 0 or more than this many
     * windows is invalid.
     */
    private static final int MAX_TOPIC_WINDOWS = 40;
    /**
     * Shared mapper for config, preparation and progress JSON. config() returns a TreeMap, so keys
     * are written in sorted order and the SHA-256 of the written JSON does not depend on the order
     * the keys were put in.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Maps a job_stage row to a StageRow. The getObject null checks are needed because
     * ResultSet.getInt returns 0 for SQL NULL. Without them a stage with no ASR or topic progress
     * would report 0 of 0 instead of null. Diagnostics are parsed with the row's error code and
     * attempt.
     */
    private static final RowMapper<JobModels.StageRow> STAGE = (row, index) -> new JobModels.StageRow(
            row.getString("id"), row.getString("job_id"), row.getString("stage_type"),
            row.getString("shard_key"), row.getString("status"), row.getInt("attempt"),
            row.getString("run_token"), row.getString("worker_id"),
            instant(row, "lease_until"), instant(row, "hard_deadline_at"),
            instant(row, "next_run_at"), row.getString("input_hash"),
            row.getString("checkpoint_key"), row.getString("checkpoint_hash"),
            row.getString("manifest_key"), row.getString("manifest_hash"),
            row.getString("error_code"), row.getString("owner_type"),
            row.getString("owner_id"),
            StageDiagnostics.read(
                    row.getString("diagnostic_json"), row.getString("error_code"),
                    row.getInt("attempt")),
            TextExecutionPolicy.readProgress(row.getString("text_progress_json")),
            row.getInt("required_worker_protocol"),
            row.getObject("asr_completed_chunks") == null ? null
                    : new JobModels.AsrChunkProgress(
                    row.getInt("asr_completed_chunks"),
                    row.getInt("asr_total_chunks")),
            row.getObject("topic_completed_windows") == null ? null
                    : new JobModels.TopicWindowProgress(
                    row.getInt("topic_completed_windows"),
                    row.getInt("topic_total_windows")));

    /**
     * Wakeup notifications go out whenever a stage becomes READY or its worker slot is released.
     * They are sent inside the same transaction as the row change.
     */
    private final StageWakeups wakeups;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;
    private final ArtifactVerifier artifactVerifier;
    private final ExportService exports;
    private final WorkerCapacityService workers;
    private final ClipRequestService clips;
    private final AgentService agents;
    /**
     * Seconds added to lease_until on a claim and on each heartbeat, never past the hard deadline;
     * kept within 1..3600 by the constructor.
     */
    private final int leaseSeconds;
    /**
     * Fixed time limit for one attempt, counted from its claim; heartbeats cannot push it further
     * out.
     */
    private final int hardDeadlineSeconds;
    /**
     * Replaces hardDeadlineSeconds for stages whose protocol LocalWhisperAsr.protocol accepts.
     */
    private final int localWhisperHardDeadlineSeconds;
    /**
     * claim and recoverExpired fail a stage terminally once its attempt count has reached this
     * value. fail only retries below it.
     */
    private final int maxAttempts;
    /**
     * Gap between a retryable failure and next_run_at. With 0, recoverExpired can move the stage
     * back to READY in the same pass.
     */
    private final int retryDelaySeconds;
    /**
     * Gates only the scheduled scan; recoverExpired can still be called directly when this is
     * false.
     */
    private final boolean scanEnabled;
    /**
     * Default for text_model in config(). It is checked there against the model identifier
     * pattern, so a bad property value makes every create fail.
     */
    @Value("${SYLERO_TEXT_MODEL:qwen-plus}")
    private String defaultTextModel;
    /**
     * Comma-separated style setting passed through TextExecutionPolicy.configuredFallbacks. The
     * empty default is handed to it unchanged.
     */
    @Value("${SYLERO_TEXT_FALLBACK_MODELS:}")
    private String defaultFallbackModels;

    public JobService(JdbcTemplate jdbc, PlatformTransactionManager manager,
                      @Value("${sylero.jobs.lease-seconds:30}") int leaseSeconds,
                      @Value("${sylero.jobs.hard-deadline-seconds:1800}") int hardDeadlineSeconds,
                      @Value("${sylero.jobs.local-whisper-hard-deadline-seconds:7200}")
                      int localWhisperHardDeadlineSeconds,
                      @Value("${sylero.jobs.max-attempts:3}") int maxAttempts,
                      @Value("${sylero.jobs.retry-delay-seconds:2}") int retryDelaySeconds,
                      @Value("${sylero.jobs.scan-enabled:true}") boolean scanEnabled,
                      ArtifactVerifier artifactVerifier, ExportService exports,
                      WorkerCapacityService workers, ClipRequestService clips,
                      AgentService agents, StageWakeups wakeups) {
        // Rejects out-of-range settings at construction, so the bean fails to start instead of
        // running with, for example, zero attempts or a lease longer than an hour.
        if (leaseSeconds < 1 || leaseSeconds > 3_600 || hardDeadlineSeconds < 1
                || hardDeadlineSeconds > 86_400 || localWhisperHardDeadlineSeconds < 1
                || localWhisperHardDeadlineSeconds > 86_400 || maxAttempts < 1 || maxAttempts > 10
                || retryDelaySeconds < 0 || retryDelaySeconds > 3_600) {
            throw new IllegalArgumentException("Invalid scheduler lease, deadline, attempt or retry settings");
        }
        this.wakeups = wakeups;
        this.jdbc = jdbc;
        this.artifactVerifier = artifactVerifier;
        this.exports = exports;
        this.workers = workers;
        this.clips = clips;
        this.agents = agents;
        // Every public operation runs through this template. The FOR UPDATE reads hold their locks
        // only until the template's transaction commits or rolls back.
        this.transaction = new TransactionTemplate(manager);
        this.transaction.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        this.leaseSeconds = leaseSeconds;
        this.hardDeadlineSeconds = hardDeadlineSeconds;
        this.localWhisperHardDeadlineSeconds = localWhisperHardDeadlineSeconds;
        this.maxAttempts = maxAttempts;
        this.retryDelaySeconds = retryDelaySeconds;
        this.scanEnabled = scanEnabled;
    }

    /**
     * Creates a job idempotently. The request hash is sha256(videoId + "\n" + sha256(normalized
     * config JSON)). A second call with the same key and the same input returns the existing job's
     * snapshot. The same key with a different input raises IDEMPOTENCY_CONFLICT.
     */
    public JobModels.JobSnapshot create(JobModels.CreateJobRequest request, String idempotencyKey) {
        if (request == null) throw bad("INVALID_ARGUMENT", "A job request is required");
        String videoId = uuid(request.videoId(), "INVALID_VIDEO_ID");
        String key = identifier(idempotencyKey, "idempotency key");
        // Normalizes and validates the supplied config into a sorted mutable map, so the subtitle
        // keys below can still be added.
        Map<String, Object> config = config(request.config());
        UploadedSubtitles subtitles = request.subtitleSrt() == null
                ? null : UploadedSubtitles.parse(request.subtitleSrt());
        // Chunked ASR is chosen only by this exact strategy value; config() has already required
        // topics mode and a submission limit of 10 for it.
        boolean chunkedAsr = "fixed_15min_v1".equals(config.get("asr_strategy"));
        boolean localWhisper = LocalWhisperAsr.enabled(config);
        // The local model id alone does not select local transcription. The config must also pass
        // LocalWhisperAsr.enabled, otherwise the request is rejected.
        if (!localWhisper && "whisper.cpp".equals(config.get("asr_model"))) {
            throw bad("INVALID_ARGUMENT", "Local Whisper requires its explicit transcription strategy");
        }
        // Uploaded subtitles replace speech transcription. ASR provider submissions drop to zero,
        // and the subtitle digest goes into the config. Two uploads of different subtitles for the
        // same video therefore get different config and request hashes.
        if (subtitles != null) {
            if (chunkedAsr || localWhisper) throw bad("INVALID_ARGUMENT",
                    "A speech transcription strategy cannot be combined with uploaded subtitles");
            config.put("asr_model", "uploaded-srt-v1");
            config.put("max_asr_submissions", 0);
            config.put("transcript_source", "uploaded_srt_v1");
            config.put("subtitle_sha256", subtitles.sha256());
        }
        // Hashes are computed before the transaction opens, so a replay is compared on exactly the
        // normalized input that a new job would freeze.
        String configJson = JSON.writeValueAsString(config);
        String configHash = sha256(configJson);
        String requestHash = sha256(videoId + "\n" + configHash);
        // Remembers which keys the caller actually sent. existingCreate uses this to rebuild the
        // hash of jobs frozen without some defaulted fields.
        Set<String> suppliedFields = request.config() == null
                ? Set.of() : Set.copyOf(request.config().keySet());
        try {
            return transaction.execute(status -> {
            // Locking the video row makes concurrent creates for the same video wait here. The
            // MAX(generation)+1 read below therefore sees the previous create's row.
            List<Map<String, Object>> videos = jdbc.queryForList(
                    "SELECT id, content_hash FROM video_asset WHERE id=? FOR UPDATE", videoId);
            if (videos.isEmpty()) throw missing("VIDEO_NOT_FOUND", "Video was not found");
            // The key lookup happens after the lock, so a create that committed while this one
            // waited is found and treated as a replay.
            List<String> existing = jdbc.queryForList(
                    "SELECT id FROM analysis_job WHERE idempotency_key=?", String.class, key);
            if (!existing.isEmpty()) return existingCreate(
                    existing.getFirst(), videoId, config, suppliedFields, requestHash);
            // 0 means no eligible local worker is online. The job is then refused with
            // LOCAL_WHISPER_UNAVAILABLE instead of being queued with an ASR stage nobody can
            // claim.
            int localProtocol = localWhisper ? workers.availableLocalWhisperProtocol() : 0;
            if (localWhisper && localProtocol == 0) throw conflict(
                    "LOCAL_WHISPER_UNAVAILABLE",
                    "No unscoped local Whisper worker is online");

            // Generations number a video's jobs: with jobs 1 and 2 present the new one is 3, and
            // for a video with no jobs COALESCE(NULL,0)+1 gives 1.
            int generation = jdbc.queryForObject(
                    "SELECT COALESCE(MAX(generation),0)+1 FROM analysis_job WHERE video_id=?",
                    Integer.class, videoId);
            String id = UUID.randomUUID().toString();
            jdbc.update("INSERT INTO analysis_job (id,video_id,generation,idempotency_key,"
                            + "request_hash,config_hash,config_json,status,max_text_calls,"
                            + "max_asr_submissions) VALUES (?,?,?,?,?,?,?,'QUEUED',?,?)",
                    id, videoId, generation, key, requestHash, configHash, configJson,
                    config.get("max_text_calls"), config.get("max_asr_submissions"));
            // The video's content hash goes into each stage's input hash and into the subtitle
            // row, tying both to this exact source.
            String sourceHash = String.valueOf(videos.getFirst().get("content_hash"));
            if (subtitles != null) {
                // Stores the parsed cues against job, source hash and subtitle digest;
                // importedCues later requires exactly one row matching all three.
                jdbc.update("INSERT INTO analysis_subtitle_input "
                                + "(job_id,source_hash,subtitle_sha256,cues_json) VALUES (?,?,?,?)",
                        id, sourceHash, subtitles.sha256(),
                        JSON.writeValueAsString(subtitles.cues()));
            }
            // Each stage is owned by the job itself (owner_id = job id, owner_type presumably
            // defaulted). Its input hash is sha256(sourceHash, configHash, type, "0") joined by
            // newlines, so stages of jobs with identical input share hashes.
            for (String type : FLOW) {
                int protocol = analysisProtocol(type, subtitles != null, chunkedAsr, localProtocol);
                jdbc.update("INSERT INTO job_stage (id,job_id,owner_id,stage_type,shard_key,status,"
                                + "input_hash,required_worker_protocol) "
                                + "VALUES (?,?,?,?,'0',?,?,?)", UUID.randomUUID().toString(), id, id,
                        type, type.equals("MEDIA") ? "READY" : "BLOCKED",
                        sha256(sourceHash + "\n" + configHash + "\n" + type + "\n0"), protocol);
            }
            // Announces the new READY MEDIA stage to waiting dispatchers.
            wakeups.readyForJob(id);
            return snapshot(job(id, true));
            });
        } catch (DuplicateKeyException concurrentCreate) {
            return transaction.execute(status -> {
                List<String> existing = jdbc.queryForList(
                        "SELECT id FROM analysis_job WHERE idempotency_key=?", String.class, key);
                if (existing.isEmpty()) throw concurrentCreate;
                return existingCreate(existing.getFirst(), videoId, config, suppliedFields, requestHash);
            });
        }
    }

    // Worker protocol a new analysis stage requires; 1 is the default protocol.
    private static int analysisProtocol(
            String type, boolean subtitles, boolean chunkedAsr, int localProtocol) {
        // Subtitles are checked first, then a local worker protocol, then chunking. An
        // uploaded-subtitle job therefore gets MEDIA 13, ASR 12, and 1 for SEGMENT and TIMELINE. A
        // chunked job gets ASR 31 and 1 elsewhere.
        if ("ASR".equals(type)) {
            if (subtitles) return UploadedSubtitles.PROTOCOL;
            if (localProtocol > 0) return localProtocol;
            if (chunkedAsr) return ChunkedAsr.PROTOCOL;
        }
        // Any non-ASR stage falls through to here, so only MEDIA of a subtitle job leaves the
        // default.
        return subtitles && "MEDIA".equals(type) ? UploadedSubtitles.SILENT_MEDIA_PROTOCOL : 1;
    }

    /**
     * Starts a new job that reuses the verified MEDIA and ASR results of a finished source job
     * with a fresh text budget. The request hash covers only source id and budget, so a replay
     * with the same key returns the same job. Budget defaults to 12 and is capped at 100.
     */
    public JobModels.JobSnapshot resumeFromAsr(
            String sourceJobId, JobModels.ResumeFromAsrRequest request, String idempotencyKey) {
        String sourceId = uuid(sourceJobId, "INVALID_JOB_ID");
        String key = identifier(idempotencyKey, "idempotency key");
        int budget = request == null || request.maxTextCalls() == null
                ? 12 : quota(request.maxTextCalls(), 100);
        String requestHash = sha256("resume-from-asr\n" + sourceId + "\n" + budget);
        // The video id is read without a lock so that the video row can be locked first inside the
        // transaction, keeping the same lock order as create. It is compared again after the job
        // row is locked.
        String videoId = String.valueOf(job(sourceId, false).get("video_id"));
        try {
            return transaction.execute(status -> {
                List<Map<String, Object>> videos = jdbc.queryForList(
                        "SELECT id,content_hash FROM video_asset WHERE id=? FOR UPDATE", videoId);
                if (videos.isEmpty()) throw missing("VIDEO_NOT_FOUND", "Video was not found");
                // Replays are answered before the source is re-examined. A repeated request still
                // returns the job it created even if the source's state has changed since.
                JobModels.JobSnapshot replay = existingResume(key, requestHash);
                if (replay != null) return replay;
                Map<String, Object> source = job(sourceId, true);
                if (!videoId.equals(source.get("video_id"))) throw conflict(
                        "PREPARATION_SOURCE_INVALID", "Source video identity changed");
                // Locks the source's analysis stages, so their manifests cannot change while they
                // are copied into the preparation record.
                List<JobModels.StageRow> sourceStages = stages(sourceId, true);
                Map<String, Object> sourceConfig = readConfig(source);
                // The recovery policy decides whether the source qualifies. Any non-null reason
                // becomes the conflict code.
                String blocked = AnalysisRecoveryPolicy.resumeBlockReason(
                        String.valueOf(source.get("status")), sourceConfig, sourceStages);
                if (blocked != null) throw conflict(blocked,
                        "Completed media and ASR from a terminal topic analysis are required");
                String sourceHash = String.valueOf(videos.getFirst().get("content_hash"));
                // A TreeMap keeps the preparation JSON in sorted key order. Its hash enters every
                // new stage's input hash, and the JSON itself is stored on the job and handed to
                // workers as preparation_reuse.
                Map<String, Object> preparation = new TreeMap<>();
                preparation.put("schema_version", 1);
                preparation.put("source_job_id", sourceId);
                preparation.put("video_id", videoId);
                preparation.put("source_generation", ((Number) source.get("generation")).intValue());
                preparation.put("source_hash", sourceHash);
                preparation.put("asr_model", sourceConfig.get("asr_model"));
                boolean silentPreparation = false;
                // Each reused manifest is verified again against the source stage's identity
                // before it is referenced. orElseThrow fails if the source lacks that stage type.
                for (String type : List.of("MEDIA", "ASR")) {
                    JobModels.StageRow stage = sourceStages.stream()
                            .filter(row -> type.equals(row.stageType())).findFirst().orElseThrow();
                    ArtifactVerifier.VerifiedManifest verified = verifyAnalysisManifest(
                            stage, artifactIdentity(stage, source), stage.manifestKey(),
                            stage.manifestHash());
                    if ("MEDIA".equals(type)) {
                        // Media without an audio artifact counts as silent. That is allowed only
                        // when the source transcript came from uploaded subtitles, since no speech
                        // can be transcribed from it.
                        silentPreparation = !hasAudio(verified);
                        if (silentPreparation && !"uploaded_srt_v1"
                                .equals(sourceConfig.get("transcript_source")))
                            throw conflict("PREPARATION_SOURCE_INVALID",
                                    "Only an uploaded subtitle analysis can reuse silent media");
                    }
                    preparation.put(type.toLowerCase(Locale.ROOT), Map.of(
                            "id", stage.id(), "attempt", stage.attempt(),
                            "manifest_key", stage.manifestKey(),
                            "manifest_hash", stage.manifestHash()));
                }
                // The new config keeps the source's analysis settings but takes today's default
                // text model and fallbacks, the requested budget and zero ASR submissions.
                // asr_strategy is dropped because ASR is not rerun.
                Map<String, Object> defaults = config(null);
                Map<String, Object> nextConfig = new TreeMap<>(sourceConfig);
                nextConfig.put("text_model", defaults.get("text_model"));
                nextConfig.put("text_fallback_models", defaults.get("text_fallback_models"));
                nextConfig.put("max_text_calls", budget);
                nextConfig.put("max_asr_submissions", 0);
                nextConfig.remove("asr_strategy");
                // The transcript keys are removed before config() validates the map, since they
                // are not caller fields and would be rejected. They are put back afterwards only
                // for subtitle sources.
                Object transcriptSource = nextConfig.remove("transcript_source");
                Object subtitleHash = nextConfig.remove("subtitle_sha256");
                // These defaults, prefix sampling and 16 frames, apply only when the source config
                // lacks the fields. They differ from config()'s uniform and 120, which a fresh
                // create would use.
                nextConfig.putIfAbsent("ocr_sampling", "prefix");
                nextConfig.putIfAbsent("ocr_max_frames", 16);
                nextConfig = config(nextConfig);
                if ("uploaded_srt_v1".equals(transcriptSource)) {
                    nextConfig.put("transcript_source", transcriptSource);
                    nextConfig.put("subtitle_sha256", subtitleHash);
                }
                String configJson = JSON.writeValueAsString(nextConfig);
                String configHash = sha256(configJson);
                String preparationJson = JSON.writeValueAsString(preparation);
                int generation = jdbc.queryForObject(
                        "SELECT COALESCE(MAX(generation),0)+1 FROM analysis_job WHERE video_id=?",
                        Integer.class, videoId);
                String id = UUID.randomUUID().toString();
                jdbc.update("INSERT INTO analysis_job (id,video_id,generation,idempotency_key,"
                                + "request_hash,config_hash,config_json,status,max_text_calls,"
                                + "max_asr_submissions,resumed_from_job_id,preparation_source_json) "
                                + "VALUES (?,?,?,?,?,?,?,'QUEUED',?,0,?,?)", id, videoId, generation, key,
                        requestHash, configHash, configJson, budget, sourceId, preparationJson);
                for (String type : FLOW) {
                    // Silent preparation puts MEDIA and ASR on protocol 13. Otherwise every
                    // resumed stage uses protocol 1, so a resumed job never needs the subtitle,
                    // chunked or local ASR protocols.
                    int protocol = silentPreparation && Set.of("MEDIA", "ASR").contains(type) ? UploadedSubtitles.SILENT_MEDIA_PROTOCOL : 1;
                    jdbc.update("INSERT INTO job_stage (id,job_id,owner_id,stage_type,shard_key,status,"
                                    + "input_hash,required_worker_protocol) VALUES (?,?,?,?,'0',?,?,?)",
                            UUID.randomUUID().toString(), id, id, type,
                            "MEDIA".equals(type) ? "READY" : "BLOCKED",
                            sha256(sourceHash + "\n" + configHash + "\n"
                                    + sha256(preparationJson) + "\n" + type + "\n0"), protocol);
                }
                wakeups.readyForJob(id);
                return snapshot(job(id, true));
            });
        } catch (DuplicateKeyException collision) {
            return transaction.execute(status -> {
                JobModels.JobSnapshot replay = existingResume(key, requestHash);
                if (replay == null) throw collision;
                return replay;
            });
        }
    }

    /**
     * Returns null when the key is unused. Because create and resume hash their inputs
     * differently, a key first used by create fails this check with IDEMPOTENCY_CONFLICT.
     */
    private JobModels.JobSnapshot existingResume(String key, String requestHash) {
        List<Map<String, Object>> receipts = jdbc.queryForList(
                "SELECT id,request_hash FROM analysis_job WHERE idempotency_key=?", key);
        if (receipts.isEmpty()) return null;
        if (!requestHash.equals(receipts.getFirst().get("request_hash")))
            throw conflict("IDEMPOTENCY_CONFLICT", "Idempotency key belongs to different job input");
        return snapshot(job(String.valueOf(receipts.getFirst().get("id")), true));
    }

    /**
     * Pages newest first. The id tiebreak keeps the order stable when jobs share a created_at, so
     * pages neither overlap nor skip.
     */
    public JobModels.JobPage list(int limit, int offset) {
        if (limit < 1 || limit > 100 || offset < 0) {
            throw bad("INVALID_ARGUMENT", "limit must be 1..100 and offset nonnegative");
        }
        return transaction.execute(status -> {
            List<String> ids = jdbc.queryForList(
                    "SELECT id FROM analysis_job ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?",
                    String.class, limit, offset);
            return new JobModels.JobPage(
                    ids.stream().map(id -> snapshot(job(id, true))).toList(), limit, offset);
        });
    }

    public JobModels.JobSnapshot get(String jobId) {
        String id = uuid(jobId, "INVALID_JOB_ID");
        return transaction.execute(status -> snapshot(job(id, true)));
    }

    /**
     * Finds a job by the idempotency key it was created with, so a client that lost the create
     * response can still learn the job id.
     */
    public JobModels.JobSnapshot submission(String idempotencyKey) {
        String key = identifier(idempotencyKey, "idempotency key");
        return transaction.execute(status -> {
            List<String> ids = jdbc.queryForList(
                    "SELECT id FROM analysis_job WHERE idempotency_key=?", String.class, key);
            if (ids.isEmpty()) throw missing(
                    "JOB_SUBMISSION_NOT_FOUND", "Analysis submission was not found");
            return snapshot(job(ids.getFirst(), true));
        });
    }

    /**
     * Cancelling twice returns the current snapshot. Jobs already at REVIEW_READY are refused
     * through canCancel.
     */
    public JobModels.JobSnapshot cancel(String jobId) {
        String id = uuid(jobId, "INVALID_JOB_ID");
        return transaction.execute(status -> {
            Map<String, Object> job = job(id, true);
            if ("CANCELLED".equals(job.get("status"))) return snapshot(job);
            if (!actions(job, stages(id, true)).canCancel()) {
                throw conflict("JOB_NOT_CANCELLABLE", "A completed job cannot be cancelled");
            }
            // Only analysis-owned stages that have not finished are cancelled. Clearing the token
            // and lease means the old worker's next heartbeat, checkpoint or completion fails the
            // RUNNING and credential checks as stale.
            jdbc.update("UPDATE job_stage SET status='CANCELLED',run_token=NULL,worker_id=NULL,"
                    + "worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE job_id=? AND owner_type='ANALYSIS' "
                    + "AND status NOT IN ('SUCCEEDED','SKIPPED')", id);
            touch(id, "CANCELLED");
            // Rough cuts still waiting on this job are cancelled in the same transaction.
            jdbc.update("UPDATE deferred_rough_cut SET status='CANCELLED' "
                    + "WHERE active_job_id=? AND status='WAITING'", id);
            wakeups.releasedForOwner("ANALYSIS", id);
            return snapshot(job(id, true));
        });
    }

    /**
     * Retry is allowed only when the recovery policy finds no block reason. The block reason is
     * also the conflict code, with a message chosen for the two exhaustion cases.
     */
    public JobModels.JobSnapshot retry(String jobId) {
        String id = uuid(jobId, "INVALID_JOB_ID");
        return transaction.execute(status -> {
            Map<String, Object> job = job(id, true);
            JobModels.JobActions actions = actions(job, stages(id, true));
            if (!actions.canRetry()) {
                String message = "ATTEMPTS_EXHAUSTED".equals(actions.retryBlockReason())
                        ? "Execution attempts are exhausted; create a new analysis job"
                        : "TEXT_RECOVERY_EXHAUSTED".equals(actions.retryBlockReason())
                        ? "This text recovery round is exhausted; continue from completed ASR with a new text budget"
                        : "Only failed jobs with failed stages can be retried";
                throw conflict(actions.retryBlockReason(), message);
            }
            // Failed analysis stages become READY at once with errors cleared. The attempt counter
            // is kept, so maxAttempts still counts earlier runs. For protocol 31 stages,
            // asr_replacement_authorized_attempt is set to attempt+1, the number the next claim
            // will give.
            jdbc.update("UPDATE job_stage SET status='READY',run_token=NULL,worker_id=NULL,"
                    + "worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,"
                    + "next_run_at=CURRENT_TIMESTAMP(6),error_code=NULL,diagnostic_json=NULL,"
                    + "asr_replacement_authorized_attempt=CASE WHEN required_worker_protocol=? "
                    + "THEN attempt+1 ELSE NULL END,updated_at=CURRENT_TIMESTAMP(6) "
                    + "WHERE job_id=? AND owner_type='ANALYSIS' AND status='FAILED'",
                    ChunkedAsr.PROTOCOL, id);
            // Sets the job back to RUNNING so ready and claim treat its stages as active again.
            touch(id, "RUNNING");
            wakeups.readyForJob(id);
            return snapshot(job(id, true));
        });
    }

    public List<JobModels.ReadyStage> ready(String stageType, int limit) {
        return ready(stageType, limit, null);
    }

    public List<JobModels.ReadyStage> ready(String stageType, int limit, String jobId) {
        return ready(stageType, limit, jobId, null, null);
    }

    /**
     * Lists due READY stages for a poller without locking; claim re-checks everything. Without
     * worker and session only protocol 1 stages are offered. With them, the worker's capabilities
     * limit both stage types and protocols, and may pin the job.
     */
    public List<JobModels.ReadyStage> ready(
            String stageType, int limit, String jobId, String workerId, String sessionId) {
        if (limit < 1 || limit > 100) throw bad("INVALID_ARGUMENT", "limit must be 1..100");
        // stageType null means any type. Otherwise it must be a FLOW step or one of the owner
        // stage types below.
        if (stageType != null && !FLOW.contains(stageType)
                && !Set.of(
                "EXPORT_CLIP",
                "CAPTION_PROOFREAD",
                "ANCHOR_CLIP",
                "AGENT_VISUAL",
                "AGENT_VISUAL_FOCUS",
                "AGENT_EVIDENCE",
                "VISUAL_ROUGH_CUT").contains(stageType)) {
            throw bad("INVALID_ARGUMENT", "Unknown stage type");
        }
        String targetJob = jobId == null ? null : uuid(jobId, "INVALID_JOB_ID");
        // Worker and session must be given together, since capabilities are looked up by the pair.
        if ((workerId == null) != (sessionId == null)) {
            throw bad("INVALID_ARGUMENT", "Worker and session are required together");
        }
        WorkerCapacityService.ReadyCapabilities capabilities = workerId == null
                ? null : workers.readyCapabilities(workerId, sessionId, targetJob);
        // A worker with no capable types, or asking for a type it cannot run, gets an empty list
        // without a query.
        if (capabilities != null && (capabilities.types().isEmpty()
                || stageType != null && !capabilities.types().contains(stageType))) {
            return List.of();
        }
        if (capabilities != null && targetJob == null) targetJob = capabilities.target();
        String predicate = stageType == null ? "" : " AND s.stage_type=?";
        List<Object> parameters = new ArrayList<>();
        if (stageType != null) parameters.add(stageType);
        if (targetJob != null) {
            predicate += " AND s.job_id=?";
            parameters.add(targetJob);
        }
        List<Integer> protocols = capabilities == null
                ? List.of(1)
                : capabilities.protocols();
        // One placeholder per protocol: for protocols [1, 31] the clause becomes "IN (?,?)" with
        // both values appended to the parameters in order.
        predicate += " AND s.required_worker_protocol IN ("
                + String.join(",", Collections.nCopies(protocols.size(), "?")) + ")";
        parameters.addAll(protocols);
        if (capabilities != null) {
            predicate += " AND s.stage_type IN ("
                    + String.join(",", Collections.nCopies(capabilities.types().size(), "?")) + ")";
            parameters.addAll(capabilities.types());
        }
        parameters.add(limit);
        // Analysis stages are offered only while the job is QUEUED or RUNNING. Export,
        // clip-request and agent-turn stages are offered only once the job is REVIEW_READY and
        // their owner row is QUEUED or RUNNING. The owner joins also require the owner to belong
        // to the same job.
        return jdbc.query(
                "SELECT s.* FROM job_stage s JOIN analysis_job j ON j.id=s.job_id "
                        + "LEFT JOIN export_job e ON s.owner_type='EXPORT' AND e.id=s.owner_id "
                        + "AND e.job_id=s.job_id "
                        + "LEFT JOIN clip_request c ON s.owner_type='CLIP_REQUEST' AND "
                        + "c.id=s.owner_id AND c.job_id=s.job_id "
                        + "LEFT JOIN agent_turn a ON s.owner_type='AGENT_TURN' AND "
                        + "a.id=s.owner_id AND a.job_id=s.job_id "
                        + "WHERE s.status='READY' AND s.next_run_at<=CURRENT_TIMESTAMP(6) AND "
                        + "((s.owner_type='ANALYSIS' AND j.status IN ('QUEUED','RUNNING')) "
                        + "OR (s.owner_type='EXPORT' AND j.status='REVIEW_READY' "
                        + "AND e.status IN ('QUEUED','RUNNING')) OR "
                        + "(s.owner_type='CLIP_REQUEST' AND j.status='REVIEW_READY' AND "
                        + "c.status IN ('QUEUED','RUNNING')) OR "
                        + "(s.owner_type='AGENT_TURN' AND j.status='REVIEW_READY' AND "
                        + "a.status IN ('QUEUED','RUNNING')))"
                        + predicate
                        + " ORDER BY s.next_run_at,s.id LIMIT ?",
                (row, index) -> new JobModels.ReadyStage(row.getString("id"), row.getString("job_id"),
                        row.getString("stage_type"), row.getString("shard_key"),
                        instant(row, "next_run_at"),
                        row.getInt("required_worker_protocol") == 1
                                ? null : row.getInt("required_worker_protocol")),
                parameters.toArray());
    }

    /**
     * Claims one stage idempotently. A receipt keyed by worker and claim request id records the
     * outcome. Retrying the same claim request returns that outcome, or the same live claim as
     * ALREADY_CLAIMED, instead of starting a second attempt.
     */
    public JobModels.ClaimResult claim(JobModels.ClaimRequest request) {
        if (request == null) throw bad("INVALID_ARGUMENT", "A claim request is required");
        String stageId = uuid(request.stageId(), "INVALID_STAGE_ID");
        String worker = identifier(request.workerId(), "worker_id");
        String claimId = identifier(request.claimRequestId(), "claim_request_id");
        String targetJob = request.jobId() == null ? null : uuid(request.jobId(), "INVALID_JOB_ID");
        String session = request.sessionId() == null
                ? null : WorkerCapacityService.uuid(request.sessionId());
        // The hash binds stage, worker and optional target job but not the session; a session
        // change is detected separately from the stored receipt.
        String requestHash = sha256(
                stageId + "\n" + worker + (targetJob == null ? "" : "\n" + targetJob));
        return transaction.execute(status -> {
            // Locks job, owner and stage before anything is read for the decision. A target job
            // that differs from the stage's job is a conflict, not a silent claim elsewhere.
            StageParent parent = lockParent(stageId);
            Map<String, Object> job = parent.analysis();
            String jobId = String.valueOf(job.get("id"));
            if (targetJob != null && !targetJob.equals(jobId)) {
                throw conflict("CLAIM_TARGET_CHANGED", "Stage does not belong to the requested analysis job");
            }
            JobModels.StageRow stage = parent.stage();
            // Database time is used so that lease comparisons agree with the CURRENT_TIMESTAMP
            // predicates in ready and recoverExpired.
            Instant now = dbNow();
            // INSERT IGNORE returns 0 when the receipt already exists. The receipt is then re-read
            // with a lock whether new or old, so concurrent replays of one claim id are
            // serialized.
            int inserted = jdbc.update("INSERT IGNORE INTO stage_claim_request (worker_id,"
                            + "claim_request_id,request_hash,stage_id,worker_session_id,outcome) "
                            + "VALUES (?,?,?,?,?,'PENDING')", worker, claimId, requestHash,
                    stageId, session);
            Map<String, Object> receipt = jdbc.queryForMap(
                    "SELECT * FROM stage_claim_request WHERE worker_id=? AND claim_request_id=? FOR UPDATE",
                    worker, claimId);
            if (!requestHash.equals(receipt.get("request_hash"))) {
                throw conflict("IDEMPOTENCY_CONFLICT", "Claim request ID belongs to a different request");
            }
            // Replay path. A different session gets EXPIRED. A stored non-claim outcome is
            // returned again, and any other stored value such as PENDING maps to NO_WORK.
            if (inserted == 0) {
                if (!Objects.equals(session, receipt.get("worker_session_id"))) {
                    return noClaim("EXPIRED", stageId);
                }
                workers.admit(worker, session, stage.stageType(), jobId, false,
                        stage.requiredWorkerProtocol());
                if (!"CLAIMED".equals(receipt.get("outcome"))) {
                    return noClaim("EXPIRED".equals(receipt.get("outcome"))
                            ? "EXPIRED" : "NO_CAPACITY".equals(receipt.get("outcome"))
                            ? "NO_CAPACITY" : "NO_WORK", stageId);
                }
                // A stored claim is handed back only if the stage is still running the same
                // attempt and token with both lease and deadline in the future. Otherwise the
                // receipt is marked EXPIRED, so later replays answer the same way.
                boolean valid = stage.status().equals("RUNNING") && activeParent(parent)
                        && stage.attempt() == ((Number) receipt.get("attempt")).intValue()
                        && sameToken(stage.runToken(), String.valueOf(receipt.get("run_token")))
                        && stage.leaseUntil().isAfter(now)
                        && stage.hardDeadlineAt().isAfter(now);
                if (!valid) {
                    jdbc.update("UPDATE stage_claim_request SET outcome='EXPIRED' WHERE worker_id=? AND "
                                    + "claim_request_id=?", worker, claimId);
                    return noClaim("EXPIRED", stageId);
                }
                return claimed("ALREADY_CLAIMED", stage, job);
            }
            // Stages needing a non-default protocol go through admit, with false, before their
            // state is examined.
            if (stage.requiredWorkerProtocol() != 1) workers.admit(worker, session,
                    stage.stageType(), jobId, false, stage.requiredWorkerProtocol());

            // New claims need an active parent, a READY stage and a next_run_at not after database
            // now. Anything else falls through to NO_WORK.
            if (activeParent(parent) && stage.status().equals("READY")
                    && !stage.nextRunAt().isAfter(now)) {
                // attempt counts claims already made. With maxAttempts 3, a READY stage at attempt
                // 3 is failed with ATTEMPTS_EXHAUSTED instead of getting a fourth run, and that
                // may fail its sibling stages too.
                if (stage.attempt() >= maxAttempts) {
                    terminalFailure(stage, "ATTEMPTS_EXHAUSTED");
                    jdbc.update("UPDATE stage_claim_request SET outcome='NO_WORK' WHERE worker_id=? AND "
                                    + "claim_request_id=?", worker, claimId);
                    return noClaim("NO_WORK", stageId);
                }
                // A false answer from admit, called with true for a fresh claim, is recorded as
                // NO_CAPACITY and leaves the stage READY.
                if (!workers.admit(worker, session, stage.stageType(), jobId, true,
                        stage.requiredWorkerProtocol())) {
                    jdbc.update("UPDATE stage_claim_request SET outcome='NO_CAPACITY' "
                                    + "WHERE worker_id=? AND claim_request_id=?", worker, claimId);
                    return noClaim("NO_CAPACITY", stageId);
                }
                String token = UUID.randomUUID().toString();
                // The lease never outlives the hard deadline. With lease 30 and deadline 1800 the
                // lease ends at now+30. If lease seconds exceeded the deadline the lease would be
                // cut to the deadline.
                int seconds = LocalWhisperAsr.protocol(stage.requiredWorkerProtocol())
                        ? localWhisperHardDeadlineSeconds : hardDeadlineSeconds;
                Instant deadline = now.plusSeconds(seconds);
                Instant lease = minimum(now.plusSeconds(leaseSeconds), deadline);
                // The status guard makes the transition happen only from READY. Per-attempt
                // progress and prepared-export columns are cleared so a new attempt starts empty.
                // checkpoint_key, checkpoint_hash and ASR chunk counts are not cleared here, so
                // they carry into the next attempt and are returned to the worker.
                jdbc.update("UPDATE job_stage SET status='RUNNING',attempt=attempt+1,run_token=?,"
                                + "worker_id=?,worker_session_id=?,lease_until=?,hard_deadline_at=?,"
                                + "error_code=NULL,diagnostic_json=NULL,text_progress_json=NULL,"
                                + "render_progress_json=NULL,topic_completed_windows=NULL,"
                                + "topic_total_windows=NULL,"
                                + "oss_prepared_manifest_hash=NULL,oss_prepared_clip_hash=NULL,"
                                + "oss_prepared_clip_bytes=NULL,"
                                + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=? AND status='READY'",
                        token, worker, session, timestamp(lease), timestamp(deadline), stageId);
                // Re-reads the stage to learn the incremented attempt, which is stored in the
                // receipt together with the token.
                JobModels.StageRow current = stage(stageId, true);
                jdbc.update("UPDATE stage_claim_request SET outcome='CLAIMED',attempt=?,run_token=? "
                                + "WHERE worker_id=? AND claim_request_id=?", current.attempt(), token,
                        worker, claimId);
                // For an analysis stage this sets the job RUNNING, which is what moves a QUEUED
                // job forward on its first claim.
                touchParent(current, "RUNNING");
                return claimed("CLAIMED", current, job(jobId, true));
            }
            jdbc.update("UPDATE stage_claim_request SET outcome='NO_WORK' WHERE worker_id=? AND "
                            + "claim_request_id=?", worker, claimId);
            return noClaim("NO_WORK", stageId);
        });
    }

    /**
     * Extends the lease to min(now + leaseSeconds, hard deadline). With 10 seconds left before the
     * deadline and a 30 second lease, the lease ends at the deadline, and once that passes every
     * call is stale.
     */
    public JobModels.StageActionResult heartbeat(String stageId, JobModels.Credential credential) {
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, credential);
            if (!locked.stage().hardDeadlineAt().isAfter(locked.dbNow())) throw stale();
            Instant lease = minimum(
                    locked.dbNow().plusSeconds(leaseSeconds), locked.stage().hardDeadlineAt());
            jdbc.update("UPDATE job_stage SET lease_until=?,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                    timestamp(lease), locked.stage().id());
            touchParent(locked.stage(), null);
            return action("ACCEPTED", locked.stage().id());
        });
    }

    /**
     * Records an intermediate artifact for the running attempt. Re-sending the current key with
     * the same hash is ALREADY_APPLIED. A new key is verified and then replaces the stored one;
     * chunked and checkpointed local stages also store ASR chunk counts.
     */
    public JobModels.StageActionResult checkpoint(String stageId, JobModels.CheckpointRequest request) {
        if (request == null) throw bad("INVALID_ARGUMENT", "A checkpoint request is required");
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, request.credential());
            JobModels.StageRow stage = locked.stage();
            // Protocol 32 stages cannot checkpoint at all and must start a new attempt instead.
            if (stage.requiredWorkerProtocol() == LocalWhisperAsr.PROTOCOL) {
                throw conflict("CHECKPOINT_NOT_SUPPORTED",
                        "Local Whisper retries use a new execution attempt");
            }
            boolean chunkedAsr = stage.requiredWorkerProtocol() == ChunkedAsr.PROTOCOL;
            boolean checkpointedWhisper = stage.requiredWorkerProtocol() == LocalWhisperAsr.CHECKPOINT_PROTOCOL;
            // Chunked ASR also needs an unexpired lease, which requireLiveDeadline checks only for
            // local protocols.
            if (chunkedAsr && !stage.leaseUntil().isAfter(locked.dbNow())) throw stale();
            // Unlike completion, the key may name any file inside the current attempt directory,
            // not just manifest.json.
            artifactKey(stage, request.checkpointKey(), false);
            hash(request.checkpointHash(), "INVALID_MANIFEST_HASH");
            Map<String, Object> parent = job(locked.jobId(), false);
            ArtifactVerifier.ManifestIdentity identity = artifactIdentity(stage, parent);
            LocalWhisperCheckpoint localCheckpoint = null;
            // For protocol 33 the job must meet the local ASR rules, and the checkpoint is checked
            // against the accepted MEDIA source that ASR reads.
            if (checkpointedWhisper) {
                requireLocalWhisperContext(stage, readConfig(parent), parent.get("preparation_source_json"));
                WhisperMedia source = whisperMedia(stage, parent, true);
                localCheckpoint = new LocalWhisperCheckpoint(artifactVerifier, identity, stage,
                        LocalWhisperAsr.readSource(artifactVerifier, source.identity(), source.manifest()));
            }
            // Same key as stored: a different hash is a conflict because the checkpoint is
            // immutable. Otherwise it is re-verified, and the protocol 33 path also checks the
            // deadline against fresh database time after that work.
            if (request.checkpointKey().equals(stage.checkpointKey())) {
                if (!request.checkpointHash().equals(stage.checkpointHash())) throw conflict(
                        "CHECKPOINT_CONFLICT", "An immutable checkpoint has a different hash");
                if (localCheckpoint == null) {
                    artifactVerifier.verifyCheckpoint(
                            request.checkpointKey(), request.checkpointHash(), identity);
                } else {
                    localCheckpoint.verifyReplay();
                    requireLiveDeadline(stage, dbNow());
                }
                return action("ALREADY_APPLIED", stage.id());
            }
            if (!chunkedAsr && localCheckpoint == null) {
                artifactVerifier.verifyCheckpoint(
                        request.checkpointKey(), request.checkpointHash(), identity);
                jdbc.update("UPDATE job_stage SET checkpoint_key=?,checkpoint_hash=?,"
                                + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                        request.checkpointKey(), request.checkpointHash(), stage.id());
            } else {
                // Progress comes from the local checkpoint or from the chunk verifier, which is
                // given the stage's input hash and previous checkpoint to validate the new one
                // against.
                JobModels.AsrChunkProgress progress = localCheckpoint != null
                        ? localCheckpoint.append(request.checkpointKey(), request.checkpointHash())
                        : artifactVerifier.verifyAsrChunkCheckpoint(request.checkpointKey(),
                        request.checkpointHash(), identity, stage.inputHash(),
                        stage.checkpointKey(), stage.checkpointHash());
                // The deadline is checked again after verification so that a protocol 33
                // checkpoint is not stored once the attempt has run out.
                if (checkpointedWhisper) requireLiveDeadline(stage, dbNow());
                jdbc.update("UPDATE job_stage SET checkpoint_key=?,checkpoint_hash=?,"
                                + "asr_completed_chunks=?,asr_total_chunks=?,"
                                + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                        request.checkpointKey(), request.checkpointHash(),
                        progress.completedChunks(), progress.totalChunks(), stage.id());
            }
            touchParent(stage, null);
            return action("ACCEPTED", stage.id());
        });
    }

    /**
     * The payload is normalized before the transaction, so a malformed one fails without taking
     * locks. Only text stage types not owned by an export may publish.
     */
    public JobModels.StageActionResult textProgress(
            String stageId, JobModels.TextProgressRequest request) {
        if (request == null) throw bad("INVALID_ARGUMENT", "Text progress is required");
        Map<String, Object> progress = TextExecutionPolicy.progress(request.progress());
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, request.credential());
            if (!Set.of("SEGMENT", "CAPTION_PROOFREAD", "ANCHOR_CLIP", "AGENT_VISUAL",
                    "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE", "VISUAL_ROUGH_CUT")
                    .contains(locked.stage().stageType()) || isExport(locked.stage()))
                throw conflict("MODEL_KIND_CONFLICT", "Only text stages can publish recovery progress");
            String serialized = TextExecutionPolicy.serialize(progress);
            String existing = jdbc.queryForObject(
                    "SELECT text_progress_json FROM job_stage WHERE id=?", String.class, locked.stage().id());
            // Compares parsed progress rather than raw JSON, so a resend that serializes
            // differently is still recognised as already applied.
            if (existing != null && progress.equals(TextExecutionPolicy.readProgress(existing))) {
                return action("ALREADY_APPLIED", locked.stage().id());
            }
            jdbc.update("UPDATE job_stage SET text_progress_json=?,updated_at=CURRENT_TIMESTAMP(6) "
                    + "WHERE id=?", serialized, locked.stage().id());
            touchParent(locked.stage(), null);
            return action("ACCEPTED", locked.stage().id());
        });
    }

    /**
     * Parsing happens outside the transaction, and any RuntimeException from a missing, mistyped
     * or out-of-range field becomes INVALID_RENDER_PROGRESS. processed_ms may not exceed total_ms.
     */
    public JobModels.StageActionResult renderProgress(String stageId, JsonNode request) {
        List<String> phases = List.of("PREPARING", "ENCODING", "VALIDATING", "PUBLISHING");
        JobModels.Credential execution;
        long sequence;
        String phase;
        long processed;
        long total;
        try {
            CaptionRenderSpec.fields(request, Set.of(
                    "attempt", "run_token", "sequence", "phase", "processed_ms", "total_ms"));
            execution = new JobModels.Credential(
                    (int) CaptionRenderSpec.number(request, "attempt", 1, Integer.MAX_VALUE),
                    CaptionRenderSpec.text(request, "run_token"));
            sequence = CaptionRenderSpec.number(request, "sequence", 1, 9007199254740991L);
            phase = CaptionRenderSpec.text(request, "phase");
            processed = CaptionRenderSpec.number(request, "processed_ms", 0, 9007199254740991L);
            total = CaptionRenderSpec.number(request, "total_ms", 1, 9007199254740991L);
            if (!phases.contains(phase) || processed > total) throw new IllegalArgumentException();
        } catch (RuntimeException invalid) {
            throw bad("INVALID_RENDER_PROGRESS", "Invalid render progress payload");
        }
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, execution);
            // Only EXPORT_CLIP stages of an export in CAPTIONED mode may report. total_ms must
            // equal the duration frozen in the caption render spec.
            if (!isExport(locked.stage())
                    || !"EXPORT_CLIP".equals(locked.stage().stageType()))
                throw conflict("RENDER_PROGRESS_NOT_SUPPORTED",
                        "Only captioned exports may publish render progress");
            Map<String, Object> owner =
                    exports.lockOwner(locked.stage().ownerId(), locked.jobId());
            if (!"CAPTIONED".equals(owner.get("render_mode")))
                throw conflict("RENDER_PROGRESS_NOT_SUPPORTED",
                        "Only captioned exports may publish render progress");
            JsonNode spec = exports.captionRenderFrozen(owner).path("caption_render");
            if (total != spec.path("input_media").path("duration_ms").longValue())
                throw bad("INVALID_RENDER_PROGRESS", "Render duration does not match the frozen input");
            String previous = jdbc.queryForObject(
                    "SELECT render_progress_json FROM job_stage WHERE id=?", String.class,
                    locked.stage().id());
            // Sequence numbers must rise. A sequence equal to or below the stored one is
            // ALREADY_APPLIED, and a higher one may not move phase or processed_ms backwards. With
            // stored {4, ENCODING, 6000}, sequence 4 is ignored, while sequence 5 with PREPARING
            // or 5000 ms is rejected.
            if (previous != null) {
                JsonNode old = JSON.readTree(previous);
                if (sequence <= old.path("sequence").longValue())
                    return action("ALREADY_APPLIED", locked.stage().id());
                if (phases.indexOf(phase) < phases.indexOf(old.path("phase").asText())
                        || processed < old.path("processed_ms").longValue())
                    throw bad("INVALID_RENDER_PROGRESS", "Render progress cannot move backwards");
            }
            Map<String, Object> progress = new TreeMap<>();
            progress.put("sequence", sequence);
            progress.put("phase", phase);
            progress.put("processed_ms", processed);
            progress.put("total_ms", total);
            // The stored timestamp comes from database time captured when the stage was locked.
            progress.put("updated_at", locked.dbNow().toString());
            jdbc.update(
                    "UPDATE job_stage SET render_progress_json=?,"
                            + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                    JSON.writeValueAsString(progress), locked.stage().id());
            touchParent(locked.stage(), null);
            return action("ACCEPTED", locked.stage().id());
        });
    }

    /**
     * Shape checks reject wrong types, non-integral numbers and values that do not fit an int
     * before anything is locked.
     */
    public JobModels.StageActionResult topicWindowProgress(String stageId, JsonNode request) {
        if (request == null || !request.isObject()
                || !request.propertyNames().equals(TOPIC_PROGRESS_FIELDS)
                || !request.path("attempt").isIntegralNumber()
                || !request.path("attempt").canConvertToInt()
                || !request.path("run_token").isTextual()
                || !request.path("completed_windows").isIntegralNumber()
                || !request.path("completed_windows").canConvertToInt()
                || !request.path("total_windows").isIntegralNumber()
                || !request.path("total_windows").canConvertToInt()) {
            throw invalidTopicProgress();
        }
        JobModels.Credential credential = new JobModels.Credential(
                request.path("attempt").intValue(), request.path("run_token").textValue());
        int completed = request.path("completed_windows").intValue();
        int total = request.path("total_windows").intValue();
        // total_windows must be 1..40 and completed 0..total, so 0 of 10 is valid but 11 of 10 is
        // not.
        if (total < 1 || total > MAX_TOPIC_WINDOWS || completed < 0 || completed > total) {
            throw invalidTopicProgress();
        }
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, credential);
            JobModels.StageRow stage = locked.stage();
            // This stage kind also needs a live lease, not just a live hard deadline.
            if (!stage.leaseUntil().isAfter(locked.dbNow())) throw stale();
            // Only an analysis-owned SEGMENT stage of a topics-mode job may report windows.
            if (!"ANALYSIS".equals(stage.ownerType()) || !"SEGMENT".equals(stage.stageType())
                    || !"topics".equals(readConfig(job(locked.jobId(), false)).get("analysis_mode")))
                throw conflict("TOPIC_WINDOW_PROGRESS_NOT_SUPPORTED",
                        "Only topic analysis stages can publish topic window progress");
            JobModels.TopicWindowProgress previous = stage.topicWindowProgress();
            // Once recorded, the window total is fixed for the attempt, and completed counts may
            // only grow. After 3 of 10, another 3 of 10 is ALREADY_APPLIED and 5 of 12 is invalid.
            // claim clears both columns for a new attempt.
            if (previous != null && total != previous.totalWindows()) {
                throw invalidTopicProgress();
            }
            if (previous != null && completed <= previous.completedWindows())
                return action("ALREADY_APPLIED", stage.id());
            jdbc.update("UPDATE job_stage SET topic_completed_windows=?,topic_total_windows=?,"
                            + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                    completed, total, stage.id());
            touchParent(stage, null);
            return action("ACCEPTED", stage.id());
        });
    }

    private static JobException invalidTopicProgress() {
        return bad("INVALID_TOPIC_WINDOW_PROGRESS", "Invalid topic window progress payload");
    }

    /**
     * Runs in three steps. A locked transaction validates the request. The upload then runs with
     * no transaction open, so no row locks are held during it. A second locked transaction
     * re-validates and records the prepared hash and size that complete later requires.
     */
    public Map<String, String> prepareExport(
            String stageId, JobModels.CompleteRequest request) {
        if (request == null) throw bad("INVALID_ARGUMENT", "An export publication request is required");
        if (!exports.requiresOssPublication())
            throw conflict("OSS_EXPORT_NOT_ENABLED", "OSS export publication is disabled");
        String id = uuid(stageId, "INVALID_STAGE_ID");
        // Malformed credentials are rejected as stale before any database work.
        credential(request.credential());
        // Carries the first transaction's findings out to the upload step; prepared means nothing
        // needs uploading.
        record PreparationAdmission(JobModels.StageRow stage, Map<String, Object> job, boolean prepared) {}
        PreparationAdmission admitted = transaction.execute(status -> {
            StageParent parent = lockParent(id);
            JobModels.StageRow stage = parent.stage();
            if (!matches(stage, request.credential())) throw stale();
            requireExportPublication(stage, request);
            // A stage already SUCCEEDED with this exact manifest is a replay only if that manifest
            // was the one prepared. Any other manifest is a conflict.
            if ("SUCCEEDED".equals(stage.status())) {
                if (request.manifestHash().equals(stage.manifestHash())
                        && request.manifestKey().equals(stage.manifestKey())) {
                    if (!request.manifestHash().equals(preparedManifest(id))) {
                        throw conflict("OSS_EXPORT_NOT_PREPARED", "Export was not prepared in OSS");
                    }
                    return new PreparationAdmission(stage, parent.analysis(), true);
                }
                throw conflict("RESULT_CONFLICT", "This completed attempt already has a different immutable result");
            }
            // Preparing needs a live lease and deadline, and each attempt can prepare only one
            // manifest hash.
            requirePublicationLease(parent, request.credential());
            String previous = preparedManifest(id);
            if (previous != null && !previous.equals(request.manifestHash())) {
                throw conflict("RESULT_CONFLICT", "This attempt already prepared a different immutable export");
            }
            return new PreparationAdmission(stage, parent.analysis(), previous != null);
        });
        if (admitted.prepared()) return Map.of("outcome", "ALREADY_APPLIED");
        ExportService.ObjectPublication publication = exports.preparePublication(
                admitted.stage(), admitted.job(), request.manifestKey(), request.manifestHash());
        exports.uploadPublication(publication);
        // The stage may have changed during the upload, so it is locked and checked again. A
        // concurrent call that already recorded the same hash, or completed with it, yields
        // ALREADY_APPLIED.
        return transaction.execute(status -> {
            StageParent parent = lockParent(id);
            JobModels.StageRow stage = parent.stage();
            String previous = preparedManifest(id);
            if (previous != null && previous.equals(request.manifestHash())
                    && matches(stage, request.credential())
                    && "SUCCEEDED".equals(stage.status()))
                return Map.of("outcome", "ALREADY_APPLIED");
            requirePublicationLease(parent, request.credential());
            if (previous != null && !previous.equals(request.manifestHash())) {
                throw conflict("RESULT_CONFLICT", "This attempt already prepared a different immutable export");
            }
            if (previous != null) return Map.of("outcome", "ALREADY_APPLIED");
            // Stores the manifest hash along with the uploaded object's hash and size; complete
            // hands them to the export service for verification.
            jdbc.update("UPDATE job_stage SET oss_prepared_manifest_hash=?,oss_prepared_clip_hash=?,"
                            + "oss_prepared_clip_bytes=? WHERE id=?", request.manifestHash(),
                    publication.hash(), publication.sizeBytes(), id);
            return Map.of("outcome", "ACCEPTED");
        });
    }

    private void requireExportPublication(
            JobModels.StageRow stage, JobModels.CompleteRequest request) {
        if (!isExport(stage) || !"EXPORT_CLIP".equals(stage.stageType())) {
            throw conflict("OSS_EXPORT_NOT_SUPPORTED", "Only export stages can prepare OSS publication");
        }
        artifactKey(stage, request.manifestKey(), true);
        hash(request.manifestHash(), "INVALID_MANIFEST_HASH");
    }

    /**
     * Needs both lease and hard deadline in the future, stricter than requireLiveDeadline, which
     * checks the lease only for local protocols.
     */
    private void requirePublicationLease(StageParent parent, JobModels.Credential execution) {
        requireActive(parent, execution);
        Instant now = dbNow();
        if (!parent.stage().hardDeadlineAt().isAfter(now)
                || !parent.stage().leaseUntil().isAfter(now)) throw stale();
    }

    private String preparedManifest(String id) {
        return jdbc.queryForObject(
                "SELECT oss_prepared_manifest_hash FROM job_stage WHERE id=?", String.class, id);
    }

    /**
     * Finishes a stage with an immutable manifest at exactly the attempt directory's
     * manifest.json. Resending the same result with the same credentials returns ALREADY_APPLIED
     * after re-verifying it. A different result for that completed attempt is RESULT_CONFLICT.
     */
    public JobModels.StageActionResult complete(String stageId, JobModels.CompleteRequest request) {
        if (request == null) throw bad("INVALID_ARGUMENT", "A completion request is required");
        String id = uuid(stageId, "INVALID_STAGE_ID");
        credential(request.credential());
        return transaction.execute(status -> {
            StageParent parent = lockParent(id);
            Map<String, Object> job = parent.analysis();
            String jobId = String.valueOf(job.get("id"));
            JobModels.StageRow stage = parent.stage();
            // For non-export stages a cancelled job makes the completion stale even before the
            // replay check. Export stages can still reach the replay check after cancellation.
            if (!isExport(stage) && "CANCELLED".equals(job.get("status"))) throw stale();
            if (stage.status().equals("SUCCEEDED") && matches(stage, request.credential())) {
                artifactKey(stage, request.manifestKey(), true);
                hash(request.manifestHash(), "INVALID_MANIFEST_HASH");
                if (request.manifestHash().equals(stage.manifestHash())
                        && request.manifestKey().equals(stage.manifestKey())) {
                    if (isExport(stage)) exports.verifyAppliedResult(stage, job);
                    else verifyResult(stage, job, request);
                    return new JobModels.StageActionResult("ALREADY_APPLIED", stageSnapshot(stage, false));
                }
                throw conflict("RESULT_CONFLICT", "This completed attempt already has a different immutable result");
            }
            requireActive(parent, request.credential());
            requireLiveDeadline(stage, dbNow());
            artifactKey(stage, request.manifestKey(), true);
            hash(request.manifestHash(), "INVALID_MANIFEST_HASH");
            boolean publishedInOss = false;
            ArtifactVerifier.VerifiedManifest manifest;
            // An export needs a prior preparation of this exact hash when one was recorded or when
            // the export service requires publication. In that case verification uses the stored
            // clip hash and byte count, otherwise the normal result check.
            if (isExport(stage)) {
                Map<String, Object> preparation = jdbc.queryForMap(
                        "SELECT oss_prepared_manifest_hash,oss_prepared_clip_hash,"
                                + "oss_prepared_clip_bytes FROM job_stage WHERE id=?", id);
                String previous = (String) preparation.get("oss_prepared_manifest_hash");
                if ((previous != null || exports.requiresOssPublication())
                        && !request.manifestHash().equals(previous)) {
                    throw conflict("OSS_EXPORT_NOT_PREPARED", "Prepare this exact export in OSS before completing it");
                }
                publishedInOss = previous != null;
                manifest = publishedInOss
                        ? exports.verifyPreparedResult(stage, job, request.manifestKey(),
                        request.manifestHash(), (String) preparation.get("oss_prepared_clip_hash"),
                        ((Number) preparation.get("oss_prepared_clip_bytes")).longValue())
                        : verifyResult(stage, job, request);
            } else {
                manifest = verifyResult(stage, job, request);
            }
            // Protocol 33 verification can be long, so the deadline is checked once more before
            // the result is stored.
            if (stage.requiredWorkerProtocol() == LocalWhisperAsr.CHECKPOINT_PROTOCOL) {
                requireLiveDeadline(stage, dbNow());
            }
            jdbc.update("UPDATE job_stage SET status='SUCCEEDED',lease_until=NULL,manifest_key=?,"
                    + "manifest_hash=?,error_code=NULL,diagnostic_json=NULL,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                    request.manifestKey(), request.manifestHash(), id);
            // Success is passed to the owning service. For analysis stages advance may ready the
            // next FLOW step or mark the job REVIEW_READY.
            if (isExport(stage)) exports.recordSuccess(stage, manifest, publishedInOss);
            else if (isClipRequest(stage))
                clips.recordSuccess(stage, job, manifest);
            else if (isAgentTurn(stage))
                agents.recordSuccess(stage, job, manifest);
            else advance(jobId, stage.stageType());
            touchParent(stage, null);
            wakeups.released(id);
            return action("ACCEPTED", id);
        });
    }

    /**
     * error_code must be 1 to 64 of A-Z, 0-9 and underscore. This runs before any locking.
     */
    public JobModels.StageActionResult fail(String stageId, JobModels.FailRequest request) {
        if (request == null || request.errorCode() == null
                || !request.errorCode().matches("[A-Z0-9_]{1,64}"))
            throw bad("INVALID_ARGUMENT", "A safe error_code is required");
        return transaction.execute(status -> {
            JobModels.LockedStage locked = lockActiveStage(stageId, request.credential());
            Map<String, Object> diagnostic = StageDiagnostics.create(
                    request.diagnostic(), request.errorCode(), locked.stage().attempt());
            // For a captioned export, an error that CaptionRenderSpec says needs a new render is
            // final even when retryable, because retrying would reuse the same frozen caption
            // input.
            boolean fixedCaptionInput = isExport(locked.stage())
                    && CaptionRenderSpec.requiresNewRender(request.errorCode())
                    && "CAPTIONED".equals(jdbc.queryForObject(
                    "SELECT render_mode FROM export_job WHERE id=?", String.class,
                    locked.stage().ownerId()));
            // Retry only while attempts remain: with maxAttempts 3, a retryable failure at attempt
            // 3 is terminal.
            if (request.retryable() && !fixedCaptionInput && locked.stage().attempt() < maxAttempts) {
                retryWait(locked.stage(), request.errorCode(), locked.dbNow(), diagnostic);
                touchParent(locked.stage(), null);
            } else {
                terminalFailure(locked.stage(), request.errorCode(), diagnostic);
            }
            return action("ACCEPTED", locked.stage().id());
        });
    }

    /**
     * Public entry point for other services that need the running stage locked with verified
     * credentials. It requires the caller's transaction, since the row locks it takes last only
     * while that transaction stays open.
     */
    public JobModels.LockedStage lockActiveStage(String stageId, JobModels.Credential execution) {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("lockActiveStage requires an existing database transaction");
        }
        String id = uuid(stageId, "INVALID_STAGE_ID");
        credential(execution);
        StageParent parent = lockParent(id);
        JobModels.StageRow row = parent.stage();
        requireActive(parent, execution);
        Instant now = dbNow();
        requireLiveDeadline(row, now);
        return new JobModels.LockedStage(row.jobId(), row, now);
    }

    /**
     * The hard deadline applies to every stage. The lease is checked here only for local protocol
     * stages; others with a lapsed lease stay usable until recoverExpired moves them.
     */
    private static void requireLiveDeadline(JobModels.StageRow stage, Instant now) {
        if (!stage.hardDeadlineAt().isAfter(now)
                || LocalWhisperAsr.protocol(stage.requiredWorkerProtocol())
                && !stage.leaseUntil().isAfter(now)) throw stale();
    }

    @Scheduled(fixedDelayString = "${sylero.jobs.scan-delay-ms:1000}")
    public void scheduledRecovery() {
        if (scanEnabled) recoverExpired();
    }

    /**
     * Candidates are picked without locks, up to 100 by next_run_at. Each is then locked and
     * checked again in its own transaction, because a heartbeat may have renewed it in the
     * meantime. Returns the number of row changes made.
     */
    public int recoverExpired() {
        List<String> ids = jdbc.queryForList(
                "SELECT id FROM job_stage WHERE (status='RUNNING' AND "
                        + "(lease_until<=CURRENT_TIMESTAMP(6) OR hard_deadline_at<=CURRENT_TIMESTAMP(6))) "
                        + "OR (status='RETRY_WAIT' AND next_run_at<=CURRENT_TIMESTAMP(6)) "
                        + "ORDER BY next_run_at,id LIMIT 100", String.class);
        int changed = 0;
        for (String id : ids) {
            Integer count = transaction.execute(status -> {
                StageParent parent = lockParent(id);
                // Stages whose parent is no longer active, for example after cancel, are left
                // untouched.
                if (!activeParent(parent)) return 0;
                JobModels.StageRow stage = parent.stage();
                Instant now = dbNow();
                int mutations = 0;
                // An expired running stage at its last attempt fails terminally; otherwise it
                // waits out the retry delay.
                if (stage.status().equals("RUNNING") && (!stage.leaseUntil().isAfter(now)
                        || !stage.hardDeadlineAt().isAfter(now))) {
                    if (stage.attempt() >= maxAttempts) {
                        terminalFailure(stage, "LEASE_EXPIRED");
                        return 1;
                    }
                    retryWait(stage, "LEASE_EXPIRED", now);
                    mutations++;
                }
                // Moves a due RETRY_WAIT stage to READY. With retryDelaySeconds 0 a stage expired
                // in this pass has next_run_at equal to now and is readied at once. With 2 it
                // waits for a later scan.
                mutations += jdbc.update("UPDATE job_stage SET status='READY',updated_at=CURRENT_TIMESTAMP(6) "
                        + "WHERE id=? AND status='RETRY_WAIT' AND next_run_at<=?", id, timestamp(now));
                if (mutations > 0) {
                    touchParent(stage, null);
                    // A wakeup is sent only if the stage ended READY, not when it was merely put
                    // into RETRY_WAIT.
                    if (jdbc.queryForObject(
                            "SELECT status FROM job_stage WHERE id=?", String.class, id).equals("READY"))
                        wakeups.ready(id);
                }
                return mutations;
            });
            changed += count == null ? 0 : count;
        }
        return changed;
    }

    private void retryWait(JobModels.StageRow stage, String code, Instant now) {
        retryWait(stage, code, now, StageDiagnostics.create(null, code, stage.attempt()));
    }

    /**
     * Clears worker, session, token and lease so the old worker's calls become stale, and marks
     * last_retryable TRUE. next_run_at is now plus retryDelaySeconds.
     */
    private void retryWait(JobModels.StageRow stage, String code, Instant now,
                           Map<String, Object> diagnostic) {
        wakeups.released(stage.id());
        jdbc.update("UPDATE job_stage SET status='RETRY_WAIT',run_token=NULL,worker_id=NULL,"
                        + "worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,next_run_at=?,"
                        + "error_code=?,diagnostic_json=?,last_retryable=TRUE,updated_at=CURRENT_TIMESTAMP(6) "
                        + "WHERE id=?", timestamp(now.plusSeconds(retryDelaySeconds)), code,
                StageDiagnostics.json(diagnostic), stage.id());
    }

    private void terminalFailure(JobModels.StageRow stage, String code) {
        terminalFailure(stage, code, StageDiagnostics.create(null, code, stage.attempt()));
    }

    /**
     * Analysis siblings are locked before the failing stage is updated. Owner-type stages only
     * refresh their owner and do not touch the job.
     */
    private void terminalFailure(JobModels.StageRow stage, String code,
                                 Map<String, Object> diagnostic) {
        List<JobModels.StageRow> siblings = isExport(stage)
                || isClipRequest(stage) || isAgentTurn(stage)
                ? List.of()
                : stages(stage.jobId(), true);
        jdbc.update("UPDATE job_stage SET status='FAILED',run_token=NULL,worker_id=NULL,"
                        + "worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,error_code=?,"
                        + "diagnostic_json=?,last_retryable=FALSE,updated_at=CURRENT_TIMESTAMP(6) "
                        + "WHERE id=?", code, StageDiagnostics.json(diagnostic), stage.id());
        wakeups.released(stage.id());
        if (isExport(stage)) {
            exports.refreshLocked(stage.ownerId());
            return;
        }
        if (isClipRequest(stage)) {
            clips.refreshLocked(stage.ownerId());
            return;
        }
        if (isAgentTurn(stage)) {
            agents.refreshLocked(stage.ownerId());
            return;
        }
        // Siblings that are RUNNING, READY or RETRY_WAIT fail with PARENT_STAGE_FAILED. BLOCKED
        // and finished stages keep their status, and the job becomes FAILED.
        for (JobModels.StageRow sibling : siblings) {
            if (!sibling.id().equals(stage.id())
                    && Set.of("RUNNING", "READY", "RETRY_WAIT").contains(sibling.status())) {
                jdbc.update("UPDATE job_stage SET status='FAILED',run_token=NULL,worker_id=NULL,"
                                + "worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,"
                                + "error_code='PARENT_STAGE_FAILED',diagnostic_json=?,"
                                + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                        StageDiagnostics.json(StageDiagnostics.create(
                                null, "PARENT_STAGE_FAILED", sibling.attempt())), sibling.id());
            }
        }
        touch(stage.jobId(), "FAILED");
    }

    /**
     * The next step starts only when every shard of the completed type is SUCCEEDED or SKIPPED; a
     * still-running sibling shard makes this a no-op.
     */
    private void advance(String jobId, String completedType) {
        List<JobModels.StageRow> rows = stages(jobId, true);
        if (rows.stream().filter(candidate -> candidate.stageType().equals(completedType))
                .anyMatch(candidate -> !Set.of("SUCCEEDED", "SKIPPED").contains(candidate.status()))) {
            return;
        }
        int index = FLOW.indexOf(completedType);
        // Finishing TIMELINE, the last FLOW step, makes the job REVIEW_READY and asks waiting
        // rough cuts on it to check again now.
        if (index == FLOW.size() - 1) {
            touch(jobId, "REVIEW_READY");
            jdbc.update("UPDATE deferred_rough_cut SET next_check_at=CURRENT_TIMESTAMP(6) "
                    + "WHERE active_job_id=? AND status='WAITING'", jobId);
            return;
        }
        String next = FLOW.get(index + 1);
        // Lists the completed shards by shard key as "id:manifestHash", each preceded by "\n"
        // because the reduction starts from "". With one shard the string is "\n<id>:<hash>".
        String dependencies = rows.stream()
                .filter(candidate -> candidate.stageType().equals(completedType))
                .sorted(Comparator.comparing(JobModels.StageRow::shardKey))
                .map(candidate -> candidate.id() + ":" + candidate.manifestHash())
                .reduce("", (left, right) -> left + "\n" + right);
        for (JobModels.StageRow row : rows) {
            if (row.stageType().equals(next) && row.status().equals("BLOCKED")) {
                // The next stage's input hash becomes sha256(its old input hash + dependencies),
                // so it records exactly which upstream results it was readied from.
                jdbc.update("UPDATE job_stage SET status='READY',input_hash=?,"
                                + "next_run_at=CURRENT_TIMESTAMP(6),updated_at=CURRENT_TIMESTAMP(6) "
                                + "WHERE id=? AND status='BLOCKED'",
                        sha256(row.inputHash() + dependencies), row.id());
                wakeups.ready(row.id());
            }
        }
    }

    /**
     * Compares a replayed create with the stored job by request hash. This is not a lock, and the
     * caller has already locked the video row.
     */
    private JobModels.JobSnapshot existingCreate(
            String id, String videoId, Map<String, Object> normalized,
            Set<String> suppliedFields, String requestHash) {
        Map<String, Object> row = job(id, false);
        if (!requestHash.equals(row.get("request_hash"))) {
            // Replays may match a job hashed without defaulted fields the caller did not send.
            Map<String, Object> historicalShape = new TreeMap<>(normalized);
            Map<String, Object> frozen = readConfig(row);
            // A defaulted field is dropped from the rebuilt shape only if the caller did not send
            // it and the frozen config lacks it too; then the hash is computed as create would.
            for (String field : List.of(
                    "ocr_sampling", "ocr_max_frames", "analysis_mode", "text_fallback_models")) {
                if (!suppliedFields.contains(field) && !frozen.containsKey(field)) {
                    historicalShape.remove(field);
                }
            }
            String historicalRequestHash = sha256(
                    videoId + "\n" + sha256(JSON.writeValueAsString(historicalShape)));
            if (!historicalRequestHash.equals(row.get("request_hash"))) {
                throw conflict("IDEMPOTENCY_CONFLICT", "Idempotency key belongs to different job input");
            }
        }
        return snapshot(job(id, true));
    }

    /**
     * lock adds FOR UPDATE. A missing job is JOB_NOT_FOUND with HTTP 404.
     */
    private Map<String, Object> job(String id, boolean lock) {
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT * FROM analysis_job WHERE id=?" + (lock ? " FOR UPDATE" : ""), id);
        if (rows.isEmpty()) throw missing("JOB_NOT_FOUND", "Analysis job was not found");
        return rows.getFirst();
    }

    private String stageJob(String id) {
        List<String> ids = jdbc.queryForList(
                "SELECT job_id FROM job_stage WHERE id=?", String.class, id);
        if (ids.isEmpty()) throw missing("STAGE_NOT_FOUND", "Stage was not found");
        return ids.getFirst();
    }

    /**
     * STAGE_NOT_FOUND is raised for unknown ids whether or not the row is locked.
     */
    private JobModels.StageRow stage(String id, boolean lock) {
        List<JobModels.StageRow> rows = jdbc.query(
                "SELECT * FROM job_stage WHERE id=?" + (lock ? " FOR UPDATE" : ""), STAGE, id);
        if (rows.isEmpty()) throw missing("STAGE_NOT_FOUND", "Stage was not found");
        return rows.getFirst();
    }

    /**
     * Only analysis-owned stages, ordered by id. The locking form forces the uk_stage_identity
     * index for its row locks.
     */
    private List<JobModels.StageRow> stages(String jobId, boolean lock) {
        return jdbc.query("SELECT * FROM job_stage" + (lock ? " FORCE INDEX (uk_stage_identity)" : "")
                + " WHERE job_id=? AND owner_type='ANALYSIS' ORDER BY id"
                + (lock ? " FOR UPDATE" : ""), STAGE, jobId);
    }

    /**
     * Builds the client view from unlocked stage reads with checkpoint and manifest keys hidden.
     * Budget counts come straight from the job row.
     */
    private JobModels.JobSnapshot snapshot(Map<String, Object> row) {
        String id = String.valueOf(row.get("id"));
        List<JobModels.StageRow> rows = stages(id, false);
        List<JobModels.StageSnapshot> stages = rows.stream()
                .map(stage -> stageSnapshot(stage, true)).toList();
        return new JobModels.JobSnapshot(
                id, String.valueOf(row.get("video_id")), ((Number) row.get("generation")).intValue(),
                String.valueOf(row.get("status")), String.valueOf(row.get("config_hash")),
                readConfig(row), ((Number) row.get("state_version")).longValue(), stages,
                new JobModels.BudgetSnapshot(((Number) row.get("max_text_calls")).intValue(),
                        ((Number) row.get("text_calls_reserved")).intValue(),
                        ((Number) row.get("max_asr_submissions")).intValue(),
                        ((Number) row.get("asr_calls_reserved")).intValue()),
                actions(row, rows), valueInstant(row.get("created_at")),
                valueInstant(row.get("updated_at")), (String) row.get("resumed_from_job_id"));
    }

    /**
     * REVIEW_READY and CANCELLED jobs cannot be cancelled. Retry and resume availability and their
     * reasons come from AnalysisRecoveryPolicy, with maxAttempts passed along.
     */
    private JobModels.JobActions actions(Map<String, Object> job, List<JobModels.StageRow> rows) {
        String status = String.valueOf(job.get("status"));
        boolean canCancel = !Set.of("CANCELLED", "REVIEW_READY").contains(status);
        String blocked = AnalysisRecoveryPolicy.retryBlockReason(status, rows, maxAttempts);
        String resumeBlocked = AnalysisRecoveryPolicy.resumeBlockReason(
                status, readConfig(job), rows);
        return new JobModels.JobActions(
                canCancel, blocked == null, blocked, maxAttempts,
                resumeBlocked == null, resumeBlocked);
    }

    /**
     * With publicView, checkpoint and manifest keys are hidden; worker-facing action results pass
     * false and include them.
     */
    private static JobModels.StageSnapshot stageSnapshot(JobModels.StageRow row, boolean publicView) {
        return new JobModels.StageSnapshot(row.id(), row.stageType(), row.shardKey(), row.status(),
                row.attempt(), row.leaseUntil(), row.hardDeadlineAt(), row.nextRunAt(),
                row.inputHash(), publicView ? null : row.checkpointKey(),
                publicView ? null : row.manifestKey(), row.manifestHash(), row.errorCode(),
                row.diagnostic(), row.textProgress(), row.asrChunkProgress(),
                row.topicWindowProgress());
    }

    /**
     * Re-reads the stage with a lock so the result reflects the update just made in this
     * transaction.
     */
    private JobModels.StageActionResult action(String outcome, String stageId) {
        return new JobModels.StageActionResult(outcome, stageSnapshot(stage(stageId, true), false));
    }

    /**
     * Export identities come from the export service. Other stages use job, video, generation,
     * stage, attempt, run token and the video's current content hash.
     */
    private ArtifactVerifier.ManifestIdentity artifactIdentity(
            JobModels.StageRow stage, Map<String, Object> job) {
        if (isExport(stage)) return exports.manifestIdentity(stage, job);
        String sourceHash = jdbc.queryForObject(
                "SELECT content_hash FROM video_asset WHERE id=?", String.class, job.get("video_id"));
        return new ArtifactVerifier.ManifestIdentity(
                stage.jobId(), String.valueOf(job.get("video_id")),
                ((Number) job.get("generation")).intValue(), stage.id(), stage.stageType(),
                stage.attempt(), stage.runToken(), sourceHash);
    }

    /**
     * Builds what a worker needs to run the claimed stage. For non-export stages it includes
     * references to every SUCCEEDED analysis stage of the job, and the source hash comes from the
     * export identity for exports. Protocol 1 is sent as null.
     */
    private JobModels.ClaimResult claimed(String outcome, JobModels.StageRow stage,
                                          Map<String, Object> job) {
        Map<String, Object> video = jdbc.queryForMap(
                "SELECT source_key,content_hash FROM video_asset WHERE id=?", job.get("video_id"));
        List<JobModels.ArtifactRef> artifacts = isExport(stage) ? List.of()
                : stages(stage.jobId(), true).stream().filter(row -> row.status().equals("SUCCEEDED"))
                .map(row -> new JobModels.ArtifactRef(row.id(), row.stageType(), row.shardKey(),
                        row.manifestKey(), row.manifestHash())).toList();
        return new JobModels.ClaimResult(
                outcome, stage.id(), stage.attempt(), stage.runToken(), stage.leaseUntil(),
                stage.hardDeadlineAt(), stage.jobId(), stage.stageType(), stage.shardKey(),
                String.valueOf(video.get("source_key")),
                isExport(stage) ? exports.manifestIdentity(stage, job).sourceHash()
                        : String.valueOf(video.get("content_hash")),
                isExport(stage) ? exports.claimConfig(stage)
                        : isClipRequest(stage)
                        ? clips.claimConfig(stage)
                        : isAgentTurn(stage)
                        ? agents.claimConfig(stage)
                        : analysisClaimConfig(stage, job,
                        String.valueOf(video.get("content_hash"))),
                artifacts, stage.checkpointKey(), stage.checkpointHash(), stage.inputHash(),
                String.valueOf(job.get("video_id")), ((Number) job.get("generation")).intValue(),
                stage.requiredWorkerProtocol() == 1
                        ? null : stage.requiredWorkerProtocol());
    }

    /**
     * Works on a copy of the frozen config. It rejects protocol and context mismatches, adds the
     * reuse record for resumed jobs, and adds the uploaded cues for protocol 12 stages.
     */
    private Map<String, Object> analysisClaimConfig(
            JobModels.StageRow stage, Map<String, Object> job, String sourceHash) {
        Map<String, Object> config = new TreeMap<>(readConfig(job));
        Object preparation = job.get("preparation_source_json");
        requireSilentMediaContext(stage, config, preparation);
        if (LocalWhisperAsr.protocol(stage.requiredWorkerProtocol())) {
            requireLocalWhisperContext(stage, config, preparation);
        } else if (LocalWhisperAsr.enabled(config)) {
            if ("ASR".equals(stage.stageType()))
                throw LocalWhisperAsr.invalidSource();
            config.remove("asr_strategy");
        }
        if (preparation != null) {
            config.put("preparation_reuse", JSON.readValue(
                    String.valueOf(preparation), new TypeReference<Map<String, Object>>() {}));
        }
        if (stage.requiredWorkerProtocol() == UploadedSubtitles.PROTOCOL) {
            config.put("imported_subtitle_cues",
                    JSON.readTree(importedCues(stage.jobId(), sourceHash, config)));
        }
        return config;
    }

    private static void requireLocalWhisperContext(
            JobModels.StageRow stage, Map<String, Object> config, Object preparation) {
        // All of these must hold: analysis-owned ASR stage, not a resumed job, local ASR enabled
        // with its model id, topics mode, zero provider submissions, and no uploaded-transcript
        // keys.
        if (!"ASR".equals(stage.stageType()) || !"ANALYSIS".equals(stage.ownerType())
                || preparation != null || !LocalWhisperAsr.enabled(config)
                || !"whisper.cpp".equals(config.get("asr_model"))
                || !"topics".equals(config.get("analysis_mode"))
                || !Integer.valueOf(0).equals(config.get("max_asr_submissions"))
                || config.containsKey("transcript_source")
                || config.containsKey("subtitle_sha256")) {
            throw LocalWhisperAsr.invalidSource();
        }
    }

    private static void requireSilentMediaContext(
            JobModels.StageRow stage, Map<String, Object> config, Object preparation) {
        // Protocol 13 requires an uploaded-subtitle job. An ASR stage may carry it only in a
        // resumed job, matching where resumeFromAsr assigns it.
        if (stage.requiredWorkerProtocol() == UploadedSubtitles.SILENT_MEDIA_PROTOCOL
                && (!"uploaded_srt_v1".equals(config.get("transcript_source"))
                || "ASR".equals(stage.stageType()) && preparation == null))
            throw conflict("PREPARATION_SOURCE_INVALID",
                    "Silent media requires an uploaded subtitle analysis");
    }

    /**
     * Exactly one stored cue row must match job, source hash and subtitle digest. Zero rows,
     * including for jobs without uploaded subtitles, give SUBTITLE_INPUT_NOT_AVAILABLE.
     */
    private String importedCues(String jobId, String sourceHash, Map<String, Object> config) {
        List<String> rows = List.of();
        if ("uploaded_srt_v1".equals(config.get("transcript_source"))) {
            rows = jdbc.queryForList(
                    "SELECT cues_json FROM analysis_subtitle_input "
                            + "WHERE job_id=? AND source_hash=? AND subtitle_sha256=?",
                    String.class, jobId, sourceHash, config.get("subtitle_sha256"));
        }
        if (rows.size() != 1) {
            throw conflict("SUBTITLE_INPUT_NOT_AVAILABLE",
                    "The frozen subtitle input could not be verified");
        }
        return rows.getFirst();
    }

    /**
     * A refusal carries only outcome and stage id. Other fields are null, generation is 0 and the
     * artifact list is empty.
     */
    private static JobModels.ClaimResult noClaim(String outcome, String stageId) {
        return new JobModels.ClaimResult(outcome, stageId, null, null, null, null, null, null,
                null, null, null, null, List.of(), null, null, null, null, 0, null);
    }

    /**
     * Always bumps state_version and updated_at. A null status leaves the status unchanged, which
     * heartbeat and progress calls use.
     */
    private void touch(String id, String status) {
        if (status == null) {
            jdbc.update("UPDATE analysis_job SET state_version=state_version+1,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
        } else {
            jdbc.update("UPDATE analysis_job SET status=?,state_version=state_version+1,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", status, id);
        }
    }

    /**
     * Uses the database clock so Java-side comparisons agree with SQL CURRENT_TIMESTAMP(6)
     * predicates.
     */
    private Instant dbNow() {
        return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP(6)", Timestamp.class).toInstant();
    }

    private static boolean activeJob(Map<String, Object> job) {
        return Set.of("QUEUED", "RUNNING").contains(job.get("status"));
    }

    /**
     * A credential matches only the current attempt number and run token together; a stage with a
     * null token matches nothing.
     */
    private static boolean matches(JobModels.StageRow stage, JobModels.Credential credential) {
        return stage.attempt() == credential.attempt()
                && sameToken(stage.runToken(), credential.runToken());
    }

    /**
     * MessageDigest.isEqual compares the full byte arrays. A null on either side never matches.
     */
    private static boolean sameToken(String left, String right) {
        return left != null && right != null && MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }

    private record StageParent(Map<String, Object> analysis, Map<String, Object> owner,
                               JobModels.StageRow stage) {}

    /**
     * The first stage read is unlocked and only tells which job and owner to lock. Locks are taken
     * job first, then owner, then stage, and the stage is read again under its lock so callers see
     * its current state.
     */
    private StageParent lockParent(String id) {
        JobModels.StageRow hint = stage(id, false);
        Map<String, Object> analysis = job(hint.jobId(), true);
        Map<String, Object> owner = isExport(hint)
                ? exports.lockOwner(hint.ownerId(), hint.jobId())
                : isClipRequest(hint)
                ? clips.lockOwner(hint.ownerId(), hint.jobId())
                : isAgentTurn(hint)
                ? agents.lockOwner(hint.ownerId(), hint.jobId())
                : analysis;
        return new StageParent(analysis, owner, stage(id, true));
    }

    /**
     * Owner-type stages are active only when the job is REVIEW_READY and their owner service
     * reports the owner active; analysis stages need a QUEUED or RUNNING job.
     */
    private boolean activeParent(StageParent parent) {
        if (isClipRequest(parent.stage())) return "REVIEW_READY".equals(
                parent.analysis().get("status")) && clips.active(parent.owner());
        if (isAgentTurn(parent.stage())) return "REVIEW_READY".equals(
                parent.analysis().get("status")) && agents.active(parent.owner());
        return isExport(parent.stage())
                ? "REVIEW_READY".equals(parent.analysis().get("status")) && exports.active(parent.owner())
                : activeJob(parent.analysis());
    }

    /**
     * Any of an inactive parent, a non-RUNNING stage or a credential mismatch is reported as
     * STALE_ATTEMPT.
     */
    private void requireActive(StageParent parent, JobModels.Credential credential) {
        if (!activeParent(parent) || !parent.stage().status().equals("RUNNING")
                || !matches(parent.stage(), credential)) throw stale();
    }

    private static boolean isExport(JobModels.StageRow stage) {
        return "EXPORT".equals(stage.ownerType());
    }

    private static boolean isClipRequest(JobModels.StageRow stage) {
        return "CLIP_REQUEST".equals(stage.ownerType());
    }

    private static boolean isAgentTurn(JobModels.StageRow stage) {
        return "AGENT_TURN".equals(stage.ownerType());
    }

    /**
     * Owner-type stages refresh their owner record; analysis stages update the job row, optionally
     * setting a new status.
     */
    private void touchParent(JobModels.StageRow stage, String analysisStatus) {
        if (isExport(stage)) exports.refreshLocked(stage.ownerId());
        else if (isClipRequest(stage)) clips.refreshLocked(stage.ownerId());
        else if (isAgentTurn(stage)) agents.refreshLocked(stage.ownerId());
        else touch(stage.jobId(), analysisStatus);
    }

    /**
     * Owner-type results are checked by their services. Analysis results get the manifest check
     * and then extra checks by protocol: local ASR output against accepted MEDIA, silent copied
     * MEDIA, and uploaded subtitles.
     */
    private ArtifactVerifier.VerifiedManifest verifyResult(
            JobModels.StageRow stage, Map<String, Object> job, JobModels.CompleteRequest request) {
        if (isExport(stage)) return exports.verifyResult(
                stage, job, request.manifestKey(), request.manifestHash());
        if (isClipRequest(stage))
            return clips.verifyResult(
                    stage, job, request.manifestKey(), request.manifestHash());
        if (isAgentTurn(stage))
            return agents.verifyResult(
                    stage, job, request.manifestKey(), request.manifestHash());
        ArtifactVerifier.ManifestIdentity identity = artifactIdentity(stage, job);
        ArtifactVerifier.VerifiedManifest manifest = verifyAnalysisManifest(
                stage, identity, request.manifestKey(), request.manifestHash());
        if (LocalWhisperAsr.protocol(stage.requiredWorkerProtocol())) {
            requireLocalWhisperContext(
                    stage, readConfig(job), job.get("preparation_source_json"));
            WhisperMedia source = whisperMedia(stage, job, false);
            LocalWhisperAsr.Publication publication = LocalWhisperAsr.verify(
                    artifactVerifier, identity, manifest, source.identity(), source.manifest());
            if (stage.requiredWorkerProtocol() == LocalWhisperAsr.CHECKPOINT_PROTOCOL) {
                new LocalWhisperCheckpoint(artifactVerifier, identity, stage,
                        LocalWhisperAsr.readSource(artifactVerifier,
                                source.identity(), source.manifest()))
                        .verifyPublication(publication);
            }
        }
        // A resumed job's protocol 13 MEDIA must stay without audio, matching the silent source it
        // was copied from.
        if (stage.requiredWorkerProtocol() == UploadedSubtitles.SILENT_MEDIA_PROTOCOL) {
            Object preparation = job.get("preparation_source_json");
            requireSilentMediaContext(stage, readConfig(job), preparation);
            if ("MEDIA".equals(stage.stageType())
                    && preparation != null && hasAudio(manifest)) {
                throw conflict("PREPARATION_SOURCE_INVALID",
                        "Copied silent media must remain video-only");
            }
        }
        // The transcript must be one artifact equal to the stored cues. The last cue's end_ms must
        // not pass the verified MEDIA duration: a cue ending at 61000 ms against a 60000 ms video
        // is SUBTITLE_OUTSIDE_SOURCE_DURATION.
        if (stage.requiredWorkerProtocol() == UploadedSubtitles.PROTOCOL) {
            JsonNode expected = JSON.readTree(importedCues(
                    stage.jobId(), identity.sourceHash(), readConfig(job)));
            if (manifest.artifacts().size() != 1
                    || !artifactVerifier.readJsonArtifact(
                    manifest.artifacts().getFirst(), identity).equals(expected)) {
                throw conflict("SUBTITLE_TRANSCRIPT_MISMATCH",
                        "Transcript does not match the uploaded subtitles");
            }
            JobModels.StageRow media = stages(stage.jobId(), true).stream()
                    .filter(row -> "MEDIA".equals(row.stageType())
                            && "SUCCEEDED".equals(row.status()))
                    .findFirst().orElseThrow();
            ArtifactVerifier.ManifestIdentity mediaIdentity = artifactIdentity(media, job);
            ArtifactVerifier.VerifiedManifest mediaManifest = verifyAnalysisManifest(
                    media, mediaIdentity, media.manifestKey(), media.manifestHash());
            ArtifactVerifier.VerifiedArtifact mediaInfo = mediaManifest.artifacts().stream()
                    .filter(artifact -> "media_info".equals(artifact.kind()))
                    .findFirst().orElseThrow();
            JsonNode duration = artifactVerifier.readJsonArtifact(
                    mediaInfo, mediaIdentity).path("duration_ms");
            if (!duration.isIntegralNumber() || !duration.canConvertToLong()
                    || expected.get(expected.size() - 1).path("end_ms").asLong()
                    > duration.asLong()) {
                throw conflict("SUBTITLE_OUTSIDE_SOURCE_DURATION",
                        "The subtitle timestamps exceed the verified video duration");
            }
        }
        return manifest;
    }

    /**
     * MEDIA manifests go through the media check, which also receives the stage's protocol; every
     * other stage uses the general manifest check.
     */
    private ArtifactVerifier.VerifiedManifest verifyAnalysisManifest(
            JobModels.StageRow stage, ArtifactVerifier.ManifestIdentity identity,
            String key, String hash) {
        return "MEDIA".equals(stage.stageType())
                ? artifactVerifier.verifyMediaManifest(
                key, hash, identity, stage.requiredWorkerProtocol())
                : artifactVerifier.verifyManifest(key, hash, identity);
    }

    private record WhisperMedia(
            ArtifactVerifier.ManifestIdentity identity,
            ArtifactVerifier.VerifiedManifest manifest) {}

    /**
     * Finds the job's SUCCEEDED MEDIA stage, or fails as an invalid local ASR source.
     * trustAcceptedAudio chooses readAcceptedMediaManifest, used for checkpoints, over full
     * verification, used at completion.
     */
    private WhisperMedia whisperMedia(
            JobModels.StageRow stage, Map<String, Object> job, boolean trustAcceptedAudio) {
        JobModels.StageRow media = stages(stage.jobId(), true).stream()
                .filter(row -> "MEDIA".equals(row.stageType())
                        && "SUCCEEDED".equals(row.status()))
                .findFirst().orElseThrow(LocalWhisperAsr::invalidSource);
        ArtifactVerifier.ManifestIdentity identity = artifactIdentity(media, job);
        ArtifactVerifier.VerifiedManifest manifest = trustAcceptedAudio
                ? artifactVerifier.readAcceptedMediaManifest(
                media.manifestKey(), media.manifestHash(), identity)
                : verifyAnalysisManifest(
                media, identity, media.manifestKey(), media.manifestHash());
        return new WhisperMedia(identity, manifest);
    }

    private static boolean hasAudio(ArtifactVerifier.VerifiedManifest manifest) {
        return manifest.artifacts().stream()
                .anyMatch(item -> "audio".equals(item.kind()));
    }

    /**
     * Malformed credentials count as stale rather than bad requests: attempt must be at least 1
     * and the token 16 to 64 of letters, digits, underscore or hyphen.
     */
    private static void credential(JobModels.Credential value) {
        if (value == null || value.attempt() < 1 || value.runToken() == null
                || !value.runToken().matches("[A-Za-z0-9_-]{16,64}")) throw stale();
    }

    /**
     * Keys must lie under jobs/<job>/stages/<stage>/attempts/<attempt>/<runToken>/. Manifests must
     * be exactly manifest.json there. Empty, "." or ".." path segments are refused, so "a//b" and
     * "../x" fail.
     */
    private static void artifactKey(JobModels.StageRow stage, String key, boolean manifest) {
        String prefix = "jobs/" + stage.jobId() + "/stages/" + stage.id() + "/attempts/"
                + stage.attempt() + "/" + stage.runToken() + "/";
        if (key == null || key.length() > 512 || !key.startsWith(prefix)
                || !key.matches("[A-Za-z0-9_./-]+")) {
            throw bad("INVALID_MANIFEST_KEY", "Artifact must be a relative reference inside the current attempt directory");
        }
        String suffix = key.substring(prefix.length());
        if (suffix.isEmpty() || manifest && !suffix.equals("manifest.json")) {
            throw bad("INVALID_MANIFEST_KEY", "Invalid attempt manifest reference");
        }
        for (String part : suffix.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw bad("INVALID_MANIFEST_KEY", "Artifact reference contains an invalid path component");
            }
        }
    }

    /**
     * Starts from fixed defaults, overlays the supplied keys, forces the local ASR model and zero
     * submissions when local ASR is enabled, then validates each field. Integer or Long counts are
     * accepted and stored as int.
     */
    private Map<String, Object> config(Map<String, Object> supplied) {
        Map<String, Object> result = new TreeMap<>();
        result.put("asr_model", "paraformer-v2");
        result.put("text_model", defaultTextModel);
        result.put("text_fallback_models",
                TextExecutionPolicy.configuredFallbacks(defaultFallbackModels));
        result.put("visual_provider", "ocr");
        result.put("max_text_calls", 12);
        result.put("max_asr_submissions", 1);
        result.put("ocr_sampling", "uniform");
        result.put("ocr_max_frames", 120);
        result.put("analysis_mode", "topics");
        if (supplied != null) {
            // A null or unknown key fails the whole config before any value is applied.
            if (supplied.keySet().stream().anyMatch(key -> key == null || !CONFIG_FIELDS.contains(key))) {
                throw bad("INVALID_ARGUMENT", "Unknown analysis configuration field");
            }
            result.putAll(supplied);
        }
        boolean localWhisper = LocalWhisperAsr.enabled(result);
        if (localWhisper) {
            // Under local ASR the caller may not choose the ASR model, and may set
            // max_asr_submissions only to 0.
            if (supplied.containsKey("asr_model")
                    || supplied.containsKey("max_asr_submissions")
                    && quota(supplied.get("max_asr_submissions"), 10) != 0) {
                throw bad("INVALID_ARGUMENT",
                        "Local Whisper uses its fixed model and zero provider submissions");
            }
            result.put("asr_model", "whisper.cpp");
            result.put("max_asr_submissions", 0);
        }
        // Both model ids must start with a letter or digit and be at most 128 characters from the
        // allowed set.
        for (String field : List.of("asr_model", "text_model")) {
            if (!(result.get(field) instanceof String model)
                    || !model.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) {
                throw bad("INVALID_ARGUMENT", "Invalid model identifier");
            }
        }
        result.put("text_fallback_models",
                TextExecutionPolicy.fallbackModels(result.get("text_fallback_models")));
        if (!(result.get("visual_provider") instanceof String provider)
                || !Set.of("ocr", "none").contains(provider)) {
            throw bad("INVALID_ARGUMENT", "visual_provider must be ocr or none");
        }
        if (!(result.get("analysis_mode") instanceof String mode)
                || !Set.of("topics", "commerce").contains(mode)) {
            throw bad("INVALID_ARGUMENT", "analysis_mode must be topics or commerce");
        }
        if (!(result.get("ocr_sampling") instanceof String sampling)
                || !Set.of("prefix", "uniform").contains(sampling)) {
            throw bad("INVALID_ARGUMENT", "ocr_sampling must be prefix or uniform");
        }
        Object frames = result.get("ocr_max_frames");
        if (!(frames instanceof Integer) && !(frames instanceof Long)
                || ((Number) frames).longValue() < 1 || ((Number) frames).longValue() > 120) {
            throw bad("INVALID_ARGUMENT", "ocr_max_frames must be an integer from 1 to 120");
        }
        result.put("ocr_max_frames", ((Number) frames).intValue());
        result.put("max_text_calls", quota(result.get("max_text_calls"), 100));
        result.put("max_asr_submissions", quota(result.get("max_asr_submissions"), 10));
        // Local ASR needs topics mode. Otherwise asr_strategy must be fixed_15min_v1 with topics
        // mode and exactly 10 ASR submissions, so a null strategy also fails.
        if (result.containsKey("asr_strategy")) {
            if (localWhisper && !"topics".equals(mode)) {
                throw bad("INVALID_ARGUMENT", "Local Whisper requires topics mode");
            }
            if (!localWhisper && (!"fixed_15min_v1".equals(result.get("asr_strategy"))
                    || !"topics".equals(mode)
                    || !Integer.valueOf(ChunkedAsr.MAX_SUBMISSIONS).equals(result.get("max_asr_submissions")))) {
                throw bad("INVALID_ARGUMENT",
                        "Chunked ASR requires the fixed 15-minute strategy, topics mode, "
                                + "and an ASR submission limit of 10");
            }
        }
        // Map.copyOf throws on any null value left in the config. The entries are then collected
        // back into a sorted, mutable TreeMap.
        return Map.copyOf(result).entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, TreeMap::new));
    }

    /**
     * Only Integer or Long from 0 to max pass: 12 passes with max 100, while 12.0 or 101 fail. The
     * error message names model call limits for every caller.
     */
    private static int quota(Object value, int max) {
        if (!(value instanceof Integer) && !(value instanceof Long)
                || ((Number) value).longValue() < 0 || ((Number) value).longValue() > max) {
            throw bad("INVALID_ARGUMENT", "Model call limit is out of range");
        }
        return ((Number) value).intValue();
    }

    /**
     * Parses the frozen config_json of a job row into a map.
     */
    private static Map<String, Object> readConfig(Map<String, Object> row) {
        return JSON.readValue(String.valueOf(row.get("config_json")),
                new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Only the canonical form is accepted. Upper-case input passes the case-insensitive
     * comparison, but "1-1-1-1-1" parses to a padded form that differs and is rejected, and null
     * is caught as invalid too.
     */
    private static String uuid(String value, String code) {
        try {
            String id = UUID.fromString(value).toString();
            if (!id.equalsIgnoreCase(value)) throw new IllegalArgumentException();
            return id;
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw bad(code, "Identifier must be a UUID");
        }
    }

    private static String identifier(String value, String name) {
        // Keys, worker ids and claim ids are 1 to 128 of letters, digits, underscore, dot, colon
        // or hyphen.
        if (value == null || !value.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw bad("INVALID_ARGUMENT", "Invalid " + name);
        }
        return value;
    }

    private static void hash(String value, String code) {
        // Only 64 lowercase hex characters pass, so upper-case digests are rejected.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw bad(code, "Expected a lowercase SHA256 hash");
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes. It matches the format hash() accepts, so stored
     * and supplied digests compare as plain strings.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    /**
     * Keeps SQL NULL as null, which the StageRow mapper relies on for leases and deadlines that
     * were cleared.
     */
    private static Instant instant(ResultSet row, String field) throws SQLException {
        Timestamp value = row.getTimestamp(field);
        return value == null ? null : value.toInstant();
    }

    /**
     * Row maps may hold Timestamp or LocalDateTime depending on the driver; a LocalDateTime is
     * read as UTC, and any other type throws.
     */
    private static Instant valueInstant(Object value) {
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof LocalDateTime local) return local.toInstant(ZoneOffset.UTC);
        throw new IllegalStateException("Unsupported JDBC timestamp type");
    }

    private static Timestamp timestamp(Instant value) {
        return Timestamp.from(value);
    }

    /**
     * Returns the earlier instant, or the second one when the two are equal.
     */
    private static Instant minimum(Instant first, Instant second) {
        return first.isBefore(second) ? first : second;
    }

    /**
     * Every credential, lease and deadline refusal uses this one HTTP 409 code, so workers can
     * treat them alike.
     */
    private static JobException stale() {
        return conflict("STALE_ATTEMPT", "Execution credentials are no longer current");
    }

    /**
     * Input errors map to HTTP 400, unknown ids to 404, and state clashes to 409.
     */
    private static JobException bad(String code, String message) {
        return new JobException(HttpStatus.BAD_REQUEST, code, message);
    }

    private static JobException missing(String code, String message) {
        return new JobException(HttpStatus.NOT_FOUND, code, message);
    }

    private static JobException conflict(String code, String message) {
        return new JobException(HttpStatus.CONFLICT, code, message);
    }
}
