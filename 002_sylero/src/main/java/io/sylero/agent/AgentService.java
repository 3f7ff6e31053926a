/*
 * Turns video questions, caption proofreading batches and paper-cut requests into agent_session
 * and agent_turn rows, each turn paired with exactly one job_stage row that a worker claims.
 * Creation methods check the request, hash it into a fingerprint stored as request_hash, and
 * freeze the published ASR transcript and topics analysis into the session. They then insert the
 * rows and signal the wakeup hub, with idempotency keys making retries return the first result.
 * Worker callbacks (claimConfig, verifyResult, recordSuccess) recompute the frozen hashes and
 * check the returned artifacts against them. Read methods rebuild snapshots and re-verify stored
 * hashes, always locking the analysis job row before session, turn and stage rows. A response
 * replay builds a new turn from the recorded model calls of a failed evidence turn.
 */
package io.sylero.agent;

import io.sylero.captions.CaptionModels;
import io.sylero.captions.CaptionService;
import io.sylero.captions.CaptionSourceResolver;
import io.sylero.clips.ClipRequestModels;
import io.sylero.clips.ClipRequestService;
import io.sylero.dispatch.StageWakeups;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;
import io.sylero.jobs.JobModels;
import io.sylero.jobs.StageDiagnostics;
import io.sylero.jobs.TextExecutionPolicy;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** Video conversations, caption proofreading and paper-cut suggestions, each run as one agent turn stage. */
@Service
public class AgentService {
    /**
     * Signals the dispatcher: ready(stage) after a READY stage row is inserted, released(stage)
     * after a stage is cancelled. Both calls happen inside the open transaction.
     */
    private final StageWakeups wakeups;
    private final JdbcTemplate jdbc;
    /**
     * Checks stage manifests against a ManifestIdentity and reads their JSON artifacts. Every
     * source, answer, caption and paper result passes through it before it is trusted.
     */
    private final ArtifactVerifier artifacts;
    private final CaptionService captions;
    /**
     * Maps an export and clip pair to its analysis job and caption basis. captionSource reads
     * source_video_hash and source_duration_ms from that basis.
     */
    private final CaptionSourceResolver captionSources;
    /**
     * Built here from the same ArtifactVerifier rather than injected, so replay checks read
     * artifacts the same way the rest of this service does.
     */
    private final AgentResponseReplayVerifier replayVerifier;
    /**
     * Every multi-step operation runs in this template, so the FOR UPDATE locks taken by the
     * helpers last until commit.
     */
    private final TransactionTemplate tx;
    /**
     * When blank, model(job) falls back to the text_model in the job's config_json. When set, it
     * overrides that value for every text turn.
     */
    @Value("${SYLERO_TEXT_MODEL:}") private String preferredTextModel = "";
        /**
         * Parsed by TextExecutionPolicy.configuredFallbacks at turn creation and frozen into the
         * turn row. Frames turns ignore it and store an empty list.
         */
        @Value("${SYLERO_TEXT_FALLBACK_MODELS:}")
        private String configuredFallbackModels = "";
        /**
         * Trimmed before use. If it fails the model-name pattern, capabilities() reports no visual
         * mode and visualModel() rejects frames turns.
         */
        @Value("${SYLERO_AGENT_VISUAL_MODEL:}")
        private String configuredVisualModel = "";

    /**
     * Snapshot of the published inputs of one analysis job: video id and content hash, transcript
     * artifact key and hash, analysis artifact key and hash, duration, the utterance array and the
     * topic segments. It is stored on the session and compared again by sameSource.
     */
    private record FrozenSource(String video, String hash, String transcriptKey, String transcriptHash,
            String analysisKey, String analysisHash, long duration, JsonNode utterances, JsonNode topics) {}

    public AgentService(JdbcTemplate jdbc, ArtifactVerifier artifacts,
            CaptionService captions, CaptionSourceResolver captionSources, PlatformTransactionManager transactions,
            StageWakeups wakeups) {
        this.wakeups = wakeups;
        this.jdbc = jdbc; this.artifacts = artifacts;
        this.captions = captions;
                this.captionSources = captionSources;
                this.replayVerifier = new AgentResponseReplayVerifier(artifacts);
        this.tx = new TransactionTemplate(transactions);
        // Read committed lets each query see the newest committed rows. Consistency comes from the
        // FOR UPDATE locks taken in a fixed order, not from snapshot isolation.
        tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    /**
     * Opens or reuses a VIDEO session for a job. The fingerprint depends only on the job id, so
     * reusing a key for the same job returns the stored session, while the same key sent for
     * another job gets IDEMPOTENCY_CONFLICT.
     */
    public AgentModels.Session createSession(String jobId, JsonNode input, String key) {
        // key() accepts 1 to 100 characters from letters, digits, underscore and hyphen, and
        // rejects null with 400.
        String parent = uuid(jobId); key(key);
        // Only an empty JSON object is accepted. Null, arrays, scalars or any property give
        // INVALID_AGENT_SESSION.
        if (input == null || !input.isObject() || !input.isEmpty())
            throw bad("INVALID_AGENT_SESSION", "Session input must be empty");
        String fingerprint = sha("agent-session\n" + parent);
        try {
            return tx.execute(status -> {
                // Locking the job row first serializes session creation per job and keeps the same
                // lock order the read paths use.
                Map<String, Object> job = lockAnalysis(parent);
                var existing = jdbc.queryForList("SELECT * FROM agent_session WHERE idempotency_key=? FOR UPDATE", key);
                // A repeated key short-circuits before source(job), so a retry still succeeds even
                // if the source later stops being REVIEW_READY.
                if (!existing.isEmpty()) return existingSession(existing.getFirst(), fingerprint);
                // source(job) throws AGENT_SOURCE_NOT_READY unless the job is REVIEW_READY with
                // topics analysis. It also verifies the ASR and timeline manifests.
                FrozenSource source = source(job); String id = UUID.randomUUID().toString();
                // Only utterances and topics are frozen into source_json. sameSource later
                // compares exactly these two arrays with the republished source.
                String sourceJson = canonical(AgentAnswerValidator.JSON.valueToTree(Map.of(
                        "utterances", source.utterances(), "topics", source.topics())));
                jdbc.update("""
                        INSERT INTO agent_session (id,job_id,video_id,idempotency_key,request_hash,source_hash,
                        transcript_hash,transcript_key,analysis_hash,analysis_key,source_json,duration_ms)
                        VALUES (?,?,?,?,?,?,?,?,?,?,?,?)""", id, parent, source.video(), key, fingerprint,
                        source.hash(), source.transcriptHash(), source.transcriptKey(), source.analysisHash(),
                        source.analysisKey(), sourceJson, source.duration());
                // The row is re-read under lock so the snapshot carries columns the database
                // fills, such as created_at.
                return sessionSnapshot(lockSession(id, parent));
            });
        } catch (DuplicateKeyException collision) {
            // Reached when a concurrent request with the same key committed its insert first. A
            // fresh transaction returns that row, and the collision is rethrown only if no such
            // row is visible.
            return tx.execute(status -> {
                lockAnalysis(parent);
                var rows = jdbc.queryForList("SELECT * FROM agent_session WHERE idempotency_key=? FOR UPDATE", key);
                if (rows.isEmpty()) throw collision; return existingSession(rows.getFirst(), fingerprint);
            });
        }
    }

    /**
     * Creates a PAPER_CUT session and its single turn, both given the same new id, plus one
     * SEGMENT stage. The submission key is stored on the turn, while the session's idempotency_key
     * is the turn id.
     */
    Map<String, Object> createPaperCut(ClipRequestService clips, String requestId, JsonNode body,
            String submissionKey) {
        // Unlike the other entry points, the submission key here must be a UUID, normalized
        // through uuid().
        String request = uuid(requestId); String key = uuid(submissionKey);
        PaperCutSuggestion.validateInput(body);
        // Hashes the request id together with the canonical body, so the same key sent with any
        // other body or clip request is a conflict.
        String fingerprint = sha("paper-edit-v1\n" + request + "\n" + canonical(body));
        try {
            return tx.execute(txStatus -> {
                // The clip request owner is locked before any agent row, then the key is looked
                // up. A match is only returned if it belongs to this clip request with the same
                // fingerprint.
                clips.lockPublicOwner(request); Map<String, Object> existing = paperOwner(key);
                if (existing != null) return existingPaper(request, fingerprint, existing);
                ClipRequestModels.Snapshot clip = clips.get(request); JsonNode context = PaperCutSuggestion.freeze(clip, body);
                String jobId = clip.jobId(), turn = UUID.randomUUID().toString(), stage = UUID.randomUUID().toString();
                Map<String, Object> job = lockAnalysis(jobId); FrozenSource source = source(job);
                // The clip must have been cut from the same video bytes and transcript as the
                // current published analysis, otherwise the suggestion is refused.
                if (!source.hash().equals(clip.source().videoSha256()) || !source.transcriptHash().equals(clip.source().transcriptHash()))
                    throw PaperCutSuggestion.changed();
                // Paper turns always use the job's text model with configured fallbacks, a budget
                // of two text calls and empty history.
                String serialized = canonical(context); String model = model(job);
                String fallbacks = TextExecutionPolicy.serialize(TextExecutionPolicy.configuredFallbacks(configuredFallbackModels));
                jdbc.update("""
                        INSERT INTO agent_session (id,kind,job_id,video_id,idempotency_key,request_hash,
                        source_hash,transcript_hash,transcript_key,analysis_hash,analysis_key,source_json,duration_ms)
                        VALUES (?, 'PAPER_CUT', ?,?,?,?,?,?,?,?,?,?,?)""", turn, jobId, source.video(), turn,
                        fingerprint, source.hash(), source.transcriptHash(), source.transcriptKey(),
                        source.analysisHash(), source.analysisKey(), serialized, source.duration());
                jdbc.update("""
                        INSERT INTO agent_turn (id,session_id,job_id,sequence_number,question,idempotency_key,
                        request_hash,text_model_id,text_fallback_models_json,max_text_calls,history_json)
                        VALUES (?,?,?,1,?,?,?,?,?,?,'[]')""", turn, turn, jobId,
                        body.path("instruction").asText(), key, fingerprint, model, fallbacks, PaperCutSuggestion.MAX_CALLS);
                // The inserted rows are re-read through the joined query so paperStageHash works
                // from stored values. The hash persisted here is then the one paperSnapshot and
                // verifyPaperStage recompute later.
                Map<String, Object> owner = lockOwner(turn, jobId);
                // SEGMENT stage type and protocol 8 are fixed for paper stages. verifyPaperStage
                // and paperSnapshot reject any paper stage without both.
                jdbc.update("""
                        INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash,
                        required_worker_protocol)
                        VALUES (?,?,'AGENT_TURN',?,'SEGMENT',?,'READY',?,8)""", stage, jobId, turn,
                        "paper-" + turn, paperStageHash(owner));
                wakeups.ready(stage);
                return paperSnapshot(owner);
            });
        } catch (DuplicateKeyException collision) {
            return tx.execute(txStatus -> {
                Map<String, Object> owner = paperOwner(key);
                if (owner == null) throw collision; return existingPaper(request, fingerprint, owner);
            });
        }
    }

    /**
     * Binds the paper stage to everything frozen on the owner row: request hash, video and
     * transcript hashes, model, fallbacks and stored context. Changing any of these makes the
     * stage input_hash mismatch. Fallbacks are re-serialized from the stored JSON so only their
     * parsed values count.
     */
    private static String paperStageHash(Map<String, Object> owner) {
        return sha(String.join("\n", "paper-cut-v1", String.valueOf(owner.get("request_hash")),
                String.valueOf(owner.get("source_hash")), String.valueOf(owner.get("transcript_hash")),
                String.valueOf(owner.get("text_model_id")), TextExecutionPolicy.serialize(
                        TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json"))),
                canonical(PaperCutSuggestion.stored(owner))));
    }

    /**
     * Finds the turn by idempotency key without a lock, then takes the full job, session and turn
     * lock chain. Returns null when the key is unknown. Callers check the kind themselves.
     */
    private Map<String, Object> paperOwner(String key) {
        List<String> ids = jdbc.queryForList("SELECT id FROM agent_turn WHERE idempotency_key=?", String.class, key);
        return ids.isEmpty() ? null : lockPublicOwner(ids.getFirst());
    }

    /**
     * A reused key must point to a paper turn with the same fingerprint and the same clip request
     * id. Otherwise IDEMPOTENCY_CONFLICT is thrown, and only then is the stored snapshot returned.
     */
    private Map<String, Object> existingPaper(String request, String fingerprint, Map<String, Object> owner) {
        if (!PaperCutSuggestion.isPaper(owner) || !fingerprint.equals(owner.get("request_hash"))
                || !request.equals(PaperCutSuggestion.stored(owner).path("clip_request_id").asText()))
            throw conflict("IDEMPOTENCY_CONFLICT", "Key belongs to a different suggestion"); return paperSnapshot(owner);
    }

    /**
     * Looks up an earlier paper submission by its key. Any key that is unknown, not a paper turn,
     * or tied to another clip request gives the same 404.
     */
    Map<String, Object> paperSubmission(String id, String key) {
        String request = uuid(id); String receipt = uuid(key);
        return tx.execute(txStatus -> {
            Map<String, Object> owner = paperOwner(receipt);
            if (owner == null || !PaperCutSuggestion.isPaper(owner)
                    || !request.equals(PaperCutSuggestion.stored(owner).path("clip_request_id").asText()))
                throw missing("PAPER_CUT_SUBMISSION_NOT_FOUND");
            return paperSnapshot(owner);
        });
    }

    Map<String, Object> paperCut(String value, boolean cancel) {
        String id = uuid(value);
        return tx.execute(txStatus -> {
            // The stored paper context is read straight after locking, before any cancellation.
            Map<String, Object> owner = lockPublicOwner(id); PaperCutSuggestion.stored(owner);
            // Cancelling a turn that is no longer active is not an error here: the current
            // snapshot comes back unchanged. After a cancel the owner is re-read so the snapshot
            // shows CANCELLED.
            if (cancel && active(owner)) { cancelTurnStage(id); owner = lockOwner(id, String.valueOf(owner.get("job_id"))); }
            return paperSnapshot(owner);
        });
    }

    /**
     * Rebuilds the public view of a paper turn. The stage's stored input_hash and protocol must
     * still match values recomputed from the owner row. A result is exposed only for SUCCEEDED
     * turns whose stored JSON still hashes to result_hash.
     */
    private Map<String, Object> paperSnapshot(Map<String, Object> owner) {
        JsonNode context = PaperCutSuggestion.stored(owner);
        Map<String, Object> stage = jdbc.queryForMap("""
                SELECT error_code,input_hash,required_worker_protocol FROM job_stage
                WHERE owner_type='AGENT_TURN' AND owner_id=?""", owner.get("id"));
        if (!paperStageHash(owner).equals(stage.get("input_hash")) || ((Number) stage.get("required_worker_protocol")).intValue() != PaperCutSuggestion.PROTOCOL)
            throw invalidSubmission();
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // These four fields come from the frozen context as JSON nodes, so a field missing from
        // the context appears as a missing node rather than null.
        for (String field : List.of("clip_request_id","base_revision","plan_hash","output_id"))
            snapshot.put(field, context.path(field));
        for (String field : List.of("id","status","idempotency_key")) snapshot.put(field, owner.get(field));
        // result defaults to null so turns that are not finished report no proposal.
        snapshot.put("error_code", stage.get("error_code")); snapshot.put("result", null);
        if ("SUCCEEDED".equals(owner.get("status"))) {
            JsonNode artifact = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("result_json")));
            if (!sha(canonical(artifact)).equals(owner.get("result_hash"))) throw invalidSubmission();
            // Only the proposal part of the validated artifact is returned to callers.
            snapshot.put("result", PaperCutSuggestion.validateResult(artifact, owner).path("proposal"));
        }
        return snapshot;
    }

