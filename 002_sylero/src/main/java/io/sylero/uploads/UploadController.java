/*
 * Exposes a resumable, chunked upload over HTTP under /api/uploads. Every endpoint passes its
 * inputs straight to UploadService and returns the Snapshot that the service produces. A client
 * reads the capabilities, creates an upload from a JSON body, PUTs raw parts by index, and then
 * completes the upload or deletes it to abandon it. The controller only picks status codes and the
 * Location header.
 */
package io.sylero.uploads;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/api/uploads")
public class UploadController {

  private final UploadService uploads;

  public UploadController(UploadService uploads) {
    this.uploads = uploads;
  }

  @GetMapping("/capabilities")
  public UploadModels.Capabilities capabilities() {
    return uploads.capabilities();
  }

  /**
   * The optional Idempotency-Key header is passed through unchanged, or as null when absent, so
   * the service decides how repeated creates are matched.
   */
  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<UploadModels.Snapshot> create(
      @RequestBody JsonNode input, @RequestHeader(value = "Idempotency-Key", required = false) String key) {
    UploadModels.Snapshot snapshot = uploads.initialize(input, key);
    // Answers 201 Created with a Location built from the new id, so an id of "u1" gives
    // /api/uploads/u1.
    return ResponseEntity.created(URI.create("/api/uploads/" + snapshot.id())).body(snapshot);
  }

  @GetMapping("/{id}")
  public UploadModels.Snapshot get(@PathVariable String id) {
    return uploads.get(id);
  }

  @PutMapping(value = "/{id}/parts/{index}", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public UploadModels.Snapshot part(
      @PathVariable String id,
      @PathVariable String index,
      @RequestHeader(value = "X-Chunk-SHA256", required = false) String hash,
      HttpServletRequest request)
      throws IOException {
    // The index stays a string and the body stays an unread stream, so parsing, reading and
    // checking against the optional X-Chunk-SHA256 value all happen in the service.
    return uploads.part(id, index, hash, request.getInputStream());
  }

  @PostMapping("/{id}/complete")
  public ResponseEntity<UploadModels.Snapshot> complete(@PathVariable String id) {
    UploadModels.Snapshot snapshot = uploads.complete(id);
    // A finished upload answers 200; one still being assembled answers 202 Accepted.
    return ResponseEntity.status("COMPLETED".equals(snapshot.status()) ? 200 : 202).body(snapshot);
  }

  @DeleteMapping("/{id}")
  public UploadModels.Snapshot abandon(@PathVariable String id) {
    return uploads.abandon(id);
  }
}
