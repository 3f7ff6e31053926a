/*
 * Turns a completed topic analysis into clip requests and carries each request through planning,
 * editing, review and confirmation. A request freezes verified transcript, analysis, answer, topic
 * and screen inputs into a clip_request row and creates one READY job_stage whose input hash binds
 * those inputs; claimConfig and verifyResult recompute that hash before a worker's plan is trusted
 * and stored as revision 0. Public calls lock the analysis_job row before the clip_request row, so
 * callers on one parent run one after another. Edits, manual reviews and confirmations each add
 * one revision and are checked against exact plan and review hashes.
 */
package io.sylero.clips;

import io.sylero.dispatch.StageWakeups;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;
import io.sylero.jobs.JobModels;
import io.sylero.jobs.StageDiagnostics;
import io.sylero.jobs.TextExecutionPolicy;
import io.sylero.jobs.WorkerCapacityService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

@Service
public class ClipRequestService {
private final JdbcTemplate jdbc;
private final ArtifactVerifier artifacts;
private final TransactionTemplate tx;
/**
 * Read-only template for progress reads, so that path takes no row locks; repeatable read keeps
 * the progress query and the following capacity lookup inside the same callback on one consistent
 * view.
 */
private final TransactionTemplate progressRead;
private final ClipManualReview manual;
private final StageWakeups wakeups;
private final WorkerCapacityService workers;
/**
 * Stages whose attempt count has reached this limit get no queue reason in progress; the default
 * is 3.
 */
@Value("${sylero.jobs.max-attempts:3}") private int maxStageAttempts;
/**
 * When non-blank, replaces the analysis job's configured text_model as the planner in source(); it
 * is also the model an independent reviewer must differ from.
 */
@Value("${SYLERO_TEXT_MODEL:}") private String preferredTextModel;
/**
 * Parsed by TextExecutionPolicy.configuredFallbacks when a request is inserted; the reviewer
 * model, if any, is removed from this list first.
 */
@Value("${SYLERO_TEXT_FALLBACK_MODELS:}") private String configuredFallbackModels;
/**
 * Reviewer for independent_v1 review; it must pass validModel and differ, ignoring case, from both
 * the preferred text model and the source's actual planner.
 */
@Value("${SYLERO_CLIP_REVIEW_MODEL:}") private String configuredReviewer;
/**
 * Model frozen as visual_model_id on whole_video_visual_rough_cut_v1 requests; create and resume
 * refuse that policy while it is invalid or unset.
 */
@Value("${SYLERO_AGENT_VISUAL_MODEL:}") private String configuredVisualModel;

/**
 * Gates the visual rough-cut policy; the result is read again inside each transaction through
 * requireVisualModel, not cached.
 */
public boolean visualRoughCutConfigured() {
    return ClipIndependentReview.validModel(configuredVisualModel);
}

/**
 * Only compares against the preferred model; configuredReviewerFor also compares against the
 * planner the source actually resolved, which can come from the job config when the preferred
 * model is blank.
 */
public boolean independentReviewConfigured() {
    return ClipIndependentReview.validModel(configuredReviewer)
            && !configuredReviewer.equalsIgnoreCase(preferredTextModel);
}

/**
 * Verified inputs copied into a new request: video id, video content hash, transcript artifact key
 * and sha256, duration, the utterance array, the planner model, and topic hints, which stay null
 * unless a whole-video policy asked for them.
 */
private record FrozenSource(String video, String hash, String transcriptKey, String transcriptHash,
        long duration, JsonNode utterances, String model, JsonNode topicHints) {}

public ClipRequestService(JdbcTemplate jdbc, ArtifactVerifier artifacts,
        PlatformTransactionManager manager, ClipManualReview manual, StageWakeups wakeups,
        WorkerCapacityService workers) {
    this.wakeups = wakeups; this.jdbc = jdbc; this.artifacts = artifacts; this.manual = manual;
    this.workers = workers;
    // Mutations run at read committed and are serialized by the FOR UPDATE locks they take, always
    // analysis_job first and clip_request second.
    this.tx = new TransactionTemplate(manager); tx.setIsolationLevel(java.sql.Connection.TRANSACTION_READ_COMMITTED);
    this.progressRead = new TransactionTemplate(manager);
    progressRead.setReadOnly(true);
    progressRead.setIsolationLevel(java.sql.Connection.TRANSACTION_REPEATABLE_READ);
}

/**
 * Validates the brief and idempotency key, fingerprints every input that defines the request, then
 * in one transaction locks the parent analysis and replays an existing row for a reused key or
 * freezes the source and inserts the request with its stage. A DuplicateKeyException means a
 * concurrent create with the same key committed first; the retry then reads that row and applies
 * the same fingerprint rule.
 */
public ClipRequestModels.Snapshot create(String parentId, ClipRequestModels.CreateRequest input, String key) {
    String parent = uuid(parentId);
    String instruction = input == null ? null : input.instruction();
    // The key is checked before the instruction, so a missing key and a missing instruction report
    // the same error. Keys are 1 to 100 letters, digits, underscores or hyphens.
    if (key == null || !key.matches("[A-Za-z0-9_-]{1,100}")) throw bad("INVALID_CLIP_REQUEST", "A bounded instruction and idempotency key are required");
    // A null input yields a null instruction, which validateBrief rejects, so input is non-null
    // from here on.
    int budget = validateBrief(instruction, input == null ? null : input.maxTextCalls());
    JsonNode selection = AnswerClipSource.selector(input.sourceAnswer());
    String reviewMode = input.reviewMode();
    // Review mode accepts only independent_v1, never with an answer selection, and needs a budget
    // of at least 3; for example maxTextCalls 2 with independent_v1 is rejected here.
    if (reviewMode != null && (!"independent_v1".equals(reviewMode) || selection != null || budget < 3))
        throw bad("INVALID_CLIP_REQUEST", "Independent review requires a text instruction and at least three text requests");
    String explicitPolicy = input.outputPolicy();
    validateExplicitPolicy(explicitPolicy, selection, reviewMode, budget);
    // Optional parts are appended only when present, so a plain request hashes just parent,
    // instruction and budget. Reusing a key with any changed part, such as budget 6 instead of 8,
    // gives a different fingerprint and existingCreate raises IDEMPOTENCY_CONFLICT.
    String fingerprint = sha(parent + "\n" + instruction + "\n" + budget
            + (selection == null ? "" : "\n" + canonicalJson(selection))
            + (reviewMode == null ? "" : "\n" + reviewMode)
            + (explicitPolicy == null ? "" : "\n" + explicitPolicy));
    // Screen discovery runs outside the transaction; its result is bound to the locked job below.
    ClipScreenSource.Discovery preparedScreen = "whole_video_visual_rough_cut_v1".equals(explicitPolicy)
            && visualRoughCutConfigured() && !knownCreateKey(key) ? ClipScreenSource.discover(jdbc, artifacts, parent) : null;
    // Discovery above is skipped when the key already exists, because such a call only replays the
    // stored row; the prepared result is handed to ClipScreenSource.current once the locks are
    // held.
    try {
    return tx.execute(status -> {
        // Locking the parent first keeps the lock order used by every public path and makes
        // concurrent creates under one analysis wait for each other.
        Map<String, Object> job = lockAnalysis(parent);
        List<Map<String, Object>> existing = jdbc.queryForList("SELECT * FROM clip_request WHERE idempotency_key=? FOR UPDATE", key);
        // The replay check comes before any configuration or source check, so a repeated call
        // still returns its stored request after settings change.
        if (!existing.isEmpty()) return existingCreate(existing.getFirst(), fingerprint);
        // Visual model resolution happens only after the replay check, so a replayed key succeeds
        // even if the visual model has since been unset.
        String visualModel = "whole_video_visual_rough_cut_v1".equals(explicitPolicy) ? requireVisualModel() : null;
        // validateExplicitPolicy already ensures any explicit policy is whole-video, so topic
        // hints are frozen exactly when a policy was given.
        FrozenSource source = source(job, explicitPolicy != null);
        JsonNode screen = visualModel == null ? null : ClipScreenSource.current(jdbc, preparedScreen, job, source.hash(), source.duration());
        AnswerClipSource.Frozen answer = selection == null ? null : AnswerClipSource.resolve(jdbc, artifacts, job, source.hash(),
                source.transcriptHash(), source.duration(), source.utterances(), selection);
        // An explicit policy wins; without one, a text-only request gets a policy detected from
        // its instruction, while an answer-sourced request gets none.
        String outputPolicy = explicitPolicy != null ? explicitPolicy : answer == null ? ClipOutputPolicy.detect(instruction) : null;
        // The reviewer is checked against the planner model the source actually resolved, not only
        // against the preferred model.
        return insertRequest(parent, source, instruction, budget, key, fingerprint, null, answer, outputPolicy,
                reviewMode == null ? null : configuredReviewerFor(source.model()), visualModel, screen);
    });
    } catch (DuplicateKeyException collision) {
        return tx.execute(status -> {
            lockAnalysis(parent);
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM clip_request WHERE idempotency_key=? FOR UPDATE", key);
            // If the key row is still absent the collision came from another unique key, so the
            // original exception is rethrown.
            if (rows.isEmpty()) throw collision;
            return existingCreate(rows.getFirst(), fingerprint);
        });
    }
}

// Budget validation needs no database access.
static int validateBrief(String instruction, Integer maxTextCalls) {
    if (instruction == null || instruction.isBlank() || instruction.length() > 2000)
        throw bad("INVALID_CLIP_REQUEST", "A bounded instruction and idempotency key are required");
    int budget = maxTextCalls == null ? 6 : maxTextCalls;
    if (budget < 1 || budget > 24) throw bad("INVALID_CLIP_REQUEST", "Text budget must be 1..24");
    return budget;
}

/**
 * An explicit policy must be a whole-video policy, carry no answer selection or review mode, and
 * have a budget of at least 3 for the visual rough cut or 2 for the transcript rough cut; a
 * transcript rough cut at budget 2 passes, a visual one at 2 fails.
 */
static void validateExplicitPolicy(String explicitPolicy, JsonNode selection, String reviewMode, int budget) {
    if (explicitPolicy != null && (!ClipOutputPolicy.wholeVideo(explicitPolicy) || selection != null || reviewMode != null
            || budget < ("whole_video_visual_rough_cut_v1".equals(explicitPolicy) ? 3 : 2)))
        throw bad("INVALID_CLIP_REQUEST", "Whole-video rough cut requires a text instruction and at least two requests, or three with visual review");
}

/**
 * Unlocked pre-check used only to avoid costly screen discovery; the authoritative key check runs
 * again under FOR UPDATE inside the transaction.
 */
private boolean knownCreateKey(String key) {
    return Boolean.TRUE.equals(jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM clip_request WHERE idempotency_key=?)", Boolean.class, key));
}

/**
 * A stored row is returned only for an identical fingerprint; any difference is a conflict rather
 * than a new request.
 */
private ClipRequestModels.Snapshot existingCreate(Map<String, Object> existing, String fingerprint) {
    if (!fingerprint.equals(existing.get("request_hash")))
        throw conflict("IDEMPOTENCY_CONFLICT", "Key belongs to a different clipping instruction");
    return snapshot(existing);
}

/**
 * Returns at most the 100 newest requests of the parent, ties on created_at broken by id; locking
 * the analysis row throws JOB_NOT_FOUND for an unknown parent and orders this read against
 * concurrent creates.
 */
public ClipRequestModels.Page list(String parentId) {
    String parent = uuid(parentId);
    return tx.execute(status -> {
        lockAnalysis(parent);
        return new ClipRequestModels.Page(jdbc.queryForList("SELECT * FROM clip_request WHERE job_id=? ORDER BY created_at DESC,id DESC LIMIT 100",
                parent).stream().map(this::snapshot).toList());
    });
}
/**
 * Each snapshot re-reads the stage and revision rows and reverifies manual review state, which is
 * why it runs under the owner locks.
 */
public ClipRequestModels.Snapshot get(String id) {
    return tx.execute(status -> snapshot(lockPublicOwner(uuid(id))));
}

// A queue reason is only looked up for a stage that is actually due.
public ClipRequestModels.Progress progress(String requestId, boolean includeQueueReason) {
    String id = uuid(requestId);
    if (!includeQueueReason) return readProgress(id, false).progress();
    return progressRead.execute(status -> {
        ProgressLookup lookup = readProgress(id, true);
        ClipRequestModels.Progress progress = lookup.progress();
        // A null protocol means readProgress found the stage not waiting on a worker, so no
        // capacity lookup is made.
        if (lookup.protocol() == null) return progress;
        String reason = workers.queuedStageReason(progress.jobId(), progress.stage().stageType(),
                lookup.protocol(), lookup.observedAt());
        // Rebuilds the progress record identical except for the reason, which is the only field
        // the capacity service adds.
        return new ClipRequestModels.Progress(progress.id(), progress.jobId(), progress.videoId(), progress.status(),
                progress.stateVersion(), progress.budget(), progress.stage(), reason);
    });
}

/**
 * protocol and observedAt are both set only when the stage is queued and due; the first being null
 * tells progress to skip the capacity query.
 */
private record ProgressLookup(ClipRequestModels.Progress progress, Integer protocol, Instant observedAt) {}

/**
 * LEFT JOINs let one query tell apart a missing request, a missing parent and a missing stage;
 * LIMIT 2 is enough to notice a second stage row, which is reported as unavailable instead of
 * picking one.
 */
private ProgressLookup readProgress(String id, boolean includeQueueReason) {
    return jdbc.query("""
            SELECT r.id,r.job_id,r.video_id,r.status,r.state_version,r.max_text_calls,r.text_calls_reserved,
                   j.id AS parent_id,j.status AS parent_status,s.id AS stage_id,s.stage_type,s.status AS stage_status,
                   s.attempt,s.error_code,s.diagnostic_json,s.text_progress_json,s.required_worker_protocol,
                   s.next_run_at<=CURRENT_TIMESTAMP(6) AS due,CURRENT_TIMESTAMP(6) AS observed_at
            FROM clip_request r
            LEFT JOIN analysis_job j ON j.id=r.job_id
            LEFT JOIN job_stage s ON s.owner_type='CLIP_REQUEST' AND s.owner_id=r.id AND s.job_id=r.job_id
            WHERE r.id=?
            LIMIT 2
            """,
        (ResultSet rs) -> {
            if (!rs.next()) throw missing("CLIP_REQUEST_NOT_FOUND");
            if (rs.getString("parent_id") == null) throw missing("JOB_NOT_FOUND");
            String stageId = rs.getString("stage_id");
            if (stageId == null) throw conflict("CLIP_STAGE_UNAVAILABLE", "Clipping stage is unavailable");
            int attempt = rs.getInt("attempt");
            String errorCode = rs.getString("error_code");
            ClipRequestModels.Stage stage = new ClipRequestModels.Stage(stageId, rs.getString("stage_type"),
                    rs.getString("stage_status"), attempt, errorCode,
                    StageDiagnostics.read(rs.getString("diagnostic_json"), errorCode, attempt),
                    TextExecutionPolicy.readProgress(rs.getString("text_progress_json")));
            String requestStatus = rs.getString("status");
            ClipRequestModels.Progress result = new ClipRequestModels.Progress(rs.getString("id"), rs.getString("job_id"),
                    rs.getString("video_id"), requestStatus, rs.getLong("state_version"),
                    new ClipRequestModels.Budget(rs.getInt("max_text_calls"), rs.getInt("text_calls_reserved")), stage, null);
            // Queued means a READY stage under a REVIEW_READY analysis, a request still QUEUED or
            // RUNNING, a due next_run_at and attempts below the limit; for example attempt 3 with
            // the default limit of 3 gets no reason.
            boolean queued = includeQueueReason && "READY".equals(stage.status())
                    && "REVIEW_READY".equals(rs.getString("parent_status"))
                    && ("QUEUED".equals(requestStatus) || "RUNNING".equals(requestStatus))
                    && rs.getBoolean("due") && attempt < maxStageAttempts;
            Integer protocol = queued ? rs.getInt("required_worker_protocol") : null;
            // observed_at comes from the database clock that also decided due, so the capacity
            // service judges the queue against the same instant.
            Instant observedAt = queued ? rs.getTimestamp("observed_at").toInstant() : null;
            if (rs.next()) throw conflict("CLIP_STAGE_UNAVAILABLE", "Clipping stage is unavailable");
            return new ProgressLookup(result, protocol, observedAt);
        }, id);
}

/**
 * Adds a revision that carries the same plan as the base plus a manual review. The key is both the
 * review id and the idempotency key: a stored review for this request with the same fingerprint is
 * returned again, anything else conflicts. New reviews need PLAN_READY, the current base revision
 * and a matching plan hash.
 */
public JsonNode createManualReview(String id, JsonNode body, String key) {
    String request = uuid(id);
    JsonNode input = ClipManualReview.input(body, key);
    String fingerprint = ClipManualReview.fingerprint(request, input);
    try { return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(request);
        List<Map<String, Object>> existing = jdbc.queryForList("SELECT * FROM clip_plan_manual_review WHERE id=?", key);
        // One verifier per call, so published visual frames are checked at most once however many
        // reviews are read during this transaction.
        Consumer<JsonNode> verifyVisual = visualProof(owner);
        if (!existing.isEmpty()) {
            Map<String, Object> row = existing.getFirst();
            // A replay returns the review rebuilt from its stored revision, which also rechecks
            // the plan and review hashes.
            if (request.equals(row.get("request_id")) && fingerprint.equals(row.get("request_hash")))
                return manualAt(owner, ((Number) row.get("revision")).longValue(), verifyVisual);
            throw conflict("IDEMPOTENCY_CONFLICT", "Manual review key belongs to another immutable submission");
        }
        requireReady(owner);
        long base = ClipPlanValidator.number(input, "base_revision");
        requireCurrent(owner, base);
        Map<String, Object> current = planRow(owner, base);
        String expected = input.path("plan_hash").asText();
        JsonNode automatic = automaticPlan(owner);
        JsonNode plan = checkedPlan(owner, current, expected, automatic);
        // Rechecks the review state already stored at the base revision and the frozen source
        // before a new review is built on them.
        manual.stored(owner, current, plan, automatic, verifyVisual); manual.verifySource(owner);
        // addExact throws ArithmeticException rather than wrapping when the revision counter is at
        // Long.MAX_VALUE.
        long next = Math.addExact(base, 1L);
        JsonNode review = manual.build(owner, plan, automatic, input, key, next, ClipManualReview.now(), verifyVisual);
        String hash = review.path("review_hash").asText();
        // The new revision stores the unchanged base plan under the base plan hash; only the
        // manual review id and hash mark it as reviewed.
        jdbc.update("INSERT INTO clip_plan_revision (request_id,revision,plan_hash,plan_json,manual_review_id,manual_review_hash) VALUES (?,?,?,?,?,?)",
                request, next, expected, canonicalJson(plan), key, hash);
        // created_at is parsed from the review's own JSON so the column and the hashed review
        // record carry the same instant.
        jdbc.update("INSERT INTO clip_plan_manual_review (id,request_id,request_hash,base_revision,base_plan_hash,revision,plan_hash,review_hash,review_json,source_snapshot_hash,created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                key, request, fingerprint, base, expected, next, expected, hash, canonicalJson(review),
                ClipManualReview.sourceHash(owner), Timestamp.from(Instant.parse(review.path("created_at").asText())));
        // Moving latest_revision makes any later save or review against the old base fail
        // requireCurrent.
        jdbc.update("UPDATE clip_request SET latest_revision=?,state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", next, request);
        return review;
    }); } catch (DuplicateKeyException collision) {
        // Unlike create, a key collision here is never replayed, because the concurrent writer may
        // have used a different submission.
        throw conflict("IDEMPOTENCY_CONFLICT", "Manual review key belongs to another immutable submission"); }
}

