/*
 * Checks that the visual frames an answer cites are exactly the frame artifacts in its stage
 * manifest, and returns their bytes keyed by frame ID in answer order. verify locks the job's
 * single succeeded MEDIA stage, verifies its manifest, and reads media_info for the display size.
 * It then pairs manifest frame artifacts with answer frames one to one and decodes each JPEG.
 * Failures throw a 409 AGENT_VISUAL_EVIDENCE_INVALID.
 */
package io.sylero.agent;

import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

public final class AgentVisualArtifacts {
    private AgentVisualArtifacts() {}

    public static Map<String, byte[]> verify(JdbcTemplate jdbc,
                                             ArtifactVerifier artifacts,
                                             Map<String, Object> job,
                                             Map<String, Object> owner,
                                             JsonNode answer,
                                             ArtifactVerifier.VerifiedManifest manifest,
                                             ArtifactVerifier.ManifestIdentity identity) {
        // Only frame-mode answers from the owner's expected stage may carry visual evidence.
        if (!"frames".equals(owner.get("visual_mode"))
                || !AgentFocus.stage(owner).equals(identity.stageType())) {
            throw invalid();
        }
        // Screen-search answers must also match their verified screen source before any frame is
        // read.
        if (AgentScreenSearch.enabled(owner)) {
            AgentScreenSearchAnswerValidator.verifySource(answer, AgentScreenSource.verify(jdbc, artifacts, owner));
        }
        // FOR UPDATE locks the matching stage rows until the enclosing transaction ends.
        List<Map<String, Object>> mediaStages = jdbc.queryForList("""
                SELECT * FROM job_stage
                WHERE job_id=? AND owner_type='ANALYSIS'
                  AND stage_type='MEDIA' AND status='SUCCEEDED'
                FOR UPDATE""", job.get("id"));
        // Zero or several succeeded MEDIA stages are both rejected.
        if (mediaStages.size() != 1) throw invalid();
        Map<String, Object> mediaStage = mediaStages.getFirst();
        // Stage ID, attempt and run token come from the MEDIA row, while job, video, generation
        // and source hash are reused, so the media manifest must belong to the same source.
        var mediaIdentity = new ArtifactVerifier.ManifestIdentity(identity.jobId(),
                identity.videoId(), identity.generation(),
                String.valueOf(mediaStage.get("id")), "MEDIA",
                ((Number) mediaStage.get("attempt")).intValue(),
                String.valueOf(mediaStage.get("run_token")),
                identity.sourceHash());
        // Dimensions and duration come from the verified MEDIA manifest.
        var mediaManifest = artifacts.verifyMediaManifest(
                String.valueOf(mediaStage.get("manifest_key")),
                String.valueOf(mediaStage.get("manifest_hash")), mediaIdentity,
                ((Number) mediaStage.get("required_worker_protocol")).intValue());
        var info = mediaManifest.artifacts().stream()
                .filter(artifact -> artifact.kind().equals("media_info"))
                .findFirst().orElseThrow(AgentVisualArtifacts::invalid);
        JsonNode media = artifacts.readJsonArtifact(info, mediaIdentity);
        long width = AgentAnswerValidator.number(media, "width");
        long height = AgentAnswerValidator.number(media, "height");
        // The media duration must equal the owner's duration_ms exactly.
        if (width <= 0 || height <= 0 || AgentAnswerValidator.number(media, "duration_ms") != ((Number) owner.get("duration_ms")).longValue()) {
            throw invalid();
        }
        // Every stream start time must be finite and zero.
        List<String> startFields = new ArrayList<>(List.of("format_start_time_seconds",
                "video_start_time_seconds"));
        // The audio start time is checked only when media_info names an audio codec.
        if (media.path("audio_codec").isString()) startFields.add("audio_start_time_seconds");
        for (String field : startFields) {
            JsonNode start = media.path(field);
            if (!start.isNumber() || !Double.isFinite(start.doubleValue())
                    || Math.abs(start.doubleValue()) > 0.000001) throw invalid();
        }
        JsonNode angle = media.path("rotation_degrees");
        if (!angle.isIntegralNumber() || !angle.canConvertToInt()) throw invalid();
        // floorMod maps negative angles into 0 to 359, so -90 becomes 270 and 450 becomes 90. For
        // 90 or 270, width and height swap, so a 1920x1080 stream bounds frames at 1080 wide and
        // 1920 high.
        int rotation = Math.floorMod(angle.intValue(), 360);
        if (rotation % 90 != 0) throw invalid();
        if (rotation == 90 || rotation == 270) {
            long swap = width;
            width = height;
            height = swap;
        }
        Map<String, ArtifactVerifier.VerifiedArtifact> refs = new HashMap<>();
        boolean replay = AgentResponseReplayData.isReplay(owner);
        // A replay must carry exactly one cached-replay artifact; otherwise a text execution trace
        // may appear instead.
        Set<String> allowed = replay
                ? Set.of("agent_answer", "agent_visual_frame", "agent_cached_answer_replay")
                : Set.of("agent_answer", "agent_visual_frame", "text_execution_trace");
        if (replay && manifest.artifacts().stream()
                .filter(file -> file.kind().equals("agent_cached_answer_replay")).count() != 1) throw invalid();
        // Frame artifacts are indexed by key, with duplicates rejected, and no other kind may sit
        // under the attempt's visual-frames prefix.
        for (var artifact : manifest.artifacts()) {
            if (!allowed.contains(artifact.kind())) throw invalid();
            if (artifact.kind().equals("agent_visual_frame")) {
                if (refs.put(artifact.key(), artifact) != null) throw invalid();
            } else if (artifact.key().startsWith(identity.attemptPrefix() + "visual-frames/")) {
                throw invalid();
            }
        }
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (JsonNode frame : answer.path("visual_evidence")) {
            String id = frame.path("frame_id").asText();
            String key = identity.attemptPrefix() + "visual-frames/" + id + ".jpg";
            // remove makes each artifact usable once, so a frame cited twice fails on its second
            // use.
            var ref = refs.remove(key);
            if (ref == null || !ref.sha256().equals(frame.path("sha256").asText())
                    || ref.sizeBytes() != frame.path("bytes").longValue()
                    || frame.path("width").longValue() > width
                    || frame.path("height").longValue() > height) throw invalid();
            byte[] bytes = artifacts.readVisualFrame(ref, identity);
            verifyJpeg(bytes, frame);
            result.put(id, bytes);
        }
        // Leftover entries are manifest frames the answer never cited.
        if (!refs.isEmpty()) throw invalid();
        return result;
    }

