/*
 * Holds the replay preview reply and has no logic of its own. Preview components serialize under
 * snake_case JSON names, except eligible, which keeps its component name.
 */
package io.sylero.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class AgentResponseReplayModels {
    private AgentResponseReplayModels() {
    }

    public record Preview(@JsonProperty("schema_version") int schemaVersion,
        @JsonProperty("source_turn_id") String sourceTurnId,
        boolean eligible,
        @JsonProperty("block_reason") String blockReason,
        @JsonProperty("snapshot_hash") String snapshotHash,
        @JsonProperty("source_budget") AgentModels.Budget sourceBudget,
        @JsonProperty("existing_turn") AgentModels.Turn existingTurn) {
    }
}