/**
 * Both ids must be canonical UUIDs. A revision row that names the review while the review row is
 * missing is reported as invalid, not as not found.
 */
public JsonNode getManualReview(String id, String reviewId) {
    String request = uuid(id); String key = uuid(reviewId);
    return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(request);
        List<Long> rows = jdbc.queryForList("SELECT revision FROM clip_plan_manual_review WHERE id=? AND request_id=?",
                Long.class, key, request);
        if (rows.isEmpty()) {
            if (!jdbc.queryForList("SELECT revision FROM clip_plan_revision WHERE request_id=? AND manual_review_id=?",
                    request, key).isEmpty()) throw ClipManualReview.invalid();
            throw missing("CLIP_MANUAL_REVIEW_NOT_FOUND");
        }
        JsonNode review = manualAt(owner, rows.getFirst(), visualProof(owner));
        // The rebuilt review must carry the requested id; a review for another id at that revision
        // is treated as invalid.
        if (review != null && key.equals(review.path("id").asText())) return review;
        throw ClipManualReview.invalid();
    });
}

/**
 * Cancelling an already cancelled request returns its snapshot unchanged; only QUEUED or RUNNING
 * requests whose one stage is READY, RUNNING or RETRY_WAIT can be cancelled.
 */
public ClipRequestModels.Snapshot cancel(String id) {
    String requestId = uuid(id);
    return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(requestId);
        if ("CANCELLED".equals(owner.get("status"))) return snapshot(owner);
        if (!active(owner)) throw conflict("CLIP_REQUEST_NOT_CANCELLABLE", "Only queued or running clipping requests can be cancelled");
        // Locks the stage rows so a worker transition cannot interleave between this status check
        // and the update below.
        List<Map<String, Object>> stages = jdbc.queryForList("SELECT id,status FROM job_stage FORCE INDEX (idx_stage_owner_status) WHERE owner_type='CLIP_REQUEST' AND owner_id=? FOR UPDATE", requestId);
        if (stages.size() != 1 || !Set.of("READY", "RUNNING", "RETRY_WAIT").contains(stages.getFirst().get("status")))
            throw conflict("CLIP_STAGE_UNAVAILABLE", "The clipping stage has already changed");
        // Clears run token, worker, session, lease and deadline fields and stores USER_CANCELLED,
        // so the stage keeps no worker binding or stale diagnostics.
        jdbc.update("UPDATE job_stage SET status='CANCELLED',run_token=NULL,worker_id=NULL,worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,last_retryable=FALSE,error_code='USER_CANCELLED',diagnostic_json=NULL,text_progress_json=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", stages.getFirst().get("id"));
        wakeups.releasedForOwner("CLIP_REQUEST", requestId);
        // The request status changes in the same transaction as the stage, so readers never see a
        // cancelled stage under an active request.
        jdbc.update("UPDATE clip_request SET status='CANCELLED',state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", requestId);
        // Re-locks and rereads the row so the snapshot shows the incremented state_version.
        return snapshot(lockOwner(requestId, String.valueOf(owner.get("job_id"))));
    });
}

