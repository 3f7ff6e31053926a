/*
 * Builds an HTTP response that streams a registered MP4 from OssObjects, serving HEAD, full GET,
 * and a GET for a single byte range. Before any headers, the stored size and hash are checked
 * against the registration. The hash doubles as the ETag, and If-Range is honoured only on an
 * exact match. The object is opened lazily with the hash and total size, so OssObjects checks them
 * again on the read.
 */
package io.sylero.storage;

import io.sylero.video.VideoApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public final class OssVideoDelivery {
    private OssVideoDelivery() {}

    public static ResponseEntity<Resource> response(
            OssObjects objects, String key, long size, String hash, String disposition,
            HttpServletRequest request) {
        if (!objects.enabled())
            throw new VideoApiException(HttpStatus.SERVICE_UNAVAILABLE,
                    "OSS_STORAGE_UNAVAILABLE", "OSS storage is unavailable");
        // objects.size throws 409 itself on a hash mismatch, so both kinds of mismatch give 409.
        if (size <= 0 || objects.size(key, hash) != size)
            throw new VideoApiException(HttpStatus.CONFLICT, "CONTENT_INTEGRITY_ERROR",
                    "Stored video size does not match its registration");
        String etag = "\"" + hash + '"';
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok().contentType(MediaType.parseMediaType("video/mp4"))
                .eTag(etag).header(HttpHeaders.ACCEPT_RANGES, "bytes")
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition)
                .header("X-Content-Type-Options", "nosniff");
        // HEAD returns the headers with the full length and never opens the object.
        if ("HEAD".equals(request.getMethod()))
            return builder.contentLength(size).build();
        String ifRange = request.getHeader(HttpHeaders.IF_RANGE);
        String header = request.getHeader(HttpHeaders.RANGE);
        String range = null;
        long length = size;
        // If If-Range differs from the ETag, the Range header is ignored and the full body is sent
        // with status 200.
        if (header != null && (ifRange == null || etag.equals(ifRange))) {
            try {
                // Example: "bytes=-500" with size 2000 resolves to first 1500 and last 1999,
                // giving length 500 and "bytes 1500-1999/2000". More than one range gives 416.
                List<HttpRange> ranges = HttpRange.parseRanges(header);
                if (ranges.size() != 1) throw new IllegalArgumentException();
                long first = ranges.getFirst().getRangeStart(size);
                long last = ranges.getFirst().getRangeEnd(size);
                if (first < 0 || first >= size || last < first || last >= size)
                    throw new IllegalArgumentException();
                range = "bytes=" + first + '-' + last;
                length = last - first + 1;
                // Rebuilding as 206 copies the headers already set on the 200 builder.
                builder = ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(builder.build().getHeaders())
                        .header(HttpHeaders.CONTENT_RANGE, "bytes " + first + '-' + last + '/' + size);
            } catch (IllegalArgumentException invalid) {
                throw new VideoApiException(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE,
                        "RANGE_NOT_SATISFIABLE", "Request one byte range inside the video", size);
            }
        }
        final String requestedRange = range;
        // The stream opens only when the body is written, and the range is sent as
        // "bytes=first-last", the form OssObjects accepts.
        return builder.contentLength(length).body(new InputStreamResource(
                () -> objects.open(key, requestedRange, hash, size)));
    }
}
