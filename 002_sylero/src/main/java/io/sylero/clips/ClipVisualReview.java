/*
 * Validates the visual rough-cut evidence in a clip plan's provenance and the stored frame
 * artifacts behind it. validate is the entry point. When the owner's output policy is POLICY, it
 * checks either a single visual_review observation or a visual_comparison of two; any other policy
 * must carry no visual evidence at all. Per-observation rules live in validateObservation, and
 * frame ordering is checked in validateFramesInCandidates. frames flattens the frame list from
 * whichever shape is present. verifiedFrames then matches those frames to manifest artifacts,
 * checks the source media metadata, and reads and verifies each JPEG. Protocol numbers nest:
 * supportsCueInterior implies supportsComparison, which implies supportsProtocol.
 */
package io.sylero.clips;

import io.sylero.agent.AgentVisualArtifacts;
import io.sylero.agent.AgentVisualEvidence;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;

public final class ClipVisualReview {
    /**
     * validate compares this value to the owner's output_policy. Only a matching plan may carry
     * visual evidence.
     */
    public static final String POLICY = "whole_video_visual_rough_cut_v1";
    public static final String STAGE = "VISUAL_ROUGH_CUT";
    /**
     * Accepted protocols form nested tiers. 11 and 14 are only supported, 15 and 16 add
     * comparisons, and 17 to 19 also allow intervals inside one long cue.
     */
    public static final int LEGACY_PROTOCOL = 11;
    public static final int GUIDANCE_PROTOCOL = 14;
    public static final int COMPARISON_PROTOCOL = 15;
    public static final int EVIDENCE_PROTOCOL = 16;
    public static final int LONG_CUE_PROTOCOL = 17;
    public static final int FOCUS_PROTOCOL = 18;
    public static final int SCREEN_PROTOCOL = 19;
    public static final String OPERATION_PREFIX = "clip-vision-";
    static final String STAGE_PROTOCOL = "frozen_visual_protocol";
    static final String PROMPT = "rough-cut-visual-v1";
    static final String FIELD = "visual_review";
    static final String COMPARISON_FIELD = "visual_comparison";
    static final String FRAME_KIND = "clip_visual_frame";
    /**
     * On an initial plan, these statuses forbid a FOUND first output. SKIPPED and SUPPORTED never
     * block it.
     */
    private static final Set<String> REVIEW_REQUIRED =
            Set.of("MISMATCH", "INSUFFICIENT", "UNAVAILABLE");

    private ClipVisualReview() {
    }

    /**
     * For example, 16 passes through supportsComparison and returns true, while 12 or 13 return
     * false.
     */
    public static boolean supportsProtocol(int protocol) {
        return protocol == LEGACY_PROTOCOL
                || protocol == GUIDANCE_PROTOCOL
                || supportsComparison(protocol);
    }

    static boolean supportsComparison(int protocol) {
        return protocol == COMPARISON_PROTOCOL
                || protocol == EVIDENCE_PROTOCOL
                || supportsCueInterior(protocol);
    }

    private static boolean supportsCueInterior(int protocol) {
        return protocol == LONG_CUE_PROTOCOL
                || protocol == FOCUS_PROTOCOL
                || protocol == SCREEN_PROTOCOL;
    }

    /**
     * Returns true only for a SUPPORTED review with frames whose candidate fits inside one part of
     * the given output, bounds inclusive. For example, candidate 4000–9000 fits part 3000–9000 but
     * fails against parts 3000–6000 and 6000–9000 split in two.
     */
    static boolean supportsRetainedPart(JsonNode automatic, JsonNode output) {
        var review = automatic.path("provenance").path(FIELD);
        if (!"SUPPORTED".equals(review.path("status").asText())) return false;
        if (review.path("frames").isEmpty()) return false;
        var candidate = review.path("candidate");
        long start = ClipPlanValidator.number(candidate, "start_ms");
        long end = ClipPlanValidator.number(candidate, "end_ms");
        return output.path("parts").valueStream().anyMatch(part ->
                ClipPlanValidator.number(part, "start_ms") <= start
                        && end <= ClipPlanValidator.number(part, "end_ms"));
    }