/**
 * Starts a new request from a FAILED or CANCELLED one with a fresh budget, reusing its
 * instruction, answer, policy, reviewer and visual model, and requiring the re-verified source to
 * equal what the prior request froze. Replays and key collisions follow the same fingerprint rule
 * as create.
 */
public ClipRequestModels.Snapshot resume(String id, ClipRequestModels.ResumeRequest input, String key) {
    String requestId = uuid(id);
    if (key == null || !key.matches("[A-Za-z0-9_-]{1,100}")) throw bad("INVALID_CLIP_REQUEST", "A recovery idempotency key is required");
    // The default of 6 and the 1..24 range match validateBrief.
    int budget = input != null && input.maxTextCalls() != null ? input.maxTextCalls() : 6;
    if (budget < 1 || budget > 24) throw bad("INVALID_CLIP_REQUEST", "Text budget must be 1..24");
    // The resume prefix keeps these fingerprints apart from create fingerprints, so a key used for
    // a create cannot replay as a resume.
    String fingerprint = sha("resume\n" + requestId + "\n" + budget);
    // Unlocked pre-query that finds the parent only for a failed or cancelled visual rough cut
    // frozen on protocol 19 whose key is unused; only then is screen discovery run, outside the
    // transaction.
    List<String> screenParent = jdbc.queryForList("""
            SELECT c.job_id FROM clip_request c JOIN job_stage s
            ON s.job_id=c.job_id AND s.owner_type='CLIP_REQUEST' AND s.owner_id=c.id AND s.stage_type=? AND s.required_worker_protocol=?
            WHERE c.id=? AND c.output_policy=? AND c.status IN ('FAILED','CANCELLED')
              AND NOT EXISTS(SELECT 1 FROM clip_request replay WHERE replay.idempotency_key=?)
            """, String.class, "VISUAL_ROUGH_CUT", ClipVisualReview.SCREEN_PROTOCOL, requestId, "whole_video_visual_rough_cut_v1", key);
    ClipScreenSource.Discovery preparedScreen = screenParent.size() == 1
            ? ClipScreenSource.discover(jdbc, artifacts, screenParent.getFirst()) : null;
    try { return tx.execute(status -> {
        // Locks the analysis row and then the prior request, the same order as every other public
        // path.
        Map<String, Object> prior = lockPublicOwner(requestId); String parent = String.valueOf(prior.get("job_id"));
        List<Map<String, Object>> existing = jdbc.queryForList("SELECT * FROM clip_request WHERE idempotency_key=? FOR UPDATE", key);
        if (!existing.isEmpty()) return existingCreate(existing.getFirst(), fingerprint);
        if (!Set.of("FAILED", "CANCELLED").contains(prior.get("status")))
            throw conflict("CLIP_REQUEST_NOT_RESUMABLE", "Only failed or cancelled requests may start a new recovery round");
        // wholeVideo controls both topic hint freezing and the minimum budget of 2 checked below.
        String policy = (String) prior.get("output_policy"); boolean wholeVideo = ClipOutputPolicy.wholeVideo(policy);
        String visualModel = (String) prior.get("visual_model_id");
        if ("whole_video_visual_rough_cut_v1".equals(policy)) {
            if (budget < 3) throw bad("INVALID_CLIP_REQUEST", "Visual rough cut requires at least three model requests");
            // The prior visual model must equal the one configured now; a changed setting blocks
            // resume instead of silently switching models.
            if (!requireVisualModel().equals(visualModel))
                throw conflict("CLIP_VISUAL_ROUGH_CUT_UNAVAILABLE", "The original visual rough-cut model is no longer configured");
        } else if (wholeVideo && budget < 2) throw bad("INVALID_CLIP_REQUEST", "Whole-video rough cut needs at least two text requests");
        // The analysis row is already locked by lockPublicOwner; this reread supplies the job
        // fields for source verification.
        Map<String, Object> job = lockAnalysis(parent); FrozenSource source = source(job, wholeVideo);
        // Video, content hash, transcript hash and duration must all equal the prior frozen
        // values, so a resumed round plans against exactly the same evidence.
        if (!source.video().equals(prior.get("video_id")) || !source.hash().equals(prior.get("source_hash"))
                || !source.transcriptHash().equals(prior.get("transcript_hash")) || source.duration() != ((Number) prior.get("duration_ms")).longValue())
            throw conflict("CLIP_RESUME_SOURCE_CHANGED", "The frozen source no longer matches this clipping request");
        JsonNode priorSource = ClipPlanValidator.JSON.readTree(String.valueOf(prior.get("source_json")));
        if (wholeVideo) {
            JsonNode hints = priorSource.path("topic_hints");
            // Hints are compared in canonical form, so key order inside the stored JSON does not
            // matter.
            if (!hints.isArray() || !canonicalJson(source.topicHints()).equals(canonicalJson(hints)))
                throw conflict("CLIP_RESUME_SOURCE_CHANGED", "The frozen topic overview no longer matches this clipping request");
        }
        JsonNode screen = null;
        // A prior request frozen on protocol 19 must get a screen context equal to its stored one;
        // any other prior request must not carry a screen context at all.
        if (Objects.equals(prior.get("frozen_visual_protocol"), ClipVisualReview.SCREEN_PROTOCOL)) {
            screen = ClipScreenSource.current(jdbc, preparedScreen, job, source.hash(), source.duration());
            ClipScreenSource.requireMatch(priorSource.path("screen_context"), screen);
        } else if (priorSource.has("screen_context")) throw ClipScreenSource.invalid();
        String reviewer = (String) prior.get("review_model_id");
        if (reviewer != null && budget < 3) throw bad("INVALID_CLIP_REQUEST", "Independent review requires at least three text requests");
        // The reviewer is rechecked against the current planner so a resumed round cannot end up
        // reviewing with its own planner model.
        if (reviewer != null && !reviewer.equals(configuredReviewerFor(source.model())))
            throw conflict("CLIP_REVIEW_UNAVAILABLE", "The original review model is no longer configured");
        return insertRequest(parent, source, String.valueOf(prior.get("instruction")), budget, key, fingerprint,
                requestId, AnswerClipSource.stored(prior), policy, reviewer, visualModel, screen);
    }); } catch (DuplicateKeyException collision) {
        return tx.execute(status -> {
            lockPublicOwner(requestId);
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM clip_request WHERE idempotency_key=? FOR UPDATE", key);
            if (rows.isEmpty()) throw collision;
            return existingCreate(rows.getFirst(), fingerprint);
        });
    }
}

/**
 * Raises CLIP_REVIEW_UNAVAILABLE when review is not configured or the reviewer equals, ignoring
 * case, the given planner.
 */
private String configuredReviewerFor(String planner) {
    if (!independentReviewConfigured() || configuredReviewer.equalsIgnoreCase(planner))
        throw conflict("CLIP_REVIEW_UNAVAILABLE", "Configure a different model for independent clip review");
    return configuredReviewer;
}

