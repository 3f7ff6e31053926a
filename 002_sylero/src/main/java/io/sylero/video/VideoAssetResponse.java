/*
 * Public JSON view of a stored video. It copies the VideoAsset fields except sourceKey, which is
 * never exposed, and adds a content link.
 */
package io.sylero.video;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/** The public response model for source videos. */
public record VideoAssetResponse(
    String id,
    @JsonProperty("original_filename") String originalFilename,
    @JsonProperty("content_hash") String contentHash,
    @JsonProperty("size_bytes") long sizeBytes,
    @JsonProperty("media_validation_status") String mediaValidationStatus,
    @JsonProperty("created_at") Instant createdAt,
    @JsonProperty("content_url") String contentUrl) {
  /**
   * content_url is built from the id, so id abc gives /api/videos/abc/content, the path
   * VideoController serves bytes from.
   */
  public static VideoAssetResponse from(VideoAsset asset) {
    return new VideoAssetResponse(
        asset.id(),
        asset.originalFilename(),
        asset.contentHash(),
        asset.sizeBytes(),
        asset.mediaValidationStatus(),
        asset.createdAt(),
        "/api/videos/" + asset.id() + "/content");
  }
}
