/*
 * Exposes HTTP endpoints for caption renders of an exported clip: a JPEG frame preview, plus
 * creating, listing, fetching, cancelling and retrying renders, all passed to CaptionRenderService
 * or CaptionFramePreview. The content endpoint serves the finished MP4 either through
 * OssVideoDelivery, when the render has an object key, or from a local file with range and HEAD
 * support.
 */
package io.sylero.captions;

import io.sylero.exports.ExportModels;
import io.sylero.storage.OssObjects;
import io.sylero.storage.OssVideoDelivery;
import io.sylero.video.VideoApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class CaptionRenderController {
    private final CaptionRenderService renders;
    private final CaptionFramePreview preview;
    private final OssObjects oss;

    public CaptionRenderController(CaptionRenderService renders, CaptionFramePreview preview, OssObjects oss) {
        this.renders = renders;
        this.preview = preview;
        this.oss = oss;
    }

    /**
     * The preview is rendered for the requested at_ms timestamp from the posted JSON body and is
     * never cached.
     */
    @PostMapping("/api/exports/{export}/clips/{clip}/caption-renders/preview")
    public ResponseEntity<byte[]> preview(@PathVariable String export, @PathVariable String clip, @RequestParam("at_ms") long atMs, @RequestBody JsonNode body) {
        return ResponseEntity.ok()
            .cacheControl(CacheControl.noStore())
            .contentType(MediaType.IMAGE_JPEG)
            .header("X-Content-Type-Options", "nosniff")
            .body(preview.render(export, clip, body, atMs));
    }

    @PostMapping("/api/exports/{export}/clips/{clip}/caption-renders")
    public CaptionRenderModels.Snapshot create(@PathVariable String export, @PathVariable String clip, @RequestHeader(value = "Idempotency-Key", required = false) String key, @RequestBody JsonNode body) {
        // The Idempotency-Key header is optional and is passed on as null when absent.
        return renders.create(export, clip, key, body);
    }

    @GetMapping("/api/exports/{export}/clips/{clip}/caption-renders")
    public CaptionRenderModels.Page list(@PathVariable String export, @PathVariable String clip) {
        return renders.list(export, clip);
    }

    @GetMapping("/api/caption-renders/{id}")
    public CaptionRenderModels.Snapshot get(@PathVariable String id) {
        return renders.get(id);
    }

    @PostMapping("/api/caption-renders/{id}/cancel")
    public CaptionRenderModels.Snapshot cancel(@PathVariable String id) {
        return renders.cancel(id);
    }

    @PostMapping("/api/caption-renders/{id}/retry")
    public CaptionRenderModels.Snapshot retry(@PathVariable String id) {
        return renders.retry(id);
    }

    @RequestMapping(value = "/api/caption-renders/{id}/content", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ResponseEntity<Resource> content(@PathVariable String id, @RequestParam(defaultValue = "false") boolean download, HttpServletRequest request) {
        ExportModels.Content file = renders.content(id);
        // When a render has an object key, the object store response handles HEAD and Range
        // itself, and the local-file path below is skipped.
        if (file.objectKey() != null) {
            return OssVideoDelivery.response(oss, file.objectKey(), file.sizeBytes(), file.hash(),
                    (download ? "attachment" : "inline") + "; filename=\"" + file.filename() + "\"", request);
        }
        // The ETag is the content hash in quotes, and the disposition switches to attachment when
        // download=true.
        var response = ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("video/mp4"))
                .header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .header(HttpHeaders.CONTENT_DISPOSITION, (download ? "attachment" : "inline") + "; filename=\"" + file.filename() + "\"")
                .header("X-Content-Type-Options", "nosniff")
                .eTag("\"" + file.hash() + "\"");
        if (request.getMethod().equals("HEAD")) {
            // HEAD returns headers and the stored size without opening the file.
            return response.contentLength(file.sizeBytes()).build();
        }
        var resource = new FileSystemResource(file.path());
        if (request.getHeader(HttpHeaders.RANGE) != null) {
            try {
                // Parses the Range header against the file only to turn a malformed or
                // out-of-bounds range into a 416 that carries the file size; the response body is
                // still the whole resource.
                HttpRange.toResourceRegions(HttpRange.parseRanges(request.getHeader(HttpHeaders.RANGE)), resource);
            } catch (IllegalArgumentException bad) {
                throw new VideoApiException(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, "RANGE_NOT_SATISFIABLE", "Requested byte range is outside the clip", file.sizeBytes());
            }
        }
        return response.body(resource);
    }
}
