package io.sylero.video;

import java.time.Instant;

/** A registered source-video asset. */
public record VideoAsset(
    String id,
    String originalFilename,
    String contentHash,
    String sourceKey,
    long sizeBytes,
    String mediaValidationStatus,
    Instant createdAt) {}