private String requireVisualModel() {
    if (!visualRoughCutConfigured())
        throw conflict("CLIP_VISUAL_ROUGH_CUT_UNAVAILABLE", "Configure a visual model for visual rough cut");
    return configuredVisualModel;
}

/**
 * Writes the request and its single stage and wakes the dispatcher; the caller must hold the
 * analysis lock. The stage input hash built here must stay identical, part for part, to the ones
 * verifyTranscriptContext and frozenScreenContext rebuild later.
 */
private ClipRequestModels.Snapshot insertRequest(String parent, FrozenSource source, String instruction, int budget,
        String key, String fingerprint, String resumedFrom, AnswerClipSource.Frozen answer, String outputPolicy,
        String reviewer, String visualModel, JsonNode screen) {
    String id = UUID.randomUUID().toString(); String stage = UUID.randomUUID().toString();
    // A sorted map keeps the frozen source keys ordered; canonicalJson sorts again, so the stored
    // JSON does not depend on insertion order.
    Map<String, Object> frozen = new TreeMap<>(); frozen.put("utterances", source.utterances());
    if (answer != null) frozen.put("answer_result", answer.answer());
    if (source.topicHints() != null) frozen.put("topic_hints", source.topicHints());
    if (screen != null) frozen.put("screen_context", screen);
    String sourceJson = canonicalJson(ClipPlanValidator.JSON.valueToTree(frozen));
    String answerJson = answer == null ? null : canonicalJson(answer.source());
    List<String> fallbackModels = TextExecutionPolicy.configuredFallbacks(configuredFallbackModels);
    // Filtering here changes the fallback list that both the stored column and the stage input
    // hash use.
    if (reviewer != null) {
        // The reviewer model is never used as a planner fallback.
        fallbackModels = fallbackModels.stream().filter(model -> !reviewer.equalsIgnoreCase(model)).toList();
    }
    jdbc.update("INSERT INTO clip_request (id,job_id,video_id,idempotency_key,request_hash,instruction,text_model_id,source_hash,transcript_hash,transcript_key,source_json,duration_ms,max_text_calls,text_fallback_models_json,resumed_from_request_id,source_answer_json,source_answer_hash,output_policy,review_model_id,visual_model_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", id, parent, source.video(), key, fingerprint, instruction, source.model(), source.hash(), source.transcriptHash(), source.transcriptKey(), sourceJson, source.duration(), budget, TextExecutionPolicy.serialize(fallbackModels), resumedFrom, answerJson, answerJson == null ? null : sha(answerJson), outputPolicy, reviewer, visualModel);
    String policySuffix = outputPolicy == null ? "" : "\n" + outputPolicy;
    String reviewSuffix = reviewer == null ? "" : "\nindependent_v1\n" + reviewer;
    // Reviewed requests use protocol 9. A resumed transcript rough cut reuses its original SEGMENT
    // stage protocol, a resumed visual rough cut reuses its original VISUAL_ROUGH_CUT protocol,
    // and a fresh request with a screen context uses 19; all others take the policy's required
    // protocol.
    int protocol = reviewer == null ? ClipOutputPolicy.requiredProtocol(outputPolicy, answer) : ClipIndependentReview.PROTOCOL;
    if ("whole_video_rough_cut_v1".equals(outputPolicy) && resumedFrom != null) {
        protocol = transcriptRoughCutStageProtocol(resumedFrom);
    } else if (visualModel != null && resumedFrom != null) {
        protocol = visualStageProtocol(resumedFrom);
    } else if (screen != null) protocol = ClipVisualReview.SCREEN_PROTOCOL;
    // Suffix order matters: answer, policy, topics, review, visual, transcript context. Reordering
    // them changes every new input hash and breaks later recomputation.
    String inputHash = stageInputHash(fingerprint, source.hash(), source.transcriptHash(), source.model(),
            fallbackModels, answerJson == null ? "" : "\n" + answerJson, policySuffix,
            topicSuffix(source.topicHints()), reviewSuffix, visualSuffix(visualModel, protocol, screen),
            transcriptContextSuffix(outputPolicy, protocol));
    // The stage starts READY with a per-request shard key and the protocol chosen above; its stage
    // type comes from the policy and answer.
    jdbc.update("INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash,required_worker_protocol) VALUES (?,?,'CLIP_REQUEST',?,?,?,'READY',?,?)", stage, parent, id, ClipOutputPolicy.stageType(outputPolicy, answer), "clip-" + id, inputHash, protocol);
    // The wakeup is registered inside the transaction after the stage row exists.
    wakeups.ready(stage);
    return snapshot(lockOwner(id, parent));
}

/**
 * The first five parts are newline-joined; suffixes are concatenated as is, so each must begin
 * with its own newline or be empty. With no suffixes the input is request, source, transcript,
 * model and serialized fallbacks, one per line.
 */
private static String stageInputHash(String request, String source, String transcript, String model,
        List<String> fallbacks, String... suffixes) {
    return sha(String.join("\n", request, source, transcript, model, TextExecutionPolicy.serialize(fallbacks))
            + String.join("", suffixes));
}

/**
 * A null topic array adds nothing; otherwise a newline plus the sha of its canonical JSON.
 */
private static String topicSuffix(JsonNode topics) {
    return topics == null ? "" : "\n" + sha(canonicalJson(topics));
}

private static String transcriptContextSuffix(String policy, int protocol) {
    // Only transcript rough cuts on a context protocol add a context marker to the stage input.
    return "whole_video_rough_cut_v1".equals(policy) && ClipOutputPolicy.transcriptContextProtocol(protocol)
            ? "\nrough-cut-context=" + protocol : "";
}

// Reads the protocol frozen on the original transcript rough-cut stage.
private int transcriptRoughCutStageProtocol(String requestId) {
    List<Integer> protocols = jdbc.queryForList("SELECT required_worker_protocol FROM job_stage WHERE owner_type='CLIP_REQUEST' AND owner_id=? AND stage_type='SEGMENT'",
            Integer.class, requestId);
    if (protocols.size() != 1 || !ClipOutputPolicy.transcriptRoughCutProtocol(protocols.getFirst()))
        throw conflict("CLIP_STAGE_UNAVAILABLE", "Original transcript rough-cut stage does not match its frozen protocol");
    return protocols.getFirst();
}

// Recomputes the stage input hash from the frozen request before its transcript context is trusted.
private static void verifyTranscriptContext(Map<String, Object> owner, JobModels.StageRow stage, JsonNode frozen) {
    if (!ClipOutputPolicy.transcriptContextProtocol(stage.requiredWorkerProtocol())) return;
    String expected = stageInputHash((String) owner.get("request_hash"), (String) owner.get("source_hash"),
            (String) owner.get("transcript_hash"), (String) owner.get("text_model_id"),
            TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")), "\nwhole_video_rough_cut_v1",
            topicSuffix(frozen.path("topic_hints")), transcriptContextSuffix("whole_video_rough_cut_v1",
                    stage.requiredWorkerProtocol()));
    if (!expected.equals(stage.inputHash()))
        throw conflict("CLIP_STAGE_UNAVAILABLE", "Frozen transcript rough-cut context does not match its stage input");
}

/**
 * Protocol 11 adds no guidance marker; others append visual-guidance=<protocol>. For model m,
 * protocol 19 and a screen, the suffix is newline m, newline visual-guidance=19, newline
 * screen-context=<digest>.
 */
private static String visualSuffix(String model, int protocol, JsonNode screen) {
    return model == null ? "" : "\n" + model
            + (protocol == ClipVisualReview.LEGACY_PROTOCOL ? "" : "\nvisual-guidance=" + protocol)
            + (screen == null ? "" : "\nscreen-context=" + ClipScreenSource.digest(screen));
}

// Recomputes the visual stage input hash so the frozen screen context is bound to its stage.
private static JsonNode frozenScreenContext(Map<String, Object> owner, JobModels.StageRow stage, JsonNode frozen) {
    JsonNode screen = frozen.path("screen_context");
    ClipScreenSource.requireOwner(owner, screen);
    String expected = stageInputHash((String) owner.get("request_hash"), (String) owner.get("source_hash"),
            (String) owner.get("transcript_hash"), (String) owner.get("text_model_id"),
            TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")), "\nwhole_video_visual_rough_cut_v1",
            topicSuffix(frozen.path("topic_hints")), visualSuffix((String) owner.get("visual_model_id"),
                    stage.requiredWorkerProtocol(), screen));
    if (!expected.equals(stage.inputHash())) throw ClipScreenSource.invalid();
    return screen;
}

/**
 * Requires exactly one VISUAL_ROUGH_CUT stage for the request, with a protocol ClipVisualReview
 * supports.
 */
private int visualStageProtocol(String requestId) {
    List<Integer> protocols = jdbc.queryForList("SELECT required_worker_protocol FROM job_stage WHERE owner_type='CLIP_REQUEST' AND owner_id=? AND stage_type=?",
            Integer.class, requestId, "VISUAL_ROUGH_CUT");
    if (protocols.size() != 1 || !ClipVisualReview.supportsProtocol(protocols.getFirst()))
        throw conflict("CLIP_STAGE_UNAVAILABLE", "Original visual rough-cut stage does not match its frozen protocol");
    return protocols.getFirst();
}

// 讓精確協議欄位進入所有 owner 讀取路徑；public progress 仍保持標準欄位最小化。
private Map<String, Object> withStageProtocol(Map<String, Object> owner) {
    if ("whole_video_rough_cut_v1".equals(owner.get("output_policy"))) {
        if (owner.containsKey("frozen_transcript_rough_cut_protocol")) return owner;
        Map<String, Object> enriched = new HashMap<>(owner);
        enriched.put("frozen_transcript_rough_cut_protocol", transcriptRoughCutStageProtocol(String.valueOf(owner.get("id"))));
        return enriched;
    }
    if ("whole_video_visual_rough_cut_v1".equals(owner.get("output_policy")) && !owner.containsKey("frozen_visual_protocol")) {
        Map<String, Object> enriched = new HashMap<>(owner);
        enriched.put("frozen_visual_protocol", visualStageProtocol(String.valueOf(owner.get("id"))));
        return enriched;
    }
    return owner;
}