    /**
     * Checks the plan's visual provenance against the owner's frozen settings and the frozen
     * utterance list. The checks on retained parts and on publishing a FOUND output run only when
     * initial is true.
     */
    static void validate(
            JsonNode plan, Map<String, Object> owner, JsonNode utterances,
            long duration, boolean initial) {
        var provenance = plan.path("provenance");
        var review = provenance.path(FIELD);
        var comparison = provenance.path(COMPARISON_FIELD);
        // Under another policy, any visual field is an error; a plan with neither field passes
        // untouched.
        if (!POLICY.equals(owner.get("output_policy"))) {
            if (!review.isMissingNode() || !comparison.isMissingNode())
                throw ClipPlanValidator.bad(
                        "Visual evidence requires the frozen visual rough-cut policy");
            return;
        }
        if (!ClipIndependentReview.validModel((String) owner.get("visual_model_id")))
            throw ClipPlanValidator.bad("The visual rough-cut model is unavailable");
        // Single-observation path. Long-cue interiors are allowed only when the owner's
        // frozen_visual_protocol is a Number from 17 to 19; a missing or non-numeric value
        // disables them.
        if (comparison.isMissingNode()) {
            var protocol = owner.get("frozen_visual_protocol");
            boolean longCue = protocol instanceof Number number
                    && supportsCueInterior(number.intValue());
            boolean interior = validateObservation(review, utterances, duration, false, longCue);
            validateFramesInCandidates(frames(plan), duration, review);
            // An interior interval with frames on an initial plan must lie within one retained
            // part of the first output, by the same inclusive test as supportsRetainedPart.
            if (interior && initial && !review.path("frames").isEmpty()) {
                var candidate = review.path("candidate");
                long start = ClipPlanValidator.number(candidate, "start_ms");
                long end = ClipPlanValidator.number(candidate, "end_ms");
                if (plan.path("outputs").get(0).path("parts").valueStream().noneMatch(part ->
                        ClipPlanValidator.number(part, "start_ms") <= start
                                && end <= ClipPlanValidator.number(part, "end_ms")))
                    throw ClipPlanValidator.bad(
                            "Visual evidence sampled inside a cue must fit one retained source part");
            }
        } else {
            ClipPlanValidator.fields(comparison,
                    Set.of("primary", "alternative", "selected"));
            var primary = comparison.path("primary");
            var alternative = comparison.path("alternative");
            // Pairing rejects SKIPPED and requires exactly two frames unless the status is
            // UNAVAILABLE. longCue is false, so both intervals must sit on cue boundaries.
            validateObservation(primary, utterances, duration, true, false);
            validateObservation(alternative, utterances, duration, true, false);
            var first = primary.path("candidate");
            var second = alternative.path("candidate");
            // && binds tighter than ||, so this rejects a differing question or an overlap.
            // Intervals overlap when each starts before the other ends, so touching intervals such
            // as 0–5000 and 5000–9000 count as disjoint.
            if (!primary.path("question").equals(alternative.path("question"))
                    || ClipPlanValidator.number(first, "start_ms")
                    < ClipPlanValidator.number(second, "end_ms")
                    && ClipPlanValidator.number(second, "start_ms")
                    < ClipPlanValidator.number(first, "end_ms"))
                throw ClipPlanValidator.bad(
                        "Visual comparison requires the same question and disjoint source intervals");
            var primaryStatus = primary.path("status").asText();
            var alternativeStatus = alternative.path("status").asText();
            if (primaryStatus.equals("UNAVAILABLE") != alternativeStatus.equals("UNAVAILABLE"))
                throw ClipPlanValidator.bad(
                        "A visual comparison must have evidence for both candidates or neither");
            // The alternative wins only when the primary is not SUPPORTED and the alternative is.
            // MISMATCH against SUPPORTED selects ALTERNATIVE, while SUPPORTED against SUPPORTED or
            // INSUFFICIENT against INSUFFICIENT selects PRIMARY.
            boolean selectAlternative = !primaryStatus.equals("SUPPORTED")
                    && alternativeStatus.equals("SUPPORTED");
            // The top-level visual_review must equal the selected observation node for node, so
            // readers of FIELD alone see the chosen evidence.
            if (!ClipPlanValidator.text(comparison, "selected", 20)
                    .equals(selectAlternative ? "ALTERNATIVE" : "PRIMARY")
                    || !review.equals(selectAlternative ? alternative : primary))
                throw ClipPlanValidator.bad(
                        "Visual review must preserve the selected comparison observation");
            // frames(plan) holds the primary frames followed by the alternative's. Each
            // observation's own frames are then checked against its own interval.
            validateFramesInCandidates(frames(plan), duration, primary, alternative);
        }
        // This runs for both paths, using the top-level review status, which in a comparison is
        // the selected one.
        if (initial && REVIEW_REQUIRED.contains(review.path("status").asText())
                && plan.path("outputs").get(0).path("status").asText().equals("FOUND"))
            throw ClipPlanValidator.bad("A visual verdict that needs review cannot publish a found output");
    }

