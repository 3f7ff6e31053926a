/*
 * Ties a clipping request to the OCR screen context published by its parent analysis job, and
 * turns every mismatch into the same 409 CONFLICT error. discover inspects the parent once.
 * current then confirms that the prepared context is still current and bound to this job, video,
 * input hash, duration and analysis generation. For a context that has already been stored,
 * requireOwner, digest, verify and requireMatch re-check it against its owner row and against a
 * freshly prepared copy, comparing canonical JSON. Jobs whose config does not select the "ocr"
 * visual provider skip all of these checks.
 */
package io.sylero.clips;

import io.sylero.agent.AgentScreenSource;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

final class ClipScreenSource {
    static final String FIELD = "screen_context";

    record Discovery(AgentScreenSource.Prepared prepared, boolean invalid) {}

    /**
     * If config_json has no visual_provider, path().asText() yields empty text, so the job counts
     * as not opted in.
     */
    static boolean optedIn(Map<String, Object> job) {
        return "ocr".equals(ClipPlanValidator.JSON.readTree(String.valueOf(job.get("config_json")))
                .path("visual_provider").asText());
    }

    /**
     * Returns null when the parent is missing, not REVIEW_READY or not opted in. When preparation
     * fails it returns an invalid Discovery instead of throwing, and current raises the error only
     * for opted-in jobs.
     */
    static Discovery discover(JdbcTemplate jdbc, ArtifactVerifier artifacts, String parent) {
        var jobs = jdbc.queryForList("SELECT status,config_json FROM analysis_job WHERE id=?", parent);
        if (jobs.isEmpty() || !"REVIEW_READY".equals(jobs.getFirst().get("status"))
                || !optedIn(jobs.getFirst())) {
            return null;
        }
        try {
            return new Discovery(AgentScreenSource.prepare(jdbc, artifacts, parent), false);
        } catch (JobException failure) {
            return new Discovery(null, true);
        }
    }

    static JsonNode current(JdbcTemplate jdbc, Discovery discovered, Map<String, Object> job,
            String hash, long duration) {
        // A job that is not opted in never needs screen context, so a null or invalid discovery is
        // ignored for it.
        if (!optedIn(job)) return null;
        if (discovered == null || discovered.invalid()) throw invalid();
        var prepared = discovered.prepared();
        // An assertCurrent failure means the published OCR changed after discovery, and it is
        // reported as the same conflict.
        try { prepared.assertCurrent(jdbc); } catch (JobException changed) { throw invalid(); }
        var context = prepared.context();
        // The generations must match exactly: a context at analysis_generation 3 checked against a
        // job at generation 4 is rejected. The job's generation must be a Number.
        if (!boundTo(context, job.get("id"), job.get("video_id"), hash, duration)
                || context.path("segment").path("analysis_generation").intValue()
                != ((Number) job.get("generation")).intValue()) {
            throw invalid();
        }
        // A valid context with zero text frames yields null rather than an error.
        return context.path("screen_source").path("text_frame_count").intValue() > 0
                ? context : null;
    }

    /**
     * Unlike current, this rejects a stored context that has zero text frames instead of treating
     * it as absent.
     */
    static void requireOwner(Map<String, Object> owner, JsonNode stored) {
        if (!boundTo(stored, owner.get("job_id"), owner.get("video_id"),
                owner.get("source_hash"), ((Number) owner.get("duration_ms")).longValue())
                || stored.path("screen_source").path("text_frame_count").intValue() <= 0) {
            throw invalid();
        }
    }

    /**
     * Any failure to canonicalize the stored context becomes the same conflict.
     */
    static String digest(JsonNode stored) {
        try { return ClipRequestService.sha(ClipRequestService.canonicalJson(stored)); }
        catch (JobException badShape) { throw invalid(); }
    }

    /**
     * The context is rebuilt from the owner's job_id so that the stored copy is compared against
     * what is published now.
     */
    static void verify(JdbcTemplate jdbc, ArtifactVerifier artifacts, Map<String, Object> owner,
            JsonNode stored) {
        JsonNode published;
        try {
            published = AgentScreenSource.prepare(jdbc, artifacts,
                    String.valueOf(owner.get("job_id"))).context();
        } catch (JobException failure) {
            throw invalid();
        }
        requireMatch(stored, published);
    }

    /**
     * A null current fails. Otherwise the canonical JSON text of both contexts must be identical.
     */
    static void requireMatch(JsonNode stored, JsonNode current) {
        try {
            if (current != null && ClipRequestService.canonicalJson(current)
                    .equals(ClipRequestService.canonicalJson(stored))) return;
        } catch (JobException badShape) { throw invalid(); }
        throw invalid();
    }

    /**
     * String.equals(Object) is false for a non-String argument, so the job, video and hash values
     * must be Strings to match. A missing duration_ms reads as 0.
     */
    private static boolean boundTo(JsonNode context, Object job, Object video, Object hash,
            long duration) {
        var segment = context.path("segment");
        return context.isObject()
                && segment.path("job_id").asText().equals(job)
                && segment.path("video_id").asText().equals(video)
                && segment.path("input_sha256").asText().equals(hash)
                && context.path("screen_source").path("duration_ms").longValue() == duration;
    }

    static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "CLIP_SCREEN_SOURCE_INVALID",
                "Published OCR for this clipping request is missing, changed, or invalid");
    }

    private ClipScreenSource() {
    }
}
