/*
 * Unchecked error carrying the HTTP status and public code that ApiErrorHandler copies into the
 * response; the exception message becomes the public message.
 */
package io.sylero.video;

import org.springframework.http.HttpStatus;

/** A domain error with a stable public contract. */
public class VideoApiException extends RuntimeException {
  private final HttpStatus status;
  private final String code;
  /**
   * Null when built with the three-argument constructor; when set, ApiErrorHandler emits it as the
   * length in a Content-Range header.
   */
  private final Long resourceLength;

  public VideoApiException(HttpStatus status, String code, String message) {
    this(status, code, message, null);
  }

  public VideoApiException(HttpStatus status, String code, String message, Long resourceLength) {
    super(message);
    this.status = status;
    this.code = code;
    this.resourceLength = resourceLength;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public String getCode() {
    return code;
  }

  public Long getResourceLength() {
    return resourceLength;
  }
}