    /**
     * Returns whether the interval is interior, meaning not on cue boundaries at both ends.
     * SKIPPED always returns false.
     */
    private static boolean validateObservation(
            JsonNode review, JsonNode utterances, long duration, boolean paired,
            boolean longCue) {
        ClipPlanValidator.fields(review,
                Set.of("status", "question", "summary", "candidate", "frames"));
        var status = ClipPlanValidator.text(review, "status", 20);
        if (!Set.of("SKIPPED", "SUPPORTED", "MISMATCH", "INSUFFICIENT", "UNAVAILABLE")
                .contains(status))
            throw ClipPlanValidator.bad("Invalid visual review status");
        // The frames array is read with bounds 0 and 4. The allowed count is narrowed below by
        // status and pairing.
        var frames = ClipPlanValidator.array(review, "frames", 0, 4);
        var candidate = review.path("candidate");
        // A solo SKIPPED review must have null question, summary and candidate and no frames.
        if (status.equals("SKIPPED")) {
            if (paired || !review.path("question").isNull() || !review.path("summary").isNull()
                    || !candidate.isNull() || !frames.isEmpty())
                throw ClipPlanValidator.bad("Skipped visual review must have empty evidence");
            return false;
        }
        ClipPlanValidator.text(review, "question", 300);
        ClipPlanValidator.text(review, "summary", 400);
        ClipPlanValidator.fields(candidate, Set.of("start_ms", "end_ms"));
        long start = ClipPlanValidator.number(candidate, "start_ms");
        long end = ClipPlanValidator.number(candidate, "end_ms");
        // The interval must be non-empty, end within the source, and last at most 15 s. For
        // example, 10000–25000 passes, but 10000–25001 or 9000–9000 fail.
        if (start >= end || end > duration || end - start > 15_000)
            throw ClipPlanValidator.bad("Invalid visual review interval");
        boolean foundStart = false;
        boolean foundEnd = false;
        boolean insideLongCue = false;
        // Start and end may match different cues, so a span covering several whole cues is still
        // aligned. A long cue is one longer than 15 s that contains the interval, and it counts
        // only when longCue is set.
        for (JsonNode utterance : utterances) {
            var cueStart = ClipPlanValidator.number(utterance, "start_ms");
            var cueEnd = ClipPlanValidator.number(utterance, "end_ms");
            foundStart |= cueStart == start;
            foundEnd |= cueEnd == end;
            if (longCue && cueEnd - cueStart > 15_000
                    && cueStart <= start && end <= cueEnd)
                insideLongCue = true;
        }
        // An interval not aligned to cue boundaries on both ends lies inside a cue.
        boolean interior = !foundStart || !foundEnd;
        // For example, with a long cue of 0–40000 and longCue set, the interval 10000–20000 is
        // interior but allowed. Without longCue it is rejected.
        if (interior && !insideLongCue)
            throw ClipPlanValidator.bad(
                    "Visual review interval must use frozen source cue boundaries or fit one long source cue");
        // UNAVAILABLE still needs a valid question, summary and interval, but it carries no
        // frames.
        if (status.equals("UNAVAILABLE")) {
            if (!frames.isEmpty())
                throw ClipPlanValidator.bad("Unavailable visual review must have empty evidence");
            return interior;
        }
        // Paired observations need exactly two frames; solo ones need two to four, the upper bound
        // coming from the array call.
        if (paired ? frames.size() != 2 : frames.size() < 2)
            throw ClipPlanValidator.bad(
                    "A comparison requires two frames per candidate, and other visual reviews require two to four");
        return interior;
    }

