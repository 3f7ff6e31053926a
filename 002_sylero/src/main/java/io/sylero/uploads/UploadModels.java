/*
 * Holds the JSON shapes for uploads: Capabilities for limits, Snapshot for an upload's full state
 * with its received Part entries, and Source for an upload's fixed description without progress
 * fields.
 */
package io.sylero.uploads;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.video.VideoAssetResponse;

import java.time.Instant;
import java.util.List;

public final class UploadModels {

  private UploadModels() {}

  public record Capabilities(@JsonProperty("max_video_bytes") long maxVideoBytes) {}

  /**
   * sha256 has no JsonProperty, so it is serialized under its own field name.
   */
  public record Part(@JsonProperty("index") int index, @JsonProperty("size_bytes") long sizeBytes, String sha256) {}

  /**
   * JSON keys are snake_case through JsonProperty, while id, status and video keep their field
   * names.
   */
  public record Snapshot(
      String id,
      String status,
      @JsonProperty("original_filename") String originalFilename,
      @JsonProperty("size_bytes") long sizeBytes,
      @JsonProperty("content_hash") String contentHash,
      @JsonProperty("chunk_size") int chunkSize,
      @JsonProperty("total_parts") int totalParts,
      @JsonProperty("received_parts") List<Part> receivedParts,
      @JsonProperty("received_bytes") long receivedBytes,
      @JsonProperty("state_version") long stateVersion,
      @JsonProperty("expires_at") Instant expiresAt,
      @JsonProperty("video_id") String videoId,
      VideoAssetResponse video,
      @JsonProperty("error_code") String errorCode) {}

  public record Source(
      String uploadId,
      String videoId,
      String originalFilename,
      long sizeBytes,
      String contentHash,
      int chunkSize,
      int totalParts) {}
}
