/*
 * Turns exceptions thrown by the web layer into a JSON ApiError body with a status, a stable error
 * code, a message and a retryable flag. Every handler sets its status and headers and then calls
 * error, which adds a fresh request id to both the X-Request-ID header and the body. Errors raised
 * while serving the video content endpoint are recognised through the matched handler stored on
 * the request, and their JSON bodies get an explicit content type. Failures that happen after
 * video bytes have started streaming are either dropped or logged and rethrown, rather than
 * answered with a body.
 */
package io.sylero.video;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.jobs.JobException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.transaction.TransactionException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.resource.NoResourceFoundException;
import org.springframework.web.util.DisconnectedClientHelper;

/** Maps exceptions to the public problem envelope. */
@RestControllerAdvice
public class ApiErrorHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ApiErrorHandler.class);

  /**
   * Body of every error response. error_code and request_id are serialized in snake case, and
   * retryable is true only in the database handler.
   */
  public record ApiError(
      @JsonProperty("error_code") String errorCode,
      String message,
      boolean retryable,
      @JsonProperty("request_id") String requestId) {}

  /**
   * Copies the status and code carried by the job failure and passes its message through
   * unchanged.
   */
  @ExceptionHandler(JobException.class)
  ResponseEntity<ApiError> job(JobException failure) {
    return error(
        ResponseEntity.status(failure.getStatus()),
        failure.getCode(),
        failure.getMessage(),
        false);
  }

  @ExceptionHandler(HttpMessageNotReadableException.class)
  ResponseEntity<ApiError> invalidJson() {
    return error(
        ResponseEntity.badRequest(),
        "INVALID_JSON",
        "Provide a valid JSON request with the required field types",
        false);
  }

  @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
  ResponseEntity<ApiError> methodNotAllowed() {
    return error(
        ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED),
        "METHOD_NOT_ALLOWED",
        "HTTP method is not supported for this resource",
        false);
  }

  @ExceptionHandler(VideoApiException.class)
  ResponseEntity<ApiError> video(VideoApiException failure, HttpServletRequest request) {
    ResponseEntity.BodyBuilder response = ResponseEntity.status(failure.getStatus());
    if (sourceContent(request)) response.contentType(MediaType.APPLICATION_JSON);
    if (failure.getResourceLength() != null) {
      response.header("Content-Range", "bytes */" + failure.getResourceLength());
    }
    return error(response, failure.getCode(), failure.getMessage(), false);
  }

  @ExceptionHandler(MaxUploadSizeExceededException.class)
  ResponseEntity<ApiError> tooLarge() {
    return error(
        ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE),
        "VIDEO_TOO_LARGE",
        "Video exceeds the upload size limit",
        false);
  }

  @ExceptionHandler({MissingServletRequestPartException.class, MultipartException.class})
  ResponseEntity<ApiError> multipart() {
    return error(
        ResponseEntity.badRequest(),
        "INVALID_MULTIPART",
        "Provide one MP4 file in multipart field file",
        false);
  }

  @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
  ResponseEntity<ApiError> unsupportedType() {
    return error(
        ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE),
        "UNSUPPORTED_CONTENT_TYPE",
        "Request content type is not supported by this resource",
        false);
  }

  /**
   * Data access and transaction failures are the only ones reported as retryable, with 503,
   * matching the temporary condition the message describes.
   */
  @ExceptionHandler({DataAccessException.class, TransactionException.class})
  ResponseEntity<ApiError> database() {
    return error(
        ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE),
        "DATABASE_UNAVAILABLE",
        "Persistent business state is temporarily unavailable",
        true);
  }

  @ExceptionHandler(NoResourceFoundException.class)
  ResponseEntity<ApiError> notFound() {
    return error(
        ResponseEntity.status(HttpStatus.NOT_FOUND).contentType(MediaType.APPLICATION_JSON),
        "RESOURCE_NOT_FOUND",
        "Resource was not found",
        false);
  }

  /**
   * Catch-all for anything the specific handlers miss. When a GET to the content endpoint has
   * already committed its response, the status and headers are already sent and a JSON body cannot
   * replace the video. In that case a client disconnect returns null to end handling quietly, and
   * any other failure is logged with the sent status and Content-Range and then rethrown. Every
   * other case gets a 500 INTERNAL_ERROR.
   */
  @ExceptionHandler(Exception.class)
  ResponseEntity<ApiError> unexpected(
      Exception failure, HttpServletRequest request, HttpServletResponse response) throws Exception {
    boolean source = sourceContent(request);
    if (response.isCommitted() && "GET".equals(request.getMethod()) && source) {
      if (DisconnectedClientHelper.isClientDisconnectedException(failure)) {
        LOG.debug("Video client disconnected after HTTP {}", response.getStatus());
        return null;
      }
      LOG.warn(
          "Video content write failed after HTTP {} ({}): {}",
          response.getStatus(),
          response.getHeader("Content-Range"),
          failure.getClass().getName());
      throw failure;
    }
    ResponseEntity.BodyBuilder errorResponse = ResponseEntity.internalServerError();
    if (source) errorResponse.contentType(MediaType.APPLICATION_JSON);
    return error(
        errorResponse,
        "INTERNAL_ERROR",
        "The request could not be completed",
        false);
  }

  /**
   * True only when the request was mapped to a method named content on VideoController or a
   * subclass; a missing or non-method handler attribute yields false.
   */
  private static boolean sourceContent(HttpServletRequest request) {
    return request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE)
            instanceof HandlerMethod handler
        && VideoController.class.isAssignableFrom(handler.getBeanType())
        && "content".equals(handler.getMethod().getName());
  }

  private ResponseEntity<ApiError> error(
      ResponseEntity.BodyBuilder response, String code, String message, boolean retryable) {
    // A new random id is generated for each error; it is not taken from the incoming request.
    String requestId = UUID.randomUUID().toString();
    return response
        .header("X-Request-ID", requestId)
        .body(new ApiError(code, message, retryable, requestId));
  }
}
