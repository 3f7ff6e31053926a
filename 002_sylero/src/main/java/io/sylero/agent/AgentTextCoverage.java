/*
 * Decides whether an owner's text coverage policy applies: a missing or "none" qa_policy disables
 * it. "coverage_v1" is accepted only with no visual mode, evidence mode, evidence policy, focus,
 * replay source or screen source, and a kind that is absent or VIDEO. Any other combination,
 * including an unknown policy value, throws a 409 conflict instead of returning false.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.Map;

import org.springframework.http.HttpStatus;

public final class AgentTextCoverage {
    public static final String POLICY = "coverage_v1";
    public static final String PROMPT = "video-agent-coverage-v1";

    private AgentTextCoverage() {}

    public static boolean enabled(Map<String, Object> owner) {
        Object policy = owner.get("qa_policy");
        if (policy == null || "none".equals(policy)) return false;
        if (!POLICY.equals(policy) || !none(owner.get("visual_mode"))
                || !none(owner.get("evidence_mode"))
                || !none(owner.get("evidence_policy"))
                || owner.get("focus_timestamp_ms") != null
                || owner.get("replay_source_turn_id") != null
                || owner.get("screen_source_json") != null
                || owner.get("kind") != null && !"VIDEO".equals(owner.get("kind"))) {
            throw new JobException(HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
                    "Text coverage policy no longer matches its frozen text-only input");
        }
        return true;
    }

    private static boolean none(Object value) {
        return value == null || "none".equals(value);
    }

    /**
     * Returns null when disabled, and throws just as enabled does for a conflicting owner.
     */
    public static String publicPolicy(Map<String, Object> owner) {
        return enabled(owner) ? POLICY : null;
    }
}
