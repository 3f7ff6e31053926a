/*
 * Wraps Spring SSE emitters so callers can send named snapshot events with a 2-second reconnect
 * hint, comment heartbeats, a normal completion or an abort.
 */
package io.sylero.events;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class EventStreamFactory {

  public Stream open(long timeoutMs) {
    return new Stream(new ManagedEmitter(timeoutMs));
  }

  public static class Stream {
    private final SseEmitter emitter;

    public Stream(SseEmitter emitter) {
      this.emitter = emitter;
    }

    public SseEmitter emitter() {
      return emitter;
    }

    public void snapshot(String id, String json) throws IOException {
      emitter.send(SseEmitter.event().id(id).name("snapshot").reconnectTime(2_000)
          .data(json, MediaType.APPLICATION_JSON));
    }

    public void heartbeat() throws IOException {
      emitter.send(SseEmitter.event().comment("heartbeat"));
    }

    public void complete() {
      emitter.complete();
    }

    public void abort() {
      // Only emitters created by open get the lock-aware abort; any other emitter is completed
      // with an error directly.
      if (emitter instanceof ManagedEmitter managed) {
        managed.abort();
      } else {
        emitter.completeWithError(new IllegalStateException("Event stream closed"));
      }
    }
  }

  private static final class ManagedEmitter extends SseEmitter {
    ManagedEmitter(long timeoutMs) {
      super(timeoutMs);
    }

    void abort() {
      // If a send holds the emitter's write lock, abort returns at once instead of waiting behind
      // that write.
      if (!writeLock.tryLock()) {
        return;
      }
      try {
        super.completeWithError(new IllegalStateException("Event stream closed"));
      } finally {
        writeLock.unlock();
      }
    }
  }
}