    /**
     * The single shape returns the review's own frames node. A comparison gets a new array with
     * the primary frames first, the order verifiedFrames walks.
     */
    static JsonNode frames(JsonNode plan) {
        var provenance = plan.path("provenance");
        var comparison = provenance.path(COMPARISON_FIELD);
        if (comparison.isMissingNode()) return provenance.path(FIELD).path("frames");
        ArrayNode frames = ClipPlanValidator.JSON.createArrayNode();
        comparison.path("primary").path("frames").forEach(frames::add);
        comparison.path("alternative").path("frames").forEach(frames::add);
        return frames;
    }

    private static void validateFramesInCandidates(
            JsonNode frames, long duration, JsonNode... observations) {
        // No frames means nothing to check. In a comparison this happens only when both sides are
        // UNAVAILABLE.
        if (frames.isEmpty()) return;
        try {
            // Source-level frame checks run first; their JobException is turned into a plan
            // validation error.
            AgentVisualEvidence.validateFrames(frames, duration);
        } catch (JobException invalid) {
            throw ClipPlanValidator.bad("Visual frames do not match the source timebase and metadata");
        }
        for (JsonNode observation : observations) {
            var candidate = observation.path("candidate");
            JsonNode previous = null;
            long start = ClipPlanValidator.number(candidate, "start_ms");
            long end = ClipPlanValidator.number(candidate, "end_ms");
            // Within each observation, requested_ms must lie in [start, end) and rise strictly,
            // actual positions must rise strictly, and actual times must stay in [start, end). For
            // example, with candidate 1000–5000, requests at 1000 and 3000 pass, but 5000 fails
            // because the end is exclusive.
            for (JsonNode frame : observation.path("frames")) {
                long requested = ClipPlanValidator.number(frame, "requested_ms");
                if (requested < start || requested >= end || previous != null
                        && (requested <= ClipPlanValidator.number(previous, "requested_ms")
                        || AgentVisualEvidence.compareActualPositions(previous, frame) >= 0)
                        || AgentVisualEvidence.compareActualMillis(frame, start) < 0
                        || AgentVisualEvidence.compareActualMillis(frame, end) >= 0)
                    throw ClipPlanValidator.bad(
                            "Visual frame is out of order or outside its frozen interval");
                previous = frame;
            }
        }
    }

