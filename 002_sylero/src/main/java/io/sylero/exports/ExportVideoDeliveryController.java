/*
 * Serves a finished export's selected clips as one ZIP download. The comma-separated clip list
 * goes to ExportVideoDeliveryService, which returns a prepared bundle. The controller then streams
 * that bundle's file and sets the response headers from its filename, size and hash. The prepared
 * bundle is closable and is closed once: after streaming ends, or at once if building the response
 * throws.
 */
package io.sylero.exports;

import io.sylero.captions.CaptionDeliveryAsyncConfig;
import io.sylero.downloads.DeliveryBundleWriter;
import io.sylero.jobs.JobException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
public class ExportVideoDeliveryController {
    private final ExportVideoDeliveryService delivery;

    public ExportVideoDeliveryController(ExportVideoDeliveryService delivery) {
        this.delivery = delivery;
    }

    @GetMapping("/api/exports/{exportId}/video-package")
    public ResponseEntity<StreamingResponseBody> download(
            @PathVariable String exportId, @RequestParam(required = false) String clips, HttpServletRequest request) {
        // HEAD is refused before any bundle is prepared, so only GET ever reaches the service.
        if ("HEAD".equals(request.getMethod())) throw new JobException(HttpStatus.METHOD_NOT_ALLOWED,
                "VIDEO_PACKAGE_GET_REQUIRED", "Download video archives with GET");
        // Only the raw string length is checked here, and the count and uniqueness named in the
        // message are not checked in this method. Splitting with limit -1 keeps empty entries, so
        // "a,,b," reaches the service as four IDs, two of them empty.
        if (clips == null || clips.isEmpty() || clips.length() > 3699) throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_VIDEO_PACKAGE", "Select 1..100 unique clip IDs");
        var prepared = delivery.bundle(exportId, Arrays.asList(clips.split(",", -1)));
        // If anything before the body is handed off throws, the catch closes the bundle, because
        // the streaming lambda that would otherwise close it never runs.
        try {
            // Stores the bundle on the request under CaptionDeliveryAsyncConfig.PREPARED, so other
            // components handling this request can reach it by that key.
            request.setAttribute(CaptionDeliveryAsyncConfig.PREPARED, prepared);
            // Try-with-resources on prepared closes the bundle after the file has been copied,
            // even if the copy throws.
            StreamingResponseBody body = output -> { try (prepared; InputStream input = Files.newInputStream(prepared.path())) { input.transferTo(output); } };
            return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/zip"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + prepared.filename() + "\"")
                    .header("X-Content-Type-Options", "nosniff").cacheControl(CacheControl.noStore())
                    .contentLength(prepared.sizeBytes()).eTag("\"" + prepared.hash() + "\"").body(body);
        } catch (RuntimeException failed) { prepared.close(); throw failed; }
    }
}