    /**
     * Checks the JPEG start and end markers, the size and dimensions given by the
     * answer, and that the image decodes without warnings.
     */
    public static void verifyJpeg(byte[] bytes, JsonNode frame) {
        if (bytes.length != frame.path("bytes").longValue() || bytes.length < 4
                || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8
                || (bytes[bytes.length - 2] & 0xff) != 0xff
                || (bytes[bytes.length - 1] & 0xff) != 0xd9) {
            throw invalid();
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw invalid();
            ImageReader reader = readers.next();
            try {
                // Any decoder warning throws from the listener, so a JPEG that decodes only with
                // warnings is rejected.
                reader.addIIOReadWarningListener((source, warning) -> { throw invalid(); });
                // Only image 0 is read and compared with the declared width and height.
                reader.setInput(input, true, true);
                if (!reader.getFormatName().equalsIgnoreCase("JPEG")
                        || reader.getWidth(0) != frame.path("width").intValue()
                        || reader.getHeight(0) != frame.path("height").intValue()
                        || reader.read(0) == null) throw invalid();
            } finally {
                reader.dispose();
            }
        } catch (JobException e) {
            // Rethrown as is so the catch-all below does not wrap it; IO and decoding errors
            // become the same invalid result.
            throw e;
        } catch (Exception e) {
            throw invalid();
        }
    }

    private static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "AGENT_VISUAL_EVIDENCE_INVALID",
                "Visual evidence no longer matches its source and fenced JPEG manifest");
    }
}
