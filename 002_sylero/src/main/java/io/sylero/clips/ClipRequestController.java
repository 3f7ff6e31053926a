/*
 * Exposes the HTTP surface for clip requests: capability probes, creation and listing under a job,
 * paged history, progress polling, manual reviews, cancel and resume, plan save and confirm,
 * exports, and downloads of visual frames and confirmed OTIO timelines. Almost every handler only
 * binds path, query, header and body values and passes them unchanged to one of three injected
 * services, so validation and lookups happen there. Optional Idempotency-Key headers arrive as
 * null when absent and are forwarded as is. The controller holds no state beyond those three
 * services, and no handler depends on another being called first.
 */
package io.sylero.clips;

import io.sylero.downloads.JsonAttachment;
import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportService;
import io.sylero.jobs.JobException;

import java.util.Locale;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class ClipRequestController {
    /**
     * requests serves the clip-request lifecycle and two configuration checks, exports serves
     * export creation, listing and confirmed timelines, and history serves only the paged history
     * endpoint.
     */
    private final ClipRequestService requests;
    private final ExportService exports;
    private final ClipRequestHistoryService history;

    public ClipRequestController(ClipRequestService requests, ExportService exports, ClipRequestHistoryService history) {
        this.requests = requests;
        this.exports = exports;
        this.history = history;
    }

    /**
     * Static capability probe: the flag is always true and worker_protocol is a fixed number, and
     * every probe down to whole-video-rough-cut-source-trim has this same shape with its own key
     * and number. Map.of gives an immutable map with unspecified iteration order, so clients
     * should read keys by name.
     */
    @GetMapping("/api/clip-capabilities/anchor-context")
    public Map<String, Object> anchorContextCapability() {
        return Map.of("anchor_context_supported", true, "worker_protocol", 5);
    }

    @GetMapping("/api/clip-capabilities/single-montage")
    public Map<String, Object> singleMontageCapability() {
        return Map.of("single_montage_supported", true, "worker_protocol", ClipOutputPolicy.MONTAGE_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut")
    public Map<String, Object> wholeVideoRoughCutCapability() {
        return Map.of("whole_video_rough_cut_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-context")
    public Map<String, Object> wholeVideoRoughCutContextCapability() {
        return Map.of("whole_video_rough_cut_context_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_CONTEXT_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-bridge")
    public Map<String, Object> wholeVideoRoughCutBridgeCapability() {
        return Map.of("whole_video_rough_cut_bridge_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_BRIDGE_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-duration")
    public Map<String, Object> wholeVideoRoughCutDurationCapability() {
        return Map.of("whole_video_rough_cut_duration_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_DURATION_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-shared")
    public Map<String, Object> wholeVideoRoughCutSharedCapability() {
        return Map.of("whole_video_rough_cut_shared_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_SHARED_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-options")
    public Map<String, Object> wholeVideoRoughCutOptionsCapability() {
        return Map.of("whole_video_rough_cut_options_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_OPTIONS_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-repair")
    public Map<String, Object> wholeVideoRoughCutRepairCapability() {
        return Map.of("whole_video_rough_cut_repair_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_REPAIR_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-opening")
    public Map<String, Object> wholeVideoRoughCutOpeningCapability() {
        return Map.of("whole_video_rough_cut_opening_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_OPENING_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-exclusions")
    public Map<String, Object> wholeVideoRoughCutExclusionsCapability() {
        return Map.of("whole_video_rough_cut_exclusions_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_EXCLUSIONS_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-duration-phrases")
    public Map<String, Object> wholeVideoRoughCutDurationPhrasesCapability() {
        return Map.of("whole_video_rough_cut_duration_phrases_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_DURATION_PHRASES_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-contiguous")
    public Map<String, Object> wholeVideoRoughCutContiguousCapability() {
        return Map.of("whole_video_rough_cut_contiguous_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_CONTIGUOUS_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/whole-video-rough-cut-source-trim")
    public Map<String, Object> wholeVideoRoughCutSourceTrimCapability() {
        return Map.of("whole_video_rough_cut_source_trim_supported", true, "worker_protocol", ClipOutputPolicy.ROUGH_CUT_SOURCE_TRIM_PROTOCOL);
    }

    /**
     * Unlike the static probes, the flag is read from requests on every call, so it follows
     * configuration and can be false; only worker_protocol is fixed.
     */
    @GetMapping("/api/clip-capabilities/independent-review")
    public Map<String, Object> independentReviewCapability() {
        return Map.of(
                "independent_review_supported", requests.independentReviewConfigured(),
                "worker_protocol", ClipIndependentReview.PROTOCOL);
    }

    /**
     * All seven visual-rough-cut probes read the same visualRoughCutConfigured() check, so they
     * always report the same flag value and differ only in key name and worker_protocol.
     */
    @GetMapping("/api/clip-capabilities/visual-rough-cut")
    public Map<String, Object> visualRoughCutCapability() {
        return Map.of(
                "visual_rough_cut_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.LEGACY_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-guidance")
    public Map<String, Object> visualRoughCutGuidanceCapability() {
        return Map.of(
                "visual_rough_cut_guidance_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.GUIDANCE_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-comparison")
    public Map<String, Object> visualRoughCutComparisonCapability() {
        return Map.of(
                "visual_rough_cut_comparison_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.COMPARISON_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-evidence")
    public Map<String, Object> visualRoughCutEvidenceCapability() {
        return Map.of(
                "visual_rough_cut_evidence_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.EVIDENCE_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-long-cue")
    public Map<String, Object> visualRoughCutLongCueCapability() {
        return Map.of(
                "visual_rough_cut_long_cue_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.LONG_CUE_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-focus")
    public Map<String, Object> visualRoughCutFocusCapability() {
        return Map.of(
                "visual_rough_cut_focus_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.FOCUS_PROTOCOL);
    }

    @GetMapping("/api/clip-capabilities/visual-rough-cut-screen")
    public Map<String, Object> visualRoughCutScreenCapability() {
        return Map.of(
                "visual_rough_cut_screen_supported", requests.visualRoughCutConfigured(),
                "worker_protocol", ClipVisualReview.SCREEN_PROTOCOL);
    }

    /**
     * Serves the bytes from requests.visualFrame as JPEG. no-store keeps frames out of caches, and
     * nosniff stops browsers from treating the bytes as another content type. id and frameId are
     * not checked here; requests.visualFrame decides what happens for unknown values.
     */
    @GetMapping("/api/clip-requests/{id}/visual-frames/{frameId}")
    public ResponseEntity<byte[]> visualFrame(
            @PathVariable String id, @PathVariable String frameId) {
        return ResponseEntity.ok()
                .contentType(MediaType.IMAGE_JPEG)
                .cacheControl(CacheControl.noStore())
                .header("X-Content-Type-Options", "nosniff")
                .body(requests.visualFrame(id, frameId));
    }

    /**
     * key is null when the header is missing; how a repeated key is treated is decided by
     * requests.create.
     */
    @PostMapping("/api/jobs/{jobId}/clip-requests")
    public ClipRequestModels.Snapshot create(
            @PathVariable String jobId,
            @RequestBody ClipRequestModels.CreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return requests.create(jobId, request, key);
    }

    @GetMapping("/api/jobs/{jobId}/clip-requests")
    public ClipRequestModels.Page list(@PathVariable String jobId) {
        return requests.list(jobId);
    }

    /**
     * limit and cursor are bound as raw strings, both possibly null, so ClipRequestHistoryService
     * can reject malformed values with its own error codes; null limit becomes 20 and null cursor
     * means the first page.
     */
    @GetMapping("/api/jobs/{jobId}/clip-request-history")
    public ClipRequestModels.HistoryPage history(
            @PathVariable String jobId,
            @RequestParam(required = false) String limit,
            @RequestParam(required = false) String cursor) {
        return history.list(jobId, limit, cursor);
    }

    @GetMapping("/api/clip-requests/{id}")
    public ClipRequestModels.Snapshot get(@PathVariable String id) {
        return requests.get(id);
    }

    @GetMapping("/api/clip-requests/{id}/progress")
    public ResponseEntity<ClipRequestModels.Progress> progress(
            @PathVariable String id,
            @RequestParam(value = "include_queue_reason", defaultValue = "false") String includeQueueReason) {
        // Only the exact lowercase strings pass: "TRUE", "1" or "yes" get a 400 INVALID_ARGUMENT
        // instead of being read as false. A missing parameter defaults to "false".
        if (!"true".equals(includeQueueReason) && !"false".equals(includeQueueReason)) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT", "include_queue_reason must be true or false");
        }
        // no-store makes every poll reach the server instead of reusing a cached progress body.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(requests.progress(id, "true".equals(includeQueueReason)));
    }

    /**
     * Shares the name manualReview with the lookup below; Spring tells them apart by HTTP method
     * and path. The body stays untyped JSON for the service to interpret.
     */
    @PostMapping("/api/clip-requests/{id}/manual-reviews")
    public JsonNode manualReview(
            @PathVariable String id, @RequestBody JsonNode request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return requests.createManualReview(id, request, key);
    }

    @GetMapping("/api/clip-requests/{id}/manual-reviews/{reviewId}")
    public JsonNode manualReview(@PathVariable String id, @PathVariable String reviewId) {
        return requests.getManualReview(id, reviewId);
    }

    /**
     * Takes no body and no Idempotency-Key, unlike resume below.
     */
    @PostMapping("/api/clip-requests/{id}/cancel")
    public ClipRequestModels.Snapshot cancel(@PathVariable String id) {
        return requests.cancel(id);
    }

    /**
     * The body is optional, so request may be null when resume is called without one.
     */
    @PostMapping("/api/clip-requests/{id}/resume")
    public ClipRequestModels.Snapshot resume(
            @PathVariable String id, @RequestBody(required = false) ClipRequestModels.ResumeRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return requests.resume(id, request, key);
    }

    /**
     * The raw JSON body goes straight to requests.save; neither save nor confirm accepts an
     * Idempotency-Key.
     */
    @PutMapping("/api/clip-requests/{id}/plan")
    public ClipRequestModels.Snapshot save(@PathVariable String id, @RequestBody JsonNode request) {
        return requests.save(id, request);
    }

    @PostMapping("/api/clip-requests/{id}/confirm")
    public ClipRequestModels.Snapshot confirm(@PathVariable String id, @RequestBody JsonNode request) {
        return requests.confirm(id, request);
    }

    /**
     * Export creation and listing for a clip request are handled by exports, not by requests.
     */
    @PostMapping("/api/clip-requests/{id}/exports")
    public ExportModels.Snapshot export(@PathVariable String id, @RequestBody JsonNode request) {
        return exports.createClipRequest(id, request);
    }

    @GetMapping("/api/clip-requests/{id}/exports")
    public ExportModels.Page exports(@PathVariable String id) {
        return exports.listClipRequest(id);
    }

    /**
     * plan_hash is required and manual_review_hash optional; a non-numeric revision fails binding
     * before the handler runs.
     */
    @GetMapping("/api/clip-requests/{id}/revisions/{revision}/outputs/{outputId}/timeline.otio")
    public ResponseEntity<byte[]> timeline(
            @PathVariable String id, @PathVariable long revision, @PathVariable String outputId,
            @RequestParam("plan_hash") String planHash,
            @RequestParam(value = "manual_review_hash", required = false) String reviewHash) {
        // exports.confirmedTimeline receives revision, outputId and both hashes and decides
        // whether a matching confirmed timeline exists.
        JsonNode timeline = exports.confirmedTimeline(id, revision, outputId, planHash, reviewHash);
        // Builds a filename-safe slug: lowercase, then each character outside a-z, 0-9 and hyphen
        // becomes one hyphen. Example: "Main Cut_01" becomes "main-cut-01".
        String slug = outputId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-");
        // The slug is cut to at most 50 characters and id is only lowercased. With id "AB12",
        // revision 3 and that slug the file is sylero-ab12-r3-main-cut-01.otio, served by
        // JsonAttachment with the timeline JSON.
        return JsonAttachment.response("sylero-" + id.toLowerCase(Locale.ROOT)
                + "-r" + revision + "-" + slug.substring(0, Math.min(50, slug.length())) + ".otio", timeline);
    }
}