/**
 * Replaces only the outputs of the current revision's plan and stores the result as the next
 * revision without a manual review. The base must be current and the request PLAN_READY, and the
 * edited plan is validated against the automatic plan.
 */
public ClipRequestModels.Snapshot save(String id, JsonNode input) {
    ClipPlanValidator.fields(input, Set.of("base_revision","outputs"));
    long base = ClipPlanValidator.number(input, "base_revision");
    return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(uuid(id)); requireReady(owner); requireCurrent(owner, base);
        Map<String, Object> previous = planRow(owner, base); JsonNode old = ClipPlanValidator.JSON.readTree(String.valueOf(previous.get("plan_json")));
        // The stored review check on the base runs before editing, so a base whose review no
        // longer verifies cannot be edited further.
        JsonNode automatic = automaticPlan(owner); Consumer<JsonNode> verifyVisual = visualProof(owner); manual.stored(owner, previous, old, automatic, verifyVisual);
        ObjectNode updated = (ObjectNode) old.deepCopy(); updated.set("outputs", input.path("outputs").deepCopy());
        ClipPlanValidator.validateReview(updated, owner, automatic);
        long next = Math.addExact(base, 1L); String serialized = canonicalJson(updated);
        // The new revision's hash is the sha of the same canonical text that is stored, which
        // checkedPlan later recomputes.
        jdbc.update("INSERT INTO clip_plan_revision (request_id,revision,plan_hash,plan_json) VALUES (?,?,?,?)", id, next, sha(serialized), serialized);
        jdbc.update("UPDATE clip_request SET latest_revision=?,state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", next, id);
        return snapshot(lockOwner(id, String.valueOf(owner.get("job_id"))), verifyVisual);
    });
}

/**
 * Records that the caller accepts one exact revision, plan hash and, when present, manual review
 * hash. Confirming the same triple again changes nothing; a different plan or review hash for an
 * already confirmed revision conflicts.
 */
public ClipRequestModels.Snapshot confirm(String id, JsonNode input) {
    // manual_review_hash is allowed only when present, so a body without it is still checked for
    // unknown fields.
    ClipPlanValidator.fields(input, input.has("manual_review_hash")
            ? Set.of("revision","plan_hash","manual_review_hash") : Set.of("revision","plan_hash"));
    long rev = ClipPlanValidator.number(input, "revision");
    String expected = ClipPlanValidator.hash(ClipPlanValidator.text(input, "plan_hash", 64));
    String manualHash = manualHash(input);
    return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(uuid(id)); requireReady(owner); requireCurrent(owner, rev);
        Consumer<JsonNode> verifyVisual = visualProof(owner);
        DeliverySelection selected = deliverySelection(owner, rev, expected, manualHash, false, verifyVisual);
        // A plan with no enabled or human-selected output cannot be confirmed.
        if (selected.outputs().isEmpty()) throw conflict("CLIP_PLAN_EMPTY_SELECTION", "Select at least one output before confirming");
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT plan_hash,manual_review_hash FROM clip_plan_confirmation WHERE request_id=? AND revision=?", id, rev);
        if (!rows.isEmpty()) {
            Map<String, Object> previous = rows.getFirst();
            if (!expected.equals(previous.get("plan_hash")) || !Objects.equals(manualHash, previous.get("manual_review_hash")))
                throw conflict("CLIP_PLAN_CONFIRMATION_CONFLICT", "Confirmation cannot be rewritten with different review authority");
        } else jdbc.update("INSERT INTO clip_plan_confirmation (request_id,revision,plan_hash,manual_review_hash) VALUES (?,?,?,?)", id, rev, expected, manualHash);
        return snapshot(owner, verifyVisual);
    });
}

// Public owner locks take the analysis row first, then the request row.
public Map<String, Object> lockOwner(String id, String parent) {
    List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM clip_request WHERE id=? AND job_id=? FOR UPDATE", id, parent);
    if (rows.isEmpty()) throw missing("CLIP_REQUEST_NOT_FOUND"); return withStageProtocol(rows.getFirst());
}
/**
 * The first read takes no lock and only finds the parent, so the locks can then be taken in the
 * fixed analysis-then-request order.
 */
public Map<String, Object> lockPublicOwner(String id) {
    List<String> parent = jdbc.queryForList("SELECT job_id FROM clip_request WHERE id=?", String.class, id);
    if (parent.isEmpty()) throw missing("CLIP_REQUEST_NOT_FOUND");
    lockAnalysis(parent.getFirst()); return lockOwner(id, parent.getFirst());
}
public boolean active(Map<String, Object> owner) { return owner != null && Set.of("QUEUED", "RUNNING").contains(owner.get("status")); }

/**
 * Derives the request status from its stages: any cancelled wins, then pending stages give RUNNING
 * once any attempt exists or QUEUED before, then FAILED, else PLAN_READY. For example a RETRY_WAIT
 * stage at attempt 1 gives RUNNING; a set with no stages gives PLAN_READY. A cancelled request is
 * never overwritten.
 */
public void refreshLocked(String id) {
    List<Map<String, Object>> stages = jdbc.queryForList("SELECT status,attempt FROM job_stage WHERE owner_type='CLIP_REQUEST' AND owner_id=? ORDER BY id FOR UPDATE", id);
    boolean pending = stages.stream().anyMatch(s -> Set.of("READY","RUNNING","RETRY_WAIT").contains(s.get("status")));
    boolean attempted = stages.stream().anyMatch(s -> ((Number) s.get("attempt")).intValue() > 0);
    boolean failed = stages.stream().anyMatch(s -> "FAILED".equals(s.get("status")));
    boolean cancelled = stages.stream().anyMatch(s -> "CANCELLED".equals(s.get("status")));
    String state = cancelled ? "CANCELLED" : pending ? attempted ? "RUNNING" : "QUEUED" : failed ? "FAILED" : "PLAN_READY";
    jdbc.update("UPDATE clip_request SET status=?,state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=? AND status<>'CANCELLED'", state, id);
}

/**
 * Reads the request without locking and rechecks that the stage still matches the frozen policy,
 * reviewer, answer and visual model before any worker input is built. The map returned is the
 * worker's configuration for this stage.
 */
public Map<String, Object> claimConfig(JobModels.StageRow stage) {
    Map<String, Object> owner = jdbc.queryForMap("SELECT * FROM clip_request WHERE id=?", stage.ownerId());
    Map<String, Object> clip = new TreeMap<>();
    AnswerClipSource.Frozen answer = AnswerClipSource.stored(owner);
    String outputPolicy = (String) owner.get("output_policy");
    String expected = ClipOutputPolicy.stageType(outputPolicy, answer);
    String reviewer = (String) owner.get("review_model_id");
    String visualModel = (String) owner.get("visual_model_id");
    int protocol = reviewer == null ? ClipOutputPolicy.requiredProtocol(outputPolicy, answer) : ClipIndependentReview.PROTOCOL;
    // Visual rough cuts accept any protocol ClipVisualReview supports, transcript rough cuts need
    // no reviewer or answer and a transcript rough-cut protocol, and everything else must match
    // the protocol derived at insert exactly.
    boolean matchesProtocol = "whole_video_visual_rough_cut_v1".equals(outputPolicy)
            ? ClipVisualReview.supportsProtocol(stage.requiredWorkerProtocol())
            : "whole_video_rough_cut_v1".equals(outputPolicy)
            ? reviewer == null && answer == null && ClipOutputPolicy.transcriptRoughCutProtocol(stage.requiredWorkerProtocol())
            : stage.requiredWorkerProtocol() == protocol;
    // A visual model is required exactly for the visual policy, must be valid, and excludes
    // answers and reviewers; reviewer and answer together are never allowed.
    if (!expected.equals(stage.stageType()) || !matchesProtocol
            || (reviewer != null && answer != null)
            || ("whole_video_visual_rough_cut_v1".equals(outputPolicy) != (visualModel != null))
            || (visualModel != null && (!ClipIndependentReview.validModel(visualModel) || answer != null || reviewer != null)))
        throw conflict("CLIP_STAGE_UNAVAILABLE", "Clipping stage does not match its frozen policy and protocol");
    if (outputPolicy != null) clip.put("output_policy", outputPolicy);
    if (ClipOutputPolicy.wholeVideo(outputPolicy)) {
        JsonNode frozenSource = ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json")));
        JsonNode hints = frozenSource.path("topic_hints");
        // Whole-video stages need a hint array of at most 48 items; anything else stops the claim.
        if (!hints.isArray() || hints.size() > RoughCutTopics.MAX_TOPICS) throw conflict("CLIP_STAGE_UNAVAILABLE", "Frozen rough-cut topic hints are invalid");
        clip.put("topic_hints", hints);
        verifyTranscriptContext(owner, stage, frozenSource);
        // Only protocol 19 stages receive the screen context, and only after its hash binding is
        // rechecked; other stages must have none stored.
        if (stage.requiredWorkerProtocol() == ClipVisualReview.SCREEN_PROTOCOL) {
            clip.put("screen_context", frozenScreenContext(owner, stage, frozenSource));
        } else if (frozenSource.has("screen_context")) throw ClipScreenSource.invalid();
    }
    if (visualModel != null) clip.put("visual_model_id", visualModel);
    if (reviewer != null) { clip.put("review_mode", "independent_v1"); clip.put("review_model_id", reviewer); }
    else if ("single_montage_v1".equals(outputPolicy)) clip.put("component_candidates_enabled", true);
    if (answer != null) clip.put("answer_source", answer.source());
    clip.put("request_id", stage.ownerId()); clip.put("instruction", owner.get("instruction"));
    clip.put("source_job_id", stage.jobId()); clip.put("source_transcript_key", owner.get("transcript_key"));
    clip.put("source_transcript_hash", owner.get("transcript_hash")); clip.put("duration_ms", ((Number) owner.get("duration_ms")).longValue());
    clip.put("max_text_calls", ((Number) owner.get("max_text_calls")).intValue());
    clip.put("text_model_id", owner.get("text_model_id"));
    // Map.of rejects null values, so the text model and budget columns must be present for a claim
    // to succeed.
    return Map.of("clip_request", clip,
            "text_model", owner.get("text_model_id"),
            "text_fallback_models", TextExecutionPolicy.storedFallbacks(owner.get("text_fallback_models_json")),
            "max_text_calls", owner.get("max_text_calls"), "max_asr_submissions", 0, "visual_provider", "none");
}