    /**
     * Returns the JPEG bytes keyed by frame_id in plan frame order, after matching each frame to
     * exactly one manifest artifact and checking it against the source media.
     */
    static Map<String, byte[]> verifiedFrames(
            ArtifactVerifier verifier, ArtifactVerifier.VerifiedManifest manifest,
            ArtifactVerifier.ManifestIdentity identity, JsonNode plan, JsonNode media,
            JsonNode frames) {
        var references = new LinkedHashMap<String, ArtifactVerifier.VerifiedArtifact>();
        // Frame artifacts are collected by key. The only other kinds allowed are clip_plan,
        // retrieval_index, retrieval_trace and text_execution_trace, and only when their key is
        // outside the attempt's visual-frames/ prefix. Anything else rejects the manifest.
        for (var artifact : manifest.artifacts()) {
            if (FRAME_KIND.equals(artifact.kind())) {
                references.put(artifact.key(), artifact);
            } else if (!(Set.of("clip_plan", "retrieval_index", "retrieval_trace",
                    "text_execution_trace").contains(artifact.kind())
                    && !artifact.key().startsWith(identity.attemptPrefix() + "visual-frames/"))) {
                throw ClipPlanValidator.bad("Unexpected visual rough-cut artifact");
            }
        }
        // Counts must match before any bytes are read. Each frame later removes its own key, so a
        // repeated frame_id finds nothing on its second lookup.
        if (references.size() != frames.size())
            throw ClipPlanValidator.bad("Visual evidence manifest does not match the plan");
        // With no frames, the media metadata is not inspected at all.
        if (frames.isEmpty()) return Map.of();
        long width = ClipPlanValidator.number(media, "width");
        long height = ClipPlanValidator.number(media, "height");
        // The media duration must equal the plan's duration_ms exactly, and both dimensions must
        // be at least 1.
        if (width < 1 || height < 1
                || ClipPlanValidator.number(media, "duration_ms")
                != ClipPlanValidator.number(plan, "duration_ms"))
            throw ClipPlanValidator.bad("Visual evidence source dimensions or duration are invalid");
        // Each start time must be finite and within one microsecond of zero. The audio start time
        // is checked only when audio_codec is a string.
        var fields = media.path("audio_codec").isString()
                ? Set.of("format_start_time_seconds", "video_start_time_seconds",
                "audio_start_time_seconds")
                : Set.of("format_start_time_seconds", "video_start_time_seconds");
        for (String field : fields) {
            var time = media.path(field);
            if (!time.isNumber() || !Double.isFinite(time.doubleValue())
                    || Math.abs(time.doubleValue()) > .000_001)
                throw ClipPlanValidator.bad("Visual evidence source timeline is invalid");
        }
        var rotation = media.path("rotation_degrees");
        // Negative multiples pass too, since -90 % 90 is 0. Then 90 or -270 swap the dimensions,
        // while 180 leaves them.
        if (!rotation.isIntegralNumber() || !rotation.canConvertToInt()
                || rotation.intValue() % 90 != 0)
            throw ClipPlanValidator.bad("Visual evidence source rotation is invalid");
        // A quarter-turn rotation swaps the displayed width and height.
        if (rotation.intValue() % 180 != 0) {
            long swap = width;
            width = height;
            height = swap;
        }
        var checked = new LinkedHashMap<String, byte[]>();
        for (JsonNode frame : frames) {
            String id = ClipPlanValidator.text(frame, "frame_id", 5);
            // The expected key is attemptPrefix + "visual-frames/" + frame_id + ".jpg". Removing
            // it makes each artifact usable by one frame only.
            var ref = references.remove(identity.attemptPrefix() + "visual-frames/" + id + ".jpg");
            // Frame dimensions are compared with the displayed source size. For example, a
            // 1920×1080 source rotated 90 allows frames up to 1080 wide and 1920 tall.
            if (ref == null
                    || ref.sizeBytes() != ClipPlanValidator.number(frame, "bytes")
                    || !ref.sha256().equals(ClipPlanValidator.text(frame, "sha256", 64))
                    || ClipPlanValidator.number(frame, "width") > width
                    || ClipPlanValidator.number(frame, "height") > height)
                throw ClipPlanValidator.bad(
                        "Visual evidence does not match its source or declared JPEG");
            // Bytes are read only after the manifest size, hash and dimensions match the frame's
            // declaration.
            var bytes = verifier.readVisualFrame(ref, identity);
            try {
                AgentVisualArtifacts.verifyJpeg(bytes, frame);
            } catch (JobException invalid) {
                throw ClipPlanValidator.bad("Visual evidence JPEG is invalid");
            }
            // The LinkedHashMap keeps plan frame order, primary before alternative in a
            // comparison.
            checked.put(id, bytes);
        }
        return checked;
    }
}
