/*
 * Manages burned-in caption renders made from one clip of a clean export. Create and preview
 * validate the ids and options, check that the export is clean and owns the clip, and then turn
 * the confirmed caption revision and the clip's media probe into a frozen render spec. Create
 * passes that spec to ExportService, which makes the derived export job, and records a
 * caption_render row whose id is that export id. Every read and change goes through lock, which
 * reloads the render inside row locks. Snapshot then checks the frozen spec against that row and
 * its single stage before it reports state, progress, media and allowed actions.
 */
package io.sylero.captions;

import io.sylero.clips.ClipRequestService;
import io.sylero.dispatch.StageWakeups;
import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportService;
import io.sylero.jobs.JobException;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class CaptionRenderService {

    /**
     * One shared mapper serves both directions: it turns the built spec map into a tree and parses
     * the stored progress and media JSON.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private record Options(long revision, String contentHash, String style, String frame) {
    }

    /**
     * Any IllegalArgumentException from the CaptionRenderSpec helpers collapses into one 400
     * error, so the response never says which field failed. The revision upper bound is 2^53-1,
     * the largest integer a double holds exactly.
     */
    private static Options options(JsonNode body) {
        try {
            CaptionRenderSpec.fields(body, java.util.Set.of("caption_revision",
                            "caption_content_hash", "style_preset", "frame_preset"));
            var revision = CaptionRenderSpec.number(body, "caption_revision", 0,
                            CaptionRenderSpec.MAX_SAFE);
            var hash = CaptionRenderSpec.text(body, "caption_content_hash");
            CaptionRenderSpec.hash(hash);
            var style = CaptionRenderSpec.text(body, "style_preset");
            var frame = CaptionRenderSpec.text(body, "frame_preset");
            // A preset that is well formed but not in the allowed sets gets the same invalid-input
            // error as a malformed body.
            if (!CaptionRenderSpec.STYLES.contains(style)
                            || !CaptionRenderSpec.FRAMES.contains(frame)) {
                throw invalid();
            }
            return new Options(revision, hash, style, frame);
        } catch (IllegalArgumentException _) {
            throw invalid();
        }
    }

    /**
     * Pairs the validated spec tree with the snapshot's clip title, which create hands to
     * ExportService beside the spec.
     */
    private record ConfirmedSpec(JsonNode value, String clipTitle) {
    }

    private final StageWakeups wakeups;

    private final JdbcTemplate jdbc;

    private final ExportService exports;

    private final CaptionService captions;

    private final CaptionRenderAssets assets;

    private final TransactionTemplate tx;

    /**
     * Compared against the stage attempt count in both retry and snapshot. With the default of 3,
     * a failed render on attempt 3 can no longer retry.
     */
    private final int maxAttempts;

    public CaptionRenderService(JdbcTemplate jdbc, ExportService exports,
                    CaptionService captions, CaptionRenderAssets assets,
                    PlatformTransactionManager manager, StageWakeups wakeups,
                    @Value("${sylero.jobs.max-attempts:3}") int maxAttempts) {
        this.wakeups = wakeups;
        this.jdbc = jdbc;
        this.exports = exports;
        this.captions = captions;
        this.assets = assets;
        this.maxAttempts = maxAttempts;
        this.tx = new TransactionTemplate(manager);
        // Read committed is enough here because serialization comes from the explicit FOR UPDATE
        // row locks taken in lock and cancel.
        this.tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    /**
     * Rebuilds the render spec from the confirmed caption revision. Every caption-service failure
     * becomes a 409 with a render-specific code, so callers see one vocabulary.
     */
    private ConfirmedSpec confirmedSpec(String sourceExport,
                    String sourceClip, long revision, String contentHash,
                    String style, String frame) {
        CaptionService.VerifiedDelivery delivery;
        try {
            delivery = captions.readConfirmedForDelivery(sourceExport, sourceClip, revision);
        } catch (JobException e) {
            // An unconfirmed revision and captions that were never initialized both ask the user
            // to confirm first.
            if (java.util.Set.of("CAPTION_CONFIRMATION_REQUIRED", "CAPTIONS_NOT_INITIALIZED")
                            .contains(e.getCode()))
                throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_REQUIRES_CONFIRMATION",
                                "Confirm this caption revision before rendering");
            if (e.getCode().equals("CAPTION_REVISION_NOT_FOUND"))
                throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_REVISION_MISMATCH",
                                "The selected caption revision is unavailable");
            // Any other caption-service code is hidden behind a generic source-unavailable
            // conflict.
            throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_SOURCE_UNAVAILABLE",
                            "The confirmed source could not be verified");
        }
        var snapshot = delivery.snapshot();
        // The client must echo the content hash it saw. If the confirmed text changed since then,
        // the request is refused instead of rendering different captions.
        if (!snapshot.contentHash().equals(contentHash))
            throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_REVISION_MISMATCH",
                            "The selected caption revision hash has changed");
        // Any RuntimeException while reading the probe, including a bad cast or a missing node, is
        // reported as unavailable clip metadata.
        JsonNode probe = delivery.mediaInfo(); long duration; int width; int height; boolean hasAudio;
        try {
            // The bounds 2..4096 fit in an int, so the narrowing casts cannot overflow.
            width = (int) CaptionRenderSpec.number(probe, "width", 2, 4096);
            height = (int) CaptionRenderSpec.number(probe, "height", 2, 4096);
            duration = CaptionRenderSpec.number(probe, "duration_ms", 1, CaptionRenderSpec.MAX_SAFE);
            var audio = probe.path("audio_codec");
            // Only AAC audio (or no audio track at all) is accepted
            if (!audio.isNull() && !audio.isMissingNode() && !audio.asText().equals("aac"))
                throw new IllegalArgumentException();
            // By this point a present, non-null codec can only be "aac", so hasAudio simply
            // records whether an audio track exists.
            hasAudio = !audio.isNull() && !audio.isMissingNode();
        } catch (RuntimeException e) {
            throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_SOURCE_UNAVAILABLE",
                            "The clean clip media metadata is unavailable");
        }
        var output = CaptionRenderSpec.outputSize(frame, width, height);
        // A TreeMap keeps the top-level keys sorted, so the resulting tree has a deterministic
        // field order.
        var source = new java.util.TreeMap<String, Object>();
        source.put("schema_version", 1); source.put("profile_version",
                        "caption-burn-v1"); source.put("source_export_id",
                        sourceExport); source.put("source_clip_id", sourceClip);
        source.put("source_snapshot_hash", snapshot.source().snapshotHash());
        source.put("input_media", java.util.Map.of("key", delivery.contentKey(),
                        "sha256", delivery.content().hash(), "size_bytes",
                        delivery.content().sizeBytes(), "duration_ms", duration,
                        "width", width, "height", height, "has_audio", hasAudio));
        source.put("captions", assets.cues(snapshot)); source.put("style_preset", style);
        source.put("frame_preset", frame); source.put("output", java.util.Map.of(
                        "width", output.width(), "height", output.height()));
        source.put("font", assets.font()); source.put("timing_basis",
                        "CLIP_RELATIVE_ASS_CS_FLOOR");
        // Validation runs on the finished tree, so neither preview nor create ever returns or
        // persists a spec that fails CaptionRenderSpec's checks.
        JsonNode spec = JSON.valueToTree(source); CaptionRenderSpec.validate(spec);
        return new ConfirmedSpec(spec, snapshot.clipTitle());
    }

    /**
     * Builds the same spec that create would freeze, but writes nothing. The source check and the
     * caption read share one transaction.
     */
    JsonNode previewSpec(String exportValue, String clipValue, JsonNode body) {
        var sourceExport = id(exportValue); var sourceClip = id(clipValue); var o = options(body);
        return tx.execute(_ -> {
            source(sourceExport, sourceClip);
            return confirmedSpec(sourceExport, sourceClip, o.revision(), o.contentHash(),
                            o.style(), o.frame()).value();
        });
    }

    public CaptionRenderModels.Snapshot create(String exportValue, String clipValue,
                    String key, JsonNode body) {
        var sourceExport = id(exportValue); var sourceClip = id(clipValue); var o = options(body);
        // Idempotency keys are 1 to 128 characters from letters, digits and "_.:-". A null key is
        // rejected before any database work.
        if (key == null || !key.matches("[A-Za-z0-9_.:-]{1,128}")) throw invalid();
        // The hash covers the raw request body. Repeating a key with an identical body replays the
        // earlier render, while the same key with different options is a conflict.
        var requestHash = ClipRequestService.sha(ClipRequestService.canonicalJson(body));
        return tx.execute(_ -> {
            var source = source(sourceExport, sourceClip);
            // Keys are scoped per source clip, so the same key used on another clip creates a
            // separate render.
            var existing = jdbc.queryForList("SELECT id,request_hash FROM caption_render WHERE source_clip_id=? AND idempotency_key=?", sourceClip, key);
            if (!existing.isEmpty()) {
                if (!requestHash.equals(existing.getFirst().get("request_hash")))
                    throw error(HttpStatus.CONFLICT, "IDEMPOTENCY_CONFLICT", "This creation key belongs to different render options");
                // A replay returns the existing render's current snapshot without re-checking
                // caption confirmation.
                return snapshot(lock(String.valueOf(existing.getFirst().get("id"))));
            }
            var confirmed = confirmedSpec(sourceExport, sourceClip, o.revision(),
                            o.contentHash(), o.style(), o.frame());
            var spec = confirmed.value();
            // The hash of the canonical spec is stored so snapshot can later compare it with the
            // caption_render_hash frozen by ExportService.
            var renderHash = ClipRequestService.sha(ClipRequestService.canonicalJson(spec));
            var created = exports.createCaptionRender(String.valueOf(source.get("job_id")),
                            String.valueOf(source.get("video_id")),
                            ((Number) source.get("approved_revision")).longValue(),
                            String.valueOf(source.get("source_hash")),
                            confirmed.clipTitle(), spec,
                            ClipRequestService.sha(sourceClip + "\n" + key));
            // The render row reuses created.exportId as its id. List and lock depend on this when
            // they join caption_render to export_job by id.
            jdbc.update("INSERT INTO caption_render (id,source_export_id,source_clip_id,job_id,derived_clip_id,idempotency_key,request_hash,caption_revision,caption_content_hash,caption_render_hash) VALUES (?,?,?,?,?,?,?,?,?,?)", created.exportId(), sourceExport, sourceClip, source.get("job_id"), created.clipId(), key, requestHash, o.revision(), o.contentHash(), renderHash);
            return snapshot(lock(created.exportId()));
        });
    }

    public CaptionRenderModels.Page list(String exportValue, String clipValue) {
        var e = id(exportValue); var c = id(clipValue);
        return tx.execute(_ -> { source(e, c);
            // Returns the newest 50 renders by export creation time, with id breaking ties. Every
            // row is locked and integrity-checked, so a single corrupt render fails the whole
            // page.
            return new CaptionRenderModels.Page(jdbc.queryForList("SELECT r.id FROM caption_render r JOIN export_job e ON e.id=r.id WHERE r.source_export_id=? AND r.source_clip_id=? ORDER BY e.created_at DESC,r.id DESC LIMIT 50", String.class, e, c).stream().map(id -> snapshot(lock(id))).toList()); });
    }

    public CaptionRenderModels.Snapshot get(String value) {
        var id = id(value); return tx.execute(_ -> snapshot(lock(id)));
    }

    public CaptionRenderModels.Snapshot cancel(String value) {
        var id = id(value); return tx.execute(_ -> {
            // Cancelling an already cancelled render returns its snapshot unchanged, which keeps
            // repeated cancel calls harmless.
            var owner = lock(id); var state = String.valueOf(owner.get("status"));
            if (state.equals("CANCELLED")) return snapshot(owner);
            if (!java.util.Set.of("QUEUED", "RUNNING").contains(state))
                throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_NOT_CANCELLABLE", "Only an active render may be cancelled");
            // Stage rows are locked in id order before the update, so concurrent transactions
            // touching the same stages acquire the locks in one order.
            jdbc.queryForList("SELECT id FROM job_stage WHERE owner_type='EXPORT' AND owner_id=? ORDER BY id FOR UPDATE", id);
            // Only live stages change. Clearing the run token, worker and lease fields detaches
            // any worker that still holds the stage.
            jdbc.update("UPDATE job_stage SET status='CANCELLED',run_token=NULL,worker_id=NULL,worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE owner_type='EXPORT' AND owner_id=? AND status IN ('READY','RUNNING','RETRY_WAIT')", id);
            wakeups.releasedForOwner("EXPORT", id);
            // The state_version bump lets clients tell that the render changed even though other
            // fields stay the same.
            jdbc.update("UPDATE export_job SET status='CANCELLED',state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
            return snapshot(lock(id));
        });
    }

    public CaptionRenderModels.Snapshot retry(String value) {
        var id = id(value); return tx.execute(_ -> {
            // Retry needs both the export owner and its stage in FAILED; either one alone is not
            // enough.
            var owner = lock(id); var stage = stage(id);
            if (!"FAILED".equals(owner.get("status")) || !"FAILED".equals(stage.get("status")))
                throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_NOT_RETRYABLE", "Only a failed render may retry its frozen inputs");
            // Error codes that CaptionRenderSpec marks as needing a new render are refused here,
            // because retry reuses the frozen inputs.
            if (CaptionRenderSpec.requiresNewRender(stage.get("error_code")))
                throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_NOT_RETRYABLE", "Correct and confirm captions, then create a new render");
            if (((Number) stage.get("attempt")).intValue() >= maxAttempts)
                throw error(HttpStatus.CONFLICT, "ATTEMPTS_EXHAUSTED", "Render attempts are exhausted");
            exports.retry(id, String.valueOf(owner.get("derived_clip_id")));
            // Media recorded by an earlier attempt is dropped, so a later success must store fresh
            // media_json.
            jdbc.update("UPDATE caption_render SET media_json=NULL WHERE id=?", id);
            return snapshot(lock(id));
        });
    }

    public ExportModels.Content content(String value) {
        var id = id(value); return tx.execute(_ -> { var owner = lock(id);
            // Content is served only after success, under a download name built from the render
            // id.
            if (!"SUCCEEDED".equals(owner.get("status"))) throw error(HttpStatus.CONFLICT, "EXPORT_CONTENT_NOT_READY", "The captioned video has not completed successfully");
            var file = exports.playback(id, String.valueOf(owner.get("derived_clip_id")));
            return new ExportModels.Content(file.path(), file.sizeBytes(), file.hash(), id + "-captioned.mp4", file.objectKey());
        });
    }

    private Map<String, Object> source(String export, String clip) {
        // The result of exports.get is discarded; the call is made only for its own effect before
        // the raw export row is read.
        exports.get(export); var owner = jdbc.queryForMap("SELECT * FROM export_job WHERE id=?", export);
        // The export must be CLEAN and own exactly one export_clip with the given id. Otherwise
        // the clip is not an original clean source.
        if (!"CLEAN".equals(owner.get("render_mode")) || jdbc.queryForObject("SELECT COUNT(*) FROM export_clip WHERE id=? AND export_id=?", Integer.class, clip, export) != 1)
            throw error(HttpStatus.CONFLICT, "CAPTION_RENDER_SOURCE_UNAVAILABLE", "Select an original clean export clip");
        return owner;
    }

    /**
     * The first caption_render read takes no lock and only finds the job id; an unknown id becomes
     * 404. The analysis job row is then locked, followed by the export owner through
     * ExportService. The caption_render row is re-read last, and putAll lets its columns override
     * owner columns that share a name.
     */
    private Map<String, Object> lock(String id) {
        var references = jdbc.queryForList("SELECT job_id FROM caption_render WHERE id=?", String.class, id);
        if (references.isEmpty()) throw missing();
        jdbc.queryForMap("SELECT id FROM analysis_job WHERE id=? FOR UPDATE", references.getFirst());
        var owner = new java.util.HashMap<String, Object>(exports.lockOwner(id, references.getFirst()));
        owner.putAll(jdbc.queryForMap("SELECT * FROM caption_render WHERE id=?", id));
        return owner;
    }

    private Map<String, Object> stage(String id) {
        // The join requires the stage's shard_key to name an export_clip of this same export.
        // Anything other than exactly one match counts as corruption.
        var rows = jdbc.queryForList("SELECT s.*,c.size_bytes FROM job_stage s JOIN export_clip c ON c.stage_id=s.id AND c.id=s.shard_key WHERE s.owner_type='EXPORT' AND s.owner_id=? AND c.export_id=?", id, id);
        if (rows.size() != 1) throw corrupt(); return rows.getFirst();
    }

    private CaptionRenderModels.Snapshot snapshot(Map<String, Object> owner) {
        // Every identity field in the frozen spec must match the caption_render row, and the stage
        // must belong to the derived clip. Any mismatch is reported as an integrity failure.
        var frozen = exports.captionRenderFrozen(owner); var spec = frozen.path("caption_render");
        var id = String.valueOf(owner.get("id")); var stage = stage(id);
        if (!spec.path("source_export_id").asText().equals(owner.get("source_export_id"))
            || !spec.path("source_clip_id").asText().equals(owner.get("source_clip_id"))
            || spec.path("captions").path("revision").longValue() != ((Number) owner.get("caption_revision")).longValue()
            || !spec.path("captions").path("content_hash").asText().equals(owner.get("caption_content_hash"))
            || !frozen.path("caption_render_hash").asText().equals(owner.get("caption_render_hash"))
            || !stage.get("shard_key").equals(owner.get("derived_clip_id")))
            throw corrupt();
        var state = String.valueOf(owner.get("status"));
        // A status outside the five known states is treated as corruption, not passed through.
        if (!java.util.Set.of("QUEUED", "RUNNING", "SUCCEEDED", "FAILED",
                        "CANCELLED").contains(state)) throw corrupt();
        var requiresNew = CaptionRenderSpec.requiresNewRender(stage.get("error_code"));
        var attempt = ((Number) stage.get("attempt")).intValue();
        var success = state.equals("SUCCEEDED");
        var canCancel = java.util.Set.of("QUEUED", "RUNNING").contains(state);
        // This mirrors retry's checks except the stage-status test, so the flag and the endpoint
        // agree in the usual case.
        var canRetry = state.equals("FAILED") && attempt < maxAttempts && !requiresNew;
        // Reasons are checked in order, and null appears only when retry is allowed. Example:
        // FAILED, attempt 3, max 3, no new-render code gives ATTEMPTS_EXHAUSTED.
        var reason = state.equals("CANCELLED") ? "CANCELLED_REQUIRES_NEW_RENDER"
                : !state.equals("FAILED") ? "NOT_FAILED"
                : requiresNew ? "INPUT_REQUIRES_NEW_RENDER"
                : attempt >= maxAttempts ? "ATTEMPTS_EXHAUSTED" : null;
        var diagnostic = io.sylero.jobs.StageDiagnostics.read(
                        (String) stage.get("diagnostic_json"),
                        (String) stage.get("error_code"), attempt);
        CaptionRenderModels.Progress progress = null;
        CaptionRenderModels.Media media = null; Long bytes = null; String playback = null;
        // Progress is optional. When present, its total must equal the frozen input duration and
        // processed must not exceed it. For example, 12000 of 30000 passes, while 31000 of 30000
        // is corrupt.
        if (stage.get("render_progress_json") != null)
            try {
                var p = JSON.readTree(String.valueOf(stage.get("render_progress_json")));
                CaptionRenderSpec.fields(p, java.util.Set.of("sequence", "phase",
                                "processed_ms", "total_ms", "updated_at"));
                CaptionRenderSpec.number(p, "sequence", 1, CaptionRenderSpec.MAX_SAFE);
                var phase = CaptionRenderSpec.text(p, "phase");
                var processed = CaptionRenderSpec.number(p, "processed_ms", 0, CaptionRenderSpec.MAX_SAFE);
                var total = CaptionRenderSpec.number(p, "total_ms", 1, CaptionRenderSpec.MAX_SAFE);
                if (!java.util.Set.of("PREPARING", "ENCODING", "VALIDATING", "PUBLISHING")
                                .contains(phase) || processed > total || total != spec.path(
                                "input_media").path("duration_ms").longValue()) throw corrupt();
                progress = new CaptionRenderModels.Progress(phase, processed, total,
                                Instant.parse(CaptionRenderSpec.text(p, "updated_at")));
            } catch (RuntimeException _) {
                throw corrupt();
            }
        // A successful render must carry media whose dimensions equal the frozen output size, a
        // SUCCEEDED stage and a recorded size.
        if (success)
            try {
                var m = JSON.readTree(String.valueOf(owner.get("media_json")));
                CaptionRenderSpec.fields(m, java.util.Set.of("duration_ms", "width", "height"));
                var duration = CaptionRenderSpec.number(m, "duration_ms", 1, CaptionRenderSpec.MAX_SAFE);
                var width = (int) CaptionRenderSpec.number(m, "width", 2, 4096);
                var height = (int) CaptionRenderSpec.number(m, "height", 2, 4096);
                if (width != spec.path("output").path("width").intValue()
                    || height != spec.path("output").path("height").intValue()
                    || !"SUCCEEDED".equals(stage.get("status"))
                    || stage.get("size_bytes") == null) throw corrupt();
                media = new CaptionRenderModels.Media(duration, width, height);
                bytes = ((Number) stage.get("size_bytes")).longValue();
                // The playback path is only set on success; the download link is derived from it.
                playback = "/api/caption-renders/" + id + "/content";
            } catch (JobException propagated) {
                throw propagated;
            } catch (RuntimeException _) {
                throw corrupt();
            }
        // The profile and font identifiers are fixed strings here, not values read from the frozen
        // spec.
        return new CaptionRenderModels.Snapshot(
                        id, String.valueOf(owner.get("source_export_id")),
                        String.valueOf(owner.get("source_clip_id")),
                        String.valueOf(owner.get("job_id")),
                        ((Number) owner.get("caption_revision")).longValue(),
                        String.valueOf(owner.get("caption_content_hash")),
                        spec.path("input_media").path("sha256").asText(),
                        spec.path("style_preset").asText(), spec.path("frame_preset").asText(),
                        "caption-burn-v1", "noto-sans-cjk-sc-2.004", state,
                        ((Number) owner.get("state_version")).longValue(), attempt,
                        instant(owner.get("created_at")), instant(owner.get("updated_at")),
                        (String) stage.get("error_code"), diagnostic,
                        new CaptionRenderModels.Actions(canCancel, canRetry, maxAttempts, reason),
                        progress, playback, playback == null ? null : playback +
                        "?download=true", bytes, media);
    }

    /**
     * A LocalDateTime is read as UTC. Any value that is neither a Timestamp nor a LocalDateTime
     * fails the cast.
     */
    private static Instant instant(Object value) {
        return value instanceof Timestamp t ? t.toInstant()
                        : ((java.time.LocalDateTime) value).toInstant(ZoneOffset.UTC);
    }
    /**
     * Ids are normalized through ClipRequestService.uuid, and any parsing failure becomes the
     * standard 400.
     */
    private static String id(String value) {
        try { return ClipRequestService.uuid(value); } catch (RuntimeException _) {
            throw invalid();
        }
    }
    private static JobException invalid() {
        return error(HttpStatus.BAD_REQUEST, "CAPTION_RENDER_INVALID_INPUT", "Invalid caption render input");
    }
    private static JobException missing() {
        return error(HttpStatus.NOT_FOUND, "CAPTION_RENDER_NOT_FOUND", "Caption render was not found");
    }
    /**
     * Integrity failures are 409 conflicts, not server errors.
     */
    private static JobException corrupt() {
        return error(HttpStatus.CONFLICT, "EXPORT_SNAPSHOT_INVALID", "Frozen caption render failed integrity validation");
    }
    private static JobException error(HttpStatus status, String code, String message) {
        return new JobException(status, code, message);
    }
}