    /**
     * A reused session key is accepted only if its stored request_hash equals the fingerprint of
     * the new request.
     */
    private AgentModels.Session existingSession(Map<String, Object> owner, String fingerprint) {
        if (!fingerprint.equals(owner.get("request_hash")))
            throw conflict("IDEMPOTENCY_CONFLICT", "Session key belongs to different input");
        return sessionSnapshot(owner);
    }

    /**
     * Returns the 100 newest VIDEO sessions of a job, newest first with id as tie-breaker. Caption
     * and paper sessions are excluded by kind.
     */
    public AgentModels.Page list(String jobId) {
        String parent = uuid(jobId);
        return tx.execute(status -> { lockAnalysis(parent);
            return new AgentModels.Page(jdbc.queryForList("""
                    SELECT * FROM agent_session WHERE job_id=? AND kind='VIDEO'
                    ORDER BY created_at DESC,id DESC LIMIT 100""", parent).stream().map(this::sessionSnapshot).toList());
        });
    }

    public AgentModels.Session getSession(String id) {
        // requireKind(owner, false) turns caption and paper sessions into AGENT_SESSION_NOT_FOUND,
        // so these ids cannot be read through the video API.
        return tx.execute(status -> { Map<String, Object> owner = lockPublicSession(uuid(id));
            requireKind(owner, false); return sessionSnapshot(owner); });
    }

    public AgentModels.Turn getTurn(String id) {
        return tx.execute(status -> { Map<String, Object> owner = lockPublicOwner(uuid(id));
            requireKind(owner, false); return turnSnapshot(owner); });
    }

