/*
 * Response shapes for listing a job's agent sessions: each Item sums up one session with its
 * source, first question and turn counts, and Page wraps the items with a limit, next_cursor and
 * active_count, all under snake_case JSON names.
 */
package io.sylero.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

public final class AgentSessionHistoryModels {
    private AgentSessionHistoryModels() {}
    public record Item(String id,@JsonProperty("job_id") String jobId,@JsonProperty("video_id") String videoId,@JsonProperty("created_at") Instant createdAt,AgentModels.Source source,@JsonProperty("first_question") String firstQuestion,@JsonProperty("turn_count") int turnCount,@JsonProperty("active_turn_count") int activeTurnCount){}
    public record Page(@JsonProperty("schema_version") String schemaVersion,@JsonProperty("job_id") String jobId,List<Item> items,int limit,@JsonProperty("next_cursor") String nextCursor,@JsonProperty("active_count") long activeCount){}
}
