/*
 * Resolves one clip of a published export into caption source data, and re-checks every link from
 * the export snapshot through its frozen plan, stored artifacts and transcript to the reviewed
 * source. resolve does the work in order: snapshot and clip content, then the frozen plan, then
 * the export stage manifest with its media info and clip artifact, then the ASR transcript, then
 * one of three source branches (manual plan, clip request or review document). It then maps
 * utterances onto the clip's parts and builds a hashed basis object. Every failed check raises the
 * same conflict from invalid(), so a caller learns only that the source no longer matches.
 */
package io.sylero.captions;

import io.sylero.clips.ClipRequestService;
import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportService;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Component
public class CaptionSourceResolver {
    /**
     * Shared mapper that parses the stored frozen_json and source_json columns and turns the basis
     * map and cue content into trees for hashing.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private final JdbcTemplate jdbc;
    private final ExportService exports;
    private final ArtifactVerifier artifacts;

    public CaptionSourceResolver(JdbcTemplate jdbc, ExportService exports, ArtifactVerifier artifacts) {
        this.jdbc = jdbc;
        this.exports = exports;
        this.artifacts = artifacts;
    }

    /**
     * Both ids pass through ClipRequestService.uuid before any lookup, and the clip must appear in
     * the snapshot's clip list or the call fails with invalid().
     */
    public Resolved resolve(String exportId, String clipId) {
        exportId = ClipRequestService.uuid(exportId);
        clipId = ClipRequestService.uuid(clipId);
        var snapshot = exports.get(exportId);
        // clipId was reassigned above, so the lambda needs this effectively final copy.
        String target = clipId;
        var listed = snapshot.clips().stream().filter(clip -> clip.id().equals(target)).findFirst()
                .orElseThrow(CaptionSourceResolver::invalid);
        var content = exports.content(exportId, clipId);
        var export = jdbc.queryForMap("SELECT * FROM export_job WHERE id=?", exportId);
        // Only exports rendered in CLEAN mode can carry captions, and any other render_mode is
        // rejected as a mismatch.
        if (!"CLEAN".equals(export.get("render_mode"))) throw invalid();
        var job = jdbc.queryForMap("SELECT * FROM analysis_job WHERE id=?", snapshot.jobId());
        // Rebuild the immutable request contract before inferring its plan branch.
        var plan = export.get("manual_clip_plan_id")!=null ? exports.verifyManualFrozen(export)
                : export.get("clip_request_id")==null ? JSON.readTree(String.valueOf(export.get("frozen_json")))
                : exports.verifyClipRequestFrozen(export);
        // The rebuilt plan's canonical hash must equal the snapshot hash, and its job, video and
        // source hash must agree with the snapshot and export row. Its generation must be an
        // integral number equal to the job's current generation, so a job that was regenerated
        // after export invalidates the captions.
        if (!ClipRequestService.sha(ClipRequestService.canonicalJson(plan)).equals(snapshot.snapshotHash())
                || !snapshot.jobId().equals(plan.path("job_id").asText())
                || !snapshot.videoId().equals(plan.path("video_id").asText())
                || !plan.path("generation").isIntegralNumber() || plan.path("generation").longValue()!=((Number) job.get("generation")).longValue()
                || !String.valueOf(export.get("source_hash")).equals(plan.path("source_hash").asText())) throw invalid();
        // The stage is bound to this export through owner_type and owner_id, and queryForMap
        // raises Spring's own exception when no row matches, not invalid().
        var stage = jdbc.queryForMap("SELECT * FROM job_stage WHERE id=? AND owner_type='EXPORT' AND owner_id=?",
                listed.stageId(), exportId);
        // The identity ties every manifest read to the job, stage attempt, run token and the
        // export's source hash.
        var identity = identity(stage, job, String.valueOf(export.get("source_hash")));
        var m = artifacts.readJsonArtifact(new ArtifactVerifier.VerifiedArtifact("manifest",
                String.valueOf(stage.get("manifest_key")), String.valueOf(stage.get("manifest_hash")), 0), identity);
        JsonNode mediaRef = null, clipRef = null;
        // If the manifest lists the same kind twice, the last entry wins.
        for (var artifact : m.path("artifacts")) {
            if ("media_info".equals(artifact.path("kind").asText())) mediaRef = artifact;
            if ("clip".equals(artifact.path("kind").asText())) clipRef = artifact;
        }
        // The clip artifact named in the manifest must hash to the same value as the content
        // served for this clip.
        if (mediaRef==null || clipRef==null || !content.hash().equals(clipRef.path("sha256").asText())) throw invalid();
        var media = artifacts.readJsonArtifact(new ArtifactVerifier.VerifiedArtifact("media_info", mediaRef.path("key").asText(),
                mediaRef.path("sha256").asText(), 0), identity);
        long mediaDuration = positive(media, "duration_ms");

        // Exactly one succeeded ASR stage must exist, and its first transcript artifact supplies
        // the utterances for every branch.
        var asr = completed(snapshot.jobId(), "ASR");
        var asrIdentity = identity(asr, job, String.valueOf(export.get("source_hash")));
        var manifest = artifacts.verifyManifest(String.valueOf(asr.get("manifest_key")), String.valueOf(asr.get("manifest_hash")), asrIdentity);
        var transcript = manifest.artifacts().stream().filter(artifact -> artifact.kind().equals("transcript"))
                .findFirst().orElseThrow(CaptionSourceResolver::invalid);
        var utterances = artifacts.readJsonArtifact(transcript, asrIdentity);
        long sourceDuration;
        String sourceHash;
        // The branch follows the snapshot's ids: a manual plan is checked against the plan's
        // embedded source block, and its plan_hash becomes the reviewed source hash.
        if (snapshot.manualClipPlanId()!=null) {
            var manual = plan.path("manual_plan"); var root = manual.path("source");
            if (!snapshot.manualClipPlanId().equals(manual.path("id").asText())
                    || !snapshot.jobId().equals(root.path("job_id").asText())
                    || !snapshot.videoId().equals(root.path("video_id").asText())
                    || !export.get("source_hash").equals(root.path("source_video_sha256").asText())
                    || !transcript.sha256().equals(root.path("transcript_sha256").asText())) throw invalid();
            sourceDuration = root.path("duration_ms").longValue(); sourceHash = plan.path("plan_hash").asText();
        } else if (snapshot.clipRequestId()!=null) {
            // The clip request must belong to the same job, and its stored transcript hash, key
            // and utterances must match the current ASR output exactly.
            var request = jdbc.queryForMap("SELECT * FROM clip_request WHERE id=? AND job_id=?", snapshot.clipRequestId(), snapshot.jobId());
            if (!snapshot.videoId().equals(request.get("video_id"))
                    || !export.get("source_hash").equals(request.get("source_hash"))
                    || !transcript.sha256().equals(request.get("transcript_hash"))
                    || !transcript.key().equals(request.get("transcript_key"))
                    || !utterances.equals(JSON.readTree(String.valueOf(request.get("source_json"))).path("utterances"))) throw invalid();
            sourceDuration = ((Number) request.get("duration_ms")).longValue(); sourceHash = plan.path("plan_hash").asText();
        } else {
            // With neither a manual plan nor a clip request, the source is the job's single review
            // document, and zero or several rows are rejected.
            var review = jdbc.queryForList("SELECT source_hash,source_json,duration_ms FROM review_document WHERE job_id=?", snapshot.jobId());
            if (review.size()!=1) throw invalid();
            var reviewRow = review.getFirst(); var source = JSON.readTree(String.valueOf(reviewRow.get("source_json")));
            var timeline = completed(snapshot.jobId(), "TIMELINE");
            var timelineIdentity = identity(timeline, job, String.valueOf(export.get("source_hash")));
            var timelineManifest = artifacts.verifyManifest(String.valueOf(timeline.get("manifest_key")),
                    String.valueOf(timeline.get("manifest_hash")), timelineIdentity);
            var analysis = timelineManifest.artifacts().stream()
                    .filter(artifact -> artifact.kind().equals("analysis_result")).findFirst()
                    .orElseThrow(CaptionSourceResolver::invalid);
            // The TIMELINE analysis_result must hash to the review's source_hash, read back equal
            // to its source_json, and hold the same utterances as the transcript.
            if (!analysis.sha256().equals(reviewRow.get("source_hash"))
                    || !artifacts.readJsonArtifact(analysis, timelineIdentity).equals(source)
                    || !utterances.equals(source.path("utterances"))) throw invalid();
            sourceDuration = ((Number) reviewRow.get("duration_ms")).longValue(); sourceHash = String.valueOf(reviewRow.get("source_hash"));
        }
        // A clip without explicit parts is treated as one part spanning startMs to endMs.
        var parts = listed.parts()==null ? List.of(new ArtifactVerifier.SourcePart(listed.startMs(), listed.endMs())) : listed.parts();
        var sourceUtterances = new ArrayList<CaptionMapper.SourceUtterance>();
        if (!utterances.isArray()) throw invalid();
        // start_ms may be 0 but end_ms must be positive, so an utterance at 0–1200 passes and one
        // at 0–0 fails.
        for (var item : utterances) sourceUtterances.add(new CaptionMapper.SourceUtterance(item.path("utterance_id").asText(),
                number(item, "start_ms"), positive(item, "end_ms"), item.path("text").asText()));
        CaptionMapper.MappingResult mapping;
        // Only IllegalArgumentException from the mapper becomes the conflict, and other exceptions
        // propagate unchanged.
        try { mapping = CaptionMapper.map(sourceDuration, parts, sourceUtterances); }
        catch (IllegalArgumentException ignored) { throw invalid(); }
        var cues = mapping.cues().stream().map(CaptionModels::original).toList();
        var source = new CaptionModels.Source(snapshot.snapshotHash(), content.hash(), transcript.sha256(),
                mapping.durationMs(), mediaDuration, mapping.timingBasis(), parts);
        // A TreeMap keeps the keys sorted, so the basis tree is built in the same key order on
        // every call.
        var basis = new TreeMap<String,Object>();
        basis.put("schema_version","1.0"); basis.put("caption_version","sentence-captions-v1"); basis.put("export_id",exportId);
        basis.put("clip_id",clipId); basis.put("job_id",snapshot.jobId()); basis.put("video_id",snapshot.videoId());
        basis.put("source_video_hash",export.get("source_hash")); basis.put("source_duration_ms",sourceDuration);
        basis.put("source",source); basis.put("transcript_key",transcript.key()); basis.put("reviewed_source_hash",sourceHash);
        // The key is added only for manual plans, so only those bases carry it.
        if (snapshot.manualClipPlanId()!=null) basis.put("manual_clip_plan_id",snapshot.manualClipPlanId());
        // Hashes the canonical JSON of the original cues, so any change to cue text or timing
        // changes the basis hash.
        basis.put("original_content_hash", ClipRequestService.sha(ClipRequestService.canonicalJson(
                JSON.valueToTree(new CaptionModels.Content(cues)))));
        var basisNode = JSON.valueToTree(basis);
        var canonical = ClipRequestService.canonicalJson(basisNode);
        // Falls back from title to productName and then to a fixed default label.
        var title = listed.title()!=null ? listed.title() : listed.productName()!=null ? listed.productName() : "视频片段";
        return new Resolved(exportId, clipId, snapshot.jobId(), title, listed.contentUrl(), source, cues,
                basisNode, ClipRequestService.sha(canonical), content, clipRef.path("key").asText(), media);
    }

