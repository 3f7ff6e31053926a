/*
 * Turns exceptions from the task event endpoints into JSON error bodies that carry a fresh request
 * id, ahead of any other advice. Every handler first checks whether the stream response is already
 * committed.
 */
package io.sylero.events;

import io.sylero.jobs.JobException;
import io.sylero.video.ApiErrorHandler.ApiError;
import io.sylero.video.VideoApiException;

import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.TransactionException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Renders event-stream errors as JSON {@link ApiError} responses.
 */
@RestControllerAdvice(assignableTypes = TaskEventsController.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class EventApiErrorHandler {

  @ExceptionHandler(JobException.class)
  ResponseEntity<ApiError> job(JobException failure, HttpServletResponse response) {
    // Once SSE headers or events have gone out, a JSON body can no longer be written, so returning
    // null leaves the response untouched.
    return response.isCommitted() ? null
        : error(failure.getStatus(), failure.getCode(), failure.getMessage(), false);
  }

  @ExceptionHandler(VideoApiException.class)
  ResponseEntity<ApiError> video(VideoApiException failure, HttpServletResponse response) {
    // Video failures are marked retryable only for 429 or any 5xx status, which covers
    // EVENT_CAPACITY_EXCEEDED and EVENTS_UNAVAILABLE from the event service.
    return response.isCommitted() ? null
        : error(failure.getStatus(), failure.getCode(), failure.getMessage(),
            failure.getStatus().value() == 429 || failure.getStatus().is5xxServerError());
  }

  @ExceptionHandler({DataAccessException.class, TransactionException.class})
  ResponseEntity<ApiError> database(HttpServletResponse response) {
    return response.isCommitted() ? null
        : error(HttpStatus.SERVICE_UNAVAILABLE, "DATABASE_UNAVAILABLE",
            "Persistent business state is temporarily unavailable", true);
  }

  /**
   * The catch-all replaces the exception's own message with a fixed text and is not retryable.
   */
  @ExceptionHandler(Exception.class)
  ResponseEntity<ApiError> unexpected(HttpServletResponse response) {
    return response.isCommitted() ? null
        : error(HttpStatus.INTERNAL_SERVER_ERROR, "INTERNAL_ERROR",
            "The request could not be completed", false);
  }

  private ResponseEntity<ApiError> error(
      HttpStatus status, String code, String message, boolean retryable) {
    // The same random UUID goes into the X-Request-ID header and the body, so a client holding
    // either one can quote the same identifier.
    var id = UUID.randomUUID().toString();
    return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
        .header("X-Request-ID", id).body(new ApiError(code, message, retryable, id));
  }
}
