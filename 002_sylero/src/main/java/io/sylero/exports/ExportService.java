/*
 * Freezes a chosen set of clips into a canonical JSON snapshot, hashes it into a fingerprint, and
 * stores one export_job row plus, for each clip, a READY EXPORT_CLIP job_stage and an export_clip
 * row. The clips come from a confirmed analysis or topic review, an intent clip request's delivery
 * selection, a confirmed manual clipping plan, or a caption render. Every read path locks the
 * analysis_job row, then the export_job row, and recomputes the frozen snapshot against current
 * source rows before it returns anything. Worker-facing methods build the identity a clip manifest
 * must match, record results, and roll stage states up into the export status.
 */
package io.sylero.exports;

import io.sylero.captions.CaptionRenderSpec;
import io.sylero.clips.ClipPlanValidator;
import io.sylero.clips.ClipRequestService;
import io.sylero.dispatch.StageWakeups;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;
import io.sylero.jobs.JobModels;
import io.sylero.jobs.StageDiagnostics;
import io.sylero.manualclips.ManualClipPlanService;
import io.sylero.review.ReviewModels;
import io.sylero.review.ReviewService;
import io.sylero.storage.OssObjects;
import io.sylero.topics.TopicModels;
import io.sylero.topics.TopicReviewService;
import io.sylero.transcripts.TranscriptService;
import io.sylero.video.VideoApiException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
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
import tools.jackson.databind.json.JsonMapper;

/**
 * Spring singleton with no mutable fields. All state lives in the export_job, export_clip,
 * job_stage and manual_clip_export_submission tables, so concurrency is handled entirely by the
 * row locks taken inside each transaction.
 */
@Service
public class ExportService {
    /**
     * Clean exports always store this profile. createClipRequest also accepts one other name on
     * input but still persists this value. The verification paths require the stored
     * encoding_profile to equal it, while caption renders store h264-aac-burn-v1 instead.
     */
    public static final String PROFILE="h264-aac-v1";
    /**
     * One default mapper is shared by all paths. create() hashes writeValueAsString of sorted
     * TreeMaps directly, while the intent, manual and caption paths hash
     * ClipRequestService.canonicalJson of the same kind of tree.
     */
    private static final JsonMapper JSON=JsonMapper.builder().build();
    private final StageWakeups wakeups; private final JdbcTemplate jdbc; private final ReviewService reviews;
    private final TopicReviewService topics;
    private final ArtifactVerifier verifier;
    private final OssObjects oss;
    private final ClipRequestService clipRequests; private final ManualClipPlanService manualPlans; private final TranscriptService transcripts;
    /**
     * maxAttempts is read only by retry(). A failed clip whose stage attempt count has reached it
     * can no longer be reset to READY. The property defaults to 3.
     */
    private final TransactionTemplate transaction; private final int maxAttempts;

