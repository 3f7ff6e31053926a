/*
 * Serves caption downloads: one rendered caption file returned as bytes, or a zip of one or many
 * clip selections streamed from a prepared file. Selections arrive from a path pair, a
 * comma-separated query or a JSON body. Each is parsed into Selection(clipId, revision) before
 * CaptionDeliveryService.bundle is called. response attaches the prepared bundle to the request,
 * so the async interceptor can extend its timeout and close it.
 */
package io.sylero.captions;

import io.sylero.downloads.DeliveryBundleWriter;
import io.sylero.jobs.JobException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/api/exports")
public final class CaptionDeliveryController {
    private final CaptionDeliveryService delivery;

    public CaptionDeliveryController(CaptionDeliveryService delivery) {
        this.delivery = delivery;
    }

    /**
     * The whole file is held in memory; its hash becomes the ETag, and no-store keeps it out of
     * caches.
     */
    @GetMapping("/{exportId}/clips/{clipId}/captions/files/{format}")
    public ResponseEntity<byte[]> file(
            @PathVariable String exportId, @PathVariable String clipId,
            @PathVariable String format, @RequestParam String revision) {
        var file = delivery.file(exportId, clipId, revision(revision), format);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(file.contentType()))
                .header("Content-Disposition",
                        "attachment; filename=\"" + file.filename() + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .cacheControl(CacheControl.noStore())
                .eTag("\"" + file.hash() + "\"")
                .contentLength(file.bytes().length)
                .body(file.bytes());
    }

    @GetMapping("/{exportId}/clips/{clipId}/captions/package")
    public ResponseEntity<StreamingResponseBody> clipPackage(
            @PathVariable String exportId, @PathVariable String clipId,
            @RequestParam String revision, HttpServletRequest request) {
        // HEAD is refused so that a bundle is not prepared just to answer with headers.
        rejectHead(request);
        return response(delivery.bundle(exportId, List.of(
                new CaptionDeliveryService.Selection(clipId, revision(revision)))),
                request);
    }

    @GetMapping("/{exportId}/package")
    public ResponseEntity<StreamingResponseBody> batchPackage(
            @PathVariable String exportId, @RequestParam String items,
            HttpServletRequest request) {
        rejectHead(request);
        // The length cap applies before splitting. Each item is "<36-character id>.<revision>"
        // with exactly one dot; at the shortest form of 38 characters plus a comma, this admits at
        // most 166 items.
        if (items.length() > 6_500) throw CaptionDeliveryService.invalidSelection();
        var selections = new ArrayList<CaptionDeliveryService.Selection>();
        // A limit of -1 keeps empty items, which then fail the separator check instead of being
        // silently dropped.
        for (String item : items.split(",", -1)) {
            int separator = item.indexOf('.');
            if (separator != 36 || item.lastIndexOf('.') != separator) {
                throw CaptionDeliveryService.invalidSelection();
            }
            selections.add(new CaptionDeliveryService.Selection(
                    item.substring(0, separator), revision(item.substring(separator + 1))));
        }
        return response(delivery.bundle(exportId, selections), request);
    }

    @PostMapping("/{exportId}/package")
    public ResponseEntity<StreamingResponseBody> batchPackage(
            @PathVariable String exportId, @RequestBody JsonNode request,
            HttpServletRequest servletRequest) {
        // The body must be exactly {"items": [...]}, holding 1 to 100 entries, each with only
        // clip_id and caption_revision.
        fields(request, Set.of("items"));
        JsonNode items = request.path("items");
        if (!items.isArray() || items.isEmpty() || items.size() > 100) {
            throw CaptionDeliveryService.invalidSelection();
        }
        var selections = new ArrayList<CaptionDeliveryService.Selection>();
        for (JsonNode item : items) {
            fields(item, Set.of("clip_id", "caption_revision"));
            if (!item.path("clip_id").isString()
                    || !item.path("caption_revision").isIntegralNumber()
                    || !item.path("caption_revision").canConvertToLong()) {
                throw CaptionDeliveryService.invalidSelection();
            }
            selections.add(new CaptionDeliveryService.Selection(
                    item.path("clip_id").asText(),
                    item.path("caption_revision").longValue()));
        }
        return response(delivery.bundle(exportId, selections), servletRequest);
    }

    /**
     * The attribute is set before the body exists so the interceptor can see it. The body closes
     * the bundle after streaming through try-with-resources. If building the response throws, the
     * bundle is closed here, because no body will run.
     */
    private ResponseEntity<StreamingResponseBody> response(
            DeliveryBundleWriter.Prepared prepared, HttpServletRequest request) {
        try {
            request.setAttribute(CaptionDeliveryAsyncConfig.PREPARED, prepared);
            StreamingResponseBody body = output -> {
                try (prepared; InputStream input = Files.newInputStream(prepared.path())) {
                    input.transferTo(output);
                }
            };
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .header("Content-Disposition",
                            "attachment; filename=\"" + prepared.filename() + "\"")
                    .header("X-Content-Type-Options", "nosniff")
                    .cacheControl(CacheControl.noStore())
                    .eTag("\"" + prepared.hash() + "\"")
                    .contentLength(prepared.sizeBytes())
                    .body(body);
        } catch (RuntimeException failed) {
            prepared.close(); throw failed;
        }
    }

    private static void rejectHead(HttpServletRequest request) {
        if ("HEAD".equals(request.getMethod())) {
            throw new JobException(HttpStatus.METHOD_NOT_ALLOWED,
                    "CAPTION_PACKAGE_GET_REQUIRED", "Download archives with GET");
        }
    }

    /**
     * The pattern allows 0 or up to 19 digits with no leading zero. A value such as
     * 9999999999999999999 still overflows a long, so the parse failure is mapped to the same
     * invalid-selection error.
     */
    private static long revision(String value) {
        if (value == null || !value.matches("0|[1-9][0-9]{0,18}")) {
            throw CaptionDeliveryService.invalidSelection();
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            throw CaptionDeliveryService.invalidSelection();
        }
    }

    /**
     * Requires an object whose key set equals fields exactly, rejecting both missing and extra
     * keys.
     */
    private static void fields(JsonNode node, Set<String> fields) {
        if (node == null || !node.isObject()
                || !Set.copyOf(node.propertyNames()).equals(fields)) {
            throw CaptionDeliveryService.invalidSelection();
        }
    }
}
