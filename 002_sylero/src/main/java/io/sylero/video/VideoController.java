/*
 * Serves the /api/videos endpoints: multipart upload, paged listing, metadata and streaming of the
 * stored MP4. Uploads, lookups and listings go through VideoService, which validates ids and
 * persists rows. Content reads resolve the stored source key through VideoStorage and fall back to
 * OssObjects when the local file is absent. Failures are raised as VideoApiException so
 * ApiErrorHandler can map them, and ApiErrorHandler recognises video streaming requests by the
 * method name content.
 */
package io.sylero.video;

import io.sylero.storage.OssObjects;
import io.sylero.storage.OssVideoDelivery;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/videos")
public class VideoController {
  private final VideoService service;
  private final VideoStorage storage;
  private final OssObjects oss;

  /**
   * Without OssObjects the object-store branch in content is never taken, so a missing local file
   * always yields VIDEO_CONTENT_NOT_FOUND.
   */
  public VideoController(VideoService service, VideoStorage storage) {
    this(service, storage, null);
  }

  @Autowired
  public VideoController(VideoService service, VideoStorage storage, OssObjects oss) {
    this.service = service;
    this.storage = storage;
    this.oss = oss;
  }

  /** A page of source videos. */
  public record VideoPage(List<VideoAssetResponse> items, int limit, int offset) {}

  /**
   * Returns 201 with a Location header pointing at the new video's metadata resource.
   */
  @PostMapping(consumes = "multipart/form-data")
  public ResponseEntity<VideoAssetResponse> upload(@RequestParam("file") MultipartFile file) {
    VideoAssetResponse response = VideoAssetResponse.from(service.upload(file));
    return ResponseEntity.created(URI.create("/api/videos/" + response.id())).body(response);
  }

  /**
   * limit and offset arrive as strings so that non-numeric input reaches pagination and produces
   * INVALID_PAGINATION rather than a parameter binding failure.
   */
  @GetMapping
  public VideoPage list(
      @RequestParam(defaultValue = "20") String limit,
      @RequestParam(defaultValue = "0") String offset) {
    int parsedLimit = pagination(limit, true);
    int parsedOffset = pagination(offset, false);
    return new VideoPage(
        service.list(parsedLimit, parsedOffset).stream().map(VideoAssetResponse::from).toList(),
        parsedLimit,
        parsedOffset);
  }

  @GetMapping("/{id}")
  public VideoAssetResponse metadata(@PathVariable String id) {
    return VideoAssetResponse.from(service.get(id));
  }

  @RequestMapping(value = "/{id}/content", method = {RequestMethod.GET, RequestMethod.HEAD})
  public ResponseEntity<Resource> content(
      @PathVariable String id,
      @RequestParam(required = false) String download,
      HttpServletRequest request) {
    VideoAsset asset = service.get(id);
    Path path = storage.resolve(asset.sourceKey());
    // download=original offers the portable original filename as an attachment. Any other value,
    // or none, shows the video inline as <id>.mp4.
    String disposition =
        "original".equals(download)
            ? ContentDisposition.attachment()
                .filename(
                    SourceMediaFilename.portable(
                        asset.originalFilename(), asset.contentHash()),
                    StandardCharsets.UTF_8)
                .build()
                .toString()
            : "inline; filename=\"" + asset.id() + ".mp4\"";
    // Object storage is consulted only when no local regular file exists. Its NOT_FOUND is
    // remapped so that both paths report VIDEO_CONTENT_NOT_FOUND.
    if (!Files.isRegularFile(path) && oss != null && oss.enabled()) {
      try {
        return OssVideoDelivery.response(
            oss, asset.sourceKey(), asset.sizeBytes(), asset.contentHash(), disposition, request);
      } catch (VideoApiException failure) {
        if (failure.getStatus() == HttpStatus.NOT_FOUND) throw missingContent();
        throw failure;
      }
    }
    try {
      if (!Files.isRegularFile(path)) throw missingContent();
      // A local file whose size differs from the registered size is refused with 409 rather than
      // streamed.
      if (Files.size(path) != asset.sizeBytes()) {
        throw new VideoApiException(
            HttpStatus.CONFLICT,
            "CONTENT_INTEGRITY_ERROR",
            "Stored video content no longer matches its registration");
      }
    } catch (IOException exception) {
      throw new VideoApiException(
          HttpStatus.INTERNAL_SERVER_ERROR, "STORAGE_ERROR", "Video storage is unavailable");
    }
    ResponseEntity.BodyBuilder response =
        ResponseEntity.ok()
            .contentType(MediaType.parseMediaType("video/mp4"))
            .header("Accept-Ranges", "bytes")
            .header("Content-Disposition", disposition)
            .header("X-Content-Type-Options", "nosniff")
            .eTag("\"" + asset.contentHash() + "\"");
    // HEAD answers with the registered length and the headers without opening the file.
    if ("HEAD".equals(request.getMethod())) {
      return response.contentLength(asset.sizeBytes()).build();
    }
    Resource resource = new FileSystemResource(path);
    String range = request.getHeader("Range");
    if (range != null) {
      try {
        // The computed regions are discarded, so this step only checks that the Range header
        // parses and lies within the file. A failure becomes 416, with the size attached for
        // Content-Range; for a 1000-byte video, bytes=2000-2100 fails here.
        HttpRange.toResourceRegions(HttpRange.parseRanges(range), resource);
      } catch (IllegalArgumentException exception) {
        throw new VideoApiException(
            HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE,
            "RANGE_NOT_SATISFIABLE",
            "Requested byte range is outside the video",
            asset.sizeBytes());
      }
    }
    return response.body(resource);
  }

  private static VideoApiException missingContent() {
    return new VideoApiException(
        HttpStatus.NOT_FOUND, "VIDEO_CONTENT_NOT_FOUND", "Video content is unavailable");
  }

  /**
   * Out-of-range numbers throw NumberFormatException so they go through the same catch as
   * unparsable text. Example: limit 0, limit 101, offset -1 or limit abc all give 400
   * INVALID_PAGINATION, while limit 100 with offset 0 passes.
   */
  private static int pagination(String value, boolean isLimit) {
    try {
      int number = Integer.parseInt(value);
      if ((isLimit && (number < 1 || number > 100)) || (!isLimit && number < 0)) {
        throw new NumberFormatException();
      }
      return number;
    } catch (NumberFormatException exception) {
      throw new VideoApiException(
          HttpStatus.BAD_REQUEST,
          "INVALID_PAGINATION",
          "limit must be 1..100 and offset must be nonnegative");
    }
  }
}
