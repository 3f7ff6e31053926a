/*
 * Runs a local Python helper module that ranks product frames, and returns its JSON reply. The
 * input map goes to the helper's stdin as JSON. A virtual thread collects stdout while the calling
 * thread waits for the process to exit. The reply is checked for size, exit status, error code and
 * shape. Every failure becomes a VideoApiException carrying a distinct code. A single-permit
 * semaphore allows only one run at a time, and the finally block always kills any leftover
 * processes and returns the permit.
 */
package io.sylero.clips;

import io.sylero.video.VideoApiException;
import io.sylero.worker.LocalPython;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

@Service
public class ProductFrameRunner {
  /**
   * Cap on the helper's reply (12 MiB), and the read below asks for one extra byte so a reply
   * longer than this can be told apart from one exactly at the limit.
   */
  private static final int MAX_REPLY = 12 * 1024 * 1024;
  private final String python;
  /**
   * One permit, so at most one helper runs per instance; callers are never queued.
   */
  private final Semaphore slot = new Semaphore(1);

  public ProductFrameRunner(@Value("${SYLERO_PRODUCT_FRAME_PYTHON:}") String configuredPython) {
    python = LocalPython.interpreter(configuredPython);
  }

  public JsonNode run(Map<String, Object> input) {
    // tryAcquire does not block, so a second concurrent caller gets 429 at once; the permit is
    // taken before the try, so the finally releases only a permit that was actually acquired.
    if (!slot.tryAcquire()) {
      throw new VideoApiException(
          HttpStatus.TOO_MANY_REQUESTS, "PRODUCT_FRAME_BUSY", "Another local visual ranking is running");
    }
    Process child = null;
    try {
      child =
          new ProcessBuilder(python, "-m", "sylero.product_frame_review")
              .redirectError(ProcessBuilder.Redirect.DISCARD)
              .start();
      Process process = child;
      // Closing stdin marks the end of the request for the helper before any output is collected.
      try (OutputStream stdin = process.getOutputStream()) {
        stdin.write(ClipPlanValidator.JSON.writeValueAsBytes(input));
      }
      FutureTask<byte[]> output =
          new FutureTask<>(
              () -> {
                try (InputStream stdout = process.getInputStream()) {
                  return stdout.readNBytes(MAX_REPLY + 1);
                }
              });
      // Reading stdout on its own thread keeps the pipe drained while waitFor blocks, so a large
      // reply cannot stall the child on a full pipe.
      Thread.startVirtualThread(output);
      if (!process.waitFor(150, TimeUnit.SECONDS)) throw error("PRODUCT_FRAME_TIMEOUT");
      // After the process exits, the reader gets 5 more seconds to finish returning the buffered
      // bytes.
      byte[] bytes = output.get(5, TimeUnit.SECONDS);
      if (process.exitValue() != 0 || bytes.length == 0) {
        throw error("PRODUCT_FRAME_HELPER_UNAVAILABLE");
      }
      if (bytes.length > MAX_REPLY) throw error("PRODUCT_FRAME_REVIEW_FAILED");
      JsonNode response = ClipPlanValidator.JSON.readTree(bytes);
      // Only the exact code PRODUCT_FRAME_MODEL_UNAVAILABLE is passed through; any other helper
      // error code is reported as a generic review failure.
      if (response.has("error_code")) {
        throw error(
            "PRODUCT_FRAME_MODEL_UNAVAILABLE".equals(response.get("error_code").asString())
                ? "PRODUCT_FRAME_MODEL_UNAVAILABLE"
                : "PRODUCT_FRAME_REVIEW_FAILED");
      }
      if (!response.path("rows").isArray() || !response.path("model_id").isString()) {
        throw error("PRODUCT_FRAME_REVIEW_FAILED");
      }
      return response;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw error("PRODUCT_FRAME_REVIEW_FAILED");
    } catch (IOException e) {
      throw error("PRODUCT_FRAME_HELPER_UNAVAILABLE");
    } catch (ExecutionException | TimeoutException e) {
      throw error("PRODUCT_FRAME_REVIEW_FAILED");
    } finally {
      // Descendants are killed before the child, because killing the child first would leave its
      // own subprocesses running.
      if (child != null && child.isAlive()) {
        child.descendants().forEach(ProcessHandle::destroyForcibly);
        child.destroyForcibly();
      }
      slot.release();
    }
  }

  /**
   * All helper failures map to 503 with one fixed message, and only the code tells them apart.
   */
  private static VideoApiException error(String code) {
    return new VideoApiException(
        HttpStatus.SERVICE_UNAVAILABLE, code, "Local product frame ranking could not finish");
  }
}
