/*
 * Decides from a stored owner map whether structured evidence mode applies, refusing maps whose
 * evidence and visual modes disagree.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.Map;

import org.springframework.http.HttpStatus;

/** Shared helpers for the structured evidence mode of agent turns. */
public final class AgentEvidence {
  private AgentEvidence() {}

  public static final String STAGE = "AGENT_EVIDENCE";
  public static final String PROMPT = "video-agent-evidence-v1";

  /** Rejects a stored evidence mode that does not fit the stored visual mode. */
  public static boolean structured(Map<String, Object> owner) {
    // Null or none gives false and structured with frames gives true; anything else, such as
    // structured without frames or an unknown mode, throws 409 CONFLICT.
    var mode = owner.get("evidence_mode");
    if (mode == null || "none".equals(mode)) {
      return false;
    }
    if ("structured".equals(mode) && "frames".equals(owner.get("visual_mode"))) {
      return true;
    }
    throw new JobException(
        HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
        "Stored evidence mode no longer matches its immutable visual input");
  }

  /** Public view of the evidence mode: "structured" or null. */
  public static String publicMode(Map<String, Object> owner) {
    // Throws the same conflict rather than returning a mode for an inconsistent map.
    return structured(owner) ? "structured" : null;
  }
}
