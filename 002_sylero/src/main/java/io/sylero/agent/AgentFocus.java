/*
 * Validates the stored focus timestamp of an agent submission against its visual mode and
 * duration, and derives the stage name for it. stage calls value first, so an inconsistent stored
 * focus throws a 409 conflict before any stage is picked.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

public final class AgentFocus {
    private AgentFocus() {}
    public static final String STAGE = "AGENT_VISUAL_FOCUS";

    public static Long value(Map<String, Object> owner) {
        Object raw = owner.get("focus_timestamp_ms");
        if (raw == null) return null;
        // Only boxed Long or Integer pass, so a Double such as 1500.0 is rejected, and a focus is
        // allowed only when visual_mode is frames.
        if (!(raw instanceof Long) && !(raw instanceof Integer) || !"frames".equals(owner.get("visual_mode")))
            throw invalid();
        long value = ((Number) raw).longValue();
        Object duration = owner.get("duration_ms");
        // upper bound is the largest integer a JSON double holds exactly
        if (value < 0 || value > AgentVisualEvidence.SAFE_INTEGER
                || duration instanceof Number number && value >= number.longValue()) throw invalid();
        return value;
    }

    /**
     * SEGMENT is the one stage name stage can return that is not visual.
     */
    public static boolean visualStage(String stage) {
        return Set.of("AGENT_VISUAL", STAGE, "AGENT_EVIDENCE").contains(stage);
    }

    public static String stage(Map<String, Object> owner) {
        Long focus = value(owner);
        return AgentEvidence.structured(owner) ? "AGENT_EVIDENCE"
            : focus != null ? STAGE : "frames".equals(owner.get("visual_mode")) ? "AGENT_VISUAL" : "SEGMENT";
    }

    private static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
            "Stored focus no longer matches its immutable visual input");
    }
}
