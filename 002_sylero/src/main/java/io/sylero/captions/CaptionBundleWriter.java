/*
 * Captions-side DeliveryBundleWriter that adds no behaviour; its constructor passes every limit
 * and the storage root unchanged to the parent.
 */
package io.sylero.captions;

import io.sylero.downloads.DeliveryBundleWriter;

import java.nio.file.Path;

public final class CaptionBundleWriter extends DeliveryBundleWriter {
    public CaptionBundleWriter(
            Path storageRoot,
            long maxBytes,
            int concurrency,
            long temporaryQuota,
            long buildSeconds,
            long lifetimeSeconds) {
        super(storageRoot, maxBytes, concurrency,
                temporaryQuota, buildSeconds, lifetimeSeconds);
    }
}