/**
 * Verifies a worker's result before it is recorded: the manifest identity, any frozen transcript
 * or screen context, the plan validation, and the model calls a verdict or visual evidence claims.
 * It locks the request row and assumes the caller already holds the analysis lock.
 */
public ArtifactVerifier.VerifiedManifest verifyResult(JobModels.StageRow stage, Map<String, Object> job, String key, String hash) {
    Map<String, Object> owner = lockOwner(stage.ownerId(), stage.jobId());
    ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
    if (ClipOutputPolicy.transcriptContextProtocol(stage.requiredWorkerProtocol()))
        verifyTranscriptContext(owner, stage, ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json"))));
    if (stage.requiredWorkerProtocol() == ClipVisualReview.SCREEN_PROTOCOL)
        ClipScreenSource.verify(jdbc, artifacts, owner, frozenScreenContext(owner, stage,
                ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json")))));
    ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyClipPlanManifest(key, hash, identity);
    // orElseThrow raises NoSuchElementException when the manifest has no clip_plan artifact.
    ArtifactVerifier.VerifiedArtifact plan = manifest.artifacts().stream().filter(a -> a.kind().equals("clip_plan")).findFirst().orElseThrow();
    JsonNode checked = ClipPlanValidator.validate(artifacts.readJsonArtifact(plan, identity), owner, true);
    // A plan claiming a visual comparison is refused when the stage protocol does not support it.
    if (checked.path("provenance").has("visual_comparison") && !ClipVisualReview.supportsComparison(stage.requiredWorkerProtocol()))
        throw ClipPlanValidator.bad("Visual comparison requires its frozen worker protocol");
    // A model-written verdict is never accepted without the same stage's completed reviewer call.
    if (ClipIndependentReview.hasVerdict(checked)) {
        // The call must be a completed TEXT call by the frozen reviewer model in this same stage,
        // with a stored response key and hash.
        if (!Boolean.TRUE.equals(jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM model_call WHERE stage_id=? AND model_id=? AND kind='TEXT' AND status='SUCCEEDED' AND response_key IS NOT NULL AND response_hash IS NOT NULL)",
                Boolean.class, stage.id(), owner.get("review_model_id"))))
            throw ClipPlanValidator.bad("Independent verdict requires a completed reviewer call");
    }
    // A visual rough cut must publish frames that pass verification.
    if ("whole_video_visual_rough_cut_v1".equals(owner.get("output_policy")))
        verifyVisualFrames(owner, job, checked, manifest, identity);
    return manifest;
}

// Serve only frames that pass manifest and frame verification.
public byte[] visualFrame(String id, String frameId) {
    if (frameId == null || !frameId.matches("f000[1-4]")) throw missing("CLIP_VISUAL_FRAME_NOT_FOUND");
    return tx.execute(status -> {
        Map<String, Object> owner = lockPublicOwner(uuid(id));
        if (!"whole_video_visual_rough_cut_v1".equals(owner.get("output_policy")) || !"PLAN_READY".equals(owner.get("status")))
            throw missing("CLIP_VISUAL_FRAME_NOT_FOUND");
        byte[] bytes = readPublishedVisualFrames(owner, automaticPlan(owner)).get(frameId);
        if (bytes == null) throw missing("CLIP_VISUAL_FRAME_NOT_FOUND");
        return bytes;
    });
}

/**
 * Re-verifies the succeeded visual stage manifest and requires its clip_plan artifact to equal the
 * automatic plan before frames are read; more or fewer than one such stage reads as not found.
 */
private Map<String, byte[]> readPublishedVisualFrames(Map<String, Object> owner, JsonNode automatic) {
    Map<String, Object> job = jdbc.queryForMap("SELECT id,video_id,generation FROM analysis_job WHERE id=?", owner.get("job_id"));
    List<Map<String, Object>> stages = jdbc.queryForList("SELECT * FROM job_stage WHERE owner_type='CLIP_REQUEST' AND owner_id=? AND stage_type=? AND status='SUCCEEDED'",
            owner.get("id"), "VISUAL_ROUGH_CUT");
    if (stages.size() != 1) throw missing("CLIP_VISUAL_FRAME_NOT_FOUND");
    Map<String, Object> stage = stages.getFirst(); var identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
    var manifest = artifacts.verifyClipPlanManifest(String.valueOf(stage.get("manifest_key")), String.valueOf(stage.get("manifest_hash")), identity);
    var ref = manifest.artifacts().stream().filter(file -> file.kind().equals("clip_plan")).findFirst().orElseThrow();
    if (!automatic.equals(artifacts.readJsonArtifact(ref, identity))) throw conflict("CLIP_PLAN_SOURCE_INVALID", "Automatic plan does not match its fenced manifest");
    return verifyVisualFrames(owner, job, automatic, manifest, identity);
}

// Verifies the published visual frames once; any failure becomes an invalid manual review.
private Consumer<JsonNode> visualProof(Map<String, Object> owner) {
    return new Consumer<>() {
        private boolean verified;
        @Override public void accept(JsonNode automatic) {
            if (verified) return;
            try { readPublishedVisualFrames(owner, automatic); } catch (JobException | NoSuchElementException invalid) {
                throw ClipManualReview.invalid();
            }
            verified = true;
        }
    };
}

/**
 * With no frames in the plan, neither the model call nor the media source is checked and media
 * stays null. With frames, a completed clip-vision call by the frozen visual model in this stage
 * is required, and media info comes from the analysis MEDIA stage manifest.
 */
private Map<String, byte[]> verifyVisualFrames(Map<String, Object> owner, Map<String, Object> job, JsonNode plan,
        ArtifactVerifier.VerifiedManifest manifest, ArtifactVerifier.ManifestIdentity identity) {
    JsonNode frames = ClipVisualReview.frames(plan);
    JsonNode media = null;
    if (!frames.isEmpty()) {
        // Frames count as evidence only after a completed call to the configured visual model.
        if (!Boolean.TRUE.equals(jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM model_call WHERE stage_id=? AND model_id=? AND kind='TEXT' AND operation_key LIKE 'clip-vision-%' AND status='SUCCEEDED' AND response_key IS NOT NULL AND response_hash IS NOT NULL)",
                Boolean.class, identity.stageId(), owner.get("visual_model_id"))))
            throw ClipPlanValidator.bad("Published visual evidence requires a completed visual model call");
        // Read without FOR UPDATE, unlike the ASR and TIMELINE reads in source().
        Map<String, Object> completed = completedStage(identity.jobId(), "MEDIA", false);
        var sourceIdentity = identity(completed, job, identity.sourceHash());
        var sourceManifest = artifacts.verifyMediaManifest(String.valueOf(completed.get("manifest_key")),
                String.valueOf(completed.get("manifest_hash")), sourceIdentity, ((Number) completed.get("required_worker_protocol")).intValue());
        var ref = sourceManifest.artifacts().stream().filter(file -> file.kind().equals("media_info")).findFirst().orElseThrow();
        media = artifacts.readJsonArtifact(ref, sourceIdentity);
    }
    return ClipVisualReview.verifiedFrames(artifacts, manifest, identity, plan, media, frames);
}

/**
 * Validates the verified plan again and stores it as revision 0, the automatic plan that every
 * later revision is compared against.
 */
public void recordSuccess(JobModels.StageRow stage, Map<String, Object> job, ArtifactVerifier.VerifiedManifest manifest) {
    Map<String, Object> owner = lockOwner(stage.ownerId(), stage.jobId());
    ArtifactVerifier.ManifestIdentity identity = identity(stage, job, String.valueOf(owner.get("source_hash")));
    ArtifactVerifier.VerifiedArtifact file = manifest.artifacts().stream().filter(a -> a.kind().equals("clip_plan")).findFirst().orElseThrow();
    JsonNode plan = ClipPlanValidator.validate(artifacts.readJsonArtifact(file, identity), owner, true);
    String serialized = canonicalJson(plan);
    jdbc.update("INSERT INTO clip_plan_revision (request_id,revision,plan_hash,plan_json) VALUES (?,0,?,?)", stage.ownerId(), sha(serialized), serialized);
}

/**
 * Passes a null manual hash, so it succeeds only for revisions that carry no manual review.
 */
public JsonNode confirmedCandidate(Map<String, Object> owner, long rev, String expected, boolean confirmed) { return deliverySelection(owner, rev, expected, null, confirmed).plan(); }
/**
 * The compact constructor copies outputs into an unmodifiable list, which also rejects null
 * elements.
 */
public record DeliverySelection(JsonNode plan, JsonNode review, List<JsonNode> outputs) { public DeliverySelection { outputs = List.copyOf(outputs); } }

// Reviewed selections use the frozen utterances; others re-verify the source first.
public JsonNode timelineUtterances(Map<String, Object> request, DeliverySelection selection) {
    if (selection.review() != null)
        return ClipPlanValidator.JSON.readTree(String.valueOf(request.get("source_json"))).path("utterances");
    try { return manual.verifySource(request); } catch (JobException invalid) {
        throw conflict("CLIP_SOURCE_INVALID", "Timeline evidence failed source verification");
    }
}

