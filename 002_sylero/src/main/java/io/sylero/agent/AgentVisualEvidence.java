/*
 * Checks an agent answer's visual evidence against the source video. validateFrames first vets
 * each extracted frame's timing, hash, size and dimensions, and returns the frames keyed by ID in
 * array order. validate then replays each visual tool call to work out which times it asked for,
 * and ties every referenced frame to exactly one of those times. Frame IDs, tool-call references
 * and visual citations must all follow one numbering, and every rejection is the same 400
 * INVALID_AGENT_ANSWER error. Source times are compared as exact fractions with BigInteger, so no
 * rounding can hide a mismatch.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;

public final class AgentVisualEvidence {

    /**
     * Largest integer an IEEE double holds exactly (2^53 - 1); every millisecond, PTS and byte
     * value is capped here so it stays exact if read as a JSON double.
     */
    public static final long SAFE_INTEGER = 9_007_199_254_740_991L;

    private AgentVisualEvidence() {
    }

    /**
     * Frames are validated first so later lookups can rely on their fields. The tool calls must
     * then account for every frame, and citations may only point at frames that passed both steps.
     * duration bounds every requested time.
     */
    public static void validate(JsonNode answer, long duration) {
        Map<String, JsonNode> frames = validateFrames(array(answer, "visual_evidence", 32), duration);
        // observed gathers frame IDs as tool calls first reference them; calls holds one key per
        // distinct tool execution.
        Set<String> observed = new HashSet<>();
        Set<String> calls = new HashSet<>();
        for (JsonNode call : array(answer, "tool_calls", 4)) {
            String tool = AgentAnswerValidator.text(call, "tool_name", 40);
            JsonNode arguments = call.path("arguments");
            JsonNode refs = array(call, "result_frame_ids", 24);
            // A tool other than the two visual ones may not return frames, and its other fields
            // are not checked here.
            if (!Set.of("inspect_frames", "inspect_clip").contains(tool)) {
                if (!refs.isEmpty()) throw bad("Text tools cannot produce frames");
                continue;
            }
            // A maximum of 0 means the field must be present as an empty array; a missing field
            // fails too, because path yields a non-array node.
            if (!array(call, "result_utterance_ids", 0).isEmpty()) throw bad("Visual tools cannot produce ASR evidence");
            Set<Long> requested = new LinkedHashSet<>();
            // Stays -1 for inspect_frames, which turns off the clip-interval check further down.
            long rangeEnd = -1;
            if (tool.equals("inspect_frames")) {
                AgentAnswerValidator.fields(arguments, Set.of("timestamps_ms"));
                JsonNode timestamps = array(arguments, "timestamps_ms", 4);
                if (timestamps.isEmpty()) throw bad("No requested frame time");
                long previous = -1;
                for (JsonNode timestamp : timestamps) {
                    if (!timestamp.isIntegralNumber() || !timestamp.canConvertToLong()) throw bad("Invalid frame request time");
                    long value = timestamp.longValue();
                    // Strictly increasing times are also unique, so requested.size() equals the
                    // number of timestamps; [0, 500, 500] fails at the second 500.
                    if (value < 0 || value > SAFE_INTEGER || value >= duration || value <= previous) throw bad("Frame request times must be unique and increasing");
                    requested.add(value);
                    previous = value;
                }
            } else {
                AgentAnswerValidator.fields(arguments, Set.of("start_ms", "end_ms"));
                long start = safe(arguments, "start_ms");
                rangeEnd = safe(arguments, "end_ms");
                // A 12 s cap with 500 ms sampling gives at most 24 samples, which is the
                // result_frame_ids limit. Example: start 1000 and end 2200 request 1000, 1500 and
                // 2000.
                if (rangeEnd <= start || rangeEnd > duration || rangeEnd - start > 12_000) {
                    throw bad("Invalid sampled clip interval");
                }
                // A clip inspection samples one frame every 500 ms of the interval.
                for (long sample = start; sample < rangeEnd; sample += 500) requested.add(sample);
            }
            // An execution is identified by the tool plus the canonical JSON of its arguments. A
            // repeat is tolerated only when it returns no frames, so each batch of frames comes
            // from one execution.
            String call_key = tool + ":" + ClipRequestService.canonicalJson(arguments);
            boolean firstExecution = calls.add(call_key);
            if (!firstExecution && !refs.isEmpty()) throw bad("Repeated visual tool execution");
            // All or nothing: a call returns either no frames or one frame per requested time.
            // With the distinct, increasing times checked below, this maps refs one-to-one onto
            // requested.
            if (!refs.isEmpty() && refs.size() != requested.size()) {
                throw bad("A visual tool observation must include its entire requested batch");
            }
            Set<String> refIds = new HashSet<>();
            long previousTool = -1;
            for (JsonNode ref : refs) {
                if (!ref.isString() || !refIds.add(ref.stringValue())) throw bad("Invalid repeated frame reference");
                JsonNode frame = frames.get(ref.stringValue());
                long requestedTime;
                // The assignment inside the condition runs only when frame is non-null, so
                // requestedTime is set before the checks that follow use it.
                if (frame == null || !requested.contains(requestedTime = frame.path("requested_ms").longValue())) {
                    throw bad("Frame not requested by this tool");
                }
                if (requestedTime <= previousTool) {
                    throw bad("Tool frames must follow requested time order");
                }
                previousTool = requestedTime;
                // Only for inspect_clip: the frame's real source time, not its requested time,
                // must fall before end_ms, and the comparison is exact.
                if (rangeEnd >= 0 && compareActualMillis(frame, rangeEnd) >= 0) throw bad("Frame outside sampled clip interval");
                // A frame's first reference must carry the next number in sequence: with f0001 and
                // f0002 seen, a new reference must be f0003. Later references to a seen frame are
                // allowed.
                if (!observed.contains(ref.stringValue())
                        && !ref.stringValue().equals(String.format(Locale.ROOT, "f%04d", observed.size() + 1))) {
                    throw bad("Frame IDs must follow first observation order");
                }
                observed.add(ref.stringValue());
            }
        }
        // validateFrames numbers the frames in array order, and first references must follow that
        // numbering, so this equality also means the array order matches first-observation order.
        if (!observed.equals(frames.keySet())) throw bad("Every visual frame must have a tool observation");
        String previous = "";
        for (JsonNode citation : array(answer, "visual_citations", 12)) {
            AgentAnswerValidator.fields(citation, Set.of("frame_id", "explanation"));
            String id = AgentAnswerValidator.text(citation, "frame_id", 5);
            AgentAnswerValidator.text(citation, "explanation", 1_000);
            // IDs are zero-padded to four digits, so string order matches numeric order, and the
            // strict comparison keeps citations unique and ascending.
            if (!frames.containsKey(id) || id.compareTo(previous) <= 0) {
                throw bad("Visual citations must uniquely reference observed frames in ID order");
            }
            previous = id;
        }
        // A VIDEO-scoped answer must cite transcript or visual evidence; a missing citations field
        // counts as empty.
        if ("VIDEO".equals(answer.path("answer_scope").asText())
                && answer.path("citations").isEmpty()
                && answer.path("visual_citations").isEmpty()) {
            throw bad("VIDEO answers require source evidence");
        }
    }

    /**
     * The returned map keeps array order, and validate later holds the tool calls' first
     * observations to that order.
     */
    public static Map<String, JsonNode> validateFrames(JsonNode array, long duration) {
        if (!array.isArray() || array.size() > 32) {
            throw bad("Invalid visual frames");
        }
        if (duration <= 0 || duration > SAFE_INTEGER) throw bad("Invalid visual source duration");
        Map<String, JsonNode> frames = new LinkedHashMap<>();
        Set<Long> requests = new HashSet<>();
        // Holds reduced fractions of seconds, so the same source instant written in two time bases
        // is caught as a duplicate.
        Set<String> actualPositions = new HashSet<>();
        long total = 0;
        for (JsonNode frame : array) {
            AgentAnswerValidator.fields(frame, Set.of("frame_id", "requested_ms", "timestamp_ms",
                    "source_pts", "source_time_base", "sha256", "bytes", "width", "height"));
            String id = AgentAnswerValidator.text(frame, "frame_id", 5);
            if (!id.equals(String.format(Locale.ROOT, "f%04d", frames.size() + 1))) throw bad("Frame IDs must be contiguous observation order");
            long requestedMs = safe(frame, "requested_ms");
            long timestamp = safe(frame, "timestamp_ms");
            long sourcePts = safe(frame, "source_pts");
            // The reported timestamp may trail the requested time by up to 1000 ms but never
            // precede it, and each requested time may appear only once.
            if (requestedMs >= duration || timestamp >= duration
                    || timestamp < requestedMs || timestamp - requestedMs > 1_000
                    || !requests.add(requestedMs)) {
                throw bad("Invalid or duplicate frame time");
            }
            String base = AgentAnswerValidator.text(frame, "source_time_base", 21);
            // Both parts are 1 to 10 digits with no leading zero, so the text fits in 21
            // characters and the denominator is never zero.
            if (!base.matches("[1-9][0-9]{0,9}/[1-9][0-9]{0,9}")) throw bad("Invalid source time base");
            String[] parts = base.split("/");
            BigInteger numerator = BigInteger.valueOf(sourcePts)
                    .multiply(new BigInteger(parts[0]));
            BigInteger denominator = new BigInteger(parts[1]);
            BigInteger divisor = numerator.gcd(denominator);
            // Example: pts 3 in 1/2 and pts 45000 in 1/30000 both reduce to 3/2, so the second is
            // rejected as the same frame.
            String actualPosition = numerator.divide(divisor) + "/" + denominator.divide(divisor);
            if (!actualPositions.add(actualPosition)) throw bad("Duplicate actual source frame");
            // Scaling every bound by the denominator keeps the range test exact: actual ms must
            // lie within [requested, requested + 1000] and before duration.
            BigInteger actualMillis = numerator.multiply(BigInteger.valueOf(1_000));
            if (actualMillis.compareTo(BigInteger.valueOf(requestedMs).multiply(denominator)) < 0
                    || actualMillis.compareTo(BigInteger.valueOf(requestedMs + 1_000).multiply(denominator)) > 0
                    || actualMillis.compareTo(BigInteger.valueOf(duration).multiply(denominator)) >= 0) {
                throw bad("Actual source PTS is outside the requested media range");
            }
            // Example: pts 1001 in 1/30000 is 33.366... ms, which rounds half up to 33, so
            // timestamp_ms must be 33.
            BigDecimal expected = BigDecimal.valueOf(sourcePts)
                    .multiply(new BigDecimal(parts[0])).multiply(BigDecimal.valueOf(1_000))
                    .divide(new BigDecimal(parts[1]), 0, RoundingMode.HALF_UP);
            if (expected.compareTo(BigDecimal.valueOf(timestamp)) != 0) {
                throw bad("Frame time must come from source PTS");
            }
            if (!AgentAnswerValidator.text(frame, "sha256", 64).matches("[a-f0-9]{64}")) {
                throw bad("Invalid frame hash");
            }
            long bytes = safe(frame, "bytes");
            if (bytes < 4 || bytes > 1_048_576) throw bad("Invalid frame byte size");
            total += bytes;
            for (String field : List.of("width", "height")) {
                long value = safe(frame, field);
                if (value < 1 || value > 1_280) throw bad("Invalid frame dimensions");
            }
            frames.put(id, frame);
        }
        // Checked after the loop: 32 frames at the 1 MiB per-frame maximum would total 32 MiB, so
        // this 16 MiB budget can reject a list whose frames each pass.
        if (total > 16_777_216) throw bad("Visual frame byte budget exceeded");
        return frames;
    }

    /**
     * Adds the SAFE_INTEGER upper bound on top of whatever AgentAnswerValidator.number checks.
     */
    private static long safe(JsonNode node, String field) {
        long value = AgentAnswerValidator.number(node, field);
        if (value > SAFE_INTEGER) throw bad("Unsafe integer in " + field);
        return value;
    }

    /**
     * Gives the sign of actual ms minus millis by comparing pts*num*1000 with millis*den, so no
     * division rounds. It expects a frame already accepted by validateFrames, because a malformed
     * time base would break the split.
     */
    public static int compareActualMillis(JsonNode frame, long millis) {
        String[] base = frame.path("source_time_base").asText().split("/");
        BigInteger left = BigInteger.valueOf(frame.path("source_pts").longValue())
                .multiply(new BigInteger(base[0])).multiply(BigInteger.valueOf(1_000));
        BigInteger right = BigInteger.valueOf(millis).multiply(new BigInteger(base[1]));
        return left.compareTo(right);
    }
    /**
     * Orders two frames by true source time even when their time bases differ, comparing
     * pts_l*num_l*den_r with pts_r*num_r*den_l; the denominators are positive, so the sign holds.
     */
    public static int compareActualPositions(JsonNode left, JsonNode right) {
        String[] leftBase = left.path("source_time_base").asText().split("/");
        String[] rightBase = right.path("source_time_base").asText().split("/");
        BigInteger leftPosition = BigInteger.valueOf(left.path("source_pts").longValue())
                .multiply(new BigInteger(leftBase[0]))
                .multiply(new BigInteger(rightBase[1]));
        BigInteger rightPosition = BigInteger.valueOf(right.path("source_pts").longValue())
                .multiply(new BigInteger(rightBase[0]))
                .multiply(new BigInteger(leftBase[1]));
        return leftPosition.compareTo(rightPosition);
    }

    /**
     * The field must be a JSON array of at most max elements; an absent or non-array field fails.
     */
    private static JsonNode array(JsonNode node, String field, int max) {
        JsonNode array = node.path(field);
        if (!array.isArray() || array.size() > max) throw bad("Invalid " + field);
        return array;
    }

    /**
     * Builds the exception rather than throwing it, so every caller writes throw bad(...).
     */
    private static JobException bad(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_ANSWER", message);
    }
}