    public ExportService(JdbcTemplate jdbc, ReviewService reviews,
            TopicReviewService topics, ArtifactVerifier verifier, ClipRequestService clipRequests,
            ManualClipPlanService manualPlans, TranscriptService transcripts,
            PlatformTransactionManager manager, StageWakeups wakeups, OssObjects oss,
            @Value("${sylero.jobs.max-attempts:3}") int maxAttempts) {
        this.wakeups=wakeups; this.oss=oss; this.jdbc=jdbc; this.reviews=reviews;
        this.topics=topics; this.verifier=verifier; this.clipRequests=clipRequests;
        this.manualPlans=manualPlans; this.transcripts=transcripts; this.maxAttempts=maxAttempts;
        // Every operation that uses this template runs at READ_COMMITTED. Ordering comes from
        // explicit SELECT ... FOR UPDATE on analysis_job and then export_job, so a query made
        // after taking a lock sees rows that other transactions committed while this one waited.
        transaction=new TransactionTemplate(manager); transaction.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    /**
     * Creates or reuses a clean export from a confirmed review revision, in either topic or
     * product mode. Validation happens before the transaction. Inside it, the analysis row is
     * locked, the selected segments are frozen, the fingerprint is computed, and either the
     * matching export is returned or new rows are inserted.
     */
    public ExportModels.Snapshot create(ExportModels.CreateRequest request) {
        // The segment list must hold 1..100 non-null ids, and each id is 1..128 characters
        // starting alphanumeric. Duplicates are caught by comparing the HashSet size with the list
        // size. For example, ["a","b","a"] gives a set of 2 against a list of 3 and is rejected
        // with INVALID_EXPORT.
        if (request==null || request.approvedRevision()==null || request.approvedRevision()<0 ||
                request.segmentIds()==null || request.segmentIds().isEmpty() || request.segmentIds().size()>100 ||
                request.segmentIds().stream().anyMatch(id -> id==null || !id.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) ||
                new java.util.HashSet<>(request.segmentIds()).size()!=request.segmentIds().size())
            throw bad("INVALID_EXPORT","Select 1..100 unique segment ids and a nonnegative confirmed revision");
        if (!PROFILE.equals(request.profile())) throw bad("INVALID_EXPORT_PROFILE","The supported encoding profile is "+PROFILE);
        // Normalises the job id to lowercase canonical UUID form so it matches stored ids and is
        // hashed identically into the frozen JSON.
        String jobId=uuid(request.jobId(),"INVALID_JOB_ID");
        return transaction.execute(status -> {
            // The analysis row stays locked until commit, so two concurrent creates for the same
            // job run one after the other. The second then sees the first one's export_job row in
            // the fingerprint lookup below.
            Map<String,Object> job=lockAnalysis(jobId);
            // The review mode comes from config_json.analysis_mode. Only the exact text "topics"
            // selects the topic path; any other value or a missing key uses the product review
            // path.
            boolean topicMode = "topics".equals(JSON.readTree(String.valueOf(job.get("config_json"))).path("analysis_mode").asText());
            var frozenClips = new java.util.ArrayList<Map<String,Object>>();
            if (topicMode) {
                var review = topics.get(jobId, request.approvedRevision());
                if (!"CONFIRMED".equals(review.status())) throw conflict("EXPORT_REQUIRES_CONFIRMATION","Only confirmed topic selections may be exported");
                var selected = new java.util.HashMap<String,TopicModels.Segment>();
                review.segments().forEach(s->selected.put(s.id(),s));
                // Sorting makes the frozen clip list independent of request order. For example,
                // ["s2","s1"] and ["s1","s2"] both freeze s1 then s2, so they yield the same JSON
                // and the same fingerprint.
                for(var segmentId:request.segmentIds().stream().sorted().toList()){
                    // A topic segment needs only to exist in the confirmed revision and be
                    // enabled. Topic clips freeze a title and no product fields.
                    var segment=selected.get(segmentId); if(segment==null||!segment.enabled()) throw bad("INVALID_EXPORT_SEGMENT","Select enabled topics from the confirmed revision");
                    frozenClips.add(new TreeMap<>(Map.of("segment_id",segment.id(),"title",segment.title(),"start_ms",segment.startMs(),"end_ms",segment.endMs())));
                }
            } else {
                var review=reviews.get(jobId, request.approvedRevision());
                if (!"CONFIRMED".equals(review.status())) throw conflict("EXPORT_REQUIRES_CONFIRMATION","Only an explicitly confirmed revision may be exported");
                var products=new java.util.HashMap<String,ReviewModels.Product>(); review.products().forEach(product->products.put(product.id(),product));
                var segments=new java.util.HashMap<String,ReviewModels.Segment>(); review.segments().forEach(segment->segments.put(segment.id(),segment));
                // Freeze the selected segments in sorted order.
                for (String segmentId : request.segmentIds().stream().sorted().toList()) {
                    var segment=segments.get(segmentId);
                    // A product-mode segment must also carry a productId that names a product
                    // present in the same revision, because the product name is frozen from that
                    // map.
                    if(segment==null||!segment.enabled()||segment.productId()==null||!products.containsKey(segment.productId())) throw bad("INVALID_EXPORT_SEGMENT","Every selected segment must be enabled and assigned in the confirmed revision");
                    frozenClips.add(new TreeMap<>(Map.of("segment_id",segment.id(),"product_id",segment.productId(),
                            "product_name",products.get(segment.productId()).name(),
                            "start_ms",segment.startMs(),"end_ms",segment.endMs())));
                }
            }
            // The current content hash of the video asset is frozen. Later checks in
            // verifyVideoPackageFrozen compare it against the asset again, so replacing the asset
            // invalidates this export.
            String sourceHash=jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?",String.class,job.get("video_id"));
            // TreeMap keeps the keys sorted, so the serialised snapshot text, and therefore the
            // fingerprint, depends only on the values. analysis_mode is added only for topic
            // exports, which keeps the frozen bytes of product exports free of that key.
            Map<String,Object> frozen=new TreeMap<>();
            frozen.put("job_id",jobId); frozen.put("video_id",job.get("video_id")); frozen.put("generation",job.get("generation"));
            frozen.put("source_hash",sourceHash);
            frozen.put("approved_revision",request.approvedRevision()); frozen.put("encoding_profile",PROFILE); frozen.put("clips",frozenClips);
            if(topicMode) frozen.put("analysis_mode","topics");
            String frozenJson=JSON.writeValueAsString(frozen); String fingerprint=sha256(frozenJson);
            // Deduplication by fingerprint: the same clips, revision, generation, source hash and
            // profile always map to one export. Because job_id is inside the frozen JSON, a match
            // always belongs to this job, and lockOwner's job filter succeeds.
            var existing=jdbc.queryForList("SELECT id FROM export_job WHERE fingerprint=?",String.class,fingerprint);
            if(!existing.isEmpty()) return snapshot(lockOwner(existing.getFirst(),jobId));
            String exportId=UUID.randomUUID().toString();
            // snapshot_hash and fingerprint receive the same value on this path. Only
            // createCaptionRender stores different values in the two columns.
            jdbc.update("INSERT INTO export_job (id,job_id,video_id,approved_revision,source_hash,snapshot_hash,fingerprint,encoding_profile,frozen_json) VALUES (?,?,?,?,?,?,?,?,?)",
                    exportId,jobId,job.get("video_id"),request.approvedRevision(),sourceHash,fingerprint,fingerprint,PROFILE,frozenJson);
            for(var frozenClip:frozenClips){
                // The clip id doubles as the stage's shard_key. That is how clip() and claimConfig
                // find the export_clip row for a stage.
                String clipId=UUID.randomUUID().toString(),stageId=UUID.randomUUID().toString();
                // inputHash binds the stage to the export fingerprint, this clip's sorted JSON and
                // the clip id. verifyVideoPackageFrozen and the other verifiers recompute exactly
                // this string and reject the stage if it differs.
                String inputHash=sha256(fingerprint+"\n"+JSON.writeValueAsString(new TreeMap<>(frozenClip))+"\n"+clipId);
                // The stage row is inserted before its export_clip row, which carries stage_id.
                jdbc.update("INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash) VALUES (?,?,'EXPORT',?,'EXPORT_CLIP',?,'READY',?)",
                        stageId,jobId,exportId,clipId,inputHash);
                wakeups.ready(stageId);
                jdbc.update("INSERT INTO export_clip (id,export_id,stage_id,segment_id,product_id,product_name,topic_title,start_ms,end_ms) VALUES (?,?,?,?,?,?,?,?,?)",
                        clipId,exportId,stageId,frozenClip.get("segment_id"),frozenClip.get("product_id"),frozenClip.get("product_name"),frozenClip.get("title"),frozenClip.get("start_ms"),frozenClip.get("end_ms"));
            }
            // New or reused, the result goes through snapshot(), so the response reflects the rows
            // exactly as the verifier reads them.
            return snapshot(lockOwner(exportId,jobId));
        });
    }

    /**
     * Lists only plain review and topic exports: rows tied to a clip request or manual plan, and
     * captioned renders, are excluded. Results are newest first, with ties broken by descending id
     * so paging is stable. Each returned export is locked and re-verified, so one corrupt row
     * fails the whole page with 409.
     */
    public ExportModels.Page list(String analysisId,int limit,int offset){
        String jobId=uuid(analysisId,"INVALID_JOB_ID"); if(limit<1||limit>100||offset<0) throw bad("INVALID_PAGINATION","limit must be 1..100 and offset nonnegative");
        return transaction.execute(status->{lockAnalysis(jobId);var ids=jdbc.queryForList("SELECT id FROM export_job WHERE job_id=? AND clip_request_id IS NULL AND manual_clip_plan_id IS NULL AND render_mode='CLEAN' ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?",String.class,jobId,limit,offset);return new ExportModels.Page(ids.stream().map(id->snapshot(lockOwner(id,jobId))).toList(),limit,offset);});
    }

    /**
     * Creates or reuses a clean export from an intent clip request. The request row is locked
     * through ClipRequestService, the delivery selection is recomputed for the given revision,
     * plan hash and optional manual review hash, and each selected output becomes one clip with
     * its source parts.
     */
    public ExportModels.Snapshot createClipRequest(String requestId, JsonNode input) {
        // manual_review_hash is allowed only when present; otherwise the input must contain
        // exactly revision, plan_hash and profile.
        ClipPlanValidator.fields(input, input.has("manual_review_hash")
                ? Set.of("revision", "plan_hash", "profile", "manual_review_hash") : Set.of("revision", "plan_hash", "profile"));
        long revision = ClipPlanValidator.number(input, "revision");
        String planHash = ClipPlanValidator.hash(ClipPlanValidator.text(input, "plan_hash", 64));
        String profile = ClipPlanValidator.text(input, "profile", 40);
        if (!Set.of(PROFILE, "mp4-h264-aac-v1").contains(profile)) throw bad("INVALID_EXPORT_PROFILE","Unsupported encoding profile");
        String id = ClipRequestService.uuid(requestId);
        return transaction.execute(status -> {
            Map<String, Object> request = clipRequests.lockPublicOwner(id);
            String jobId = String.valueOf(request.get("job_id"));
            Map<String, Object> analysis = jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?", jobId);
            // Exports are refused unless the source analysis is REVIEW_READY, checked while the
            // request row is locked.
            if (!"REVIEW_READY".equals(analysis.get("status"))) throw conflict("EXPORT_ANALYSIS_NOT_READY","Source analysis is not ready");
            var selection = clipRequests.deliverySelection(request, revision, planHash, ClipRequestService.manualHash(input), true);
            var frozenClips = deliveryClips(selection);
            // An empty selection is a 409, because a confirmed plan that selects no outputs has
            // nothing to render.
            if (frozenClips.isEmpty()) throw conflict("CLIP_PLAN_EMPTY_SELECTION","Select at least one output");
            Map<String, Object> frozen = deliveryFrozen(request, analysis, revision, planHash, selection, frozenClips);
            // This path hashes canonicalJson output, not writeValueAsString, which matches how
            // verifiedIntentDelivery recomputes the hash later.
            String frozenJson = ClipRequestService.canonicalJson(JSON.valueToTree(frozen));
            String fingerprint = sha256(frozenJson);
            List<String> existing = jdbc.queryForList("SELECT id FROM export_job WHERE fingerprint=?",String.class,fingerprint);
            if (!existing.isEmpty()) return snapshot(lockOwner(existing.getFirst(), jobId));
            String exportId = UUID.randomUUID().toString();
            jdbc.update("INSERT INTO export_job (id,job_id,video_id,approved_revision,source_hash,snapshot_hash,fingerprint,encoding_profile,frozen_json,clip_request_id) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    exportId,jobId,request.get("video_id"),revision,request.get("source_hash"),fingerprint,fingerprint,PROFILE,frozenJson,id);
            for (Map<String, Object> clip : frozenClips) {
                String clipId=UUID.randomUUID().toString(), stageId=UUID.randomUUID().toString();
                // The clip JSON hashed here includes parts, goal_id and duration_ms from
                // deliveryClips, so verifiedIntentDelivery must rebuild the same map for the stage
                // to pass verification.
                String inputHash=sha256(fingerprint+"\n"+ClipRequestService.canonicalJson(JSON.valueToTree(clip))+"\n"+clipId);
                jdbc.update("INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash) VALUES (?,?,'EXPORT',?,'EXPORT_CLIP',?,'READY',?)",stageId,jobId,exportId,clipId,inputHash);
                wakeups.ready(stageId);
                // Intent clips store no product columns; the output title goes into topic_title.
                // Source parts are stored canonically so that they can be compared byte for byte
                // during verification.
                jdbc.update("INSERT INTO export_clip (id,export_id,stage_id,segment_id,product_id,product_name,topic_title,start_ms,end_ms,source_parts_json) VALUES (?,?,?,?,NULL,NULL,?,?,?,?)",
                        clipId,exportId,stageId,clip.get("segment_id"),clip.get("title"),clip.get("start_ms"),clip.get("end_ms"),ClipRequestService.canonicalJson(JSON.valueToTree(clip.get("parts"))));
            }
            return snapshot(lockOwner(exportId, jobId));
        });
    }

    /**
     * Always returns one fixed page of at most 100 clean exports for the request, newest first,
     * each re-verified under lock.
     */
    public ExportModels.Page listClipRequest(String requestId) {
        String id = ClipRequestService.uuid(requestId);
        return transaction.execute(status -> {
            Map<String, Object> request = clipRequests.lockPublicOwner(id);
            String job = String.valueOf(request.get("job_id"));
            return new ExportModels.Page(jdbc.queryForList("SELECT id FROM export_job WHERE clip_request_id=? AND render_mode='CLEAN' ORDER BY created_at DESC,id DESC LIMIT 100",String.class,id).stream().map(value->snapshot(lockOwner(value,job))).toList(),100,0);
        });
    }

    /**
     * Carries the plan id, revision, plan hash and verified source ticket admitted before the
     * transaction. admittedManualSnapshot can then check that the export row matches exactly what
     * was admitted and reuse the ticket instead of verifying the source again.
     */
    private record ManualAdmission(String planId, long revision, String planHash,
            TranscriptService.SourceTicket source) {}

    /**
     * Lets manifest() collect remote object references under the row locks and check OSS object
     * sizes after the transaction has returned.
     */
    private record Inventory(ExportModels.Manifest manifest, List<ExportModels.Content> remote) {}

    /**
     * Thrown inside the transaction callback when a receipt for the key already exists. As a
     * runtime exception it makes TransactionTemplate roll back, and it carries the receipt out so
     * the replay runs outside that transaction.
     */
    private static final class ManualExportReplayed extends RuntimeException {
        private final Map<String, Object> receipt;
        private ManualExportReplayed(Map<String, Object> receipt) {
            this.receipt = Map.copyOf(receipt);
        }
    }

    /**
     * Idempotent creation of a single-clip export from a confirmed manual plan, keyed by a
     * caller-supplied submission key. Flow: validate inputs, return a stored receipt if one
     * exists, verify the transcript source outside the transaction, then, under the analysis lock,
     * recheck for a receipt, freeze the plan, reuse or insert the export, and record a receipt
     * linking key, input and export.
     */
    public ExportModels.Snapshot createManualClip(String value, JsonNode input, String key) {
        String id = manualUuid(value);
        manualExportInput(input);
        manualExportKey(key);
        // Computes the request hash over a fixed prefix, the plan id and the canonical input. For
        // example, "manual-clip-export-v1\n<id>\n<canonical input>\n" gives the value stored as
        // request_hash and compared on every replay.
        String requestHash = manualExportHash(id, input);
        // Fast path: an already committed submission with this key is replayed without touching
        // the source or taking locks.
        Map<String, Object> replay = manualExportReceipt(key);
        if (replay != null) return replayManualExport(replay, id, input, requestHash);

        TranscriptService.SourceTicket authority;
        try {
            authority = manualSourceTicket(id);
        } catch (JobException failure) {
            // A source verification failure may come from a concurrent submission that has already
            // committed. If its receipt now exists, the caller gets that result instead of the
            // error.
            Map<String, Object> committed = manualExportReceipt(key);
            if (committed != null) return replayManualExport(committed, id, input, requestHash);
            throw failure;
        }
        // manualExportInput has already guaranteed revision is 1..9_007_199_254_740_991 and
        // plan_hash is 64 lowercase hex, so these reads cannot fall back to defaults.
        ManualAdmission admission = new ManualAdmission(
                id, input.path("revision").longValue(), input.path("plan_hash").asText(), authority);
        try {
            return transaction.execute(status -> {
                // Lock the analysis job before looking for a receipt committed by a concurrent submission.
                lockAnalysis(authority.source().jobId());
                // A receipt committed between the fast-path check and taking the lock is validated
                // here. If it belongs to a different submission, IDEMPOTENCY_CONFLICT is thrown
                // before any rows are written.
                Map<String, Object> receipt = manualExportReceipt(key);
                if (receipt != null) {
                    validateManualExportReceipt(receipt, id, input, requestHash);
                    throw new ManualExportReplayed(receipt);
                }

                // The confirmed plan is loaded with the ticket verified earlier. Its fields alone
                // determine the frozen snapshot, so the export depends only on what that revision
                // holds.
                JsonNode plan = manualPlans.confirmedLocked(
                        id, input.path("revision").longValue(), input.path("plan_hash").asText(), authority);
                JsonNode frozen = manualFrozen(plan);
                // One hash serves as both snapshot_hash and fingerprint, so an identical plan
                // revision submitted under a different key lands on the same export.
                String frozenJson = ClipRequestService.canonicalJson(frozen), snapshotHash = sha256(frozenJson);
                List<String> existingByFingerprint = jdbc.queryForList(
                        "SELECT id FROM export_job WHERE fingerprint=?", String.class, snapshotHash);
                String exportId;
                if (existingByFingerprint.isEmpty()) {
                    exportId = UUID.randomUUID().toString();
                    JsonNode source = plan.path("source");
                    jdbc.update("INSERT INTO export_job (id,job_id,video_id,approved_revision,source_hash," +
                            "snapshot_hash,fingerprint,encoding_profile,frozen_json,manual_clip_plan_id) VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?)", exportId, source.path("job_id").asText(),
                            source.path("video_id").asText(), plan.path("revision").longValue(),
                            source.path("source_video_sha256").asText(), snapshotHash, snapshotHash,
                            PROFILE, frozenJson, id);

                    // A manual export always has exactly one clip.
                    String clipId = UUID.randomUUID().toString(), stageId = UUID.randomUUID().toString();
                    // manualFrozen always builds a one-element clips list, so index 0 is the only
                    // clip.
                    JsonNode clip = frozen.path("clips").get(0);
                    String inputHash = sha256(snapshotHash + "\n" + ClipRequestService.canonicalJson(clip) +
                            "\n" + clipId);
                    jdbc.update("INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key," +
                            "status,input_hash) VALUES (?,?,'EXPORT',?," +
                            "'EXPORT_CLIP',?,'READY',?)", stageId, source.path("job_id").asText(),
                            exportId, clipId, inputHash);
                    wakeups.ready(stageId);
                    jdbc.update("INSERT INTO export_clip (id,export_id,stage_id,segment_id,product_id," +
                            "product_name,topic_title,start_ms,end_ms) VALUES " +
                            "(?,?,?,?,NULL,NULL,?,?,?)", clipId, exportId, stageId,
                            clip.path("segment_id").asText(), clip.path("title").asText(),
                            clip.path("start_ms").longValue(), clip.path("end_ms").longValue());
                } else {
                    // Reuses the matching export. A new receipt is still written below, so several
                    // keys may point at one export_id.
                    exportId = existingByFingerprint.getFirst();
                }
                // The export row is locked and checked against the admission before the receipt is
                // written, so a receipt is never committed for an export that fails verification.
                Map<String, Object> owner = lockOwner(exportId, authority.source().jobId());
                ExportModels.Snapshot result = admittedManualSnapshot(owner, admission);
                // The receipt is written last. If another submission inserted the same key first,
                // the DuplicateKeyException rolls back the whole transaction, including any export
                // rows created above.
                jdbc.update("INSERT INTO manual_clip_export_submission (idempotency_key,plan_id," +
                        "request_hash,input_json,export_id) VALUES (?,?,?,?,?)",
                        key, id, requestHash, ClipRequestService.canonicalJson(input), exportId);
                return result;
            });
        } catch (ManualExportReplayed replayed) {
            return replayManualExport(replayed.receipt, id, input, requestHash);
        } catch (DuplicateKeyException concurrentIdenticalReplay) {
            Map<String, Object> receipt = manualExportReceipt(key);
            if (receipt == null) throw conflict("IDEMPOTENCY_CONFLICT",
                    "Manual export submission collided with another immutable operation");
            return replayManualExport(receipt, id, input, requestHash);
        }
    }

    /**
     * Page size is 1..50 and offset is 0..9_007_199_254_740_991. manualOwner returns 404 for an
     * unknown plan before any lock is taken. The analysis row is then locked so that each listed
     * export can be locked and verified.
     */
    public ExportModels.ManualPage listManualClip(String value, int limit, long offset){
        String id=manualUuid(value); if(limit<1||limit>50||offset<0||offset>9_007_199_254_740_991L) throw manualInvalid();
        var owner=manualOwner(id); String job=String.valueOf(owner.get("job_id"));
        return transaction.execute(status->{lockAnalysis(job);var ids=jdbc.queryForList("SELECT id FROM export_job WHERE manual_clip_plan_id=? AND render_mode='CLEAN' ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?",String.class,id,limit,offset);return new ExportModels.ManualPage(ids.stream().map(export->snapshot(lockOwner(export,job))).toList(),limit,offset);});
    }

    /**
     * Looks up a past submission by key. A receipt recorded under a different plan id is reported
     * as not found, the same as a missing one. The request hash is recomputed from the stored
     * input, so the replay checks the receipt against itself and then returns the current export
     * snapshot.
     */
    public ExportModels.Snapshot manualClipExportSubmission(String value, String key) {
        String id = manualUuid(value);
        manualExportKey(key);
        manualOwner(id);
        Map<String, Object> receipt = manualExportReceipt(key);
        if (receipt == null || !id.equals(receipt.get("plan_id"))) {
            throw missing("MANUAL_CLIP_EXPORT_SUBMISSION_NOT_FOUND", "The exact manual export submission was not found");
        }
        JsonNode input;
        try {
            input = JSON.readTree(String.valueOf(receipt.get("input_json")));
            manualExportInput(input);
        } catch (RuntimeException failure) {
            // Any parse or shape failure of the stored input, including a JobException from
            // manualExportInput, is reported as a corrupted receipt with 409, not as the client's
            // 400.
            throw manualSubmissionInvalid();
        }
        return replayManualExport(receipt, id, input, manualExportHash(id, input));
    }

    /**
     * Exactly one plan row is required; zero rows give MANUAL_CLIP_NOT_FOUND.
     */
    private Map<String,Object> manualOwner(String id){
        var rows=jdbc.queryForList("SELECT id,job_id,source_fingerprint FROM manual_clip_plan WHERE id=?",id);
        if(rows.size()!=1)throw missing("MANUAL_CLIP_NOT_FOUND","Manual clipping plan was not found");return rows.getFirst();
    }

    /**
     * Maps transcript verification failures to manual-clip codes. TRANSCRIPT_SOURCE_CHANGED
     * becomes MANUAL_CLIP_SOURCE_CHANGED and every other JobException code becomes
     * MANUAL_CLIP_SOURCE_INVALID, both as 409.
     */
    private TranscriptService.SourceTicket manualSourceTicket(String id) {
        Map<String, Object> plan = manualOwner(id);
        try {
            return transcripts.verifySource(String.valueOf(plan.get("job_id")),
                    String.valueOf(plan.get("source_fingerprint")));
        } catch (JobException failure) {
            throw conflict(failure.getCode().equals("TRANSCRIPT_SOURCE_CHANGED")
                    ? "MANUAL_CLIP_SOURCE_CHANGED" : "MANUAL_CLIP_SOURCE_INVALID",
                    "The immutable manual source could not be verified");
        }
    }

    /**
     * Plain unlocked read, returning null when the key has never been used.
     */
    private Map<String,Object> manualExportReceipt(String key){
        var rows=jdbc.queryForList("SELECT * FROM manual_clip_export_submission WHERE idempotency_key=?",key);
        return rows.isEmpty()?null:rows.getFirst();
    }

    /**
     * Validates the receipt binding, then calls get(), which opens its own transaction and runs
     * the full snapshot verification on the export.
     */
    private ExportModels.Snapshot replayManualExport(
            Map<String,Object> receipt,String id,JsonNode input,String hash){
        validateManualExportReceipt(receipt,id,input,hash);
        return get(String.valueOf(receipt.get("export_id")));
    }

    /**
     * Works in three layers. First, the stored input must still pass the same shape rules and
     * reproduce its stored request_hash; otherwise the receipt counts as corrupted (409
     * MANUAL_CLIP_SUBMISSION_INVALID). Second, it must equal the current call's plan, hash and
     * input; otherwise IDEMPOTENCY_CONFLICT. Third, the export it names must still carry the same
     * plan id, revision and plan_hash.
     */
    private void validateManualExportReceipt(Map<String,Object> receipt,String id,JsonNode input,String hash){
        JsonNode stored;
        try {
            stored=JSON.readTree(String.valueOf(receipt.get("input_json")));
            manualExportInput(stored);
            if(!manualExportHash(String.valueOf(receipt.get("plan_id")),stored).equals(receipt.get("request_hash"))){
                throw manualSubmissionInvalid();
            }
        } catch (RuntimeException corrupted) {
            throw manualSubmissionInvalid();
        }
        // For example, reusing a key stored with revision 2 for a request with revision 3 changes
        // the request hash and yields IDEMPOTENCY_CONFLICT, while resending revision 2 replays the
        // stored export.
        if(!id.equals(receipt.get("plan_id"))||!hash.equals(receipt.get("request_hash"))||!ClipRequestService.canonicalJson(stored).equals(ClipRequestService.canonicalJson(input)))
            throw conflict("IDEMPOTENCY_CONFLICT","Key belongs to a different manual export submission");
        // The export row is read without a lock; only its plan id, approved revision and frozen
        // plan_hash are compared with the stored input.
        var exportRows=jdbc.queryForList(
                "SELECT manual_clip_plan_id,approved_revision,frozen_json FROM export_job WHERE id=?",
                receipt.get("export_id"));
        if(exportRows.size()!=1) throw manualSubmissionInvalid();
        var owner=exportRows.getFirst();
        try {
            if(!id.equals(owner.get("manual_clip_plan_id")) ||
                    ((Number)owner.get("approved_revision")).longValue()!=stored.path("revision").longValue() ||
                    !stored.path("plan_hash").asText().equals(JSON.readTree(String.valueOf(owner.get("frozen_json"))).path("plan_hash").asText())) {
                throw manualSubmissionInvalid();
            }
        } catch(RuntimeException corrupted){
            throw manualSubmissionInvalid();
        }
    }
    /**
     * Accepts only an object whose keys are exactly revision, plan_hash and profile. Revision must
     * be an integer from 1 to 9_007_199_254_740_991, plan_hash must be 64 lowercase hex
     * characters, and profile must equal PROFILE. An extra key or a revision of 0 gives 400
     * MANUAL_CLIP_INVALID.
     */
    private static void manualExportInput(JsonNode input){
        if(input==null||!input.isObject()||!input.propertyNames().equals(java.util.Set.of("revision","plan_hash","profile"))||!input.path("revision").isIntegralNumber()||!input.path("revision").canConvertToLong()||input.path("revision").longValue()<1||input.path("revision").longValue()>9_007_199_254_740_991L||!input.path("plan_hash").isString()||!input.path("plan_hash").asText().matches("[a-f0-9]{64}")||!PROFILE.equals(input.path("profile").asText()))throw manualInvalid();
    }
    private static String manualExportHash(String id,JsonNode input){return sha256("manual-clip-export-v1\n"+id+"\n"+ClipRequestService.canonicalJson(input)+"\n");}
    /**
     * Submission keys are 1..100 characters from letters, digits, underscore and hyphen.
     */
    private static void manualExportKey(String key){if(key==null||!key.matches("[A-Za-z0-9_-]{1,100}"))throw manualInvalid();}
    /**
     * Stricter than uuid(): the value must already be in the lowercase canonical form
     * UUID.toString produces. An uppercase spelling of a valid id is rejected here but accepted
     * and normalised by uuid().
     */
    private static String manualUuid(String value){try{String id=UUID.fromString(value).toString();if(!id.equals(value))throw manualInvalid();return id;}catch(IllegalArgumentException|NullPointerException ex){throw manualInvalid();}}
    private static JobException manualInvalid(){return bad("MANUAL_CLIP_INVALID","Provide exact manual plan revision/hash, "+PROFILE+" and an independent submission key");}
    private static JobException manualSubmissionInvalid(){return conflict("MANUAL_CLIP_SUBMISSION_INVALID","Stored manual export submission failed immutable binding validation");}

    /**
     * Confirms that the export row found or created belongs to the admitted plan id, revision and
     * plan_hash. It then runs the full frozen check with the already verified ticket and builds
     * the snapshot straight from rows, skipping snapshot()'s repeat verification.
     */
    private ExportModels.Snapshot admittedManualSnapshot(
            Map<String, Object> owner, ManualAdmission admission) {
        if (!admission.planId().equals(owner.get("manual_clip_plan_id")) ||
                admission.revision() != ((Number)owner.get("approved_revision")).longValue() ||
                !admission.planHash().equals(JSON.readTree(String.valueOf(owner.get("frozen_json"))).path("plan_hash").asText()))
            throw conflict("EXPORT_SNAPSHOT_INVALID", "Admitted manual proof belongs to another export revision");
        verifyManualFrozen(owner, admission.source());
        return snapshotRows(owner);
    }

    /**
     * Builds the fixed-shape manual_plan section of the frozen snapshot from the plan's id,
     * revision, title, utterance bounds, source and range. It is rebuilt during verification, so
     * any change to these plan fields changes the frozen JSON.
     */
    private static JsonNode manualPlanPayload(JsonNode plan) {
        var payload = JSON.createObjectNode().put("schema_version", "1.0")
                .put("data_kind", "manual_clip_plan_revision").put("source_kind", "MANUAL_ASR")
                .put("id", plan.path("id").asText()).put("revision", plan.path("revision").longValue())
                .put("title", plan.path("title").asText())
                .put("start_utterance_id", plan.path("start_utterance_id").asText())
                .put("end_utterance_id", plan.path("end_utterance_id").asText());
        payload.set("source", plan.path("source")); payload.set("range", plan.path("range"));
        return payload;
    }

    /**
     * Derives the whole manual export snapshot from the plan alone, which lets verifyManualFrozen
     * rebuild it and compare bytes. The clip's segment_id is "manual:" plus the plan id, its span
     * comes from range.start_ms and range.end_ms, and analysis_mode is always manual_asr.
     */
    private static JsonNode manualFrozen(JsonNode plan) {
        JsonNode source = plan.path("source"), range = plan.path("range");
        // Sorted maps keep the frozen key order stable.
        var clip = new TreeMap<String, Object>();
        clip.put("segment_id", "manual:" + plan.path("id").asText()); clip.put("title", plan.path("title").asText());
        clip.put("start_ms", range.path("start_ms").longValue()); clip.put("end_ms", range.path("end_ms").longValue());
        Map<String, Object> frozen = new TreeMap<>();
        frozen.put("job_id", source.path("job_id").asText()); frozen.put("video_id", source.path("video_id").asText());
        frozen.put("generation", source.path("generation").intValue()); frozen.put("source_hash", source.path("source_video_sha256").asText());
        frozen.put("approved_revision", plan.path("revision").longValue()); frozen.put("encoding_profile", PROFILE);
        frozen.put("clips", java.util.List.of(clip)); frozen.put("analysis_mode", "manual_asr");
        frozen.put("manual_clip_plan_id", plan.path("id").asText()); frozen.put("plan_hash", plan.path("plan_hash").asText());
        frozen.put("manual_plan", manualPlanPayload(plan));
        return JSON.valueToTree(frozen);
    }

    /**
     * Public entry that verifies the source transcript afresh through manualSourceTicket instead
     * of reusing an admitted ticket.
     */
    public JsonNode verifyManualFrozen(Map<String, Object> owner) {
        return verifyManualFrozen(owner, null);
    }

    /**
     * Returns false only when neither the frozen JSON nor the row marks a manual export. It
     * returns true only when the row's manual_clip_plan_id matches the frozen one, no clip request
     * is set and analysis_mode is manual_asr. Any half-marked row gives 409. Callers check
     * CAPTIONED first, because a caption render copies manual_clip_plan_id without a manual frozen
     * body and would fail here.
     */
    private boolean isManualOwner(Map<String, Object> owner) {
        try {
            JsonNode frozen = JSON.readTree(String.valueOf(owner.get("frozen_json")));
            boolean declared = frozen.has("manual_clip_plan_id") ||
                    "manual_asr".equals(frozen.path("analysis_mode").asText());
            if (!declared && owner.get("manual_clip_plan_id") == null) return false;
            if (owner.get("manual_clip_plan_id") == null ||
                    !java.util.Objects.equals(owner.get("manual_clip_plan_id"),
                            frozen.path("manual_clip_plan_id").asText()) ||
                    owner.get("clip_request_id") != null || !"manual_asr".equals(frozen.path("analysis_mode").asText()))
                throw new IllegalArgumentException();
            return true;
        } catch (JobException canonical) {
            throw canonical;
        } catch (RuntimeException invalid) {
            throw conflict("EXPORT_SNAPSHOT_INVALID", "Manual export authority association is invalid");
        }
    }

    /**
     * Full integrity check of a manual export. It checks the row shape and profile, recomputes the
     * snapshot hash, reloads the confirmed plan, rebuilds the frozen JSON from it, and checks that
     * the single export_clip row and its stage match the frozen clip. JobExceptions from source or
     * plan checks pass through; anything else becomes a 409.
     */
    private JsonNode verifyManualFrozen(Map<String, Object> owner, TranscriptService.SourceTicket admitted) {
        try {
            String id = (String) owner.get("manual_clip_plan_id");
            if (id == null || owner.get("clip_request_id") != null || !"CLEAN".equals(owner.get("render_mode")) || !PROFILE.equals(owner.get("encoding_profile"))) throw new IllegalArgumentException();
            JsonNode frozen = JSON.readTree(String.valueOf(owner.get("frozen_json")));
            String hash = sha256(ClipRequestService.canonicalJson(frozen));
            // The hash is recomputed from the canonical form of the stored JSON and must equal
            // both stored columns, so an edit to frozen_json, snapshot_hash or fingerprint alone
            // is detected.
            if (!hash.equals(owner.get("snapshot_hash")) || !hash.equals(owner.get("fingerprint"))) throw new IllegalArgumentException();
            TranscriptService.SourceTicket source = admitted == null ? manualSourceTicket(id) : admitted;
            JsonNode plan = manualPlans.confirmedLocked(id, ((Number)owner.get("approved_revision")).longValue(), frozen.path("plan_hash").asText(), source);
            if (!plan.path("id").asText().equals(id) ||
                    !plan.path("source").path("job_id").asText().equals(owner.get("job_id")) ||
                    !plan.path("source").path("video_id").asText().equals(owner.get("video_id")) ||
                    !plan.path("source").path("source_video_sha256").asText().equals(owner.get("source_hash")) ||
                    !ClipRequestService.canonicalJson(manualFrozen(plan)).equals(ClipRequestService.canonicalJson(frozen))) throw new IllegalArgumentException();
            // LEFT JOIN keeps a clip whose stage row is missing. Its null stage columns then fail
            // the equality checks below instead of dropping the row and shifting the count.
            var rows = jdbc.queryForList("SELECT c.*,s.job_id AS stage_job,s.owner_type,s.owner_id,s.stage_type,s.shard_key,s.input_hash FROM export_clip c LEFT JOIN job_stage s ON s.id=c.stage_id WHERE c.export_id=?", owner.get("id"));
            if (rows.size() != 1) throw new IllegalArgumentException();
            var row = rows.getFirst();
            JsonNode clip = frozen.path("clips").get(0);
            // The clip row must have no source parts or product fields, a segment id, title and
            // span equal to the frozen clip, and a stage owned by this export and job with
            // shard_key equal to the clip id. Its input_hash must equal sha256(hash + "\n" +
            // canonical clip + "\n" + clip id).
            if (row.get("source_parts_json") != null || row.get("product_id") != null || row.get("product_name") != null || !java.util.Objects.equals(row.get("segment_id"), clip.path("segment_id").asText()) || !java.util.Objects.equals(row.get("topic_title"), clip.path("title").asText()) || ((Number)row.get("start_ms")).longValue() != clip.path("start_ms").longValue() || ((Number)row.get("end_ms")).longValue() != clip.path("end_ms").longValue() || !java.util.Objects.equals(row.get("stage_job"), owner.get("job_id")) || !"EXPORT".equals(row.get("owner_type")) || !java.util.Objects.equals(row.get("owner_id"), owner.get("id")) || !"EXPORT_CLIP".equals(row.get("stage_type")) || !java.util.Objects.equals(row.get("shard_key"), row.get("id")) || !sha256(hash + "\n" + ClipRequestService.canonicalJson(clip) + "\n" + row.get("id")).equals(row.get("input_hash"))) throw new IllegalArgumentException();
            return frozen;
        } catch (JobException canonical) {
            throw canonical;
        } catch (RuntimeException invalid) {
            throw conflict("EXPORT_SNAPSHOT_INVALID", "Frozen manual export failed confirmed source validation");
        }
    }

    public record CreatedRender(String exportId,String clipId){}
    /**
     * Creates a CAPTIONED export with one clip spanning the whole rendered input. This method does
     * not wrap its work in the service's TransactionTemplate, so its inserts and the lockAnalysis
     * row lock belong to whatever transaction is active when it is called.
     */
    public CreatedRender createCaptionRender(String jobId,String videoId,long approvedRevision,String sourceHash,String title,JsonNode render,String keyHash){
        CaptionRenderSpec.validate(render); var job=lockAnalysis(jobId);
        if(!"REVIEW_READY".equals(job.get("status"))||!videoId.equals(job.get("video_id")))throw conflict("CAPTION_RENDER_SOURCE_UNAVAILABLE","Source analysis is not ready");
        // The clip runs on the render input's own timeline, not the source's. For example,
        // input_media.duration_ms of 42000 yields start_ms 0 and end_ms 42000.
        String exportId=UUID.randomUUID().toString(),clipId=UUID.randomUUID().toString(),stageId=UUID.randomUUID().toString(); long duration=render.path("input_media").path("duration_ms").longValue();
        var clip=new TreeMap<String,Object>(Map.of("segment_id",render.path("source_clip_id").asText(),"title",title,"start_ms",0,"end_ms",duration));
        // caption_render_hash is sha256 of the canonical render object. captionRenderFrozen
        // recomputes it, together with the snapshot hash, whenever the export is read or claimed.
        Map<String,Object> frozen=new TreeMap<>(); frozen.put("job_id",jobId); frozen.put("video_id",videoId); frozen.put("generation",job.get("generation")); frozen.put("source_hash",sourceHash); frozen.put("approved_revision",approvedRevision); frozen.put("encoding_profile","h264-aac-burn-v1"); frozen.put("clips",java.util.List.of(clip)); frozen.put("render_mode","CAPTIONED"); frozen.put("caption_render",render); String renderHash=sha256(ClipRequestService.canonicalJson(render)); frozen.put("caption_render_hash",renderHash);
        // Unlike other paths, the fingerprint mixes the snapshot hash with keyHash and is not used
        // to look up an existing export. The same render under two different key hashes therefore
        // gets two rows with distinct fingerprints.
        String frozenJson=ClipRequestService.canonicalJson(JSON.valueToTree(frozen)),hash=sha256(frozenJson),fingerprint=sha256(hash+"\n"+keyHash);
        // The manual plan link is copied from the source export so that captionRenderFrozen can
        // require the two rows to agree. queryForObject throws when the source export id has no
        // row.
        String manualPlanId=jdbc.queryForObject("SELECT manual_clip_plan_id FROM export_job WHERE id=?",String.class,render.path("source_export_id").asText());
        jdbc.update("INSERT INTO export_job (id,job_id,video_id,approved_revision,source_hash,snapshot_hash,fingerprint,encoding_profile,frozen_json,render_mode,manual_clip_plan_id) VALUES (?,?,?,?,?,?,?,?,?,'CAPTIONED',?)",exportId,jobId,videoId,approvedRevision,sourceHash,hash,fingerprint,"h264-aac-burn-v1",frozenJson,manualPlanId);
        String inputHash=sha256(hash+"\n"+ClipRequestService.canonicalJson(JSON.valueToTree(clip))+"\n"+clipId); jdbc.update("INSERT INTO job_stage (id,job_id,owner_type,owner_id,stage_type,shard_key,status,input_hash) VALUES (?,?,'EXPORT',?,'EXPORT_CLIP',?,'READY',?)",stageId,jobId,exportId,clipId,inputHash); wakeups.ready(stageId);
        jdbc.update("INSERT INTO export_clip (id,export_id,stage_id,segment_id,product_id,product_name,topic_title,start_ms,end_ms) VALUES (?,?,?,?,NULL,NULL,?,0,?)",clipId,exportId,stageId,render.path("source_clip_id").asText(),title,duration); return new CreatedRender(exportId,clipId);
    }

    /**
     * Public read: resolves the owning job, locks analysis then export, and verifies before
     * building the snapshot.
     */
    public ExportModels.Snapshot get(String value){String id=uuid(value,"INVALID_EXPORT_ID");return transaction.execute(status->snapshot(lockPublicOwner(id)));}
    /**
     * Builds a manifest with file details for each succeeded clip while holding the locks. After
     * the transaction returns, every OSS-published file is checked by asking the store for its
     * size against the registered hash and size.
     */
    public ExportModels.Manifest manifest(String value) {
        String id=uuid(value,"INVALID_EXPORT_ID");
        Inventory inventory=transaction.execute(status->{
            Map<String,Object> owner=lockPublicOwner(id);
            var batch=snapshot(owner); int generation; try {
                JsonNode frozen=JSON.readTree(String.valueOf(owner.get("frozen_json"))); JsonNode generationNode=frozen.path("generation");
                // The frozen generation must be an integer of at least 1 that fits in an int;
                // anything else gives 409 instead of a malformed manifest.
                if(!frozen.isObject()||!generationNode.isIntegralNumber()||!generationNode.canConvertToInt()||generationNode.intValue()<1) throw new IllegalArgumentException();
                generation=generationNode.intValue();
            } catch(RuntimeException invalid){throw conflict("EXPORT_SNAPSHOT_INVALID","The frozen export generation is invalid");}
            var clips=new java.util.ArrayList<ExportModels.ManifestClip>();var remote=new java.util.ArrayList<ExportModels.Content>();
            // playbackLocked either verifies the local manifest or verifies the published OSS
            // reference. Only OSS-published clips, which have an object key, are queued for the
            // remote size check.
            for(var clip:batch.clips()){ExportModels.ManifestFile file=null;if("SUCCEEDED".equals(clip.status())){var content=playbackLocked(owner,clip.id());if(content.objectKey()!=null)remote.add(content);file=new ExportModels.ManifestFile(content.filename(),content.sizeBytes(),content.hash(),clip.downloadUrl());}
                clips.add(new ExportModels.ManifestClip(clip.id(),clip.segmentId(),clip.productId(),clip.productName(),clip.startMs(),clip.endMs(),clip.status(),clip.attempt(),clip.errorCode(),file,clip.title(),clip.parts()));}
            var current=new ExportModels.Manifest("1.0","export_manifest",id,batch.jobId(),batch.videoId(),generation,batch.approvedRevision(),String.valueOf(owner.get("source_hash")),batch.snapshotHash(),batch.profile(),batch.status(),batch.stateVersion(),batch.createdAt(),batch.updatedAt(),java.util.List.copyOf(clips),batch.clipRequestId(),batch.manualClipPlanId());
            return new Inventory(current,java.util.List.copyOf(remote));
        });
        // OSS must be enabled when any clip lives there; the check is skipped entirely when no
        // file is remote.
        if(!inventory.remote().isEmpty()&&!oss.enabled())throw new VideoApiException(HttpStatus.SERVICE_UNAVAILABLE,"OSS_STORAGE_UNAVAILABLE","OSS storage is unavailable");
        for(var file:inventory.remote())if(oss.size(file.objectKey(),file.hash())!=file.sizeBytes())throw conflict("EXPORT_CONTENT_INTEGRITY_ERROR","Stored export size does not match its registration");
        return inventory.manifest();
    }
    /**
     * Resets one FAILED clip's stage to READY after three checks. The clip must be FAILED, a
     * captioned render whose error code requires a new render is refused, and the attempt count
     * must be below maxAttempts: with 3, attempt 2 is reset but attempt 3 gives
     * ATTEMPTS_EXHAUSTED. The attempt counter is not cleared, so the limit covers the stage's
     * whole history. Worker, lease, deadline, error and progress fields are cleared, and
     * refreshLocked recomputes the export status before the snapshot.
     */
    public ExportModels.Snapshot retry(String value,String clipValue){
        String id=uuid(value,"INVALID_EXPORT_ID"),clipId=uuid(clipValue,"INVALID_CLIP_ID");
        return transaction.execute(status->{Map<String,Object> owner=lockPublicOwner(id);var clip=clip(id,clipId,true);if(!"FAILED".equals(clip.get("status")))throw conflict("EXPORT_CLIP_NOT_RETRYABLE","Only this export's failed clip may be retried");if("CAPTIONED".equals(owner.get("render_mode"))&&CaptionRenderSpec.requiresNewRender(clip.get("error_code")))throw conflict("CAPTION_RENDER_NOT_RETRYABLE","Correct and confirm captions, then create a new render");if(((Number)clip.get("attempt")).intValue()>=maxAttempts)throw conflict("ATTEMPTS_EXHAUSTED","Clip execution attempts are exhausted");jdbc.update("UPDATE job_stage SET status='READY',run_token=NULL,worker_id=NULL,worker_session_id=NULL,lease_until=NULL,hard_deadline_at=NULL,next_run_at=CURRENT_TIMESTAMP(6),error_code=NULL,diagnostic_json=NULL,render_progress_json=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",clip.get("stage_id"));wakeups.ready(String.valueOf(clip.get("stage_id")));refreshLocked(id);return snapshot(lockOwner(id,String.valueOf(owner.get("job_id"))));});
    }
    /**
     * Always resolves to a verified local artifact path. playback instead returns an OSS reference
     * when the clip was published there.
     */
    public ExportModels.Content content(String value,String clipValue){String id=uuid(value,"INVALID_EXPORT_ID"),clipId=uuid(clipValue,"INVALID_CLIP_ID");return transaction.execute(status->contentLocked(lockPublicOwner(id),clipId));}
    public ExportModels.Content playback(String value,String clipValue){String id=uuid(value,"INVALID_EXPORT_ID"),clipId=uuid(clipValue,"INVALID_CLIP_ID");return transaction.execute(status->playbackLocked(lockPublicOwner(id),clipId));}

    /**
     * Clips without an OSS object key fall back to the local verified content path. Published
     * clips are verified against their remote manifest and returned as a reference with no local
     * path.
     */
    private ExportModels.Content playbackLocked(Map<String,Object> owner,String clipId){
        var clip=clip(String.valueOf(owner.get("id")),clipId,true);
        if(clip.get("oss_object_key")==null)return contentLocked(owner,clipId,false,clip);
        if(!"SUCCEEDED".equals(clip.get("status")))throw conflict("EXPORT_CONTENT_NOT_READY","This clip has not completed successfully");
        var stage=stageRow(String.valueOf(clip.get("stage_id")));var analysis=jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?",owner.get("job_id"));
        return publishedContent(clip,stage,analysis,clipId);
    }

    /**
     * The registered hash must be 64 lowercase hex characters, the size at least 1, and the stored
     * object key exactly the content-addressed key for that hash. The remote manifest is then
     * checked against the stage identity and the registered hash and size.
     */
    private ExportModels.Content publishedContent(Map<String,Object> clip,JobModels.StageRow stage,Map<String,Object> analysis,String clipId){
        if(!(clip.get("content_hash") instanceof String hash)||!hash.matches("[0-9a-f]{64}")||!(clip.get("size_bytes") instanceof Number sizeNumber)||sizeNumber.longValue()<1||!objectKey(hash).equals(clip.get("oss_object_key")))throw conflict("EXPORT_CONTENT_INTEGRITY_ERROR","Invalid published export reference");
        long size=sizeNumber.longValue();verifier.verifyRemoteExportManifest(stage.manifestKey(),stage.manifestHash(),manifestIdentity(stage,analysis),exportIdentity(stage),hash,size);
        return new ExportModels.Content(null,size,hash,clipId+".mp4",objectKey(hash));
    }

    /**
     * Only clean exports of an intent clip request have a timeline. The clip row is looked up for
     * a 404, then the intent delivery is re-verified for just this clip. The clip's segment_id is
     * the output id used to select the timeline output, and the origin binds the result to this
     * export's snapshot hash.
     */
    public JsonNode editableTimeline(String value,String clipValue){
        String id=uuid(value,"INVALID_EXPORT_ID"),clipId=uuid(clipValue,"INVALID_CLIP_ID");
        return transaction.execute(status->{
            Map<String,Object> owner=lockPublicOwner(id);
            if(owner.get("clip_request_id")==null||!"CLEAN".equals(owner.get("render_mode")))throw conflict("TIMELINE_UNAVAILABLE","Select a clean export of a confirmed intent clipping request");
            var clip=clip(id,clipId,false);
            var verified=verifiedIntentDelivery(owner,java.util.Set.of(clipId));
            var origin=new EditTimeline.ExportOrigin(id,clipId,(String)owner.get("snapshot_hash"));
            return compileTimeline(verified.request(),verified.selection(),(String)clip.get("segment_id"),verified.frozen().path("approved_revision").longValue(),verified.frozen().path("plan_hash").asText(),origin);
        });
    }

    /**
     * Builds a timeline directly from a confirmed plan revision without any export. The output id
     * uses the same pattern as segment ids, revision must be 0..9_007_199_254_740_991, and both
     * hashes must be well formed. The origin is null because no export exists.
     */
    public JsonNode confirmedTimeline(String requestId,long revision,String outputId,String planHash,String reviewHash){
        String id=ClipRequestService.uuid(requestId);
        if(revision<0||revision>9_007_199_254_740_991L||!outputId.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))throw bad("INVALID_TIMELINE_SELECTION","Provide a plan revision and output ID");
        ClipPlanValidator.hash(planHash);if(reviewHash!=null)ClipPlanValidator.hash(reviewHash);
        return transaction.execute(status->{
            Map<String,Object> request=clipRequests.lockPublicOwner(id);
            var selection=clipRequests.deliverySelection(request,revision,planHash,reviewHash,true);
            return compileTimeline(request,selection,outputId,revision,planHash,null);
        });
    }

    /**
     * The output must be among the confirmed selection's outputs, otherwise 404. The filename is
     * read only from the video asset row whose content hash still equals the request's source
     * hash.
     */
    private JsonNode compileTimeline(Map<String,Object> request,ClipRequestService.DeliverySelection selection,String outputId,long revision,String planHash,EditTimeline.ExportOrigin origin){
        var output=selection.outputs().stream().filter(item->outputId.equals(item.path("output_id").asText())).findFirst().orElseThrow(()->missing("TIMELINE_OUTPUT_NOT_SELECTED","Output was not selected in this confirmation"));
        var utterances=clipRequests.timelineUtterances(request,selection);
        String filename=jdbc.queryForObject("SELECT original_filename FROM video_asset WHERE id=? AND content_hash=?",String.class,request.get("video_id"),request.get("source_hash"));
        String reviewHash=selection.review()==null?null:selection.review().path("review_hash").asText();
        return EditTimeline.document(revision,planHash,reviewHash,origin,filename,timelineSourceHasAudio(request),selection.plan(),output,utterances);
    }

    /**
     * Reports whether the source has audio. With no matching succeeded MEDIA stage it returns true
     * without checking; otherwise it verifies the first such stage's media manifest and looks for
     * an artifact of kind audio.
     */
    private boolean timelineSourceHasAudio(Map<String,Object> request){
        var rows=jdbc.queryForList("""
                SELECT s.id, s.attempt, s.run_token, s.manifest_key, s.manifest_hash, s.required_worker_protocol, j.generation
                FROM job_stage s JOIN analysis_job j ON j.id=s.job_id
                WHERE s.job_id=? AND s.stage_type='MEDIA' AND s.owner_type='ANALYSIS'
                      AND s.status='SUCCEEDED' AND s.required_worker_protocol=13
                """,request.get("job_id"));
        if(rows.isEmpty()) return true;
        var media=rows.getFirst();
        var identity=new ArtifactVerifier.ManifestIdentity((String)request.get("job_id"),(String)request.get("video_id"),
                ((Number)media.get("generation")).intValue(),(String)media.get("id"),"MEDIA",
                ((Number)media.get("attempt")).intValue(),(String)media.get("run_token"),(String)request.get("source_hash"));
        var manifest=verifier.verifyMediaManifest((String)media.get("manifest_key"),(String)media.get("manifest_hash"),identity,
                ((Number)media.get("required_worker_protocol")).intValue());
        return manifest.artifacts().stream().anyMatch(artifact->"audio".equals(artifact.kind()));
    }

    /**
     * Admits a set of clips for a video-only package. Each id must be a lowercase canonical UUID,
     * 1..100 unique ids in total. The export must be CLEAN, every selected clip must belong to it
     * through a matching EXPORT_CLIP stage, the frozen source must still verify, and each clip
     * must have succeeded with a full execution identity.
     */
    public ExportVideoModels.Plan videoPackagePlan(String value,List<String> selection){
        String exportId=uuid(value,"INVALID_EXPORT_ID");
        if(selection==null||selection.isEmpty()||selection.size()>100||new java.util.HashSet<>(selection).size()!=selection.size()||selection.stream().anyMatch(id->id==null||!id.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")))
            throw bad("INVALID_VIDEO_PACKAGE","Select 1..100 unique clip IDs");
        return transaction.execute(status->{
            Map<String,Object> owner=lockPublicOwner(exportId);requireCleanVideoPackage(owner);
            var parameters=new java.util.ArrayList<Object>();parameters.add(owner.get("job_id"));parameters.add(exportId);parameters.addAll(selection);
            // Builds one placeholder per selected id. For three ids the SQL gets "?,?,?", bound
            // after job_id and export_id in that order.
            String placeholders=String.join(",",java.util.Collections.nCopies(selection.size(),"?"));
            var rows=jdbc.queryForList("SELECT c.*,s.status,s.attempt,s.run_token,s.input_hash,s.manifest_key,s.manifest_hash FROM export_clip c JOIN job_stage s ON s.id=c.stage_id AND s.owner_type='EXPORT' AND s.owner_id=c.export_id AND s.shard_key=c.id AND s.job_id=? AND s.stage_type='EXPORT_CLIP' WHERE c.export_id=? AND c.id IN ("+placeholders+") ORDER BY c.start_ms,c.id",parameters.toArray());
            // A count mismatch means at least one id names a clip of another export, or one
            // lacking a matching stage.
            if(rows.size()!=selection.size())throw missing("EXPORT_CLIP_NOT_FOUND","A selected clip does not belong to this export");
            verifyVideoPackageFrozen(owner,java.util.Set.copyOf(selection));
            var clips=rows.stream().map(this::videoPackageClip).toList();
            return new ExportVideoModels.Plan(exportId,String.valueOf(owner.get("job_id")),String.valueOf(owner.get("video_id")),String.valueOf(owner.get("source_hash")),String.valueOf(owner.get("snapshot_hash")),((Number)owner.get("approved_revision")).longValue(),String.valueOf(owner.get("encoding_profile")),(String)owner.get("clip_request_id"),clips,(String)owner.get("manual_clip_plan_id"));
        });
    }

    /**
     * Second phase of a package, run per clip. It re-locks the export and requires every admitted
     * plan field to still equal the row, rebuilds the clip record from current rows and requires
     * record equality, then reads the bytes. The size and hash must match what was admitted.
     */
    public ExportModels.Content videoPackageContent(ExportVideoModels.Plan plan,ExportVideoModels.Clip admitted){
        return transaction.execute(status->{
            Map<String,Object> owner=lockPublicOwner(plan.exportId());requireCleanVideoPackage(owner);
            if(!java.util.Objects.equals(plan.jobId(),owner.get("job_id"))||!java.util.Objects.equals(plan.videoId(),owner.get("video_id"))||!java.util.Objects.equals(plan.sourceVideoHash(),owner.get("source_hash"))||!java.util.Objects.equals(plan.snapshotHash(),owner.get("snapshot_hash"))||plan.approvedRevision()!=((Number)owner.get("approved_revision")).longValue()||!java.util.Objects.equals(plan.profile(),owner.get("encoding_profile"))||!java.util.Objects.equals(plan.clipRequestId(),owner.get("clip_request_id"))||!java.util.Objects.equals(plan.manualClipPlanId(),owner.get("manual_clip_plan_id")))throw conflict("EXPORT_SNAPSHOT_INVALID","The admitted export source changed");
            // Reject a clip that changed after admission before reading its bytes.
            var current=videoPackageClip(clip(plan.exportId(),admitted.clipId(),true));
            if(!current.equals(admitted))throw conflict("EXPORT_SNAPSHOT_INVALID","A selected clip changed after package admission");
            // Passing true makes contentLocked re-verify the frozen source for this clip and
            // restricts intent verification to this clip's row.
            var content=contentLocked(owner,admitted.clipId(),true);
            if(content.sizeBytes()!=admitted.sizeBytes()||!content.hash().equals(admitted.contentHash()))throw conflict("EXPORT_CONTENT_INTEGRITY_ERROR","Selected video bytes changed after package admission");
            return content;
        });
    }

    /**
     * Checks that the row holds well-formed summary fields before they are copied into a package
     * plan. Both hashes must be 64 lowercase hex characters, the revision
     * 0..9_007_199_254_740_991, and the profile a non-blank string of at most 128 characters.
     */
    private static void requireCleanVideoPackage(Map<String,Object> owner){
        if(!"CLEAN".equals(owner.get("render_mode")))throw conflict("EXPORT_SNAPSHOT_INVALID","Video-only packages require original CLEAN exports");
        for(String field:java.util.List.of("source_hash","snapshot_hash"))if(!(owner.get(field) instanceof String hash)||!hash.matches("[a-f0-9]{64}"))throw conflict("EXPORT_SNAPSHOT_INVALID","Invalid export source summary");
        Object revision=owner.get("approved_revision");
        if(!(revision instanceof Number)||((Number)revision).longValue()<0||((Number)revision).longValue()>9_007_199_254_740_991L)throw conflict("EXPORT_SNAPSHOT_INVALID","Invalid export revision or encoding profile");
        if(!(owner.get("encoding_profile") instanceof String profile)||profile.isBlank()||profile.length()>128)throw conflict("EXPORT_SNAPSHOT_INVALID","Invalid export revision or encoding profile");
    }

    /**
     * Turns a joined clip and stage row into a package clip, or rejects it. A row without
     * source_parts_json is treated as one part covering start..end. The logical duration is the
     * sum of the parts: parts [0,1000] and [5000,8000] give 4000, although the span is 8000. The
     * title prefers topic_title, then product_name.
     */
    private ExportVideoModels.Clip videoPackageClip(Map<String,Object> row){
        if(!"SUCCEEDED".equals(row.get("status")))throw conflict("EXPORT_CONTENT_NOT_READY","Every selected clip must have completed successfully");
        if(!(row.get("size_bytes") instanceof Number sizeNumber)||sizeNumber.longValue()<1)throw conflict("EXPORT_CONTENT_NOT_READY","Every selected clip must have completed successfully");
        if(!(row.get("content_hash") instanceof String hash)||!hash.matches("[a-f0-9]{64}"))throw conflict("EXPORT_CONTENT_INTEGRITY_ERROR","A selected clip has an invalid content reference");
        long start=((Number)row.get("start_ms")).longValue(),end=((Number)row.get("end_ms")).longValue(),sourceDuration=0L;
        var parts=row.get("source_parts_json")==null?java.util.List.of(new ArtifactVerifier.SourcePart(start,end)):parseParts(String.valueOf(row.get("source_parts_json")));
        // The parts must start exactly at start_ms and end exactly at end_ms, so the stored span
        // and the stored parts cannot disagree.
        if(start<0||end<=start||end>9_007_199_254_740_991L||parts.getFirst().startMs()!=start||parts.getLast().endMs()!=end)throw conflict("EXPORT_SNAPSHOT_INVALID","Selected source intervals are invalid");
        for(var part:parts)sourceDuration=Math.addExact(sourceDuration,part.endMs()-part.startMs());
        if(sourceDuration<1||sourceDuration>9_007_199_254_740_991L)throw conflict("EXPORT_SNAPSHOT_INVALID","Selected logical duration is invalid");
        String title=(String)(row.get("topic_title")!=null?row.get("topic_title"):row.get("product_name"));
        String segmentId=String.valueOf(row.get("segment_id"));
        if(segmentId.isBlank()||segmentId.length()>128||(title!=null&&(title.isBlank()||title.length()>2000)))throw conflict("EXPORT_SNAPSHOT_INVALID","Selected clip metadata is invalid");
        ExportVideoModels.Execution execution=new ExportVideoModels.Execution(String.valueOf(row.get("stage_id")),((Number)row.get("attempt")).intValue(),(String)row.get("run_token"),(String)row.get("input_hash"),(String)row.get("manifest_key"),(String)row.get("manifest_hash"));
        // The run token must be 16..64 URL-safe characters and the input and manifest hashes 64
        // lowercase hex characters. These values form the execution identity a package relies on.
        if(execution.attempt()<1||execution.runToken()==null||!execution.runToken().matches("[A-Za-z0-9_-]{16,64}")||execution.inputHash()==null||!execution.inputHash().matches("[a-f0-9]{64}")||execution.manifestKey()==null||execution.manifestKey().isBlank()||execution.manifestHash()==null||!execution.manifestHash().matches("[a-f0-9]{64}"))throw conflict("EXPORT_SNAPSHOT_INVALID","Selected successful execution identity is invalid");
        return new ExportVideoModels.Clip(String.valueOf(row.get("id")),segmentId,title,start,end,sourceDuration,parts,sizeNumber.longValue(),hash,execution);
    }

    /**
     * Checks that the export still matches its source. The snapshot hash must match both columns,
     * the video asset's current content hash must equal the frozen one, the frozen generation must
     * equal the analysis row's current generation, and revision, profile and render mode must
     * agree. Manual and intent exports are then delegated to their own verifiers; review and topic
     * exports are checked clip by clip here.
     */
    private void verifyVideoPackageFrozen(Map<String,Object> owner,java.util.Set<String> selectedIds){
        try{
            var analysis=jdbc.queryForMap("SELECT video_id,generation FROM analysis_job WHERE id=?",owner.get("job_id"));
            String currentSourceHash=jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?",String.class,owner.get("video_id"));
            JsonNode frozen=JSON.readTree(String.valueOf(owner.get("frozen_json")));String currentSnapshotHash=sha256(ClipRequestService.canonicalJson(frozen));
            // For example, re-analysing the job so that its generation moves from 2 to 3 makes
            // every export frozen at generation 2 fail here with EXPORT_SNAPSHOT_INVALID.
            if(!frozen.isObject()||!currentSnapshotHash.equals(owner.get("snapshot_hash"))||!currentSnapshotHash.equals(owner.get("fingerprint"))||!java.util.Objects.equals(owner.get("video_id"),analysis.get("video_id"))||!java.util.Objects.equals(currentSourceHash,owner.get("source_hash"))||!java.util.Objects.equals(owner.get("job_id"),frozen.path("job_id").asText())||!java.util.Objects.equals(owner.get("video_id"),frozen.path("video_id").asText())||!java.util.Objects.equals(currentSourceHash,frozen.path("source_hash").asText())||!frozen.path("generation").isIntegralNumber()||!frozen.path("generation").canConvertToInt()||frozen.path("generation").intValue()!=((Number)analysis.get("generation")).intValue()||!frozen.path("approved_revision").isIntegralNumber()||!frozen.path("approved_revision").canConvertToLong()||frozen.path("approved_revision").longValue()!=((Number)owner.get("approved_revision")).longValue()||!PROFILE.equals(owner.get("encoding_profile"))||!PROFILE.equals(frozen.path("encoding_profile").asText())||(frozen.has("render_mode")&&!"CLEAN".equals(frozen.path("render_mode").asText())))throw new IllegalArgumentException();
            if(isManualOwner(owner)){verifyManualFrozen(owner);return;}
            if(owner.get("clip_request_id")!=null){verifyClipRequestFrozen(owner,selectedIds);return;}
            JsonNode expectedClips=frozen.path("clips");if(!expectedClips.isArray()||expectedClips.isEmpty()||expectedClips.size()>100)throw new IllegalArgumentException();
            for(String id : selectedIds){
                var row=clip(String.valueOf(owner.get("id")),id,false);JsonNode expected=null;
                // Exactly one frozen clip may share the row's segment_id; a second match is
                // treated as a corrupt snapshot.
                for(JsonNode candidate:expectedClips)if(java.util.Objects.equals(row.get("segment_id"),candidate.path("segment_id").asText())){if(expected!=null)throw new IllegalArgumentException();expected=candidate;}
                // Fields absent from the frozen clip must be null in the row. Topic clips
                // therefore have a title and no product, and review clips have a product and no
                // title.
                if(expected==null||row.get("source_parts_json")!=null||!java.util.Objects.equals(row.get("product_id"),expected.path("product_id").isMissingNode()?null:expected.path("product_id").asText())||!java.util.Objects.equals(row.get("product_name"),expected.path("product_name").isMissingNode()?null:expected.path("product_name").asText())||!java.util.Objects.equals(row.get("topic_title"),expected.path("title").isMissingNode()?null:expected.path("title").asText())||!expected.path("start_ms").isIntegralNumber()||!expected.path("end_ms").isIntegralNumber()||expected.path("start_ms").longValue()!=((Number)row.get("start_ms")).longValue()||expected.path("end_ms").longValue()!=((Number)row.get("end_ms")).longValue())throw new IllegalArgumentException();
                JobModels.StageRow stage=stageRow(String.valueOf(row.get("stage_id")));
                // The stage must belong to the same job, be an EXPORT_CLIP, and carry the input
                // hash computed from the snapshot hash, the frozen clip's canonical JSON and the
                // clip id.
                if(!java.util.Objects.equals(owner.get("job_id"),stage.jobId())||!"EXPORT_CLIP".equals(stage.stageType())||!sha256(currentSnapshotHash+"\n"+ClipRequestService.canonicalJson(expected)+"\n"+id).equals(stage.inputHash()))throw new IllegalArgumentException();
            }
        }catch(JobException canonical){throw canonical;}catch(RuntimeException invalid){throw conflict("EXPORT_SNAPSHOT_INVALID","Selected export failed frozen source verification");}
    }

    private ExportModels.Content contentLocked(Map<String,Object> owner,String clipId){return contentLocked(owner,clipId,false);}
    private ExportModels.Content contentLocked(Map<String,Object> owner,String clipId,boolean videoPackage){return contentLocked(owner,clipId,videoPackage,clip(String.valueOf(owner.get("id")),clipId,true));}
    /**
     * Verifies the clip's manifest against the identity derived from its stage and the current
     * analysis row. It takes the first artifact of kind clip and requires its hash and size to
     * equal those registered on export_clip before returning the verified local path.
     */
    private ExportModels.Content contentLocked(Map<String,Object> owner,String clipId,boolean videoPackage,Map<String,Object> clip){
        if(!"SUCCEEDED".equals(clip.get("status")))throw conflict("EXPORT_CONTENT_NOT_READY","This clip has not completed successfully");
        var analysis=jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?",owner.get("job_id"));var stage=stageRow(String.valueOf(clip.get("stage_id")));var identity=manifestIdentity(stage,analysis);
        if(videoPackage)verifyVideoPackageFrozen(owner,java.util.Set.of(clipId));
        var manifest=verifier.verifyExportManifest(stage.manifestKey(),stage.manifestHash(),identity,exportIdentity(stage,videoPackage));
        var file=manifest.artifacts().stream().filter(item->"clip".equals(item.kind())).findFirst().orElseThrow();
        if(!file.sha256().equals(clip.get("content_hash"))||file.sizeBytes()!=((Number)clip.get("size_bytes")).longValue())throw conflict("EXPORT_CONTENT_INTEGRITY_ERROR","Export bytes no longer match their registered reference");
        return new ExportModels.Content(verifier.verifiedArtifactPath(file.key(),file.sha256(),identity),file.sizeBytes(),file.sha256(),clipId+".mp4");
    }

    /**
     * Locks the export row FOR UPDATE, and only when it belongs to the given analysis job. An
     * export id paired with another job gives EXPORT_NOT_FOUND.
     */
    public Map<String,Object> lockOwner(String id,String analysisId){var rows=jdbc.queryForList("SELECT * FROM export_job WHERE id=? AND job_id=? FOR UPDATE",id,analysisId);if(rows.isEmpty())throw missing("EXPORT_NOT_FOUND","Export was not found");return rows.getFirst();}
    public boolean active(Map<String,Object> owner){return owner!=null&&java.util.Set.of("QUEUED","RUNNING").contains(owner.get("status"));}

    /**
     * Rolls the stage states up into the export status; CANCELLED exports are left unchanged. Any
     * READY, RUNNING or RETRY_WAIT stage makes the export RUNNING when any stage has attempted
     * work, otherwise QUEUED. For example, READY at attempt 0 next to SUCCEEDED at attempt 1 gives
     * RUNNING. Without active stages, FAILED plus SUCCEEDED gives PARTIAL_FAILED, FAILED alone
     * gives FAILED, and anything else, including no stages, gives SUCCEEDED.
     */
    public void refreshLocked(String id){
        if("CANCELLED".equals(jdbc.queryForObject("SELECT status FROM export_job WHERE id=?",String.class,id)))return;
        var stages=jdbc.queryForList("SELECT status,attempt FROM job_stage WHERE owner_type='EXPORT' AND owner_id=? ORDER BY id FOR UPDATE",id);
        boolean active=stages.stream().anyMatch(s->java.util.Set.of("READY","RUNNING","RETRY_WAIT").contains(s.get("status")));
        boolean success=stages.stream().anyMatch(s->"SUCCEEDED".equals(s.get("status")));
        boolean failed=stages.stream().anyMatch(s->"FAILED".equals(s.get("status")));
        boolean inWork=stages.stream().anyMatch(s->((Number)s.get("attempt")).intValue()>0);
        String status=active?(inWork?"RUNNING":"QUEUED"):failed?(success?"PARTIAL_FAILED":"FAILED"):"SUCCEEDED";
        // state_version is incremented on every refresh, even when the status is unchanged.
        jdbc.update("UPDATE export_job SET status=?,state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",status,id);
    }

    /**
     * Adds an OSS preparation flag for workers when object storage is enabled. That map carries
     * only the export section and the flag.
     */
    public Map<String,Object> claimConfig(JobModels.StageRow stage){
        var config=claimConfig(stage,false);
        return oss.enabled()?Map.of("export",config.get("export"),"oss_export_preparation",true):config;
    }

    /**
     * Builds the work order a worker receives for one stage. The export row is read without a
     * lock, manual and intent sources are re-verified, and the clip span, snapshot hash and
     * profile are copied in. Captioned exports add their render. Intent exports add parts, their
     * total duration (e.g. parts [0,1000],[5000,8000] give 4000) and the request id. selectedOnly
     * limits intent verification to this stage's clip.
     */
    private Map<String,Object> claimConfig(JobModels.StageRow stage,boolean selectedOnly){
        var owner=jdbc.queryForMap("SELECT * FROM export_job WHERE id=?",stage.ownerId());
        if("CLEAN".equals(owner.get("render_mode"))&&isManualOwner(owner))verifyManualFrozen(owner);
        if(owner.get("clip_request_id")!=null)verifyClipRequestFrozen(owner,selectedOnly?java.util.Set.of(stage.shardKey()):null);
        var row=clip(stage.ownerId(),stage.shardKey(),false);Map<String,Object> export=new TreeMap<>();
        export.put("export_id",stage.ownerId());export.put("clip_id",row.get("id"));export.put("approved_revision",((Number)owner.get("approved_revision")).longValue());export.put("snapshot_hash",owner.get("snapshot_hash"));export.put("segment_id",row.get("segment_id"));export.put("start_ms",((Number)row.get("start_ms")).longValue());export.put("end_ms",((Number)row.get("end_ms")).longValue());export.put("encoding_profile",owner.get("encoding_profile"));if("CAPTIONED".equals(owner.get("render_mode"))){JsonNode frozen=captionRenderFrozen(owner);export.put("render_mode","CAPTIONED");export.put("caption_render_hash",frozen.path("caption_render_hash").asText());export.put("caption_render",frozen.path("caption_render"));}
        if(owner.get("clip_request_id")!=null){var parts=sourceParts(row);export.put("parts",parts);export.put("duration_ms",parts.stream().mapToLong(p->p.endMs()-p.startMs()).sum());export.put("clip_request_id",owner.get("clip_request_id"));}
        return Map.of("export",export);
    }

    /**
     * The manifest identity combines the stage's attempt and run token with the analysis row's
     * video and generation and the export's frozen source hash, so a manifest from another attempt
     * or source does not match.
     */
    public ArtifactVerifier.ManifestIdentity manifestIdentity(JobModels.StageRow stage,Map<String,Object> analysis){
        String sourceHash=jdbc.queryForObject("SELECT source_hash FROM export_job WHERE id=?",String.class,stage.ownerId());
        return new ArtifactVerifier.ManifestIdentity(stage.jobId(),String.valueOf(analysis.get("video_id")),((Number)analysis.get("generation")).intValue(),stage.id(),"EXPORT_CLIP",stage.attempt(),stage.runToken(),sourceHash);
    }
    public ArtifactVerifier.VerifiedManifest verifyResult(JobModels.StageRow stage,Map<String,Object> analysis,String key,String hash){return verifier.verifyExportManifest(key,hash,manifestIdentity(stage,analysis),exportIdentity(stage));}
    public boolean requiresOssPublication(){return oss.enabled();}
    public record ObjectPublication(java.nio.file.Path path,String hash,long sizeBytes){}
    /**
     * The path comes back from the verifier only after the manifest and its clip artifact are
     * verified.
     */
    public ObjectPublication preparePublication(JobModels.StageRow stage,Map<String,Object> analysis,String key,String hash){
        var file=clipArtifact(verifyResult(stage,analysis,key,hash));
        return new ObjectPublication(verifier.verifiedArtifactPath(file.key(),file.sha256(),manifestIdentity(stage,analysis)),file.sha256(),file.sizeBytes());
    }
    public void uploadPublication(ObjectPublication publication){oss.put(objectKey(publication.hash()),publication.path(),"video/mp4",publication.hash());}

    public ArtifactVerifier.VerifiedManifest verifyPreparedResult(JobModels.StageRow stage,Map<String,Object> analysis,String key,String manifestHash,String clipHash,long clipBytes){return verifier.verifyRemoteExportManifest(key,manifestHash,manifestIdentity(stage,analysis),exportIdentity(stage),clipHash,clipBytes);}
    public void verifyAppliedResult(JobModels.StageRow stage,Map<String,Object> analysis){
        var clip=clip(stage.ownerId(),stage.shardKey(),false);
        if(clip.get("oss_object_key")==null)verifyResult(stage,analysis,stage.manifestKey(),stage.manifestHash());
        else publishedContent(clip,stage,analysis,stage.shardKey());
    }
    /**
     * Content-addressed key: identical clip bytes from different exports share one object.
     */
    private static String objectKey(String hash){return "exports/sha256/"+hash+".mp4";}
    private static ArtifactVerifier.VerifiedArtifact clipArtifact(ArtifactVerifier.VerifiedManifest manifest){return manifest.artifacts().stream().filter(item->"clip".equals(item.kind())).findFirst().orElseThrow();}
    /**
     * Stores the verified clip's size and hash, plus the object key only when it was published to
     * OSS. For captioned renders, which the presence of a caption_render_info artifact marks, it
     * reads the media_info artifact and records duration, width and height on the caption_render
     * row keyed by the export id.
     */
    public void recordSuccess(JobModels.StageRow stage,ArtifactVerifier.VerifiedManifest manifest,boolean publishedInOss) {
        var file=clipArtifact(manifest);
        jdbc.update("UPDATE export_clip SET size_bytes=?,content_hash=?,oss_object_key=? WHERE export_id=? AND stage_id=?",file.sizeBytes(),file.sha256(),publishedInOss?objectKey(file.sha256()):null,stage.ownerId(),stage.id());
        if(manifest.artifacts().stream().anyMatch(a->a.kind().equals("caption_render_info"))){var info=manifest.artifacts().stream().filter(a->a.kind().equals("media_info")).findFirst().orElseThrow();var owner=jdbc.queryForMap("SELECT * FROM export_job WHERE id=?",stage.ownerId());var analysis=jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?",stage.jobId());var media=verifier.readJsonArtifact(info,manifestIdentity(stage,analysis));jdbc.update("UPDATE caption_render SET media_json=? WHERE id=?",ClipRequestService.canonicalJson(JSON.valueToTree(Map.of("duration_ms",media.path("duration_ms").longValue(),"width",media.path("width").intValue(),"height",media.path("height").intValue()))),owner.get("id"));}
    }
    private ArtifactVerifier.ExportIdentity exportIdentity(JobModels.StageRow stage){return exportIdentity(stage,false);}
    @SuppressWarnings("unchecked")
    private ArtifactVerifier.ExportIdentity exportIdentity(JobModels.StageRow stage,boolean selectedOnly){
        Map<String,Object> export=(Map<String,Object>)claimConfig(stage,selectedOnly).get("export");
        return new ArtifactVerifier.ExportIdentity(stage.ownerId(),String.valueOf(export.get("clip_id")),((Number)export.get("approved_revision")).longValue(),String.valueOf(export.get("snapshot_hash")),String.valueOf(export.get("segment_id")),((Number)export.get("start_ms")).longValue(),((Number)export.get("end_ms")).longValue(),String.valueOf(export.get("encoding_profile")),stage.inputHash(),export.get("parts")==null?java.util.List.of():castParts(export.get("parts")),(String)export.get("clip_request_id"),(JsonNode)export.get("caption_render"),(String)export.get("caption_render_hash"));
    }
    /**
     * Checks a captioned export. The render must pass CaptionRenderSpec, both render markers and
     * the burn profile must be present, and the snapshot hash and render hash must recompute. The
     * source export must exist and share the manual plan id. For intent or manual sources, that
     * source is re-verified and the render's input hash must equal the source clip's content_hash.
     */
    public JsonNode captionRenderFrozen(Map<String,Object> owner){
        try{JsonNode frozen=JSON.readTree(String.valueOf(owner.get("frozen_json")));JsonNode render=frozen.path("caption_render");CaptionRenderSpec.validate(render);if(!"CAPTIONED".equals(owner.get("render_mode"))||!"h264-aac-burn-v1".equals(owner.get("encoding_profile"))||!"CAPTIONED".equals(frozen.path("render_mode").asText())||!String.valueOf(owner.get("snapshot_hash")).equals(sha256(ClipRequestService.canonicalJson(frozen)))||!frozen.path("caption_render_hash").asText().equals(sha256(ClipRequestService.canonicalJson(render))))throw new IllegalArgumentException();
            var sources=jdbc.queryForList("SELECT * FROM export_job WHERE id=?",render.path("source_export_id").asText());if(sources.size()!=1)throw new IllegalArgumentException();var source=sources.getFirst();boolean manualSource=isManualOwner(source);if(!java.util.Objects.equals(owner.get("manual_clip_plan_id"),source.get("manual_clip_plan_id")))throw new IllegalArgumentException();
            if(source.get("clip_request_id")!=null||manualSource){if(manualSource)verifyManualFrozen(source);else verifyClipRequestFrozen(source);var clips=jdbc.queryForList("SELECT * FROM export_clip WHERE export_id=? AND id=?",source.get("id"),render.path("source_clip_id").asText());if(clips.size()!=1||!java.util.Objects.equals(owner.get("job_id"),source.get("job_id"))||!java.util.Objects.equals(owner.get("video_id"),source.get("video_id"))||!java.util.Objects.equals(owner.get("source_hash"),source.get("source_hash"))||!render.path("source_snapshot_hash").asText().equals(source.get("snapshot_hash"))||!render.path("input_media").path("sha256").asText().equals(clips.getFirst().get("content_hash")))throw new IllegalArgumentException();}
            return frozen;}catch(RuntimeException invalid){throw conflict("EXPORT_SNAPSHOT_INVALID","Frozen caption render failed integrity validation");}
    }
    /**
     * Converts each selected output into a frozen clip whose span runs from the first part's start
     * to the last part's end and whose duration is the sum of the parts. For example, parts
     * [0,1000] and [5000,8000] give start 0, end 8000 and duration 4000. An overflowing sum throws
     * ArithmeticException, and an output with no parts gives 400.
     */
    private static java.util.List<Map<String,Object>> deliveryClips(ClipRequestService.DeliverySelection selection){
        var result=new java.util.ArrayList<Map<String,Object>>();
        for(var output:selection.outputs()){var parts=new java.util.ArrayList<Map<String,Object>>();long duration=0;for(var part:output.path("parts")){long start=part.path("start_ms").longValue(),end=part.path("end_ms").longValue();duration=Math.addExact(duration,end-start);parts.add(new TreeMap<>(Map.of("start_ms",start,"end_ms",end)));}if(parts.isEmpty())throw bad("INVALID_EXPORT_SEGMENT","No source parts were retained");Map<String,Object> clip=new TreeMap<>();clip.put("segment_id",output.path("output_id").asText());clip.put("goal_id",output.path("goal_id").asText());clip.put("title",output.path("title").asText());clip.put("start_ms",parts.getFirst().get("start_ms"));clip.put("end_ms",parts.getLast().get("end_ms"));clip.put("parts",parts);clip.put("duration_ms",duration);result.add(clip);}return result;
    }
    /**
     * The intent snapshot adds the plan hash, request id and analysis_mode intent_clip;
     * manual_review and its hash appear only when the selection carries a review.
     */
    private static Map<String,Object> deliveryFrozen(Map<String,Object> request,Map<String,Object> analysis,long revision,String planHash,ClipRequestService.DeliverySelection selection,java.util.List<Map<String,Object>> clips){
        Map<String,Object> frozen=new TreeMap<>();frozen.put("job_id",request.get("job_id"));frozen.put("video_id",request.get("video_id"));frozen.put("generation",analysis.get("generation"));frozen.put("source_hash",request.get("source_hash"));frozen.put("approved_revision",revision);frozen.put("encoding_profile",PROFILE);frozen.put("clips",clips);frozen.put("clip_request_id",request.get("id"));frozen.put("plan_hash",planHash);frozen.put("analysis_mode","intent_clip");if(selection.review()!=null){frozen.put("manual_review",selection.review());frozen.put("manual_review_hash",selection.review().path("review_hash").asText());}
        return frozen;
    }
    public JsonNode verifyClipRequestFrozen(Map<String,Object>owner){return verifyClipRequestFrozen(owner,null);}
    private JsonNode verifyClipRequestFrozen(Map<String,Object>owner,java.util.Set<String>selectedIds){return verifiedIntentDelivery(owner,selectedIds).frozen();}

    private record VerifiedIntent(JsonNode frozen,ClipRequestService.DeliverySelection selection,Map<String,Object> request){}

    // Recompute the delivery selection and frozen snapshot and compare them with the persisted export.
    private VerifiedIntent verifiedIntentDelivery(Map<String,Object>owner,java.util.Set<String>selectedIds){
        // The plan hash is taken from the frozen JSON itself, and the request must belong to the
        // export's job; zero or several matches fail.
        try{JsonNode frozen=JSON.readTree(String.valueOf(owner.get("frozen_json")));String hash=sha256(ClipRequestService.canonicalJson(frozen));if(!hash.equals(owner.get("snapshot_hash"))||!hash.equals(owner.get("fingerprint")))throw new IllegalArgumentException();var requests=jdbc.queryForList("SELECT * FROM clip_request WHERE id=? AND job_id=?",owner.get("clip_request_id"),owner.get("job_id"));if(requests.size()!=1)throw new IllegalArgumentException();Map<String,Object>request=requests.getFirst();var analysis=jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?",owner.get("job_id"));long revision=((Number)owner.get("approved_revision")).longValue();String planHash=ClipPlanValidator.hash(ClipPlanValidator.text(frozen,"plan_hash",64));
            // Rebuilds the expected snapshot from the current request, analysis row and confirmed
            // plan. Any change to the plan, review or generation makes the canonical JSON differ
            // from the stored one.
            var selection=clipRequests.deliverySelection(request,revision,planHash,ClipRequestService.manualHash(frozen),true);var clips=deliveryClips(selection);JsonNode expectedFrozen=JSON.valueToTree(deliveryFrozen(request,analysis,revision,planHash,selection,clips));
            if(clips.isEmpty()||!ClipRequestService.canonicalJson(expectedFrozen).equals(ClipRequestService.canonicalJson(frozen))||!java.util.Objects.equals(owner.get("video_id"),request.get("video_id"))||!java.util.Objects.equals(owner.get("source_hash"),request.get("source_hash"))||!PROFILE.equals(owner.get("encoding_profile"))||!"CLEAN".equals(owner.get("render_mode")))throw new IllegalArgumentException();
            // With selectedIds null, every clip row is checked and the count must equal the number
            // of recomputed clips. Otherwise only the selected rows are loaded and the count must
            // equal the number selected.
            var parameters=new java.util.ArrayList<Object>();parameters.add(owner.get("id"));if(selectedIds!=null)parameters.addAll(selectedIds);
            var persisted=jdbc.queryForList("SELECT c.*,s.job_id AS stage_job,s.owner_type AS stage_owner_type,s.owner_id AS stage_owner,s.shard_key,s.stage_type,s.input_hash FROM export_clip c LEFT JOIN job_stage s ON s.id=c.stage_id WHERE c.export_id=?"+(selectedIds==null?"":" AND c.id IN ("+String.join(",",java.util.Collections.nCopies(selectedIds.size(),"?"))+")"),parameters.toArray());
            int expectedRows=selectedIds==null?clips.size():selectedIds.size();
            if(persisted.size()!=expectedRows)throw new IllegalArgumentException();
            // Each row removes its expected clip by segment_id, so a second row for the same
            // segment finds nothing and fails.
            Map<String,Map<String,Object>>expectedBySegment=new java.util.HashMap<>();for(var clip:clips)expectedBySegment.put(String.valueOf(clip.get("segment_id")),clip);
            for(var row:persisted){var expected=expectedBySegment.remove(String.valueOf(row.get("segment_id")));if(expected==null)throw new IllegalArgumentException();String expectedParts=ClipRequestService.canonicalJson(JSON.valueToTree(expected.get("parts")));String actualParts=ClipRequestService.canonicalJson(JSON.readTree(String.valueOf(row.get("source_parts_json"))));if(!expectedParts.equals(actualParts)||!java.util.Objects.equals(expected.get("title"),row.get("topic_title"))||((Number)expected.get("start_ms")).longValue()!=((Number)row.get("start_ms")).longValue()||((Number)expected.get("end_ms")).longValue()!=((Number)row.get("end_ms")).longValue()||!java.util.Objects.equals(owner.get("job_id"),row.get("stage_job"))||!"EXPORT".equals(row.get("stage_owner_type"))||!java.util.Objects.equals(owner.get("id"),row.get("stage_owner"))||!java.util.Objects.equals(row.get("id"),row.get("shard_key"))||!"EXPORT_CLIP".equals(row.get("stage_type"))||!sha256(hash+"\n"+ClipRequestService.canonicalJson(JSON.valueToTree(expected))+"\n"+row.get("id")).equals(row.get("input_hash")))throw new IllegalArgumentException();}
            return new VerifiedIntent(frozen,selection,request);
        }catch(JobException protocol){throw protocol;}catch(RuntimeException invalid){throw conflict("EXPORT_SNAPSHOT_INVALID","Frozen intent export failed plan and manual-review verification");}
    }

    /**
     * Reads the owning job id without a lock, then locks analysis before export, the same order
     * every other path uses.
     */
    private Map<String,Object> lockPublicOwner(String id){var jobs=jdbc.queryForList("SELECT job_id FROM export_job WHERE id=?",String.class,id);if(jobs.isEmpty())throw missing("EXPORT_NOT_FOUND","Export was not found");lockAnalysis(jobs.getFirst());return lockOwner(id,jobs.getFirst());}
    private Map<String,Object> lockAnalysis(String id){var rows=jdbc.queryForList("SELECT * FROM analysis_job WHERE id=? FOR UPDATE",id);if(rows.isEmpty())throw missing("JOB_NOT_FOUND","Analysis job was not found");return rows.getFirst();}
    /**
     * Captioned renders are checked first because their rows can carry a manual plan id that
     * isManualOwner would reject. Review and topic exports get no re-verification on this path.
     */
    private ExportModels.Snapshot snapshot(Map<String,Object> owner) {
        if("CAPTIONED".equals(owner.get("render_mode")))captionRenderFrozen(owner);
        else if(isManualOwner(owner))verifyManualFrozen(owner);
        else if(owner.get("clip_request_id")!=null)verifyClipRequestFrozen(owner);
        return snapshotRows(owner);
    }
    private ExportModels.Snapshot snapshotRows(Map<String,Object> owner){
        // Clips are ordered by start time, then id. Content URLs and the download variant exist
        // only for SUCCEEDED clips, and source parts are parsed only for intent clips.
        String id=String.valueOf(owner.get("id"));var clips=jdbc.query("SELECT c.*,s.status,s.attempt,s.error_code,s.diagnostic_json FROM export_clip c JOIN job_stage s ON s.id=c.stage_id WHERE c.export_id=? ORDER BY c.start_ms,c.id",(row,index)->{boolean ready="SUCCEEDED".equals(row.getString("status"));String url=ready?"/api/exports/"+id+"/clips/"+row.getString("id")+"/content":null;Number size=(Number)row.getObject("size_bytes");return new ExportModels.Clip(row.getString("id"),row.getString("segment_id"),row.getString("product_id"),row.getString("product_name"),row.getLong("start_ms"),row.getLong("end_ms"),row.getString("stage_id"),row.getString("status"),row.getInt("attempt"),row.getString("error_code"),size==null?null:size.longValue(),url,url==null?null:url+"?download=true",StageDiagnostics.read(row.getString("diagnostic_json"),row.getString("error_code"),row.getInt("attempt")),row.getString("topic_title"),row.getString("source_parts_json")==null?null:parseParts(row.getString("source_parts_json")));},id);
        return new ExportModels.Snapshot(id,String.valueOf(owner.get("job_id")),String.valueOf(owner.get("video_id")),((Number)owner.get("approved_revision")).longValue(),String.valueOf(owner.get("snapshot_hash")),String.valueOf(owner.get("encoding_profile")),String.valueOf(owner.get("status")),((Number)owner.get("state_version")).longValue(),instant(owner.get("created_at")),instant(owner.get("updated_at")),clips,(String)owner.get("clip_request_id"),(String)owner.get("manual_clip_plan_id"));
    }
    /**
     * The join requires the stage to be an EXPORT stage owned by this export with shard_key equal
     * to the clip id, so a stage re-pointed at another clip is not found. lock adds FOR UPDATE on
     * the joined rows.
     */
    private Map<String,Object> clip(String exportId,String clipId,boolean lock){var rows=jdbc.queryForList("SELECT c.*,s.status,s.attempt,s.error_code,s.run_token,s.input_hash,s.manifest_key,s.manifest_hash FROM export_clip c JOIN job_stage s ON s.id=c.stage_id AND s.owner_type='EXPORT' AND s.owner_id=c.export_id AND s.shard_key=c.id WHERE c.export_id=? AND c.id=?"+(lock?" FOR UPDATE":""),exportId,clipId);if(rows.isEmpty())throw missing("EXPORT_CLIP_NOT_FOUND","Export clip was not found");return rows.getFirst();}
    private JobModels.StageRow stageRow(String id){return jdbc.queryForObject("SELECT * FROM job_stage WHERE id=?",(row,index)->new JobModels.StageRow(row.getString("id"),row.getString("job_id"),row.getString("stage_type"),row.getString("shard_key"),row.getString("status"),row.getInt("attempt"),row.getString("run_token"),row.getString("worker_id"),timestampInstant(row.getTimestamp("lease_until")),timestampInstant(row.getTimestamp("hard_deadline_at")),timestampInstant(row.getTimestamp("next_run_at")),row.getString("input_hash"),row.getString("checkpoint_key"),row.getString("checkpoint_hash"),row.getString("manifest_key"),row.getString("manifest_hash"),row.getString("error_code"),row.getString("owner_type"),row.getString("owner_id"),StageDiagnostics.read(row.getString("diagnostic_json"),row.getString("error_code"),row.getInt("attempt"))),id);}
    private static java.time.Instant timestampInstant(Timestamp value){return value==null?null:value.toInstant();}
    @SuppressWarnings("unchecked") private static java.util.List<ArtifactVerifier.SourcePart> castParts(Object value){return (java.util.List<ArtifactVerifier.SourcePart>)value;}
    private static java.util.List<ArtifactVerifier.SourcePart> sourceParts(Map<String,Object> row){return parseParts(String.valueOf(row.get("source_parts_json")));}
    /**
     * Accepts 1..12 parts, each with end greater than start and none starting before the previous
     * end. For example, [0,1000] followed by [1000,2000] passes, but [0,1000] followed by
     * [500,2000] fails.
     */
    private static java.util.List<ArtifactVerifier.SourcePart> parseParts(String json){JsonNode parts=JSON.readTree(json);if(!parts.isArray()||parts.isEmpty()||parts.size()>12)throw conflict("EXPORT_SNAPSHOT_INVALID","Invalid source parts");var result=new java.util.ArrayList<ArtifactVerifier.SourcePart>();long previous=-1;for(JsonNode part:parts){long start=ClipPlanValidator.number(part,"start_ms"),end=ClipPlanValidator.number(part,"end_ms");if(end<=start||start<previous)throw conflict("EXPORT_SNAPSHOT_INVALID","Invalid source part order");previous=end;result.add(new ArtifactVerifier.SourcePart(start,end));}return java.util.List.copyOf(result);}
    /**
     * A LocalDateTime value is interpreted as UTC.
     */
    private static java.time.Instant instant(Object value){return value instanceof Timestamp timestamp?timestamp.toInstant():((LocalDateTime)value).toInstant(ZoneOffset.UTC);}
    /**
     * Accepts any case and returns the lowercase canonical form. A value that parses but is not
     * spelled canonically, such as one missing leading zeros, gives 400 with the supplied code.
     */
    private static String uuid(String value,String code){try{String id=UUID.fromString(value).toString();if(!id.equalsIgnoreCase(value))throw new IllegalArgumentException();return id;}catch(IllegalArgumentException|NullPointerException ex){throw bad(code,"Identifier must be a UUID");}}
    /**
     * Returns lowercase hex of SHA-256 over UTF-8 bytes. Every fingerprint and input hash in this
     * service is built here.
     */
    private static String sha256(String value){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException ex){throw new IllegalStateException(ex);}}
    /**
     * These helpers map the service's failures to HTTP 400, 404 and 409 JobExceptions.
     */
    private static JobException bad(String code,String message){return new JobException(HttpStatus.BAD_REQUEST,code,message);} private static JobException missing(String code,String message){return new JobException(HttpStatus.NOT_FOUND,code,message);} private static JobException conflict(String code,String message){return new JobException(HttpStatus.CONFLICT,code,message);}
}
