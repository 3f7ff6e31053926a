/*
 * Unchecked error carrying the HTTP status and public code that ApiErrorHandler copies into the
 * response; the exception message becomes the public message.
 */
package io.sylero.jobs;

import org.springframework.http.HttpStatus;

/** A job-domain error with a stable public contract. */
public class JobException extends RuntimeException {
  private final HttpStatus status;
  private final String code;

  public JobException(HttpStatus status, String code, String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public String getCode() {
    return code;
  }
}