public DeliverySelection deliverySelection(Map<String, Object> owner, long revision, String planHash,
        String manualHash, boolean confirmed) {
    return deliverySelection(owner, revision, planHash, manualHash, confirmed, visualProof(owner));
}

/**
 * Loads and hash-checks the revision, rebuilds its stored review, and requires the caller's manual
 * hash to match exactly. With confirmed set, a matching confirmation row must also exist. The
 * selection holds enabled outputs plus any output named by the review.
 */
private DeliverySelection deliverySelection(Map<String, Object> owner, long revision, String planHash,
        String manualHash, boolean confirmed, Consumer<JsonNode> verifyVisual) {
    owner = withStageProtocol(owner);
    Map<String, Object> row = planRow(owner, revision); JsonNode automatic = automaticPlan(owner);
    JsonNode plan = checkedPlan(owner, row, planHash, automatic);
    JsonNode review = manual.stored(owner, row, plan, automatic, verifyVisual);
    String actual = review == null ? null : review.path("review_hash").asText();
    // Objects.equals lets a null caller hash match only a revision without review, and a non-null
    // hash match only that revision's exact review hash.
    if (!Objects.equals(actual, manualHash)) throw conflict("CLIP_MANUAL_REVIEW_MISMATCH", "Supply this revision's exact manual review hash");
    if (confirmed) {
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT plan_hash,manual_review_hash FROM clip_plan_confirmation WHERE request_id=? AND revision=?", owner.get("id"), revision);
        if (rows.size() != 1 || !planHash.equals(rows.getFirst().get("plan_hash")) || !Objects.equals(actual, rows.getFirst().get("manual_review_hash")))
            throw conflict("EXPORT_REQUIRES_CONFIRMATION", "Confirm this exact plan and manual review first");
    }
    // Outputs listed by the human review are selected even when their enabled flag is false.
    Set<String> human = new HashSet<>();
    if (review != null) review.path("outputs").forEach(value -> human.add(value.path("output_id").asText()));
    List<JsonNode> selected = new ArrayList<>();
    for (JsonNode output : plan.path("outputs"))
        if (output.path("enabled").asBoolean() || human.contains(output.path("output_id").asText())) selected.add(output);
    return new DeliverySelection(plan, review, selected);
}

/**
 * Returns null when the field is absent, which deliverySelection treats as a claim that the
 * revision has no manual review.
 */
public static String manualHash(JsonNode input) {
    return input.has("manual_review_hash") ? ClipPlanValidator.hash(ClipPlanValidator.text(input, "manual_review_hash", 64)) : null;
}

/**
 * Exactly one row must exist for the request and revision.
 */
private Map<String, Object> planRow(Map<String, Object> owner, long revision) {
    List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM clip_plan_revision WHERE request_id=? AND revision=?", owner.get("id"), revision);
    if (rows.size() != 1) throw missing("CLIP_PLAN_REVISION_NOT_FOUND"); return rows.getFirst();
}

/**
 * Two checks: the stored column must equal the expected hash, and the digest recomputed from the
 * stored JSON must equal it too, so a row whose JSON was altered is caught even when its column
 * still matches.
 */
private JsonNode checkedPlan(Map<String, Object> owner, Map<String, Object> row, String expected, JsonNode automatic) {
    if (!expected.equals(row.get("plan_hash"))) throw conflict("CLIP_PLAN_HASH_CONFLICT", "Plan hash does not match this revision");
    JsonNode plan = ClipPlanValidator.JSON.readTree(String.valueOf(row.get("plan_json")));
    if (!ClipManualReview.digest(plan).equals(expected))
        throw conflict("CLIP_PLAN_SOURCE_INVALID", "Saved plan failed its canonical hash");
    return ClipPlanValidator.validateReview(plan, owner, automatic);
}

/**
 * Uses the revision's own stored hash as expected, so only the recomputed digest and validation
 * can fail here.
 */
private JsonNode manualAt(Map<String, Object> owner, long revision, Consumer<JsonNode> verifyVisual) {
    Map<String, Object> row = planRow(owner, revision); JsonNode automatic = automaticPlan(owner);
    JsonNode plan = checkedPlan(owner, row, String.valueOf(row.get("plan_hash")), automatic);
    return manual.stored(owner, row, plan, automatic, verifyVisual);
}

/**
 * Lists confirmed revisions that still hold. A confirmation without any review data counts only if
 * no manual review row exists for that revision. A reviewed confirmation counts only when its hash
 * matches the revision's review marker and the rebuilt review has that hash; a JobException while
 * rebuilding just leaves that revision out.
 */
private List<Long> effectiveConfirmations(Map<String, Object> owner, Consumer<JsonNode> verifyVisual) {
    List<Long> result = new ArrayList<>();
    for (Map<String, Object> row : jdbc.queryForList("SELECT c.revision,c.plan_hash,c.manual_review_hash,r.manual_review_id,r.manual_review_hash AS marker_hash FROM clip_plan_confirmation c JOIN clip_plan_revision r ON r.request_id=c.request_id AND r.revision=c.revision AND r.plan_hash=c.plan_hash WHERE c.request_id=? ORDER BY c.revision", owner.get("id"))) {
        if (row.get("manual_review_id") == null && row.get("marker_hash") == null && row.get("manual_review_hash") == null) {
            if (jdbc.queryForObject("SELECT COUNT(*) FROM clip_plan_manual_review WHERE request_id=? AND revision=?", Integer.class, owner.get("id"), row.get("revision")) == 0)
                result.add(((Number) row.get("revision")).longValue());
            continue;
        }
        if (Objects.equals(row.get("marker_hash"), row.get("manual_review_hash"))) {
            try { JsonNode review = manualAt(owner, ((Number) row.get("revision")).longValue(), verifyVisual);
                if (review != null && review.path("review_hash").asText().equals(row.get("manual_review_hash"))) result.add(((Number) row.get("revision")).longValue());
            } catch (JobException ignored) {}
        }
    }
    return result;
}

/**
 * Revision 0 must exist once, match its canonical hash and pass validation with the frozen
 * protocol attached; any runtime failure becomes CLIP_PLAN_SOURCE_INVALID.
 */
private JsonNode automaticPlan(Map<String, Object> owner) {
    List<Map<String, Object>> rows = jdbc.queryForList("SELECT plan_hash,plan_json FROM clip_plan_revision WHERE request_id=? AND revision=0", owner.get("id"));
    if (rows.size() != 1) throw conflict("CLIP_PLAN_SOURCE_INVALID", "The original automatic plan is unavailable");
    try { Map<String, Object> row = rows.getFirst(); JsonNode plan = ClipPlanValidator.JSON.readTree(String.valueOf(row.get("plan_json")));
        if (!sha(canonicalJson(plan)).equals(row.get("plan_hash"))) throw new IllegalArgumentException("Automatic plan hash mismatch");
        ClipPlanValidator.validate(plan, withStageProtocol(owner), true); return plan;
    } catch (RuntimeException invalid) { throw conflict("CLIP_PLAN_SOURCE_INVALID", "The original automatic plan failed validation"); }
}

/**
 * Reads a revision's plan JSON without the hash and validation checks that checkedPlan applies.
 */
private JsonNode revision(Map<String, Object> owner, long rev) {
    List<String> rows = jdbc.queryForList("SELECT plan_json FROM clip_plan_revision WHERE request_id=? AND revision=?", String.class, owner.get("id"), rev);
    if (rows.isEmpty()) throw missing("CLIP_PLAN_REVISION_NOT_FOUND");
    return ClipPlanValidator.JSON.readTree(rows.getFirst());
}

private ClipRequestModels.Snapshot snapshot(Map<String, Object> owner) {
    return snapshot(owner, visualProof(owner));
}

/**
 * Writes the frozen protocol keys straight into the given owner map, so the caller's map carries
 * them afterwards. Builds the public view from the single stage, the latest revision and its
 * review, and the confirmations that still hold.
 */
