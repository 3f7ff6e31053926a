/*
 * Exposes export operations under /api/exports and passes each call to ExportService: create, list
 * by job, fetch a snapshot, download the manifest and a clip's OTIO timeline as JSON attachments,
 * retry a clip, and serve clip video. Video comes from object storage through OssVideoDelivery
 * when the content has an object key, and otherwise from a local file. Failures surface as
 * VideoApiException, which carries an HTTP status and an error code.
 */
package io.sylero.exports;

import io.sylero.downloads.JsonAttachment;
import io.sylero.storage.OssObjects;
import io.sylero.storage.OssVideoDelivery;
import io.sylero.video.VideoApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Locale;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/exports")
public class ExportController {
    private final ExportService exports;
    private final OssObjects oss;

    public ExportController(ExportService exports, OssObjects oss) {
        this.exports = exports;
        this.oss = oss;
    }

    @PostMapping
    public ResponseEntity<ExportModels.Snapshot> create(@RequestBody ExportModels.CreateRequest request) {
        var created = exports.create(request);
        // Responds 201 with a Location header of /api/exports/{id}.
        return ResponseEntity.created(URI.create("/api/exports/" + created.id())).body(created);
    }

    /**
     * limit and offset are bound as strings so that non-numeric input becomes INVALID_PAGINATION
     * rather than a binding error. Their bounds are not checked here.
     */
    @GetMapping
    public ExportModels.Page list(@RequestParam("job_id") String jobId, @RequestParam(defaultValue = "20") String limit,
            @RequestParam(defaultValue = "0") String offset) {
        return exports.list(jobId, number(limit), number(offset));
    }

    @GetMapping("/{id}")
    public ExportModels.Snapshot get(@PathVariable String id) {
        return exports.get(id);
    }

    @GetMapping("/{id}/manifest")
    public ResponseEntity<byte[]> manifest(@PathVariable String id) {
        var manifest = exports.manifest(id);
        // Names the file after the export and its state version, for example export-abc-v3.json.
        return JsonAttachment.response("export-" + manifest.exportId() + "-v" + manifest.stateVersion() + ".json",
                manifest);
    }

    @GetMapping("/{id}/clips/{clipId}/timeline.otio")
    public ResponseEntity<byte[]> timeline(@PathVariable String id, @PathVariable String clipId) {
        var timeline = exports.editableTimeline(id, clipId);
        // Lowercases with Locale.ROOT so the filename does not depend on the default locale; for
        // example clip "C1" becomes sylero-c1.otio.
        return JsonAttachment.response("sylero-" + clipId.toLowerCase(Locale.ROOT) + ".otio", timeline);
    }

    @PostMapping("/{id}/clips/{clipId}/retry")
    public ExportModels.Snapshot retry(@PathVariable String id, @PathVariable String clipId) {
        return exports.retry(id, clipId);
    }

    /**
     * GET and HEAD share this handler; download picks an attachment disposition over an inline
     * one.
     */
    @RequestMapping(value = "/{id}/clips/{clipId}/content", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ResponseEntity<Resource> content(@PathVariable String id, @PathVariable String clipId,
            @RequestParam(defaultValue = "false") boolean download, HttpServletRequest request) {
        var content = exports.playback(id, clipId);
        // A non-null object key sends playback through object storage, and the local path is then
        // ignored.
        if (content.objectKey() != null) {
            return OssVideoDelivery.response(oss, content.objectKey(), content.sizeBytes(), content.hash(),
                    (download ? "attachment" : "inline") + "; filename=\"" + content.filename() + "\"", request);
        }
        var file = content.path();
        var builder = ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("video/mp4"))
                .header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .header(HttpHeaders.CONTENT_DISPOSITION, (download ? "attachment" : "inline")
                        + "; filename=\"" + content.filename() + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .eTag("\"" + content.hash() + "\"");
        // HEAD returns the headers and the stored size without opening the file.
        if ("HEAD".equals(request.getMethod())) {
            return builder.contentLength(content.sizeBytes()).build();
        }
        var resource = new FileSystemResource(file);
        var range = request.getHeader(HttpHeaders.RANGE);
        if (range != null) {
            try {
                // The regions returned are discarded. The call only validates the header, so a
                // malformed or out-of-bounds range fails with 416 and the clip size instead of a
                // body.
                HttpRange.toResourceRegions(HttpRange.parseRanges(range), resource);
            } catch (IllegalArgumentException failure) {
                throw new VideoApiException(
                        HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE,
                        "RANGE_NOT_SATISFIABLE",
                        "Requested byte range is outside the clip",
                        Long.valueOf(content.sizeBytes()));
            }
        }
        return builder.body(resource);
    }

    /**
     * Only parses the value; an unparsable one becomes a 400 with INVALID_PAGINATION.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException failure) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_PAGINATION",
                    "limit must be 1..100 and offset nonnegative");
        }
    }
}
