/*
 * Turns an export ID and a clip selection into a prepared delivery bundle. ExportService builds
 * the plan, and DeliveryBundleWriter pulls each clip's bytes back through ExportService using that
 * same plan.
 */
package io.sylero.exports;

import io.sylero.downloads.DeliveryBundleWriter;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ExportVideoDeliveryService {
    private final ExportService exports; private final DeliveryBundleWriter bundles;
    public ExportVideoDeliveryService(ExportService exports, DeliveryBundleWriter bundles) { this.exports = exports; this.bundles = bundles; }
    public DeliveryBundleWriter.Prepared bundle(String exportId, List<String> selected) {
        var plan = exports.videoPackagePlan(exportId, selected);
        return bundles.prepareVideos(plan, clip -> exports.videoPackageContent(plan, clip));
    }
}