private ClipRequestModels.Snapshot snapshot(Map<String, Object> owner, Consumer<JsonNode> verifyVisual) {
    AnswerClipSource.Frozen answer = AnswerClipSource.stored(owner);
    String id = String.valueOf(owner.get("id")); long rev = ((Number) owner.get("latest_revision")).longValue();
    List<Map<String, Object>> stages = jdbc.queryForList("SELECT * FROM job_stage WHERE owner_type='CLIP_REQUEST' AND owner_id=?", id);
    if (stages.size() != 1) throw conflict("CLIP_STAGE_UNAVAILABLE", "Clipping stage is unavailable");
    Map<String, Object> s = stages.getFirst();
    if ("whole_video_visual_rough_cut_v1".equals(owner.get("output_policy")) && "VISUAL_ROUGH_CUT".equals(s.get("stage_type")))
        owner.put("frozen_visual_protocol", s.get("required_worker_protocol"));
    // A transcript rough cut must run on a SEGMENT stage with a transcript rough-cut protocol; the
    // snapshot fails rather than show a mismatched stage.
    if ("whole_video_rough_cut_v1".equals(owner.get("output_policy"))) {
        // A transcript rough cut must run on a SEGMENT stage with a transcript rough-cut protocol.
        if (!"SEGMENT".equals(s.get("stage_type")) || !ClipOutputPolicy.transcriptRoughCutProtocol(((Number) s.get("required_worker_protocol")).intValue()))
            throw conflict("CLIP_STAGE_UNAVAILABLE", "Transcript rough-cut stage does not match its frozen protocol");
        owner.put("frozen_transcript_rough_cut_protocol", s.get("required_worker_protocol"));
    }
    List<Map<String, Object>> planRows = jdbc.queryForList("SELECT * FROM clip_plan_revision WHERE request_id=? AND revision=?", id, rev);
    JsonNode plan = planRows.isEmpty() ? null : ClipPlanValidator.JSON.readTree(String.valueOf(planRows.getFirst().get("plan_json")));
    // A revision without a manual review id is checked against itself as baseline; reviewed
    // revisions are checked against the validated automatic plan.
    JsonNode review = planRows.isEmpty() ? null : manual.stored(owner, planRows.getFirst(), plan, planRows.getFirst().get("manual_review_id") == null ? plan : automaticPlan(owner), verifyVisual);
    ClipRequestModels.Stage stage = new ClipRequestModels.Stage(String.valueOf(s.get("id")), String.valueOf(s.get("stage_type")), String.valueOf(s.get("status")), ((Number) s.get("attempt")).intValue(), (String) s.get("error_code"), StageDiagnostics.read((String) s.get("diagnostic_json"), (String) s.get("error_code"), ((Number) s.get("attempt")).intValue()), TextExecutionPolicy.readProgress(s.get("text_progress_json")));
    // Review mode shows independent_v1 only when a reviewer was frozen, and the output policy is
    // shown only for whole-video policies.
    return new ClipRequestModels.Snapshot(id, String.valueOf(owner.get("job_id")), String.valueOf(owner.get("video_id")), String.valueOf(owner.get("instruction")), String.valueOf(owner.get("status")), ((Number) owner.get("state_version")).longValue(), instant(owner.get("created_at")), instant(owner.get("updated_at")), new ClipRequestModels.Budget(((Number) owner.get("max_text_calls")).intValue(), ((Number) owner.get("text_calls_reserved")).intValue()), stage, new ClipRequestModels.Source(String.valueOf(owner.get("source_hash")), String.valueOf(owner.get("transcript_hash")), ((Number) owner.get("duration_ms")).longValue()), rev, planRows.isEmpty() ? null : String.valueOf(planRows.getFirst().get("plan_hash")), effectiveConfirmations(owner, verifyVisual), plan, ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json"))).path("utterances"), (String) owner.get("resumed_from_request_id"), answer == null ? null : answer.source(), review, owner.get("review_model_id") == null ? null : "independent_v1", ClipOutputPolicy.wholeVideo(owner.get("output_policy")) ? (String) owner.get("output_policy") : null);
}

/**
 * Requires a REVIEW_READY analysis in topics mode, then loads the transcript from the ASR stage
 * and the result from the TIMELINE stage, both verified against the video content hash, and
 * requires their utterances to agree.
 */
private FrozenSource source(Map<String, Object> job, boolean wholeVideo) {
    if (!"REVIEW_READY".equals(job.get("status")) || !"topics".equals(ClipPlanValidator.JSON.readTree(String.valueOf(job.get("config_json"))).path("analysis_mode").asText()))
        throw conflict("CLIP_SOURCE_NOT_READY", "A completed topic analysis is required");
    String parent = String.valueOf(job.get("id")); String video = String.valueOf(job.get("video_id"));
    String hash = jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?", String.class, video);
    // Both source stages are locked and must be the single succeeded ANALYSIS stage of their type.
    Map<String, Object> asr = completedStage(parent, "ASR"); Map<String, Object> timeline = completedStage(parent, "TIMELINE");
    ArtifactVerifier.ManifestIdentity asrIdentity = identity(asr, job, hash);
    ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyManifest(String.valueOf(asr.get("manifest_key")), String.valueOf(asr.get("manifest_hash")), asrIdentity);
    ArtifactVerifier.VerifiedArtifact transcript = manifest.artifacts().stream().filter(a -> a.kind().equals("transcript")).findFirst().orElseThrow();
    JsonNode utterances = artifacts.readJsonArtifact(transcript, asrIdentity);
    ArtifactVerifier.ManifestIdentity timelineIdentity = identity(timeline, job, hash);
    JsonNode result = artifacts.readAnalysisResult(String.valueOf(timeline.get("manifest_key")), String.valueOf(timeline.get("manifest_hash")), timelineIdentity);
    long duration = ClipPlanValidator.number(result, "duration_ms");
    // Duration must be positive and the transcript a non-empty array of at most 100000 utterances
    // equal to the analysis result's utterances.
    if (duration <= 0 || !utterances.isArray() || utterances.isEmpty() || utterances.size() > 100_000 || !utterances.equals(result.path("utterances")))
        throw conflict("CLIP_SOURCE_INVALID", "Frozen ASR and analysis must match");
    Set<String> ids = new HashSet<>(); long previous = 0;
    // Each utterance needs a unique id, a start no earlier than the previous end, an end after its
    // start, and an end within the duration. For example [0,500] then [400,900] fails because 400
    // is before 500.
    for (JsonNode row : utterances) { String uid = ClipPlanValidator.id(row, "utterance_id"); long start=ClipPlanValidator.number(row,"start_ms"), end=ClipPlanValidator.number(row,"end_ms"); ClipPlanValidator.text(row,"text",100_000); if (!ids.add(uid) || start < previous || end <= start || end > duration) throw conflict("CLIP_SOURCE_INVALID", "Invalid source ASR chronology"); previous=end; }
    // A non-blank preferred model replaces the job's text_model; either way it must start with a
    // letter or digit and be at most 128 characters.
    String model = ClipPlanValidator.JSON.readTree(String.valueOf(job.get("config_json"))).path("text_model").asText(); if (!preferredTextModel.isBlank()) model = preferredTextModel;
    if (!model.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) throw bad("INVALID_CLIP_REQUEST", "Invalid configured text model");
    // Topic hints are frozen only for whole-video policies, from the verified result and
    // utterances of this job's generation.
    return new FrozenSource(video, hash, transcript.key(), transcript.sha256(), duration, utterances, model,
            wholeVideo ? RoughCutTopics.freeze(result, utterances, parent, video, ((Number) job.get("generation")).intValue()) : null);
}

private Map<String, Object> completedStage(String parent, String type) { return completedStage(parent, type, true); }
/**
 * Exactly one succeeded ANALYSIS stage of the type must exist; lock false skips FOR UPDATE.
 */
private Map<String, Object> completedStage(String parent, String type, boolean lock) {
    List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type=? AND status='SUCCEEDED'" + (lock ? " FOR UPDATE" : ""), parent, type);
    if (rows.size() != 1) throw conflict("CLIP_SOURCE_UNAVAILABLE", "Completed source artifacts are required"); return rows.getFirst();
}
/**
 * Builds a manifest identity from a raw stage row; the run_token is stringified, so a null token
 * becomes the text null.
 */
private ArtifactVerifier.ManifestIdentity identity(Map<String, Object> stage, Map<String, Object> job, String hash) {
    return new ArtifactVerifier.ManifestIdentity(String.valueOf(job.get("id")), String.valueOf(job.get("video_id")), ((Number) job.get("generation")).intValue(), String.valueOf(stage.get("id")), String.valueOf(stage.get("stage_type")), ((Number) stage.get("attempt")).intValue(), String.valueOf(stage.get("run_token")), hash);
}
private ArtifactVerifier.ManifestIdentity identity(JobModels.StageRow stage, Map<String, Object> job, String hash) {
    return new ArtifactVerifier.ManifestIdentity(stage.jobId(), String.valueOf(job.get("video_id")), ((Number) job.get("generation")).intValue(), stage.id(), stage.stageType(), stage.attempt(), stage.runToken(), hash);
}
/**
 * Locks the analysis row; an unknown id throws JOB_NOT_FOUND.
 */
private Map<String, Object> lockAnalysis(String id) { List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM analysis_job WHERE id=? FOR UPDATE", id); if (rows.isEmpty()) throw missing("JOB_NOT_FOUND"); return rows.getFirst(); }
private static void requireReady(Map<String, Object> owner) { if (!"PLAN_READY".equals(owner.get("status"))) throw conflict("CLIP_PLAN_NOT_READY", "Wait for the clipping proposal"); }
/**
 * Optimistic check: the caller's revision must be the latest, otherwise it must reload.
 */
private static void requireCurrent(Map<String, Object> owner, long rev) { if (((Number) owner.get("latest_revision")).longValue() != rev) throw conflict("CLIP_PLAN_REVISION_CONFLICT", "The clipping plan changed; reload before saving"); }
/**
 * Sorts object keys recursively and keeps array order, so equal content always gives equal text
 * and hash. For example {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
 */
public static String canonicalJson(JsonNode node) { return ClipPlanValidator.JSON.writeValueAsString(canonical(node)); }
private static Object canonical(JsonNode node) {
    if (node.isObject()) { Map<String, Object> result = new TreeMap<>(); for (String key : node.propertyNames()) result.put(key, canonical(node.path(key))); return result; }
    if (node.isArray()) { List<Object> result = new ArrayList<>(); node.forEach(v -> result.add(canonical(v))); return result; }
    if (node.isNull()) return null;
    if (node.isString()) return node.stringValue();
    if (node.isBoolean()) return node.booleanValue();
    if (node.isIntegralNumber()) return node.longValue();
    // Only integral numbers can be canonicalized; a decimal anywhere in the JSON raises
    // INVALID_CLIP_PLAN.
    throw bad("INVALID_CLIP_PLAN", "Unexpected number type");
}
/**
 * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; a missing algorithm is turned
 * into IllegalStateException.
 */
public static String sha(String value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); } }
// Accepts only the canonical lowercase UUID text form.
public static String uuid(String value) { try { String id = UUID.fromString(value).toString(); if (!id.equals(value)) throw new IllegalArgumentException(); return id; } catch (Exception e) { throw bad("INVALID_ARGUMENT", "Expected a UUID"); } }
/**
 * A LocalDateTime column value is read as UTC.
 */
private static Instant instant(Object value) { return value instanceof Timestamp timestamp ? timestamp.toInstant() : ((LocalDateTime) value).toInstant(ZoneOffset.UTC); }
private static JobException bad(String code, String message) { return new JobException(HttpStatus.BAD_REQUEST, code, message); }
private static JobException conflict(String code, String message) { return new JobException(HttpStatus.CONFLICT, code, message); }
/**
 * All not-found errors share one message and differ only by code.
 */
private static JobException missing(String code) { return new JobException(HttpStatus.NOT_FOUND, code, "Requested clipping resource was not found"); }
}
