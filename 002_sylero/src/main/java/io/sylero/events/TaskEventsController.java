/*
 * Exposes job and export event streams as text/event-stream responses whose body is the
 * connection's emitter. Validation and capacity checks happen in the service, and any failure
 * there reaches the event error handler before a response exists.
 */
package io.sylero.events;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
public class TaskEventsController {
  /**
   * Key of the request attribute that the async interceptor reads to start the connection.
   */
  static final String CONNECTION_ATTRIBUTE =
      TaskEventsController.class.getName() + ".connection";

  private final TaskEventsService events;

  public TaskEventsController(TaskEventsService events) {
    this.events = events;
  }

  @GetMapping("/api/jobs/{id}/events")
  public ResponseEntity<SseEmitter> job(@PathVariable String id, HttpServletRequest request) {
    return response(events.subscribeJob(id), request);
  }

  @GetMapping("/api/exports/{id}/events")
  public ResponseEntity<SseEmitter> export(
      @PathVariable String id, HttpServletRequest request) {
    return response(events.subscribeExport(id), request);
  }

  private ResponseEntity<SseEmitter> response(
      TaskEventsService.Connection connection, HttpServletRequest request) {
    // This must be set before returning, because the interceptor reads it only after async
    // handling has begun.
    request.setAttribute(CONNECTION_ATTRIBUTE, connection);
    return ResponseEntity.ok()
        .contentType(MediaType.TEXT_EVENT_STREAM)
        .header("Cache-Control", "no-cache, no-transform")
        .header("X-Accel-Buffering", "no")
        .body(connection.emitter());
  }
}