    /**
     * Returns the single succeeded analysis stage of the given type, and throws invalid() for zero
     * or duplicate rows. FOR UPDATE holds the row lock only as long as the caller's transaction.
     */
    private Map<String,Object> completed(String jobId, String type) {
        var rows = jdbc.queryForList("SELECT * FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type=? AND status='SUCCEEDED' FOR UPDATE", jobId, type);
        if (rows.size()!=1) throw invalid(); return rows.getFirst();
    }

    /**
     * Narrows generation and attempt to int and takes the source hash from the export row, not
     * from the stage.
     */
    private static ArtifactVerifier.ManifestIdentity identity(Map<String,Object> stage, Map<String,Object> job, String sourceHash) {
        return new ArtifactVerifier.ManifestIdentity(String.valueOf(job.get("id")), String.valueOf(job.get("video_id")),
                ((Number) job.get("generation")).intValue(), String.valueOf(stage.get("id")),
                String.valueOf(stage.get("stage_type")), ((Number) stage.get("attempt")).intValue(),
                String.valueOf(stage.get("run_token")), sourceHash);
    }

    /**
     * Rejects a missing field, a non-integral value, a value outside the long range and a negative
     * value, so 0 is the smallest accepted result.
     */
    private static long number(JsonNode node, String name) {
        JsonNode field = node.path(name); if (!field.isIntegralNumber() || !field.canConvertToLong() || field.longValue()<0) throw invalid(); return field.longValue();
    }
    /**
     * Adds the rule that zero is rejected too.
     */
    private static long positive(JsonNode node, String name) { var value = number(node, name); if (value<=0) throw invalid(); return value; }
    /**
     * Every check shares this 409 code and message, so the failure does not tell which comparison
     * broke.
     */
    static JobException invalid() { return new JobException(HttpStatus.CONFLICT,
            "CAPTION_SOURCE_INVALID", "The published caption source no longer matches its immutable export"); }

    /**
     * Carries what caption handlers need, with the basis tree and its hash from canonical JSON,
     * plus the verified clip content, its artifact key and the media info.
     */
    public record Resolved(String exportId, String clipId, String jobId, String title, String contentUrl,
                           CaptionModels.Source source, List<CaptionModels.Cue> originals, JsonNode basis,
                           String basisHash, ExportModels.Content verifiedContent,
                           String verifiedContentKey, JsonNode verifiedMediaInfo) {
        /**
         * List.copyOf stores an unmodifiable copy and throws when the list or any cue is null.
         */
        public Resolved { originals = List.copyOf(originals); }
    }
}