    /**
     * Builds a study-note snapshot from a successful video answer after re-verifying the whole
     * chain: the published source, the one stage, the stored answer hash, the answer manifest and
     * artifact, the replay proof and any cited frame images.
     */
    AgentNoteModels.Snapshot noteSnapshot(String id) {
        return tx.execute(status -> {
            Map<String, Object> owner = lockPublicOwner(uuid(id));
            requireKind(owner, false);
            if (!"VIDEO".equals(owner.get("kind"))) throw missing("AGENT_SESSION_NOT_FOUND");
            if (!"SUCCEEDED".equals(owner.get("status")))
                throw conflict("AGENT_NOTE_NOT_READY", "Only a successful video answer can become a study note");
            // Re-reads the job under lock to rebuild the current source. A republished transcript
            // or analysis then makes sameSource throw AGENT_SOURCE_CHANGED.
            Map<String, Object> job = lockAnalysis(String.valueOf(owner.get("job_id")));
            sameSource(owner, source(job));
            var stages = jdbc.queryForList("""
                    SELECT * FROM job_stage WHERE owner_type='AGENT_TURN' AND owner_id=? FOR UPDATE""",
                    id);
            // There must be exactly one succeeded stage for this turn, on the same job, with the
            // stage type AgentFocus derives from the frozen turn.
            if (stages.size() != 1 || !"SUCCEEDED".equals(stages.getFirst().get("status"))
                    || !Objects.equals(owner.get("job_id"), stages.getFirst().get("job_id"))
                    || !AgentFocus.stage(owner).equals(stages.getFirst().get("stage_type")))
                throw conflict("AGENT_STAGE_UNAVAILABLE", "The successful answer execution is unavailable");
            Map<String, Object> stage = stages.getFirst(); verifySpeechStage(stage, owner);
            ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
            // A stored answer that is not valid JSON is reported as the same integrity conflict as
            // a hash mismatch, not as a server error.
            JsonNode answer; try { answer = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("result_json"))); }
            catch (RuntimeException malformed) { throw conflict("AGENT_RESULT_INVALID", "Stored answer failed integrity validation"); }
            String resultHash = String.valueOf(owner.get("result_hash"));
            // result_hash must be 64 lowercase hex characters and equal the SHA of the canonical
            // answer. A null parse result is rejected too.
            if (answer == null || !resultHash.matches("[a-f0-9]{64}") || !sha(canonical(answer)).equals(resultHash))
                throw conflict("AGENT_RESULT_INVALID", "Stored answer failed integrity validation");
            AgentAnswerValidator.validate(answer, owner);
            ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyAgentAnswerManifest(
                    String.valueOf(stage.get("manifest_key")), String.valueOf(stage.get("manifest_hash")), identity);
            ArtifactVerifier.VerifiedArtifact ref = manifest.artifacts().stream()
                    .filter(a -> a.kind().equals("agent_answer")).findFirst().orElseThrow(() ->
                            conflict("AGENT_RESULT_INVALID", "The answer artifact is unavailable"));
            // The answer in the database and the artifact in the verified manifest must be the
            // same canonical JSON. A row edited after success is caught here.
            if (!canonical(answer).equals(canonical(artifacts.readJsonArtifact(ref, identity))))
                throw conflict("AGENT_RESULT_INVALID", "Stored answer no longer matches its artifact");
            // Ordinary turns must carry no replay proof. Replay turns must carry exactly one, and
            // their answer must equal the replayed one.
            validateReplayManifest(owner, manifest);
            if (AgentResponseReplayData.isReplay(owner))
                verifyReplayResult(owner, String.valueOf(stage.get("input_hash")), answer, manifest, identity);
            Map<String, byte[]> images = new LinkedHashMap<>();
            // Only frames turns include images. Each visual citation must name a frame returned by
            // AgentVisualArtifacts.verify.
            if ("frames".equals(visualMode(owner))) {
                Map<String, byte[]> verified = AgentVisualArtifacts.verify(jdbc, artifacts, job, owner, answer,
                        manifest, identity);
                for (JsonNode citation : answer.path("visual_citations")) {
                    String frame = citation.path("frame_id").asText(); byte[] bytes = verified.get(frame);
                    // put returning non-null means two citations named the same frame. That is
                    // treated like an unknown frame, so each frame appears in the note at most
                    // once.
                    if (bytes == null || images.put(frame, bytes) != null) throw conflict("AGENT_NOTE_SOURCE_INVALID",
                            "The note image references are invalid");
                }
            }
            String filename = jdbc.queryForObject("SELECT original_filename FROM video_asset WHERE id=?",
                    String.class, owner.get("video_id"));
            // replay_source_turn_id and replay_snapshot_hash are cast rather than stringified, so
            // ordinary turns pass null instead of the text "null".
            return new AgentNoteModels.Snapshot(String.valueOf(owner.get("id")),
                    String.valueOf(owner.get("session_id")), String.valueOf(owner.get("job_id")),
                    String.valueOf(owner.get("video_id")), String.valueOf(owner.get("source_hash")),
                    String.valueOf(owner.get("transcript_hash")), resultHash, filename,
                    ((Number) owner.get("duration_ms")).longValue(), answer, images,
                    (String) owner.get("replay_source_turn_id"), (String) owner.get("replay_snapshot_hash"));
        });
    }

    /**
     * Reports "frames" and the model only when the configured visual model passes validModel. The
     * remaining numbers are fixed values returned to the client.
     */
    public AgentModels.Capabilities capabilities() {
        String model = configuredVisualModel.trim();
        boolean configured = validModel(model);
        return new AgentModels.Capabilities(configured ? "frames" : null, configured ? model : null, 32, 12000, 500);
    }

    public byte[] visualFrame(String id, String frameId) {
        // Accepts f0001 to f0032 only: "f0010" matches through [12][0-9], while "f0000" and
        // "f0033" do not. Bad ids get a 404 before any lock is taken.
        if (frameId == null || !frameId.matches("f00(?:0[1-9]|[12][0-9]|3[0-2])"))
            throw missing("AGENT_VISUAL_FRAME_NOT_FOUND");
        return tx.execute(status -> {
            Map<String, Object> owner = lockPublicOwner(uuid(id)); requireKind(owner, false);
            // Frames are served only for succeeded frames turns. Other turns answer with the same
            // 404 as an unknown frame.
            if (!"SUCCEEDED".equals(owner.get("status")) || !"frames".equals(visualMode(owner)))
                throw missing("AGENT_VISUAL_FRAME_NOT_FOUND");
            Map<String, Object> job = lockAnalysis(String.valueOf(owner.get("job_id"))); sameSource(owner, source(job));
            var stages = jdbc.queryForList("""
                    SELECT * FROM job_stage WHERE owner_type='AGENT_TURN' AND owner_id=? FOR UPDATE""", id);
            if (stages.size() != 1 || !AgentFocus.stage(owner).equals(stages.getFirst().get("stage_type")) || !"SUCCEEDED".equals(stages.getFirst().get("status")))
                throw conflict("AGENT_STAGE_UNAVAILABLE", "Visual evidence execution is unavailable");
            Map<String, Object> stage = stages.getFirst(); verifySpeechStage(stage, owner);
            ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
            JsonNode answer = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("result_json")));
            if (!sha(canonical(answer)).equals(owner.get("result_hash")))
                throw conflict("AGENT_RESULT_INVALID", "Stored answer failed integrity validation");
            AgentAnswerValidator.validate(answer, owner);
            ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyAgentAnswerManifest(
                    String.valueOf(stage.get("manifest_key")), String.valueOf(stage.get("manifest_hash")), identity);
            ArtifactVerifier.VerifiedArtifact ref = manifest.artifacts().stream()
                    .filter(a -> a.kind().equals("agent_answer")).findFirst().orElseThrow();
            if (!canonical(answer).equals(canonical(artifacts.readJsonArtifact(ref, identity))))
                throw conflict("AGENT_RESULT_INVALID", "Stored answer no longer matches its artifact");
            validateReplayManifest(owner, manifest);
            if (AgentResponseReplayData.isReplay(owner))
                verifyReplayResult(owner, String.valueOf(stage.get("input_hash")), answer, manifest, identity);
            // The full visual verification runs on every frame request, and the requested frame is
            // picked from the verified map. A frame the answer does not hold is a 404.
            byte[] bytes = AgentVisualArtifacts.verify(jdbc, artifacts, job, owner, answer, manifest, identity).get(frameId);
            if (bytes == null) throw missing("AGENT_VISUAL_FRAME_NOT_FOUND"); return bytes;
        });
    }

    /**
     * Recovers a session by submission key for a job. The key must belong to this job and be a
     * VIDEO session, and the locked row's request_hash must still equal the fingerprint the
     * session would have today.
     */
    public AgentModels.Session findSessionSubmission(String jobId, String submissionKey) {
        String parent = uuid(jobId); key(submissionKey);
        return tx.execute(status -> { lockAnalysis(parent);
            var rows = jdbc.queryForList("SELECT * FROM agent_session WHERE idempotency_key=?", submissionKey);
            if (rows.isEmpty()) throw missing("AGENT_SESSION_SUBMISSION_NOT_FOUND"); Map<String, Object> found = rows.getFirst();
            if (!parent.equals(found.get("job_id")) || !"VIDEO".equals(found.get("kind")))
                throw conflict("IDEMPOTENCY_CONFLICT", "Submission belongs to a different conversation owner");
            // The unlocked row only gives the id. The session is then locked with the job as a
            // filter and its kind checked again on the locked copy.
            Map<String, Object> owner = lockSession(String.valueOf(found.get("id")), parent);
            if (!"VIDEO".equals(owner.get("kind")))
                throw conflict("IDEMPOTENCY_CONFLICT", "Submission belongs to a different conversation owner");
            String fingerprint = sha("agent-session\n" + parent);
            if (!fingerprint.equals(owner.get("request_hash"))) throw invalidSubmission();
            return sessionSnapshot(owner);
        });
    }

    /**
     * Recovers a turn by submission key within a session. It checks the session fingerprint, that
     * the turn belongs to this session and job, and then recomputes the turn fingerprint from the
     * stored columns.
     */
    public AgentModels.Turn findTurnSubmission(String sessionId, String submissionKey) {
        String id = uuid(sessionId); key(submissionKey);
        return tx.execute(status -> {
            Map<String, Object> session = lockPublicSession(id); requireKind(session, false);
            String parent = String.valueOf(session.get("job_id"));
            // Session fingerprints hash only the job id, so this fails only if request_hash was
            // altered.
            if (!sha("agent-session\n" + parent).equals(session.get("request_hash"))) throw invalidSubmission();
            var rows = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=?", submissionKey);
            if (rows.isEmpty()) throw missing("AGENT_TURN_SUBMISSION_NOT_FOUND"); Map<String, Object> found = rows.getFirst();
            if (!id.equals(found.get("session_id")) || !parent.equals(found.get("job_id")))
                throw conflict("IDEMPOTENCY_CONFLICT", "Submission belongs to a different conversation owner");
            Map<String, Object> owner = lockOwner(String.valueOf(found.get("id")), parent); requireKind(owner, false);
            String question = String.valueOf(owner.get("question")); int limit = ((Number) owner.get("max_text_calls")).intValue();
            // Replay turns store a request hash built from the source turn and snapshot, not a
            // question fingerprint. Only their descriptor is checked.
            if (AgentResponseReplayData.isReplay(owner)) {
                AgentResponseReplayData.descriptor(owner); return turnSnapshot(owner);
            }
            // && binds tighter than ||, so the question-validity test applies only when coverage,
            // speech lookup or screen search is enabled. The fingerprint passes the session id,
            // matching how createTurn built it.
            if (question.isBlank() || question.length() > 2000 || limit < 1 || limit > 24
                    || (AgentTextCoverage.enabled(owner) || AgentSpeechLookup.enabled(owner)
                            || AgentScreenSearch.enabled(owner))
                    && !AgentSpeechLookup.validQuestion(question)
                    || !turnFingerprintForQa(id, question, limit, visualMode(owner), AgentFocus.value(owner),
                            AgentEvidence.structured(owner), AgentSpeechLookup.publicPolicy(owner),
                            AgentTextCoverage.publicPolicy(owner)).equals(owner.get("request_hash")))
                throw invalidSubmission();
            return turnSnapshot(owner);
        });
    }

    /**
     * Prepares the screen source for a job without a transaction or lock and returns only its
     * public part.
     */
    public Map<String, JsonNode> screenSource(String jobId) {
        return Map.of("screen_source", AgentScreenSource.prepare(jdbc, artifacts, uuid(jobId)).publicSource());
    }

    /**
     * Creates one video turn. It checks the option combination, fingerprints the request, freezes
     * history and source under locks, and inserts the turn and one READY stage. The stage type,
     * input hash and protocol all follow from the chosen options.
     */
    public AgentModels.Turn createTurn(String sessionId, JsonNode input, String key) {
        String id = uuid(sessionId); key(key);
        // Only the seven listed properties are allowed, and question is required. Any other
        // property rejects the request before further checks.
        if (input == null || !input.isObject() || !input.has("question")
                || !Set.of("question", "max_text_calls", "visual_mode", "focus_timestamp_ms", "evidence_mode", "evidence_policy", "qa_policy")
                .containsAll(input.propertyNames())) throw bad("INVALID_AGENT_TURN",
                        "A question and optional text budget are required");
        JsonNode q = input.path("question");
        if (!q.isString() || q.stringValue().isBlank() || q.stringValue().length() > 2000)
            throw bad("INVALID_AGENT_TURN", "Question must be 1..2000 characters"); int budget = 8;
        if (input.has("max_text_calls")) {
            // canConvertToInt rejects integers beyond int range, such as 10000000000, before the
            // 1..24 range check below.
            JsonNode n = input.path("max_text_calls"); if (!n.isIntegralNumber() || !n.canConvertToInt())
                throw bad("INVALID_AGENT_TURN", "Text budget must be 1..24"); budget = n.intValue();
        }
        if (budget < 1 || budget > 24) throw bad("INVALID_AGENT_TURN", "Text budget must be 1..24");
        String mode = "none";
        if (input.has("visual_mode")) { JsonNode value = input.path("visual_mode");
            if (!value.isString() || !Set.of("none", "frames").contains(value.stringValue()))
                throw bad("INVALID_AGENT_TURN", "Visual mode must be none or frames");
            mode = value.stringValue(); }
        String evidence = "none";
        if (input.has("evidence_mode")) {
            JsonNode value = input.path("evidence_mode");
            // Structured evidence needs frames mode. With visual_mode absent, mode stays "none"
            // and "structured" is rejected.
            if (!value.isString() || !Set.of("none", "structured").contains(value.stringValue())
                    || value.stringValue().equals("structured") && !mode.equals("frames"))
                throw bad("INVALID_AGENT_TURN", "Structured evidence requires frames mode");
            evidence = value.stringValue(); }
        String policy = "none";
        if (input.has("evidence_policy")) {
            JsonNode value = input.path("evidence_policy");
            // An evidence policy needs both frames and structured evidence and a question
            // AgentSpeechLookup accepts, and only the two listed values are allowed.
            if (!value.isString() || !Set.of("speech_lookup_v1", "screen_search_v1").contains(value.stringValue())
                    || !mode.equals("frames") || !evidence.equals("structured") || !AgentSpeechLookup.validQuestion(q.stringValue()))
                throw bad("INVALID_AGENT_TURN", "Speech lookup requires structured frames and a valid nonempty question");
            policy = value.stringValue(); }
        Long suppliedFocus = null;
        if (input.has("focus_timestamp_ms")) {
            JsonNode value = input.path("focus_timestamp_ms");
            // Focus needs frames mode. 9007199254740991 is 2^53-1, so a focus value survives a
            // round trip through a double-based JSON client.
            if (!mode.equals("frames") || !value.isIntegralNumber()
                    || !value.canConvertToLong() || value.longValue() < 0 || value.longValue() > AgentVisualEvidence.SAFE_INTEGER)
                throw bad("INVALID_AGENT_TURN", "Focus requires frames mode and a safe nonnegative integer");
            suppliedFocus = value.longValue();
        }
        String qa = "none";
        if (input.has("qa_policy")) {
            JsonNode value = input.path("qa_policy");
            // coverage_v1 excludes every visual and evidence option: frames, structured evidence,
            // an evidence policy or a focus timestamp all reject the request.
            if (!value.isString() || !"coverage_v1".equals(value.stringValue()) || !mode.equals("none") || !evidence.equals("none") || !policy.equals("none") || suppliedFocus != null || !AgentSpeechLookup.validQuestion(q.stringValue()))
                throw bad("INVALID_AGENT_TURN", "Text coverage requires a plain text question without visual or evidence policy input");
            qa = value.stringValue();
        }
        final Long focus = suppliedFocus; final String visual = mode; final String evidenceMode = evidence;
        final String evidencePolicy = policy; final String qaPolicy = qa;
        final int limit = budget; final String question = q.stringValue();
        // The fingerprint is computed before the transaction, so a retry with the same key is
        // compared against the exact options of the first request.
        final String fingerprint = turnFingerprintForQa(id, question, limit, visual, focus,
                evidenceMode.equals("structured"), evidencePolicy, qaPolicy);
        final AgentScreenSource.Prepared screen;
        // Screen search needs a prepared screen source, which is built outside the transaction. A
        // key that already exists is answered first under lock so the preparation is skipped.
        if ("screen_search_v1".equals(evidencePolicy)) {
            var rows = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=?", key);
            if (!rows.isEmpty()) return tx.execute(status -> {
                lockPublicSession(id); var committed = jdbc.queryForList(
                        "SELECT * FROM agent_turn WHERE idempotency_key=? FOR UPDATE", key);
                if (committed.isEmpty()) throw missing("AGENT_TURN_SUBMISSION_NOT_FOUND");
                return existingTurn(committed.getFirst(), fingerprint);
            });
            String parent = jdbc.queryForList("SELECT job_id FROM agent_session WHERE id=?",
                    String.class, id).stream().findFirst().orElseThrow(() -> missing("AGENT_SESSION_NOT_FOUND"));
            // Prepared outside the transaction; rechecked against the locked source below.
            screen = AgentScreenSource.prepare(jdbc, artifacts, parent);
        } else {
            screen = null;
        }
        try {
            return tx.execute(status -> {
                // The session's job_id is taken from the locked row, not from the earlier unlocked
                // lookup used for screen preparation.
                Map<String, Object> session = lockPublicSession(id); requireKind(session, false); String parent = String.valueOf(session.get("job_id"));
                var existing = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=? FOR UPDATE", key);
                if (!existing.isEmpty()) return existingTurn(existing.getFirst(), fingerprint);
                // Focus must fall strictly inside the frozen duration. With duration_ms 60000,
                // 59999 is accepted and 60000 is rejected.
                if (focus != null && focus >= ((Number) session.get("duration_ms")).longValue())
                    throw bad("INVALID_AGENT_TURN", "Focus must be before the frozen video end");
                // At most one QUEUED or RUNNING turn per session. A second request gets
                // AGENT_SESSION_BUSY until the first finishes or is cancelled.
                if (jdbc.queryForObject("""
                        SELECT COUNT(*) FROM agent_turn WHERE session_id=? AND status IN ('QUEUED','RUNNING')""",
                        Integer.class, id) > 0) throw conflict("AGENT_SESSION_BUSY", "Wait for or cancel the active turn");
                // Turns are numbered count+1. With 100 turns already present the session is closed
                // to new turns.
                int count = jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=?", Integer.class, id);
                if (count >= 100) throw conflict("AGENT_SESSION_LIMIT", "Start a new session after 100 turns");
                // The job is locked after the session, and its current published source must still
                // equal what the session froze.
                Map<String, Object> job = lockAnalysis(parent); FrozenSource current = source(job); sameSource(session, current);
                // The screen source prepared outside the transaction must still be current and
                // must name the same analysis artifact key and hash as the locked source.
                if (screen != null) { screen.assertCurrent(jdbc);
                    if (!screen.context().path("analysis").path("key").asText().equals(current.analysisKey())
                            || !screen.context().path("analysis").path("sha256").asText().equals(current.analysisHash()))
                        throw AgentScreenSource.invalid(); }
                String turn = UUID.randomUUID().toString(), stage = UUID.randomUUID().toString();
                // Frames turns run on the visual model with no fallbacks. Text turns use
                // model(job) plus the configured fallbacks. claimConfig later refuses frames turns
                // that carry fallbacks.
                String model = visual.equals("frames") ? visualModel() : model(job);
                String fallbacks = visual.equals("frames") ? "[]" : TextExecutionPolicy.serialize(TextExecutionPolicy.configuredFallbacks(configuredFallbackModels));
                // History is frozen into the turn now, so later turns in the session cannot change
                // what this turn was asked with.
                String history = history(id);
                jdbc.update("""
                        INSERT INTO agent_turn (id,session_id,job_id,sequence_number,question,idempotency_key,
                        request_hash,text_model_id,text_fallback_models_json,max_text_calls,history_json,
                        visual_mode,focus_timestamp_ms,evidence_mode,evidence_policy,screen_source_json,qa_policy)
                        VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""", turn, id, parent, count + 1, question,
                        key, fingerprint, model, fallbacks, limit, history, visual, focus, evidenceMode,
                        evidencePolicy, screen == null ? null : canonical(screen.context()), qaPolicy);
                // The stage type is AGENT_EVIDENCE for structured evidence, else
                // AGENT_VISUAL_FOCUS with a focus, else AGENT_VISUAL for frames, else SEGMENT. The
                // input hash joins fingerprint, source hashes, model, fallbacks, history and the
                // screen hash. The protocol is 6 for coverage, 4 for screen search, 2 for speech
                // lookup and 1 otherwise. verifySpeechInputHash and requiredProtocol rebuild these
                // values, so they must change together.
                jdbc.update("""
                        INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash,
                        required_worker_protocol)
                        VALUES (?,?,'AGENT_TURN',?, ?,?,'READY',?,?)""", stage, parent, turn,
                        evidenceMode.equals("structured") ? "AGENT_EVIDENCE" : (focus != null ? "AGENT_VISUAL_FOCUS" : (visual.equals("frames") ? "AGENT_VISUAL" : "SEGMENT")),
                        "agent-" + turn, sha(fingerprint + "\n" + current.hash() + "\n" + current.transcriptHash() + "\n" + current.analysisHash() + "\n" + model + "\n" + fallbacks + "\n" + history + (screen == null ? "" : "\nscreen_source=" + AgentScreenSearch.hash(screen.context()))),
                        "coverage_v1".equals(qaPolicy) ? 6 : (screen != null ? 4 : (evidencePolicy.equals("none") ? 1 : 2)));
                // The returned snapshot is read back through lockOwner so it includes the joined
                // session columns and the stage row.
                wakeups.ready(stage); return turnSnapshot(lockOwner(turn, parent));
            });
        } catch (DuplicateKeyException collision) {
            return tx.execute(status -> {
                lockPublicSession(id);
                var rows = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=? FOR UPDATE", key);
                if (rows.isEmpty()) throw collision; return existingTurn(rows.getFirst(), fingerprint);
            });
        }
    }

    /**
     * A reused turn key must carry the same fingerprint. Its stored request is then checked again
     * before the snapshot is returned.
     */
    private AgentModels.Turn existingTurn(Map<String, Object> turn, String fingerprint) {
        if (!fingerprint.equals(turn.get("request_hash")))
            throw conflict("IDEMPOTENCY_CONFLICT", "Turn key belongs to different input"); verifySpeechRequest(turn);
        return turnSnapshot(turn);
    }

    /**
     * Cancels a video turn. A turn already CANCELLED is returned as is. Any other turn that is not
     * QUEUED or RUNNING gives AGENT_TURN_NOT_CANCELLABLE.
     */
    public AgentModels.Turn cancel(String id) {
        String turn = uuid(id);
        return tx.execute(status -> { Map<String, Object> owner = lockPublicOwner(turn); requireKind(owner, false);
            if ("CANCELLED".equals(owner.get("status"))) return turnSnapshot(owner);
            if (!active(owner)) throw conflict("AGENT_TURN_NOT_CANCELLABLE", "Only queued or running turns can be cancelled");
            cancelTurnStage(turn);
            return turnSnapshot(lockOwner(turn, String.valueOf(owner.get("job_id"))));
        });
    }

    /**
     * Stops the turn's single stage and clears its lease, worker and diagnostics, then marks the
     * turn CANCELLED with a state_version increment. The stage must still be READY, RUNNING or
     * RETRY_WAIT, otherwise it has already moved on and the cancel is refused.
     */
    private void cancelTurnStage(String turn) {
        var stages = jdbc.queryForList("""
                SELECT id,status FROM job_stage FORCE INDEX (idx_stage_owner_status)
                WHERE owner_type='AGENT_TURN' AND owner_id=? FOR UPDATE""", turn);
        // FORCE INDEX is MySQL syntax that pins the owner/status index for this locking read.
        if (stages.size() != 1 || !Set.of("READY","RUNNING","RETRY_WAIT").contains(stages.getFirst().get("status")))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Agent stage already changed");
        jdbc.update("""
                UPDATE job_stage SET status='CANCELLED',run_token=NULL,worker_id=NULL,worker_session_id=NULL,
                lease_until=NULL,hard_deadline_at=NULL,last_retryable=FALSE,error_code='USER_CANCELLED',diagnostic_json=NULL,
                text_progress_json=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?""", stages.getFirst().get("id"));
        // The dispatcher is told the stage was released before the turn row is updated, all in the
        // same transaction.
        wakeups.released(String.valueOf(stages.getFirst().get("id")));
        jdbc.update("UPDATE agent_turn SET status='CANCELLED',state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                turn);
    }

    /**
     * Locks a turn joined with its session's frozen source columns, so validators read turn and
     * session fields from one map. The turn must belong to the given job, and so must its session.
     */
    public Map<String, Object> lockOwner(String id, String job) {
        var rows = jdbc.queryForList("""
                SELECT t.*,s.kind,s.caption_export_id,s.caption_clip_id,s.video_id,s.source_hash,s.transcript_hash,s.transcript_key,
                s.analysis_key,s.analysis_hash,s.source_json,s.duration_ms FROM agent_turn t
                JOIN agent_session s ON s.id=t.session_id WHERE t.id=? AND t.job_id=? AND s.job_id=t.job_id
                FOR UPDATE""", id, job);
        if (rows.isEmpty()) throw missing("AGENT_TURN_NOT_FOUND"); return rows.getFirst();
    }

    private Map<String, Object> lockPublicOwner(String id) {
        // An unlocked read learns the job and session ids. lockOwner then re-checks job_id under
        // lock, so a hint that no longer holds gives a 404.
        var hints = jdbc.queryForList("SELECT job_id,session_id FROM agent_turn WHERE id=?", id);
        if (hints.isEmpty()) throw missing("AGENT_TURN_NOT_FOUND"); Map<String, Object> hint = hints.getFirst();
        String job = String.valueOf(hint.get("job_id"));
        // Lock the analysis job, then the session, then the turn.
        lockAnalysis(job); lockSession(String.valueOf(hint.get("session_id")), job); return lockOwner(id, job);
    }

    private Map<String, Object> lockPublicSession(String id) {
        // Reads the session's job without a lock only to lock the job row first. lockSession then
        // re-checks the pair under lock.
        var parents = jdbc.queryForList("SELECT job_id FROM agent_session WHERE id=?", String.class, id);
        if (parents.isEmpty()) throw missing("AGENT_SESSION_NOT_FOUND");
        lockAnalysis(parents.getFirst()); return lockSession(id, parents.getFirst());
    }

    private Map<String, Object> lockSession(String id, String job) {
        var rows = jdbc.queryForList("SELECT * FROM agent_session WHERE id=? AND job_id=? FOR UPDATE", id, job);
        if (rows.isEmpty()) throw missing("AGENT_SESSION_NOT_FOUND"); return rows.getFirst();
    }

    /**
     * Treats null as inactive. Only QUEUED and RUNNING count as active, so RETRY_WAIT and other
     * stage states never block a session.
     */
    public boolean active(Map<String, Object> owner) {
        return owner != null && Set.of("QUEUED","RUNNING").contains(owner.get("status"));
    }

    /**
     * Copies the locked stage status onto the turn. Terminal states pass through, and any other
     * state becomes RUNNING once attempt is above zero. For example READY with attempt 0 becomes
     * QUEUED and RETRY_WAIT with attempt 1 becomes RUNNING. A CANCELLED turn is never overwritten.
     */
    public void refreshLocked(String id) {
        var rows = jdbc.queryForList("""
                SELECT status,attempt FROM job_stage WHERE owner_type='AGENT_TURN'
                AND owner_id=? FOR UPDATE""", id);
        if (rows.size() != 1) throw conflict("AGENT_STAGE_UNAVAILABLE", "Agent stage is unavailable");
        Map<String, Object> stage = rows.getFirst(); String status = String.valueOf(stage.get("status"));
        String s = switch (status) { case "SUCCEEDED" -> "SUCCEEDED"; case "FAILED" -> "FAILED";
            case "CANCELLED" -> "CANCELLED"; default -> ((Number) stage.get("attempt")).intValue() > 0 ? "RUNNING" : "QUEUED"; };
        jdbc.update("""
                UPDATE agent_turn SET status=?,state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6)
                WHERE id=? AND status<>'CANCELLED'""", s, id);
    }

    /**
     * Builds the worker's configuration for a claimed stage after checking it against the frozen
     * turn. Paper turns get a fixed small config. Other turns must match protocol, input hash and
     * stage type before their frozen options, source keys and history are copied out.
     */
    public Map<String, Object> claimConfig(JobModels.StageRow stage) {
        Map<String, Object> owner = lockOwner(stage.ownerId(), stage.jobId());
        // A TreeMap keeps the keys sorted, so the config map has the same key order on every
        // claim.
        Map<String, Object> turn = new TreeMap<>();
        if (PaperCutSuggestion.isPaper(owner)) {
            verifyPaperStage(owner, stage); return Map.of("agent_turn", Map.of("kind", "PAPER_CUT",
                    "turn_id", stage.ownerId(), "paper_context", PaperCutSuggestion.stored(owner)),
                    "text_model", owner.get("text_model_id"), "text_fallback_models", TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")),
                    "max_text_calls", PaperCutSuggestion.MAX_CALLS, "max_asr_submissions", 0, "visual_provider", "none");
        }
        // The stage's protocol, fixed at creation, must equal what the frozen policy requires
        // today.
        if (stage.requiredWorkerProtocol() != AgentSpeechLookup.requiredProtocol(owner))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Stage protocol no longer matches the frozen policy");
        verifySpeechStage(stage, owner);
        if (isCaption(owner)) {
            if (!"CAPTION_PROOFREAD".equals(stage.stageType()))
                throw conflict("CAPTION_PROOFREAD_STAGE_INVALID", "Caption proofreading requires its declared worker capability");
            // Caption turns must run on a CAPTION_PROOFREAD stage. Video turns must run on the
            // stage type AgentFocus derives from the frozen mode.
            turn.put("kind", "CAPTION"); turn.put("caption_context", CaptionProofreadValidator.storedContext(owner));
        } else if (!AgentFocus.stage(owner).equals(stage.stageType()))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Video conversation stage type changed");
        if ("frames".equals(visualMode(owner))) {
            turn.put("visual_mode", "frames");
            if (!TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")).isEmpty())
                throw conflict("AGENT_STAGE_UNAVAILABLE", "Visual conversations cannot use text fallbacks");
        }
        if (AgentFocus.value(owner) != null) turn.put("focus_timestamp_ms", AgentFocus.value(owner));
        // When screen search is enabled, the next line replaces the evidence_policy set here with
        // screen_search_v1 and adds the verified screen context.
        if (AgentEvidence.structured(owner)) turn.put("evidence_mode", "structured"); if (AgentTextCoverage.enabled(owner)) turn.put("qa_policy","coverage_v1"); if (AgentSpeechLookup.enabled(owner)) turn.put("evidence_policy", "speech_lookup_v1");
        if (AgentScreenSearch.enabled(owner)) { turn.put("evidence_policy", "screen_search_v1"); turn.put("screen_context", AgentScreenSource.verify(jdbc, artifacts, owner).context()); }
        // Replay turns are re-verified against their source turn at claim time. The worker
        // receives the prepared cached-answer descriptor rather than doing fresh model calls.
        if (AgentResponseReplayData.isReplay(owner)) {
            AgentResponseReplayVerifier.Prepared prepared = verifyReplay(owner, stage.inputHash());
            turn.put("replay_source_turn_id", owner.get("replay_source_turn_id"));
            turn.put("replay_snapshot_hash", owner.get("replay_snapshot_hash"));
            turn.put("cache_replay", prepared.descriptor());
        }
        for (String field : List.of("session_id","question","duration_ms")) turn.put(field, owner.get(field));
        turn.put("turn_id", stage.ownerId()); turn.put("source_job_id", stage.jobId());
        turn.put("source_transcript_key", owner.get("transcript_key"));
        turn.put("source_transcript_hash", owner.get("transcript_hash"));
        turn.put("source_analysis_key", owner.get("analysis_key"));
        turn.put("source_analysis_hash", owner.get("analysis_hash"));
        // Caption turns get one tool step fewer than their budget, capped at 4: a budget of 4
        // gives 3 steps and a budget of 1 gives 0. Video turns always get 4.
        turn.put("max_tool_steps", isCaption(owner) ? Math.min(4, ((Number) owner.get("max_text_calls")).intValue() - 1) : 4);
        // Caption turns get no history. Video turns get the frozen history_json parsed back into a
        // list.
        turn.put("history", isCaption(owner) ? List.of() : AgentAnswerValidator.JSON.readValue(String.valueOf(owner.get("history_json")), List.class));
        return Map.of("agent_turn", turn, "text_model", owner.get("text_model_id"),
                "text_fallback_models", TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")),
                "max_text_calls", owner.get("max_text_calls"),
                "max_asr_submissions", 0, "visual_provider", "none");
    }

    /**
     * Checks a worker-submitted manifest for the claimed stage. Paper, caption and video turns
     * each check their own manifest type and validate the first artifact of their kind. The
     * manifest is returned for recordSuccess.
     */
    public ArtifactVerifier.VerifiedManifest verifyResult(JobModels.StageRow stage, Map<String, Object> job,
            String key, String hash) {
        Map<String, Object> owner = lockOwner(stage.ownerId(), stage.jobId());
        ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
        if (PaperCutSuggestion.isPaper(owner)) {
            verifyPaperStage(owner, stage);
            ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyPaperCutManifest(key, hash, identity);
            ArtifactVerifier.VerifiedArtifact file = manifest.artifacts().stream()
                    .filter(a -> "paper_cut_suggestion".equals(a.kind())).findFirst().orElseThrow();
            PaperCutSuggestion.validateResult(artifacts.readJsonArtifact(file, identity), owner); return manifest;
        }
        if (isCaption(owner)) {
            ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyCaptionProofreadManifest(key, hash, identity);
            ArtifactVerifier.VerifiedArtifact file = manifest.artifacts().stream()
                    .filter(a -> a.kind().equals("caption_proofread")).findFirst().orElseThrow();
            CaptionProofreadValidator.validate(artifacts.readJsonArtifact(file, identity), owner); return manifest;
        }
        ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyAgentAnswerManifest(key, hash, identity);
        ArtifactVerifier.VerifiedArtifact file = manifest.artifacts().stream()
                .filter(a -> a.kind().equals("agent_answer")).findFirst().orElseThrow();
        validateAnswer(stage, job, owner, artifacts.readJsonArtifact(file, identity), manifest, identity);
        return manifest;
    }

    /**
     * Stores the validated result of a verified manifest on the turn as canonical JSON plus its
     * SHA. The artifact is read and validated again. Turn status is not changed here.
     */
    public void recordSuccess(JobModels.StageRow stage, Map<String, Object> job,
            ArtifactVerifier.VerifiedManifest manifest) {
        Map<String, Object> owner = lockOwner(stage.ownerId(), stage.jobId());
        ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
        boolean paper = PaperCutSuggestion.isPaper(owner);
        if (paper) verifyPaperStage(owner, stage);
        String kind = paper ? "paper_cut_suggestion" : (isCaption(owner) ? "caption_proofread" : "agent_answer");
        ArtifactVerifier.VerifiedArtifact file = manifest.artifacts().stream()
                .filter(a -> a.kind().equals(kind)).findFirst().orElseThrow();
        JsonNode value = artifacts.readJsonArtifact(file, identity);
        JsonNode result = paper ? PaperCutSuggestion.validateResult(value, owner)
                : (isCaption(owner) ? CaptionProofreadValidator.validate(value, owner)
                : validateAnswer(stage, job, owner, value, manifest, identity));
        String serialized = canonical(result);
        jdbc.update("UPDATE agent_turn SET result_json=?,result_hash=? WHERE id=?",
                serialized, sha(serialized), stage.ownerId());
    }

    /**
     * A paper stage must be SEGMENT with protocol 8, its input hash must equal paperStageHash of
     * the owner, and the turn budget must still be exactly 2.
     */
    private static void verifyPaperStage(Map<String, Object> owner, JobModels.StageRow stage) {
        if (!"SEGMENT".equals(stage.stageType()) || stage.requiredWorkerProtocol() != PaperCutSuggestion.PROTOCOL
                || !paperStageHash(owner).equals(stage.inputHash())
                || ((Number) owner.get("max_text_calls")).intValue() != PaperCutSuggestion.MAX_CALLS) throw invalidSubmission();
    }

    /**
     * Validation order for video answers: replay manifest shape, protocol, input hash, stage type,
     * answer content, replay equality, and for frames turns the current source and visual
     * artifacts.
     */
    private JsonNode validateAnswer(JobModels.StageRow stage, Map<String, Object> job, Map<String, Object> owner,
            JsonNode result, ArtifactVerifier.VerifiedManifest manifest, ArtifactVerifier.ManifestIdentity identity) {
        validateReplayManifest(owner, manifest);
        if (stage.requiredWorkerProtocol() != AgentSpeechLookup.requiredProtocol(owner))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Answer protocol no longer matches the frozen policy");
        verifySpeechStage(stage, owner);
        if (!AgentFocus.stage(owner).equals(stage.stageType()))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Answer stage does not match frozen mode");
        AgentAnswerValidator.validate(result, owner);
        if (AgentResponseReplayData.isReplay(owner))
            verifyReplayResult(owner, stage.inputHash(), result, manifest, identity);
        if ("frames".equals(visualMode(owner))) { sameSource(owner, source(job));
            AgentVisualArtifacts.verify(jdbc, artifacts, job, owner, result, manifest, identity); }
        return result;
    }

    /**
     * Builds frozen history from up to 6 of the newest succeeded turns, checking each stored
     * answer's hash. It stops at the first turn that would push the total past 12000 characters,
     * then reverses into oldest-first order. With sizes 5000, 6000, 2000 (newest first), the first
     * two fit at 11000 and the third stops the loop.
     */
    private String history(String session) {
        var rows = jdbc.queryForList("""
                SELECT question,result_json,result_hash FROM agent_turn
                WHERE session_id=? AND status='SUCCEEDED' ORDER BY sequence_number DESC LIMIT 6""", session);
        List<Map<String, String>> result = new ArrayList<>(); int characters = 0;
        for (var row : rows) {
            JsonNode prior = AgentAnswerValidator.JSON.readTree(String.valueOf(row.get("result_json")));
            if (!sha(canonical(prior)).equals(row.get("result_hash")))
                throw conflict("AGENT_HISTORY_INVALID", "Stored conversation history failed integrity validation");
            String question = String.valueOf(row.get("question")), answer = prior.path("answer").asText();
            int size = question.length() + answer.length(); if (characters + size > 12000) break;
            characters += size; result.add(Map.of("question", question, "answer", answer));
        }
        Collections.reverse(result); return canonical(AgentAnswerValidator.JSON.valueToTree(result));
    }

    /**
     * Session snapshots include every turn in sequence order. Each turnSnapshot also checks that
     * turn's stage, so one bad turn makes the whole session read fail.
     */
    private AgentModels.Session sessionSnapshot(Map<String, Object> owner) {
        String id = String.valueOf(owner.get("id"));
        List<AgentModels.Turn> turns = jdbc.queryForList("""
                SELECT * FROM agent_turn WHERE session_id=? ORDER BY sequence_number""", id).stream()
                .map(this::turnSnapshot).toList();
        return new AgentModels.Session(id, String.valueOf(owner.get("job_id")), String.valueOf(owner.get("video_id")),
                instant(owner.get("created_at")), new AgentModels.Source(String.valueOf(owner.get("source_hash")),
                String.valueOf(owner.get("transcript_hash")), ((Number) owner.get("duration_ms")).longValue()), turns);
    }

    /**
     * Builds the public view of a turn from its single stage row. The stage protocol must match
     * the frozen policy and the stored request is re-verified. The result is parsed only for
     * SUCCEEDED turns with stored JSON.
     */
    private AgentModels.Turn turnSnapshot(Map<String, Object> owner) {
        String id = String.valueOf(owner.get("id"));
        var rows = jdbc.queryForList("""
                SELECT * FROM job_stage WHERE owner_type='AGENT_TURN' AND owner_id=?""", id);
        if (rows.size() != 1) throw conflict("AGENT_STAGE_UNAVAILABLE", "Agent stage is unavailable");
        Map<String, Object> s = rows.getFirst();
        if (((Number) s.get("required_worker_protocol")).intValue() != AgentSpeechLookup.requiredProtocol(owner))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Stage protocol no longer matches the frozen policy");
        verifySpeechRequest(owner);
        // The last Stage argument is 6 for coverage, 3 for replay, 4 for screen search and null
        // otherwise, matching the protocols those turns are created with.
        AgentModels.Stage stage = new AgentModels.Stage(String.valueOf(s.get("id")), String.valueOf(s.get("stage_type")),
                String.valueOf(s.get("status")), ((Number) s.get("attempt")).intValue(), (String) s.get("error_code"),
                StageDiagnostics.read((String) s.get("diagnostic_json"), (String) s.get("error_code"), ((Number) s.get("attempt")).intValue()),
                TextExecutionPolicy.readProgress(s.get("text_progress_json")), AgentTextCoverage.enabled(owner) ? Integer.valueOf(6) : (AgentResponseReplayData.isReplay(owner) ? Integer.valueOf(3) : (AgentScreenSearch.enabled(owner) ? Integer.valueOf(4) : null)));
        JsonNode result = "SUCCEEDED".equals(owner.get("status")) && owner.get("result_json") != null
                ? AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("result_json"))) : null;
        return new AgentModels.Turn(id, String.valueOf(owner.get("session_id")), String.valueOf(owner.get("job_id")),
                String.valueOf(owner.get("question")), ((Number) owner.get("sequence_number")).intValue(),
                String.valueOf(owner.get("status")), ((Number) owner.get("state_version")).longValue(),
                instant(owner.get("created_at")), instant(owner.get("updated_at")),
                new AgentModels.Budget(((Number) owner.get("max_text_calls")).intValue(),
                        ((Number) owner.get("text_calls_reserved")).intValue()), stage, result,
                visualMode(owner), AgentFocus.value(owner), AgentEvidence.publicMode(owner), AgentSpeechLookup.publicPolicy(owner), (String) owner.get("replay_source_turn_id"), (String) owner.get("replay_snapshot_hash"), AgentScreenSearch.publicSource(owner), AgentTextCoverage.publicPolicy(owner));
    }

    /**
     * The one-argument form locks the ASR and TIMELINE stage rows. The unlocked form is used only
     * while checking a replay source.
     */
    private FrozenSource source(Map<String, Object> job) { return source(job, true); }

    /**
     * Rebuilds the published source of a job: the job must be REVIEW_READY in topics mode, and
     * both the ASR and TIMELINE manifests are verified against the video's content hash. The
     * analysis must name this job, video and generation, and its utterances must equal the
     * transcript exactly.
     */
    private FrozenSource source(Map<String, Object> job, boolean locked) {
        if (!"REVIEW_READY".equals(job.get("status")) || !"topics".equals(
                AgentAnswerValidator.JSON.readTree(String.valueOf(job.get("config_json"))).path("analysis_mode").asText()))
            throw conflict("AGENT_SOURCE_NOT_READY", "A completed topics analysis is required");
        String parent = String.valueOf(job.get("id")), video = String.valueOf(job.get("video_id"));
        String hash = jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?", String.class, video);
        Map<String, Object> asr = completedStage(parent, "ASR", locked);
        ArtifactVerifier.ManifestIdentity asrIdentity = identity(asr, job, hash);
        ArtifactVerifier.VerifiedManifest asrManifest = artifacts.verifyManifest(String.valueOf(asr.get("manifest_key")),
                String.valueOf(asr.get("manifest_hash")), asrIdentity);
        ArtifactVerifier.VerifiedArtifact transcript = asrManifest.artifacts().stream()
                .filter(a -> a.kind().equals("transcript")).findFirst().orElseThrow();
        JsonNode utterances = artifacts.readJsonArtifact(transcript, asrIdentity);
        Map<String, Object> timeline = completedStage(parent, "TIMELINE", locked);
        ArtifactVerifier.ManifestIdentity timelineIdentity = identity(timeline, job, hash);
        ArtifactVerifier.VerifiedManifest timelineManifest = artifacts.verifyManifest(
                String.valueOf(timeline.get("manifest_key")), String.valueOf(timeline.get("manifest_hash")), timelineIdentity);
        ArtifactVerifier.VerifiedArtifact analysis = timelineManifest.artifacts().stream()
                .filter(a -> a.kind().equals("analysis_result")).findFirst().orElseThrow();
        JsonNode result = artifacts.readJsonArtifact(analysis, timelineIdentity);
        if (!"topics".equals(result.path("analysis_mode").asText()) || !parent.equals(result.path("job_id").asText())
                || !video.equals(result.path("video_id").asText()) || !result.path("analysis_generation").isIntegralNumber()
                || result.path("analysis_generation").longValue() != ((Number) job.get("generation")).longValue())
            throw conflict("AGENT_SOURCE_INVALID", "Published analysis identity does not match this source");
        long duration = AgentAnswerValidator.number(result, "duration_ms");
        // The transcript must be a nonempty array of at most 100000 utterances, identical to the
        // analysis copy, with positive duration and an array of segments.
        if (duration <= 0 || !utterances.isArray() || utterances.isEmpty() || utterances.size() > 100_000
                || !utterances.equals(result.path("utterances")) || !result.path("segments").isArray())
            throw conflict("AGENT_SOURCE_INVALID", "Frozen ASR and topics must match");
        // Utterance ids must be unique and well formed, and times must not overlap or run
        // backwards. After (0,1000), an utterance starting at 1000 is accepted and one starting at
        // 900 is rejected. The end must also be above its start and not past the duration.
        Set<String> ids = new HashSet<>(); long previous = 0;
        for (JsonNode row : utterances) {
            String uid = AgentAnswerValidator.text(row, "utterance_id", 128); long start = AgentAnswerValidator.number(row, "start_ms"), end = AgentAnswerValidator.number(row, "end_ms");
            AgentAnswerValidator.text(row, "text", 100_000);
            if (!uid.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}") || !ids.add(uid) || start < previous || end <= start || end > duration)
                throw conflict("AGENT_SOURCE_INVALID", "Invalid ASR chronology");
            previous = end;
        }
        return new FrozenSource(video, hash, transcript.key(), transcript.sha256(), analysis.key(), analysis.sha256(), duration, utterances, result.path("segments"));
    }

    /**
     * Compares every frozen column of a session, and the frozen utterance and topic arrays, with
     * the current source. Any difference means the published evidence changed since the session
     * was opened.
     */
    private void sameSource(Map<String, Object> session, FrozenSource current) {
        JsonNode frozen = AgentAnswerValidator.JSON.readTree(String.valueOf(session.get("source_json")));
        if (!current.video().equals(session.get("video_id")) || !current.hash().equals(session.get("source_hash"))
                || !current.transcriptKey().equals(session.get("transcript_key"))
                || !current.transcriptHash().equals(session.get("transcript_hash"))
                || !current.analysisKey().equals(session.get("analysis_key"))
                || !current.analysisHash().equals(session.get("analysis_hash"))
                || current.duration() != ((Number) session.get("duration_ms")).longValue()
                || !frozen.path("utterances").equals(current.utterances())
                || !frozen.path("topics").equals(current.topics()))
            throw conflict("AGENT_SOURCE_CHANGED", "Published evidence no longer matches this session");
    }

    /**
     * Holds the source turn and its joined job and video state, its stage, its model calls, and a
     * canonical identity string over all of them. Equal identities before and after preparation
     * mean none of that changed in between.
     */
    private record ReplaySource(Map<String, Object> owner, Map<String, Object> stage,
            List<Map<String, Object>> calls, String identity) {}

    /**
     * Reads a failed turn for replay. The locked form takes the full lock chain and then locks the
     * stage and model_call rows. The unlocked form is for previews and pre-checks only.
     */
    private ReplaySource replaySource(String source, boolean locked) {
        if (locked) lockPublicOwner(source);
        var rows = jdbc.queryForList("""
                SELECT t.*,s.kind,s.video_id,s.source_hash,s.transcript_hash,s.transcript_key,
                s.analysis_key,s.analysis_hash,s.source_json,s.duration_ms,j.status AS parent_status,
                j.generation AS source_generation,j.config_hash AS parent_config_hash,
                v.content_hash AS current_video_hash FROM agent_turn t
                JOIN agent_session s ON s.id=t.session_id AND s.job_id=t.job_id
                JOIN analysis_job j ON j.id=t.job_id AND j.video_id=s.video_id
                JOIN video_asset v ON v.id=s.video_id WHERE t.id=?""", source);
        if (rows.size() != 1) throw missing("AGENT_TURN_NOT_FOUND"); Map<String, Object> owner = rows.getFirst();
        var stages = jdbc.queryForList("""
                SELECT * FROM job_stage WHERE owner_type='AGENT_TURN' AND owner_id=?
                AND job_id=?"""+(locked ? " FOR UPDATE" : ""), source, owner.get("job_id"));
        if (stages.size() != 1) throw AgentResponseReplayVerifier.unavailable("SOURCE_UNAVAILABLE");
        Map<String, Object> stage = stages.getFirst();
        var calls = jdbc.queryForList("""
                SELECT request_id,job_id,stage_id,owner_type,owner_id,operation_key,input_hash,model_id,
                kind,status,origin_attempt,origin_token_hash,dispatch_attempt,dispatch_token_hash,
                response_key,response_hash FROM model_call WHERE owner_type='AGENT_TURN'
                AND owner_id=? ORDER BY request_id"""+(locked ? " FOR UPDATE" : ""), source);
        // A TreeMap sorts the keys, so the canonical identity depends only on values.
        TreeMap<String, Object> identity = new TreeMap<>();
        for (String field : List.of("id","session_id","job_id","question","request_hash","text_model_id",
                "text_fallback_models_json","max_text_calls","text_calls_reserved","history_json","status",
                "result_json","result_hash","visual_mode","focus_timestamp_ms","evidence_mode","evidence_policy","replay_source_turn_id","kind",
                "video_id","source_hash","transcript_hash","transcript_key","analysis_key","analysis_hash",
                "source_json","duration_ms","parent_status","source_generation","parent_config_hash","current_video_hash"))
            identity.put(field, owner.get(field));
        // The job's published ASR and TIMELINE stage rows are part of the identity, so
        // republishing the source changes it even if the turn row stays the same.
        identity.put("published_stages", jdbc.queryForList("""
                SELECT id,job_id,owner_type,stage_type,status,attempt,run_token,input_hash,manifest_key,manifest_hash
                FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS'
                AND stage_type IN ('ASR','TIMELINE') ORDER BY stage_type,id""", owner.get("job_id")));
        TreeMap<String, Object> stageIdentity = new TreeMap<>();
        for (String field : List.of("id","job_id","owner_type","owner_id","stage_type","status","attempt","input_hash","error_code","required_worker_protocol"))
            stageIdentity.put(field, stage.get(field));
        identity.put("stage", stageIdentity); identity.put("calls", calls);
        return new ReplaySource(owner, stage, calls, canonical(AgentAnswerValidator.JSON.valueToTree(identity)));
    }

    /**
     * Returns null when the source turn may be replayed, otherwise a reason code. Eligible turns
     * are non-replay VIDEO speech-lookup turns whose AGENT_EVIDENCE protocol-2 stage failed once
     * with INVALID_AGENT_OUTPUT, whose job is REVIEW_READY on unchanged video, and which stored no
     * result.
     */
    private String replayBlock(ReplaySource source, boolean sessionChecks) {
        Map<String, Object> o = source.owner(), s = source.stage();
        if (AgentResponseReplayData.isReplay(o)) return "INELIGIBLE_SOURCE";
        if (!"VIDEO".equals(o.get("kind")) || !"FAILED".equals(o.get("status"))
                || !"FAILED".equals(s.get("status")) || !"INVALID_AGENT_OUTPUT".equals(s.get("error_code"))
                || ((Number) s.get("attempt")).intValue() != 1
                || ((Number) s.get("required_worker_protocol")).intValue() != 2
                || !"AGENT_EVIDENCE".equals(s.get("stage_type"))
                || !AgentSpeechLookup.enabled(o)) return "INELIGIBLE_SOURCE";
        if (!"REVIEW_READY".equals(o.get("parent_status"))
                || !o.get("source_hash").equals(o.get("current_video_hash"))
                || o.get("result_json") != null || o.get("result_hash") != null)
            return "SOURCE_UNAVAILABLE";
        // Every reserved text call must have a recorded, succeeded TEXT response with key and
        // hash. A missing, pending or non-text call makes the source not replayable.
        if (source.calls().isEmpty() || source.calls().size() != ((Number) o.get("text_calls_reserved")).intValue()
                || source.calls().stream().anyMatch(c -> !"SUCCEEDED".equals(c.get("status"))
                || !"TEXT".equals(c.get("kind")) || c.get("response_key") == null
                || c.get("response_hash") == null)) return "CALLS_NOT_REPLAYABLE";
        // The busy and limit checks run only before creating a replay. verifyReplay skips them
        // because the replay turn itself is then the active turn of the session.
        if (sessionChecks) {
            if (jdbc.queryForObject("""
                    SELECT COUNT(*) FROM agent_turn WHERE session_id=?
                    AND status IN ('QUEUED','RUNNING')""", Integer.class, o.get("session_id")) > 0)
                return "SESSION_BUSY";
            if (jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=?",
                    Integer.class, o.get("session_id")) >= 100) return "SESSION_LIMIT";
        }
        return null;
    }

    /**
     * Returns null when the key is unused. A used key must point to a replay of this source, and
     * when a snapshot is given, of the same snapshot.
     */
    private AgentModels.Turn existingReplay(String source, String key, String snapshot) {
        var rows = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=?", key);
        if (rows.isEmpty()) return null; Map<String, Object> owner = rows.getFirst();
        if (!source.equals(owner.get("replay_source_turn_id")) || (snapshot != null && !snapshot.equals(owner.get("replay_snapshot_hash"))))
            throw conflict("IDEMPOTENCY_CONFLICT", "Replay key belongs to another immutable action");
        AgentResponseReplayData.descriptor(owner); return turnSnapshot(owner);
    }

    /**
     * Shows without a transaction whether a turn can be replayed. It returns an existing replay, a
     * block reason, or the snapshot hash a client must send back to create it. Identity is read
     * again after preparation, and any change reports SOURCE_UNAVAILABLE.
     */
    public AgentResponseReplayModels.Preview responseReplayPreview(String value) {
        String id = uuid(value); ReplaySource source = replaySource(id, false);
        AgentModels.Budget budget = new AgentModels.Budget(((Number) source.owner().get("max_text_calls")).intValue(), ((Number) source.owner().get("text_calls_reserved")).intValue());
        var existing = jdbc.queryForList("SELECT * FROM agent_turn WHERE replay_source_turn_id=?", id);
        if (!existing.isEmpty()) return new AgentResponseReplayModels.Preview(1, id, false, "ALREADY_EXISTS", null, budget, turnSnapshot(existing.getFirst()));
        String reason = replayBlock(source, true); if (reason != null) return new AgentResponseReplayModels.Preview(1, id, false, reason, null, budget, null);
        try { replayPublishedSource(source); var prepared = replayVerifier.prepare(source.owner(), source.stage(), source.calls());
            ReplaySource after = replaySource(id, false); if (!source.identity().equals(after.identity()))
                return new AgentResponseReplayModels.Preview(1, id, false, "SOURCE_UNAVAILABLE", null, budget, null);
            return new AgentResponseReplayModels.Preview(1, id, true, null, prepared.hash(), budget, null);
        } catch (JobException failure) { String block = failure.getCode().equals("AGENT_RESPONSE_REPLAY_UNAVAILABLE") ? failure.getMessage() : "CACHE_UNAVAILABLE"; return new AgentResponseReplayModels.Preview(1, id, false, block, null, budget, null); }
    }

    public AgentModels.Turn findResponseReplaySubmission(String value, String key) {
        String source = uuid(value); key(key);
        // The source turn's lock chain is taken before the key lookup, so this read waits for any
        // replay creation in progress on that source.
        return tx.execute(status -> { lockPublicOwner(source); AgentModels.Turn found = existingReplay(source, key, null);
            if (found == null) throw missing("AGENT_RESPONSE_REPLAY_SUBMISSION_NOT_FOUND"); return found; });
    }

    /**
     * Creates the replay turn for a failed source turn. The client must send the snapshot hash
     * from the preview. The source is prepared outside the transaction, then re-read under lock
     * and required to have the same identity before the new turn and stage are inserted.
     */
    public AgentModels.Turn createResponseReplay(String value, JsonNode input, String key) {
        String sourceId = uuid(value); key(key);
        // The body must be exactly one snapshot_hash property of 64 lowercase hex characters.
        if (input == null || !input.isObject() || !input.propertyNames().equals(Set.of("snapshot_hash")) || !input.path("snapshot_hash").isString() || !input.path("snapshot_hash").asText().matches("[a-f0-9]{64}"))
            throw bad("INVALID_AGENT_RESPONSE_REPLAY", "A verified replay snapshot is required"); String snapshot = input.path("snapshot_hash").asText();
        AgentModels.Turn replay = tx.execute(status -> { lockPublicOwner(sourceId); return existingReplay(sourceId, key, snapshot); });
        if (replay != null) return replay;
        // Each source turn can have at most one replay. This unlocked check is repeated under lock
        // below.
        if (jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE replay_source_turn_id=?", Integer.class, sourceId) != 0)
            throw conflict("AGENT_RESPONSE_REPLAY_ALREADY_EXISTS", "The original turn already has a recovery");
        ReplaySource before = replaySource(sourceId, false); String blocked = replayBlock(before, true); if (blocked != null) throw replayRejected(blocked);
        replayPublishedSource(before); AgentResponseReplayVerifier.Prepared prepared = replayVerifier.prepare(before.owner(), before.stage(), before.calls());
        // A changed snapshot means the recorded calls or their responses differ from what the
        // client previewed.
        if (!prepared.hash().equals(snapshot)) throw conflict("AGENT_RESPONSE_REPLAY_SOURCE_CHANGED", "The replay snapshot changed");
        try { return tx.execute(status -> {
                // The key is checked again under lock, so a concurrent request that finished first
                // is returned, not rejected.
                ReplaySource current = replaySource(sourceId, true); AgentModels.Turn found = existingReplay(sourceId, key, snapshot); if (found != null) return found;
                if (!before.identity().equals(current.identity())) throw conflict("AGENT_RESPONSE_REPLAY_SOURCE_CHANGED", "The original failed execution changed");
                if (jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE replay_source_turn_id=?", Integer.class, sourceId) != 0)
                    throw conflict("AGENT_RESPONSE_REPLAY_ALREADY_EXISTS", "The original turn already has a recovery");
                String reason = replayBlock(current, true); if (reason != null) throw replayRejected(reason);
                Map<String, Object> o = current.owner(); String id = UUID.randomUUID().toString(), stage = UUID.randomUUID().toString();
                String request = AgentResponseReplayData.requestHash(sourceId, snapshot);
                // The sequence number is taken as COUNT(*)+1 inside the locked transaction, so it
                // follows the existing turns of the session.
                int sequence = jdbc.queryForObject("SELECT COUNT(*)+1 FROM agent_turn WHERE session_id=?", Integer.class, o.get("session_id"));
                // The recovery turn copies the original turn's frozen request.
                jdbc.update("""
                        INSERT INTO agent_turn (id,session_id,job_id,sequence_number,question,idempotency_key,
                        request_hash,text_model_id,text_fallback_models_json,max_text_calls,history_json,visual_mode,
                        focus_timestamp_ms,evidence_mode,evidence_policy,replay_source_turn_id,replay_snapshot_hash,replay_descriptor_json)
                        VALUES (?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?,?,?)""", id, o.get("session_id"), o.get("job_id"), sequence,
                        o.get("question"), key, request, o.get("text_model_id"), o.get("text_fallback_models_json"),
                        o.get("history_json"), o.get("visual_mode"), o.get("focus_timestamp_ms"), o.get("evidence_mode"), o.get("evidence_policy"), sourceId, snapshot,
                        canonical(prepared.descriptor()));
                // Replay stages are always AGENT_EVIDENCE with protocol 3. Their input hash comes
                // from the new turn id, request hash and snapshot, which verifySpeechInputHash
                // recomputes.
                jdbc.update("""
                        INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash,required_worker_protocol)
                        VALUES (?,?,'AGENT_TURN',?,'AGENT_EVIDENCE',?,'READY',?,3)""", stage, o.get("job_id"), id,
                        "agent-" + id, AgentResponseReplayData.inputHash(id, request, snapshot));
                wakeups.ready(stage); return turnSnapshot(lockOwner(id, String.valueOf(o.get("job_id"))));
            });
        } catch (DuplicateKeyException duplicate) { return tx.execute(status -> { lockPublicOwner(sourceId);
            AgentModels.Turn found = existingReplay(sourceId, key, snapshot); if (found != null) return found;
            throw conflict("AGENT_RESPONSE_REPLAY_ALREADY_EXISTS", "The original turn already has a recovery"); }); }
    }

    /**
     * Session busy and limit keep their ordinary conflict codes. Every other reason becomes the
     * replay-unavailable error carrying that reason.
     */
    private static JobException replayRejected(String reason) {
        return switch (reason) { case "SESSION_BUSY" -> conflict("AGENT_SESSION_BUSY", "Wait for the active session turn");
            case "SESSION_LIMIT" -> conflict("AGENT_SESSION_LIMIT", "This session reached its turn limit");
            default -> AgentResponseReplayVerifier.unavailable(reason); };
    }

    /**
     * Re-checks a replay turn against its source before claiming or accepting results. It checks
     * the stage input hash, the source's eligibility, equality of every copied frozen field, and
     * that re-preparing the calls gives the stored snapshot hash and descriptor.
     */
    private AgentResponseReplayVerifier.Prepared verifyReplay(Map<String, Object> child, String inputHash) {
        verifySpeechInputHash(inputHash, child); JsonNode stored = AgentResponseReplayData.descriptor(child);
        ReplaySource source = replaySource(String.valueOf(child.get("replay_source_turn_id")), true);
        String reason = replayBlock(source, false); if (reason != null) throw AgentResponseReplayVerifier.unavailable(reason);
        for (String field : List.of("session_id","job_id","question","text_model_id","text_fallback_models_json","history_json","visual_mode","focus_timestamp_ms","evidence_mode","evidence_policy"))
            if (!Objects.equals(child.get(field), source.owner().get(field)))
                throw conflict("AGENT_SUBMISSION_INVALID", "Replay changed its original frozen input");
        replayPublishedSource(source); AgentResponseReplayVerifier.Prepared prepared = replayVerifier.prepare(source.owner(), source.stage(), source.calls());
        if (!prepared.hash().equals(child.get("replay_snapshot_hash")) || !canonical(stored).equals(canonical(prepared.descriptor())))
            throw conflict("AGENT_RESPONSE_REPLAY_SOURCE_CHANGED", "Original replay evidence changed"); return prepared;
    }

    /**
     * Checks the source turn's stage input hash and that the job's published source still equals
     * the session's frozen one. Any job error along the way is reported as SOURCE_UNAVAILABLE.
     */
    private void replayPublishedSource(ReplaySource source) {
        try { verifySpeechInputHash(String.valueOf(source.stage().get("input_hash")), source.owner()); var rows = jdbc.queryForList("SELECT * FROM analysis_job WHERE id=?", source.owner().get("job_id"));
            if (rows.size() != 1) throw AgentResponseReplayVerifier.unavailable("SOURCE_UNAVAILABLE"); sameSource(source.owner(), source(rows.getFirst(), false));
        } catch (JobException failure) { throw AgentResponseReplayVerifier.unavailable("SOURCE_UNAVAILABLE"); }
    }

    /**
     * The replay answer must equal the prepared cached answer with turn_id set to this turn's id.
     * The manifest must also hold a provenance receipt equal to the proof built from the owner and
     * descriptor.
     */
    private void verifyReplayResult(Map<String, Object> owner, String inputHash, JsonNode result,
            ArtifactVerifier.VerifiedManifest manifest, ArtifactVerifier.ManifestIdentity identity) {
        AgentResponseReplayVerifier.Prepared prepared = verifyReplay(owner, inputHash);
        ObjectNode expected = (ObjectNode) prepared.answer().deepCopy(); expected.put("turn_id", String.valueOf(owner.get("id")));
        if (!canonical(expected).equals(canonical(result)))
            throw conflict("AGENT_REPLAY_RESULT_MISMATCH", "Recovery must retain the exact received answer");
        ArtifactVerifier.VerifiedArtifact receipt = manifest.artifacts().stream()
                .filter(file -> file.kind().equals("agent_cached_answer_replay")).findFirst()
                .orElseThrow(() -> conflict("AGENT_REPLAY_RESULT_MISMATCH", "Recovery provenance is missing"));
        if (!canonical(AgentResponseReplayVerifier.proof(owner, prepared.descriptor()))
                .equals(canonical(artifacts.readJsonArtifact(receipt, identity))))
            throw conflict("AGENT_REPLAY_RESULT_MISMATCH", "Recovery provenance changed");
    }

    /**
     * Replay manifests hold exactly one provenance receipt and nothing beyond answer, frames and
     * that receipt. Ordinary manifests must hold no receipt.
     */
    private static void validateReplayManifest(Map<String, Object> owner, ArtifactVerifier.VerifiedManifest manifest) {
        long proofs = manifest.artifacts().stream().filter(file -> file.kind().equals("agent_cached_answer_replay")).count();
        if (AgentResponseReplayData.isReplay(owner)) {
            if (proofs != 1 || manifest.artifacts().stream().anyMatch(file -> !Set.of("agent_answer", "agent_visual_frame", "agent_cached_answer_replay").contains(file.kind())))
                throw conflict("AGENT_REPLAY_RESULT_MISMATCH", "Recovery manifest must contain exactly its answer, frames and provenance");
        } else if (proofs != 0) throw conflict("AGENT_REPLAY_RESULT_MISMATCH",
                "Ordinary answers cannot acquire recovery provenance");
    }

    /**
     * Opens a CAPTION session on one saved caption revision. The revision and its content hash are
     * both required and become part of the fingerprint. The caption and the matching ASR source
     * are frozen into source_json.
     */
    public CaptionProofreadModels.Session createCaptionSession(String exportValue, String clipValue,
            JsonNode input, String key) {
        String export = uuid(exportValue), clip = uuid(clipValue); key(key);
        captionFields(input, Set.of("caption_revision", "caption_content_hash"), Set.of("caption_revision", "caption_content_hash"));
        long revision = captionNumber(input, "caption_revision"); String contentHash = input.path("caption_content_hash").asText();
        if (!input.path("caption_content_hash").isString() || !contentHash.matches("[a-f0-9]{64}"))
            throw invalidCaption("A saved caption content hash is required");
        String fingerprint = sha("caption-session\n" + export + "\n" + clip + "\n" + revision + "\n" + contentHash);
        try {
            // lockCaptionParent resolves the export and clip to their job and locks it, matching
            // the job-first lock order.
            return tx.execute(status -> { Map<String, Object> job = lockCaptionParent(export, clip);
                var existing = jdbc.queryForList("SELECT * FROM agent_session WHERE idempotency_key=? FOR UPDATE", key);
                if (!existing.isEmpty()) return existingCaptionSession(existing.getFirst(), fingerprint);
                CaptionSourceResolver.Resolved resolved = captionSources.resolve(export, clip);
                CaptionModels.Snapshot caption = captions.get(export, clip, revision);
                // The supplied content hash must match the saved revision, so a client cannot
                // proofread a revision other than the one it saw.
                if (!caption.contentHash().equals(contentHash))
                    throw conflict("CAPTION_PROOFREAD_REVISION_MISMATCH", "The saved caption revision hash does not match");
                // A revision with no cues is rejected before any source is frozen.
                if (caption.cues().isEmpty()) throw invalidCaption("There are no saved subtitles to proofread");
                FrozenSource source = captionSource(job, resolved);
                JsonNode captionJson = AgentAnswerValidator.JSON.valueToTree(caption);
                String snapshotHash = sha(canonical(captionJson));
                // Caption sessions freeze an empty topics list, the caption snapshot, and the SHA
                // of its canonical JSON next to the utterances.
                String sourceJson = canonical(AgentAnswerValidator.JSON.valueToTree(Map.of(
                        "utterances", source.utterances(), "topics", List.of(), "caption", captionJson,
                        "caption_snapshot_hash", snapshotHash)));
                String id = UUID.randomUUID().toString();
                jdbc.update("""
                        INSERT INTO agent_session (id,job_id,video_id,idempotency_key,request_hash,source_hash,
                        transcript_hash,transcript_key,analysis_hash,analysis_key,source_json,duration_ms,kind,
                        caption_export_id,caption_clip_id)
                        VALUES (?,?,?,?,?,?,?,?,?,?,?,?, 'CAPTION',?,?)""", id, job.get("id"), source.video(), key, fingerprint,
                        source.hash(), source.transcriptHash(), source.transcriptKey(), source.analysisHash(),
                        source.analysisKey(), sourceJson, source.duration(), export, clip);
                return captionSessionSnapshot(lockSession(id, String.valueOf(job.get("id")))); });
        } catch (DuplicateKeyException collision) {
            return tx.execute(status -> { lockCaptionParent(export, clip);
                var rows = jdbc.queryForList("SELECT * FROM agent_session WHERE idempotency_key=? FOR UPDATE", key);
                if (rows.isEmpty()) throw collision; return existingCaptionSession(rows.getFirst(), fingerprint); });
        }
    }

    /**
     * The kind is checked before the fingerprint, so a key that belongs to a video session gives
     * CAPTION_PROOFREAD_NOT_FOUND rather than a conflict.
     */
    private CaptionProofreadModels.Session existingCaptionSession(Map<String, Object> owner, String fingerprint) {
        requireKind(owner, true);
        if (!fingerprint.equals(owner.get("request_hash")))
            throw conflict("IDEMPOTENCY_CONFLICT", "This key belongs to different caption input");
        return captionSessionSnapshot(owner);
    }

    public CaptionProofreadModels.Page listCaptionSessions(String exportValue, String clipValue) {
        String export = uuid(exportValue), clip = uuid(clipValue);
        return tx.execute(status -> { lockCaptionParent(export, clip);
            // Caption sessions are listed per export and clip pair rather than per job, newest
            // first, at most 100.
            return new CaptionProofreadModels.Page(jdbc.queryForList("""
                    SELECT * FROM agent_session WHERE kind='CAPTION' AND caption_export_id=?
                    AND caption_clip_id=? ORDER BY created_at DESC,id DESC LIMIT 100""", export, clip)
                    .stream().map(this::captionSessionSnapshot).toList()); });
    }

    public CaptionProofreadModels.Session getCaptionSession(String value) {
        return tx.execute(status -> { Map<String, Object> owner = lockPublicSession(uuid(value));
            requireKind(owner, true); return captionSessionSnapshot(owner); });
    }

    public CaptionProofreadModels.Turn getCaptionTurn(String value) {
        return tx.execute(status -> { Map<String, Object> owner = lockPublicOwner(uuid(value));
            requireKind(owner, true); return captionTurnSnapshot(owner); });
    }

    public CaptionProofreadModels.TurnPage captionTurns(String value, int offset, int limit) {
        // Paging is bounded: offset 0..10000 and limit 1..100, checked before any lock is taken.
        if (offset < 0 || offset > 10_000 || limit < 1 || limit > 100)
            throw invalidCaption("History offset must be 0..10000 and limit 1..100");
        return tx.execute(status -> { Map<String, Object> owner = lockPublicSession(uuid(value));
            requireKind(owner, true); return captionTurnPage(owner, offset, limit); });
    }

    /**
     * Queues one caption proofreading batch at a given cue offset. It checks that the named
     * caption revision and source still match the frozen session before inserting the turn and a
     * CAPTION_PROOFREAD stage.
     */
    public CaptionProofreadModels.Turn createCaptionTurn(String value, JsonNode input, String key) {
        String id = uuid(value); key(key);
        captionFields(input, Set.of("offset", "max_text_calls", "instruction"), Set.of("offset"));
        // captionNumber already rejects negatives. This also rejects offsets beyond int range
        // before the cast.
        long supplied = captionNumber(input, "offset"); if (supplied > Integer.MAX_VALUE)
            throw invalidCaption("Invalid subtitle batch offset"); int offset = (int) supplied;
        // Caption batches default to a budget of 4 text calls. An explicit budget must be 1..24.
        int budget = 4;
        if (input.has("max_text_calls")) {
            long number = captionNumber(input, "max_text_calls"); if (number < 1 || number > 24)
                throw invalidCaption("Text budget must be 1..24"); budget = (int) number;
        }
        // Default instruction, used when none is given or the given one is blank.
        String question = "校对本批字幕中的明显转写错字和术语，保留原意、数字与事实；不确定时提示回听，不要改写或补充内容。";
        if (input.has("instruction")) {
            JsonNode instruction = input.path("instruction");
            if (!instruction.isString() || !CaptionProofreadValidator.validText(instruction.stringValue(), 1000, true))
                throw invalidCaption("Instruction must contain valid text of at most 1000 characters");
            if (!instruction.stringValue().isBlank()) question = instruction.stringValue();
        }
        final int limit = budget; final String instruction = question;
        // The fingerprint uses the resolved instruction, so omitting instruction and sending a
        // blank one produce the same fingerprint.
        String fingerprint = sha("caption-turn\n" + id + "\n" + offset + "\n" + instruction + "\n" + limit);
        try {
            return tx.execute(status -> {
                Map<String, Object> session = lockPublicSession(id); requireKind(session, true);
                String parent = String.valueOf(session.get("job_id"));
                var existing = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=? FOR UPDATE", key);
                if (!existing.isEmpty()) return existingCaptionTurn(existing.getFirst(), fingerprint);
                if (jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=? AND status IN ('QUEUED','RUNNING')",
                        Integer.class, id) > 0) throw conflict("AGENT_SESSION_BUSY", "Wait for or cancel the active batch");
                int count = jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=?", Integer.class, id);
                // Caption sessions allow up to 10000 batches, compared with 100 turns for a video
                // session.
                if (count >= 10_000)
                    throw conflict("CAPTION_PROOFREAD_SESSION_LIMIT", "Start a new caption proofread session after 10000 batches");
                JsonNode frozen = CaptionProofreadValidator.frozen(session); JsonNode caption = frozen.path("caption");
                String sourceExport = String.valueOf(session.get("caption_export_id")), sourceClip = String.valueOf(session.get("caption_clip_id"));
                CaptionSourceResolver.Resolved resolved = captionSources.resolve(sourceExport, sourceClip);
                CaptionModels.Snapshot current = captions.get(sourceExport, sourceClip, caption.path("revision").longValue());
                // Compares the frozen caption with the current snapshot of the same revision,
                // ignoring status and confirmed_revisions. Any other difference blocks new
                // batches.
                if (!canonical(captionIdentity(caption)).equals(canonical(captionIdentity(AgentAnswerValidator.JSON.valueToTree(current)))))
                    throw conflict("CAPTION_PROOFREAD_SOURCE_CHANGED", "The named immutable caption revision no longer matches");
                // The job is locked after the session, and the caption's ASR source must still
                // equal the one frozen on the session.
                Map<String, Object> job = lockAnalysis(parent); sameSource(session, captionSource(job, resolved));
                JsonNode context = CaptionProofreadValidator.context(frozen, offset);
                String turn = UUID.randomUUID().toString(), stage = UUID.randomUUID().toString();
                String model = model(job); String fallbacks = TextExecutionPolicy.serialize(TextExecutionPolicy.configuredFallbacks(configuredFallbackModels));
                jdbc.update("""
                        INSERT INTO agent_turn (id,session_id,job_id,sequence_number,question,idempotency_key,
                        request_hash,text_model_id,text_fallback_models_json,max_text_calls,history_json,caption_context_json)
                        VALUES (?,?,?,?,?,?,?,?,?,?,'[]',?)""", turn, id, parent, count + 1, instruction, key,
                        fingerprint, model, fallbacks, limit, canonical(context));
                // Unlike video stages, this insert sets no protocol column. The input hash joins
                // the fingerprint, frozen source hashes, model, fallbacks and canonical batch
                // context.
                jdbc.update("""
                        INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash)
                        VALUES (?,?,'AGENT_TURN',?,'CAPTION_PROOFREAD',?,'READY',?)""", stage, parent, turn,
                        "caption-" + turn, sha(fingerprint + "\n" + session.get("source_hash") + "\n" + session.get("transcript_hash") + "\n" + session.get("analysis_hash") + "\n" + model + "\n" + fallbacks + "\n" + canonical(context)));
                wakeups.ready(stage); return captionTurnSnapshot(lockOwner(turn, parent)); });
        } catch (DuplicateKeyException collision) {
            return tx.execute(status -> { Map<String, Object> session = lockPublicSession(id); requireKind(session, true);
                var rows = jdbc.queryForList("SELECT * FROM agent_turn WHERE idempotency_key=? FOR UPDATE", key);
                if (rows.isEmpty()) throw collision; return existingCaptionTurn(rows.getFirst(), fingerprint); });
        }
    }

    /**
     * The row found by key lacks the session columns, so it is locked again through lockOwner,
     * which also supplies kind for the caption check.
     */
    private CaptionProofreadModels.Turn existingCaptionTurn(Map<String, Object> owner, String fingerprint) {
        if (!fingerprint.equals(owner.get("request_hash")))
            throw conflict("IDEMPOTENCY_CONFLICT", "This key belongs to a different caption batch");
        Map<String, Object> locked = lockOwner(String.valueOf(owner.get("id")), String.valueOf(owner.get("job_id")));
        requireKind(locked, true); return captionTurnSnapshot(locked);
    }

    /**
     * Same cancellation as cancelTurnStage, with caption-specific error codes. An already
     * cancelled batch is returned unchanged.
     */
    public CaptionProofreadModels.Turn cancelCaptionTurn(String value) {
        String id = uuid(value);
        return tx.execute(status -> { Map<String, Object> owner = lockPublicOwner(id); requireKind(owner, true);
            if ("CANCELLED".equals(owner.get("status"))) return captionTurnSnapshot(owner);
            if (!active(owner)) throw conflict("CAPTION_PROOFREAD_NOT_CANCELLABLE", "Only queued or running caption batches may be cancelled");
            var stages = jdbc.queryForList("""
                    SELECT id,status FROM job_stage FORCE INDEX (idx_stage_owner_status)
                    WHERE owner_type='AGENT_TURN' AND owner_id=? FOR UPDATE""", id);
            if (stages.size() != 1 || !Set.of("READY", "RUNNING", "RETRY_WAIT").contains(stages.getFirst().get("status")))
                throw conflict("AGENT_STAGE_UNAVAILABLE", "Caption proofreading stage changed");
            jdbc.update("""
                    UPDATE job_stage SET status='CANCELLED',run_token=NULL,worker_id=NULL,worker_session_id=NULL,
                    lease_until=NULL,hard_deadline_at=NULL,last_retryable=FALSE,error_code='USER_CANCELLED',
                    diagnostic_json=NULL,text_progress_json=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?""",
                    stages.getFirst().get("id")); wakeups.released(String.valueOf(stages.getFirst().get("id")));
            jdbc.update("UPDATE agent_turn SET status='CANCELLED',state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
            return captionTurnSnapshot(lockOwner(id, String.valueOf(owner.get("job_id")))); });
    }

    /**
     * Shows a caption session with its last 20 batches. With 45 batches the offset is 25, so
     * batches 26 to 45 are shown.
     */
    private CaptionProofreadModels.Session captionSessionSnapshot(Map<String, Object> owner) {
        requireKind(owner, true); JsonNode frozen = CaptionProofreadValidator.frozen(owner); JsonNode caption = frozen.path("caption");
        int count = jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=?", Integer.class, owner.get("id"));
        int offset = Math.max(0, count - 20); var page = captionTurnPage(owner, offset, 20, frozen);
        CaptionProofreadModels.Source source = new CaptionProofreadModels.Source(String.valueOf(owner.get("source_hash")),
                String.valueOf(owner.get("transcript_hash")), ((Number) owner.get("duration_ms")).longValue(),
                caption.path("export_id").asText(), caption.path("clip_id").asText(), caption.path("revision").longValue(),
                caption.path("content_hash").asText(), frozen.path("caption_snapshot_hash").asText(),
                caption.path("source"), caption.path("cues").size());
        return new CaptionProofreadModels.Session(String.valueOf(owner.get("id")), String.valueOf(owner.get("job_id")),
                String.valueOf(owner.get("video_id")), instant(owner.get("created_at")), source, count, offset, page.items());
    }

    private CaptionProofreadModels.TurnPage captionTurnPage(Map<String, Object> owner, int offset, int limit) {
        return captionTurnPage(owner, offset, limit, CaptionProofreadValidator.frozen(owner));
    }

    /**
     * start is clamped to the total, so an offset past the end yields an empty page that reports
     * start equal to total.
     */
    private CaptionProofreadModels.TurnPage captionTurnPage(Map<String, Object> owner, int offset, int limit, JsonNode frozen) {
        String id = String.valueOf(owner.get("id")), parent = String.valueOf(owner.get("job_id"));
        int total = jdbc.queryForObject("SELECT COUNT(*) FROM agent_turn WHERE session_id=?", Integer.class, id);
        int start = Math.min(offset, total);
        var rows = jdbc.queryForList("""
                SELECT * FROM agent_turn WHERE session_id=? AND job_id=? ORDER BY sequence_number LIMIT ? OFFSET ?""",
                id, parent, limit, start);
        List<CaptionProofreadModels.Turn> items = new ArrayList<>();
        for (var row : rows) {
            // Copy the row so the session columns can be added to it.
            Map<String, Object> turn = new HashMap<>(row);
            // These session columns are copied onto each turn because the validators expect the
            // same joined shape lockOwner returns.
            for (String field : List.of("kind","caption_export_id","caption_clip_id","video_id","source_hash",
                    "transcript_hash","transcript_key","analysis_key","analysis_hash","source_json","duration_ms"))
                turn.put(field, owner.get(field));
            items.add(captionTurnSnapshot(turn, frozen));
        }
        return new CaptionProofreadModels.TurnPage(items, total, limit, start);
    }

    private CaptionProofreadModels.Turn captionTurnSnapshot(Map<String, Object> owner) {
        return captionTurnSnapshot(owner, CaptionProofreadValidator.frozen(owner));
    }

    /**
     * Builds a caption batch view. A stored result must pass its hash check and caption
     * validation, and the stage must still be CAPTION_PROOFREAD. The evidence list holds each
     * frozen utterance cited by any suggestion, in frozen order and without repeats.
     */
    private CaptionProofreadModels.Turn captionTurnSnapshot(Map<String, Object> owner, JsonNode frozen) {
        requireKind(owner, true); JsonNode context = CaptionProofreadValidator.storedContext(owner, frozen);
        AgentModels.Turn turn = turnSnapshot(owner); JsonNode result = turn.result();
        if (result != null) {
            if (!sha(canonical(result)).equals(owner.get("result_hash")))
                throw conflict("CAPTION_PROOFREAD_RESULT_INVALID", "Stored caption suggestions failed integrity validation");
            CaptionProofreadValidator.validate(result, owner, frozen);
        }
        if (!"CAPTION_PROOFREAD".equals(turn.stage().stageType()))
            throw conflict("CAPTION_PROOFREAD_STAGE_INVALID", "Stored caption batch stage changed");
        List<CaptionProofreadModels.Evidence> evidence = new ArrayList<>();
        if (result != null) {
            Set<String> ids = new HashSet<>();
            result.path("suggestions").forEach(item -> item.path("evidence_utterance_ids").forEach(id -> ids.add(id.asText())));
            for (JsonNode row : frozen.path("utterances")) if (ids.contains(row.path("utterance_id").asText()))
                evidence.add(new CaptionProofreadModels.Evidence(row.path("utterance_id").asText(),
                        row.path("start_ms").longValue(), row.path("end_ms").longValue(), row.path("text").asText()));
        }
        return new CaptionProofreadModels.Turn(turn.id(), turn.sessionId(), turn.jobId(), turn.question(),
                turn.sequence(), turn.status(), turn.stateVersion(), turn.createdAt(), turn.updatedAt(),
                turn.budget(), turn.stage(), CaptionProofreadValidator.batch(context), result, evidence);
    }

    /**
     * The export and clip must form exactly one pair. Its job is then locked and returned for
     * source resolution.
     */
    private Map<String, Object> lockCaptionParent(String export, String clip) {
        var rows = jdbc.queryForList("""
                SELECT e.job_id FROM export_job e JOIN export_clip c ON c.export_id=e.id
                WHERE e.id=? AND c.id=?""", export, clip);
        if (rows.size() != 1) throw missing("CAPTION_PROOFREAD_SOURCE_NOT_FOUND");
        return lockAnalysis(String.valueOf(rows.getFirst().get("job_id")));
    }

    /**
     * Rebuilds the ASR source for a caption session. The resolver's basis must name this job and
     * the current video hash, its transcript hash must equal the published transcript, and its
     * duration must equal the analysis duration. Unlike source(), topics mode is not required and
     * topics are frozen as an empty array.
     */
    private FrozenSource captionSource(Map<String, Object> job, CaptionSourceResolver.Resolved resolved) {
        if (!"REVIEW_READY".equals(job.get("status")) || !resolved.jobId().equals(job.get("id")))
            throw conflict("CAPTION_PROOFREAD_SOURCE_NOT_READY", "The published source analysis must be complete");
        String parent = String.valueOf(job.get("id")), video = String.valueOf(job.get("video_id"));
        String hash = resolved.basis().path("source_video_hash").asText();
        if (!hash.equals(jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?", String.class, video)))
            throw conflict("CAPTION_PROOFREAD_SOURCE_CHANGED", "The source video changed");
        Map<String, Object> asr = completedStage(parent, "ASR"); ArtifactVerifier.ManifestIdentity asrIdentity = identity(asr, job, hash);
        ArtifactVerifier.VerifiedManifest asrManifest = artifacts.verifyManifest(String.valueOf(asr.get("manifest_key")), String.valueOf(asr.get("manifest_hash")), asrIdentity);
        ArtifactVerifier.VerifiedArtifact transcript = asrManifest.artifacts().stream().filter(a -> a.kind().equals("transcript")).findFirst().orElseThrow();
        JsonNode utterances = artifacts.readJsonArtifact(transcript, asrIdentity); Map<String, Object> timeline = completedStage(parent, "TIMELINE");
        ArtifactVerifier.ManifestIdentity timelineIdentity = identity(timeline, job, hash); ArtifactVerifier.VerifiedManifest timelineManifest =
                artifacts.verifyManifest(String.valueOf(timeline.get("manifest_key")), String.valueOf(timeline.get("manifest_hash")), timelineIdentity);
        ArtifactVerifier.VerifiedArtifact analysis = timelineManifest.artifacts().stream().filter(a -> a.kind().equals("analysis_result")).findFirst().orElseThrow();
        JsonNode result = artifacts.readJsonArtifact(analysis, timelineIdentity); long duration = resolved.basis().path("source_duration_ms").longValue();
        if (!utterances.isArray() || utterances.isEmpty() || utterances.size() > 100_000 || !utterances.equals(result.path("utterances"))
                || duration <= 0 || !resolved.source().transcriptHash().equals(transcript.sha256()) || !parent.equals(result.path("job_id").asText()) || !video.equals(result.path("video_id").asText())
                || !result.path("analysis_generation").isIntegralNumber() || result.path("analysis_generation").longValue() != ((Number) job.get("generation")).longValue()
                || !result.path("duration_ms").isIntegralNumber() || result.path("duration_ms").longValue() != duration)
            throw conflict("CAPTION_PROOFREAD_SOURCE_CHANGED", "The frozen ASR no longer matches this caption source");
        Set<String> ids = new HashSet<>(); long previous = 0;
        for (JsonNode row : utterances) {
            String id = AgentAnswerValidator.text(row, "utterance_id", 128); long start = AgentAnswerValidator.number(row, "start_ms"), end = AgentAnswerValidator.number(row, "end_ms");
            // Same chronology rule as source(): unique well-formed ids, starts not before the
            // previous end, positive length, and ends within the basis duration.
            AgentAnswerValidator.text(row, "text", 100_000); if (!id.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}") || !ids.add(id) || start < previous || end <= start || end > duration)
                throw conflict("CAPTION_PROOFREAD_SOURCE_CHANGED", "Invalid source sentence chronology");
            previous = end;
        }
        return new FrozenSource(video, hash, transcript.key(), transcript.sha256(), analysis.key(),
                analysis.sha256(), duration, utterances, AgentAnswerValidator.JSON.createArrayNode());
    }

    /**
     * Copies every caption property except status and confirmed_revisions, which may change
     * without changing the revision's content.
     */
    private static JsonNode captionIdentity(JsonNode caption) {
        ObjectNode result = AgentAnswerValidator.JSON.createObjectNode();
        for (String name : caption.propertyNames())
            if (!Set.of("status","confirmed_revisions").contains(name)) result.set(name, caption.path(name));
        return result;
    }
    private static boolean isCaption(Map<String, Object> owner) { return "CAPTION".equals(owner.get("kind")); }
    /**
     * Paper rows are never served through video or caption endpoints. Each API also rejects the
     * other API's kind with its own 404 code.
     */
    private static void requireKind(Map<String, Object> owner, boolean caption) {
        if (PaperCutSuggestion.isPaper(owner) || isCaption(owner) != caption)
            throw missing(caption ? "CAPTION_PROOFREAD_NOT_FOUND" : "AGENT_SESSION_NOT_FOUND");
    }
    /**
     * Rejects input that is not an object, holds any property outside allowed, or lacks any
     * required one.
     */
    private static void captionFields(JsonNode input, Set<String> allowed, Set<String> required) {
        if (input == null || !input.isObject() || !allowed.containsAll(input.propertyNames())
                || !input.propertyNames().containsAll(required)) throw invalidCaption("Unexpected or missing caption proofreading fields");
    }
    /**
     * Accepts only nonnegative integers that fit a long. Any other value gets
     * INVALID_CAPTION_PROOFREAD_REQUEST naming the field.
     */
    private static long captionNumber(JsonNode input, String field) {
        JsonNode value = input.path(field);
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 0)
            throw invalidCaption("Invalid " + field); return value.longValue();
    }
    private static JobException invalidCaption(String message) { return bad("INVALID_CAPTION_PROOFREAD_REQUEST", message); }

    /**
     * Picks the configured override, or else the job config's text_model. Either one must match
     * the model-name pattern, otherwise the turn is rejected with INVALID_AGENT_TURN.
     */
    private String model(Map<String, Object> job) {
        String model = preferredTextModel.isBlank()
                ? AgentAnswerValidator.JSON.readTree(String.valueOf(job.get("config_json"))).path("text_model").asText()
                : preferredTextModel;
        if (!model.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))
            throw bad("INVALID_AGENT_TURN", "Invalid configured text model");
        return model;
    }

    private String visualModel() {
        String model = configuredVisualModel.trim();
        // A frames turn cannot be created without a valid visual model, even though the request
        // itself passed validation.
        if (!validModel(model)) throw conflict("AGENT_VISUAL_NOT_CONFIGURED",
                "No valid visual planner model is configured");
        return model;
    }

    private static boolean validModel(String model) {
        return model != null && model.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }

    /**
     * A null column means a turn stored before visual mode was set and counts as "none". Any value
     * other than none or frames fails as an invalid submission.
     */
    private static String visualMode(Map<String, Object> owner) {
        Object value = owner.get("visual_mode");
        String mode = value == null ? "none" : String.valueOf(value);
        if (!Set.of("none", "frames").contains(mode)) throw invalidSubmission();
        return mode;
    }

    /**
     * Suffixes are appended only when their options are used, so a plain question hashes from just
     * id, question and limit. Setting frames, a focus or structured evidence each adds its own
     * line.
     */
    private static String turnFingerprint(String id, String question, int limit, String mode, Long focus, boolean structured) {
        return sha("agent-turn\n" + id + "\n" + question + "\n" + limit
                + ("frames".equals(mode) ? "\nvisual_mode=frames" : "")
                + (focus == null ? "" : "\nfocus_timestamp_ms=" + focus)
                + (structured ? "\nevidence_mode=structured" : ""));
    }

    /**
     * The speech-lookup form appends its policy line after the base fields. Without speech it is
     * the base fingerprint unchanged.
     */
    private static String turnFingerprint(String id, String question, int limit, String mode, Long focus, boolean structured, boolean speech) {
        return speech ? sha("agent-turn\n" + id + "\n" + question + "\n" + limit
                + ("frames".equals(mode) ? "\nvisual_mode=frames" : "")
                + (focus == null ? "" : "\nfocus_timestamp_ms=" + focus)
                + (structured ? "\nevidence_mode=structured" : "") + "\nevidence_policy=speech_lookup_v1")
                : turnFingerprint(id, question, limit, mode, focus, structured);
    }

    private static String turnFingerprintForPolicy(String id, String question, int limit, String mode, Long focus, boolean structured, String policy) {
        // Screen search always hashes frames and structured evidence, whatever the mode and
        // structured arguments say.
        if ("screen_search_v1".equals(policy)) return sha("agent-turn\n" + id + "\n" + question + "\n" + limit
                + "\nvisual_mode=frames" + (focus == null ? "" : "\nfocus_timestamp_ms=" + focus)
                + "\nevidence_mode=structured\nevidence_policy=screen_search_v1");
        return turnFingerprint(id, question, limit, mode, focus, structured, "speech_lookup_v1".equals(policy));
    }
    private static String turnFingerprintForQa(String id, String question, int limit, String mode, Long focus, boolean structured, String policy, String qa) {
        // Coverage fingerprints hash only id, question and limit plus the policy line. Every other
        // option is excluded.
        return "coverage_v1".equals(qa) ? sha("agent-turn\n"+id+"\n"+question+"\n"+limit+"\nqa_policy=coverage_v1") : turnFingerprintForPolicy(id, question, limit, mode, focus, structured, policy);
    }

    /**
     * Re-checks a stored turn's request. Coverage turns recompute the coverage fingerprint, and
     * replay turns check their descriptor. Plain turns must hold no screen source, and policy
     * turns must hold a valid question, a budget of 1..24 and a recomputed fingerprint. The
     * session id is the fingerprint id, matching createTurn.
     */
    private static void verifySpeechRequest(Map<String, Object> owner) {
        if (AgentTextCoverage.enabled(owner)) {
            String question = String.valueOf(owner.get("question")); int budget = ((Number) owner.get("max_text_calls")).intValue();
            if (!AgentSpeechLookup.validQuestion(question) || budget<1||budget>24 || !turnFingerprintForQa(String.valueOf(owner.get("session_id")), question, budget, "none", null,false,null,"coverage_v1").equals(owner.get("request_hash"))) throw invalidSubmission(); return;
        }
        if (AgentResponseReplayData.isReplay(owner)) { AgentResponseReplayData.descriptor(owner); return; }
        if (!AgentSpeechLookup.enabled(owner) && !AgentScreenSearch.enabled(owner)) {
            if (owner.get("screen_source_json") != null) throw invalidSubmission();
            return;
        }
        // For screen search the stored context is read first, before the question and budget are
        // checked.
        if (AgentScreenSearch.enabled(owner)) AgentScreenSearch.context(owner); String question = String.valueOf(owner.get("question")); int budget = ((Number) owner.get("max_text_calls")).intValue();
        if (!AgentSpeechLookup.validQuestion(question) || budget < 1 || budget > 24
                || !turnFingerprintForPolicy(String.valueOf(owner.get("session_id")), question, budget,
                        visualMode(owner), AgentFocus.value(owner), true, AgentSpeechLookup.publicPolicy(owner))
                                .equals(owner.get("request_hash"))) throw invalidSubmission();
    }

    private static void verifySpeechStage(JobModels.StageRow stage, Map<String, Object> owner) {
        verifySpeechInputHash(stage.inputHash(), owner);
    }

    /**
     * Checks a stage given as a raw row: its protocol must equal the frozen policy, and then its
     * input hash.
     */
    private static void verifySpeechStage(Map<String, Object> stage, Map<String, Object> owner) {
        if (((Number) stage.get("required_worker_protocol")).intValue() != AgentSpeechLookup.requiredProtocol(owner))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Stage protocol no longer matches the frozen policy");
        verifySpeechInputHash(String.valueOf(stage.get("input_hash")), owner);
    }

    /**
     * Recomputes a stage input hash from the frozen turn. Replay turns use their replay hash.
     * Plain turns pass without a check. Coverage, speech and screen turns rebuild the same joined
     * hash createTurn stored.
     */
    private static void verifySpeechInputHash(String inputHash, Map<String, Object> owner) {
        if (AgentResponseReplayData.isReplay(owner)) {
            AgentResponseReplayData.descriptor(owner);
            if (!AgentResponseReplayData.inputHash(String.valueOf(owner.get("id")),
                    String.valueOf(owner.get("request_hash")), String.valueOf(owner.get("replay_snapshot_hash"))).equals(inputHash))
                throw conflict("AGENT_STAGE_UNAVAILABLE", "Replay input no longer matches its immutable source");
            return;
        }
        // History is parsed and re-canonicalized, so the result matches only if the stored history
        // was canonical when hashed.
        if (!AgentTextCoverage.enabled(owner) && !AgentSpeechLookup.enabled(owner) && !AgentScreenSearch.enabled(owner)) return; verifySpeechRequest(owner); String history = canonical(AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("history_json"))));
        String fallbacks = TextExecutionPolicy.serialize(TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")));
        String expected = sha(owner.get("request_hash") + "\n" + owner.get("source_hash")
                + "\n" + owner.get("transcript_hash") + "\n" + owner.get("analysis_hash")
                + "\n" + owner.get("text_model_id") + "\n" + fallbacks + "\n" + history
                + (AgentScreenSearch.enabled(owner) ? "\nscreen_source=" + AgentScreenSearch.hash(AgentScreenSearch.context(owner)) : ""));
        if (!expected.equals(inputHash))
            throw conflict("AGENT_STAGE_UNAVAILABLE", "Speech lookup stage input no longer matches its frozen source");
    }

    private Map<String, Object> completedStage(String parent, String type) { return completedStage(parent, type, true); }
    /**
     * There must be exactly one SUCCEEDED ANALYSIS stage of the type. None, or more than one,
     * reports the source as unavailable.
     */
    private Map<String, Object> completedStage(String parent, String type, boolean locked) {
        var rows = jdbc.queryForList("""
                SELECT * FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS'
                AND stage_type=? AND status='SUCCEEDED'"""+(locked ? " FOR UPDATE" : ""), parent, type);
        if (rows.size() != 1) throw conflict("AGENT_SOURCE_UNAVAILABLE", "Published source is unavailable");
        return rows.getFirst();
    }

    /**
     * Locks the analysis job row, the first lock every operation takes. A missing job gives
     * JOB_NOT_FOUND.
     */
    private Map<String, Object> lockAnalysis(String id) {
        var rows = jdbc.queryForList("SELECT * FROM analysis_job WHERE id=? FOR UPDATE", id);
        if (rows.isEmpty()) throw missing("JOB_NOT_FOUND"); return rows.getFirst();
    }

    /**
     * Binds a manifest to job, video, generation, stage id, type, attempt, run token and content
     * hash, so an artifact from any other run fails verification.
     */
    private ArtifactVerifier.ManifestIdentity identity(Map<String, Object> stage, Map<String, Object> job, String hash) {
        return new ArtifactVerifier.ManifestIdentity(String.valueOf(job.get("id")), String.valueOf(job.get("video_id")),
                ((Number) job.get("generation")).intValue(), String.valueOf(stage.get("id")),
                String.valueOf(stage.get("stage_type")), ((Number) stage.get("attempt")).intValue(),
                String.valueOf(stage.get("run_token")), hash);
    }
    /**
     * Same identity built from a claimed StageRow instead of a raw stage map.
     */
    private ArtifactVerifier.ManifestIdentity identity(JobModels.StageRow stage, Map<String, Object> job, String hash) {
        return new ArtifactVerifier.ManifestIdentity(stage.jobId(), String.valueOf(job.get("video_id")),
                ((Number) job.get("generation")).intValue(), stage.id(), stage.stageType(), stage.attempt(),
                stage.runToken(), hash);
    }
    private static String uuid(String value) { return ClipRequestService.uuid(value); }
    private static String sha(String value) { return ClipRequestService.sha(value); }
    private static String canonical(JsonNode value) { return ClipRequestService.canonicalJson(value); }
    /**
     * Idempotency keys are 1 to 100 characters of letters, digits, underscore or hyphen.
     */
    private static void key(String value) { if (value==null||!value.matches("[A-Za-z0-9_-]{1,100}")) throw bad("INVALID_AGENT_REQUEST", "A bounded idempotency key is required"); }
    /**
     * Timestamp values convert directly. LocalDateTime values are read as UTC.
     */
    private static Instant instant(Object value) { return value instanceof Timestamp t ? t.toInstant() : ((LocalDateTime) value).toInstant(ZoneOffset.UTC); }
    private static JobException bad(String code, String message) { return new JobException(HttpStatus.BAD_REQUEST, code, message); }
    private static JobException conflict(String code, String message) { return new JobException(HttpStatus.CONFLICT, code, message); }
    /**
     * Every 404 shares one message, and only the code tells which resource was missing.
     */
    private static JobException missing(String code) { return new JobException(HttpStatus.NOT_FOUND, code, "Requested conversation resource was not found"); }
    /**
     * Marks a stored row that no longer matches its fingerprint or frozen policy, reported as a
     * conflict rather than a client error.
     */
    private static JobException invalidSubmission() {
        return conflict("AGENT_SUBMISSION_INVALID", "Stored conversation submission failed its original request fingerprint");
    }
}
