/*
 * Builds an OpenTimelineIO JSON document, with an OTIO_SCHEMA tag on every node, that lays one
 * planned output over its source video. The Timeline's metadata records where it came from:
 * hashes, revision and IDs. A single ExternalReference points at the source file, and a Stack
 * holds a video track plus, when the source has audio, an audio track. Each entry of output's
 * parts becomes one Clip on each track, and only the video copy carries green markers for evidence
 * utterances. Every time is a RationalTime at rate 1000, so values are milliseconds.
 */
package io.sylero.exports;

import io.sylero.video.SourceMediaFilename;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.web.util.UriUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

final class EditTimeline {
    /**
     * Used only as a factory for empty object nodes.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private EditTimeline() { }

    record ExportOrigin(String exportId, String clipId, String snapshotHash) { }

    /**
     * Reads source_hash, duration_ms, request_id, video_id and transcript_hash from plan, and
     * title, output_id, goal_id, evidence_utterance_ids and parts from output. utterances must be
     * ordered so that the index range between a part's start and end utterance covers that part.
     */
    static ObjectNode document(long revision, String planHash, String manualReviewHash,
            ExportOrigin origin, String originalFilename, boolean sourceHasAudio,
            JsonNode plan, JsonNode output, JsonNode utterances) {
        var title = output.path("title").asText();
        var sourceHash = plan.path("source_hash").asText();
        // The same portable filename serves as the reference name, the relative target URL and the
        // metadata value, so all three always agree.
        var filename = SourceMediaFilename.portable(originalFilename, sourceHash);
        var timeline = schema("Timeline.1").put("name", title);
        timeline.set("global_start_time", time(0));
        var sylero = timeline.putObject("metadata").putObject("sylero");
        sylero.put("source_sha256", sourceHash)
                .put("source_filename", filename)
                .put("approved_revision", revision)
                .put("plan_hash", planHash);
        // A null origin leaves out export_id, clip_id and snapshot_hash entirely.
        if (origin != null) {
            sylero.put("export_id", origin.exportId())
                    .put("clip_id", origin.clipId())
                    .put("snapshot_hash", origin.snapshotHash());
        }
        if (manualReviewHash != null) {
            sylero.put("manual_review_hash", manualReviewHash);
        }
        sylero.set("clip_request_id", plan.get("request_id"));
        sylero.set("video_id", plan.get("video_id"));
        sylero.set("transcript_hash", plan.get("transcript_hash"));
        sylero.set("output_id", output.get("output_id"));
        sylero.set("goal_id", output.get("goal_id"));
        sylero.set("evidence_utterance_ids", output.get("evidence_utterance_ids"));

        var reference = schema("ExternalReference.1")
                .put("name", filename)
                .put("target_url", "./" + UriUtils.encodePathSegment(filename, StandardCharsets.UTF_8));
        // The available range spans the whole source, from 0 to duration_ms.
        reference.set("available_range", range(0, plan.path("duration_ms").longValue()));
        reference.putNull("available_image_bounds");
        reference.putObject("metadata").putObject("sylero").put("source_sha256", sourceHash);
        var tracks = item("Stack.1", "tracks");
        timeline.set("tracks", tracks);
        var trackArray = tracks.putArray("children");
        var videoTrack = track(trackArray, "V1", "Video");
        // audioTrack holds the track's children array, or null when the source has no audio.
        var audioTrack = sourceHasAudio ? track(trackArray, "A1", "Audio") : null;

        // Maps utterance_id to its position in utterances; if an ID repeats, the later index wins.
        Map<String, Integer> indexes = new HashMap<>();
        for (var i = 0; i < utterances.size(); i++) {
            indexes.put(utterances.get(i).path("utterance_id").asText(), i);
        }
        Set<String> evidence = new HashSet<>();
        output.path("evidence_utterance_ids").forEach(id -> evidence.add(id.asText()));
        // Numbering starts at 1, giving clip names such as "Title · 1" and "Title · 2".
        var partNumber = 0;
        for (var part : output.path("parts")) {
            partNumber++;
            var clip = item("Clip.1", title + " \u00b7 " + partNumber);
            clip.set("media_reference", reference);
            clip.set("source_range", range(part.path("start_ms").longValue(), part.path("end_ms").longValue()));
            var clipMeta = clip.withObjectProperty("metadata").putObject("sylero");
            clipMeta.set("start_utterance_id", part.get("start_utterance_id"));
            clipMeta.set("end_utterance_id", part.get("end_utterance_id"));
            // The audio copy is taken before any markers are added and is deep, so audio clips
            // keep an empty markers array while the video clip gains them.
            if (audioTrack != null) audioTrack.add(clip.deepCopy());
            var markers = clip.withArrayProperty("markers");
            // A start or end ID that is not in utterances unboxes null here and throws
            // NullPointerException.
            int begin = indexes.get(part.path("start_utterance_id").asText());
            int finish = indexes.get(part.path("end_utterance_id").asText());
            // The range is inclusive of both ends; if begin is greater than finish, no markers are
            // added.
            for (var i = begin; i <= finish; i++) {
                var selected = utterances.get(i);
                var id = selected.path("utterance_id").asText();
                // Only utterances listed as evidence get a marker.
                if (!evidence.contains(id)) continue;
                var marker = schema("Marker.2").put("name", selected.path("text").asText()).put("color", "GREEN");
                marker.set("marked_range", range(selected.path("start_ms").longValue(), selected.path("end_ms").longValue()));
                marker.putObject("metadata").putObject("sylero").put("utterance_id", id);
                markers.add(marker);
            }
            videoTrack.add(clip);
        }
        return timeline;
    }

    /**
     * Appends a Track to the stack's children and returns that track's own children array, which
     * callers fill with clips.
     */
    private static ArrayNode track(ArrayNode children, String name, String kind) {
        var track = item("Track.1", name).put("kind", kind);
        children.add(track);
        return track.putArray("children");
    }

    /**
     * Gives every item the same shape: enabled, empty metadata, markers and effects, and a null
     * source_range that clips overwrite.
     */
    private static ObjectNode item(String schema, String name) {
        var item = schema(schema).put("name", name).put("enabled", true).putNull("source_range");
        item.putObject("metadata");
        item.putArray("markers");
        item.putArray("effects");
        return item;
    }

    /**
     * Converts a start/end pair into start plus duration; for example 1500 to 4000 gives start
     * 1500 and duration 2500. No check stops end from being less than start.
     */
    private static ObjectNode range(long start, long end) {
        var range = schema("TimeRange.1");
        range.set("start_time", time(start));
        range.set("duration", time(end - start));
        return range;
    }

    private static ObjectNode time(long millis) {
        return schema("RationalTime.1").put("value", millis).put("rate", 1000);
    }

    private static ObjectNode schema(String value) {
        return JSON.createObjectNode().put("OTIO_SCHEMA", value);
    }
}
