/*
 * Tracks one channel per subscribed job or export, each holding its connections and last snapshot.
 * A fixed-delay scanner expires old connections, rereads each channel, offers changed JSON to its
 * clients and heartbeats idle ones. Each connection coalesces offers into one pending value and
 * writes from the bounded sender pool with at most one task at a time. Nothing is written before
 * start, and a terminal status completes the stream after its final snapshot.
 */
package io.sylero.events;

import io.sylero.video.VideoApiException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Shares one snapshot read among all subscribers of the same resource and sends updates from a
 * fixed pool with a bounded queue.
 */
@Service
public class TaskEventsService {
  private static final Logger LOG = LoggerFactory.getLogger(TaskEventsService.class);

  /**
   * Monitor guarding channels, every Channel.clients set and connections; it is never held during
   * snapshot reads or stream writes.
   */
  private final Object registry = new Object();
  private final Map<EventSnapshotReader.Resource, Channel> channels = new LinkedHashMap<>();
  private final EventSnapshotReader reader;
  private final EventStreamFactory streams;
  private final int maxConnections;
  private final int maxPerResource;
  private final long pollMs;
  private final long heartbeatNanos;
  private final long timeoutNanos;
  private final long timeoutMs;
  private final boolean scanEnabled;
  private final ThreadPoolExecutor senders;
  private final ScheduledExecutorService scanner;
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Always equals the sum of all clients set sizes, and changes only under registry.
   */
  private int connections;

  private static final class Channel {
    final EventSnapshotReader.Resource resource;
    /**
     * Serializes refreshes of one channel, so a subscriber's initial read and a scan never overlap
     * and last is written in read order.
     */
    final ReentrantLock reading = new ReentrantLock();
    final Set<Connection> clients = new LinkedHashSet<>();

    /**
     * Last snapshot read, compared by JSON to skip unchanged sends; the first read always counts
     * as changed.
     */
    EventSnapshotReader.Snapshot last;

    Channel(EventSnapshotReader.Resource resource) {
      this.resource = resource;
    }
  }

  /**
   * Point-in-time operational metrics; all values describe live in-memory state.
   */
  public record Statistics(int connections, int resources, int queuedSends, int activeSends,
      int pendingSnapshots) {}

  public TaskEventsService(EventSnapshotReader reader, EventStreamFactory streams,
      @Value("${sylero.events.max-connections:32}") int maxConnections,
      @Value("${sylero.events.max-per-resource:8}") int maxPerResource,
      @Value("${sylero.events.sender-threads:4}") int senderThreads,
      @Value("${sylero.events.sender-queue:32}") int senderQueue,
      @Value("${sylero.events.poll-ms:1000}") long pollMs,
      @Value("${sylero.events.heartbeat-ms:15000}") long heartbeatMs,
      @Value("${sylero.events.timeout-ms:120000}") long timeoutMs,
      @Value("${sylero.events.scan-enabled:true}") boolean scanEnabled) {
    // Rejects out-of-range settings at startup; for example maxPerResource 10 with maxConnections
    // 8, or pollMs 10, both throw.
    if (maxConnections < 1 || maxConnections > 1_024 || maxPerResource < 1
        || maxPerResource > maxConnections || senderThreads < 1 || senderThreads > 32
        || senderQueue < 1 || senderQueue > 4_096 || pollMs < 20 || pollMs > 60_000
        || heartbeatMs < 20 || heartbeatMs > 120_000 || timeoutMs < 100
        || timeoutMs > 3_600_000) {
      throw new IllegalArgumentException("Invalid bounded event-stream configuration");
    }
    this.reader = reader;
    this.streams = streams;
    this.maxConnections = maxConnections;
    this.maxPerResource = maxPerResource;
    this.pollMs = pollMs;
    // Heartbeat and timeout are compared with System.nanoTime differences, hence the nanosecond
    // copies; the millisecond timeout also sets each emitter's own timeout.
    this.heartbeatNanos = TimeUnit.MILLISECONDS.toNanos(heartbeatMs);
    this.timeoutMs = timeoutMs;
    this.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    this.scanEnabled = scanEnabled;
    // With every thread busy and the queue full, AbortPolicy makes execute throw, and schedule
    // then drops that one connection instead of growing a backlog.
    senders = new ThreadPoolExecutor(senderThreads, senderThreads, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(senderQueue), r -> daemon(r, "sylero-event-send"),
        new ThreadPoolExecutor.AbortPolicy());
    scanner =
        Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "sylero-event-scan"));
  }

  @PostConstruct
  void start() {
    if (scanEnabled) {
      // Fixed delay means a slow scan postpones the next one rather than overlapping it, and
      // catching failures keeps the schedule alive, since an uncaught exception would cancel it.
      scanner.scheduleWithFixedDelay(() -> {
        try {
          scan();
        } catch (RuntimeException failure) {
          LOG.warn("Event scan deferred ({})", failure.getClass().getSimpleName());
        }
      }, pollMs, pollMs, TimeUnit.MILLISECONDS);
    }
  }

  public Connection subscribeJob(String id) {
    return subscribe(new EventSnapshotReader.Resource(EventSnapshotReader.Kind.JOB, id));
  }

  public Connection subscribeExport(String id) {
    return subscribe(
        new EventSnapshotReader.Resource(EventSnapshotReader.Kind.EXPORT, id));
  }

  private Connection subscribe(EventSnapshotReader.Resource resource) {
    Connection connection;
    synchronized (registry) {
      if (closed.get()) {
        throw unavailable();
      }
      var channel = channels.get(resource);
      // Capacity is checked and reserved in the same block; with maxPerResource 8, a ninth
      // subscriber to one job gets 429 while other resources still accept.
      if (connections >= maxConnections
          || (channel != null && channel.clients.size() >= maxPerResource)) {
        throw new VideoApiException(HttpStatus.TOO_MANY_REQUESTS, "EVENT_CAPACITY_EXCEEDED",
            "Event-stream connection capacity is currently occupied");
      }
      if (channel == null) {
        channel = new Channel(resource);
      }
      connection = new Connection(channel, streams.open(timeoutMs));
      channels.put(resource, channel);
      channel.clients.add(connection);
      connections++;
    }
    try {
      connection.stream.emitter().onCompletion(() -> connection.terminate(false));
      connection.stream.emitter().onTimeout(() -> connection.terminate(false));
      connection.stream.emitter().onError(error -> connection.terminate(false));
      // Validate only the requested resource synchronously. Shared client capacity is reserved
      // above, while the scanner owns any corresponding database polling.
      refresh(connection.channel, connection);
      // A shutdown or an emitter callback may have closed the connection during the read; the
      // caller then gets 503 rather than a dead emitter.
      if (connection.closed.get()) {
        throw unavailable();
      }
      return connection;
    } catch (RuntimeException failure) {
      connection.terminate(false);
      connection.stream.abort();
      throw failure;
    }
  }

  /**
   * Expires overdue connections, performs one database read per active resource and sends
   * heartbeats to idle connections.
   */
  public void scan() {
    if (closed.get()) {
      return;
    }
    var time = System.nanoTime();
    // Age counts from creation, not from the last write, so every connection is cut after
    // timeout-ms even while events keep arriving.
    for (var client : clients()) {
      if (time - client.createdNanos >= timeoutNanos) {
        client.expire();
      }
    }
    List<Channel> resources;
    synchronized (registry) {
      resources = List.copyOf(channels.values());
    }
    for (var channel : resources) {
      try {
        refresh(channel, null);
      } catch (RuntimeException failure) {
        List<Connection> affected;
        synchronized (registry) {
          affected = List.copyOf(channel.clients);
        }
        // A read failure must not strand any subscriber on a silent connection.
        for (var client : affected) {
          // close completes each stream after any in-flight write and frees its slot.
          client.close();
        }
        LOG.warn("Event snapshot deferred for {} ({})", channel.resource.kind(),
            failure.getClass().getSimpleName());
      }
    }
    time = System.nanoTime();
    for (var client : clients()) {
      // heartbeat skips clients with a pending snapshot or a write within heartbeat-ms; at 15000
      // ms, a client written 10 s ago gets no comment.
      client.heartbeat(time);
    }
  }

  private void refresh(Channel channel, Connection newcomer) {
    channel.reading.lock();
    try {
      synchronized (registry) {
        // A channel replaced or emptied since it was copied is skipped without a database read.
        if (channels.get(channel.resource) != channel || channel.clients.isEmpty()) {
          return;
        }
      }
      var value = reader.read(channel.resource); // no registry lock during I/O
      List<Connection> targets;
      synchronized (registry) {
        // If the last client left during the read, the channel has been removed or replaced by a
        // new object, and the result is dropped.
        if (channels.get(channel.resource) != channel) {
          return;
        }
        // Changed JSON goes to every client; unchanged JSON goes only to a newcomer, which still
        // needs its first snapshot, and to nobody during a scan.
        var changed = channel.last == null
            || !channel.last.json().equals(value.json());
        channel.last = value;
        targets = changed ? List.copyOf(channel.clients)
            : newcomer == null ? List.of() : List.of(newcomer);
      }
      for (var client : targets) {
        client.offer(value);
      }
    } finally {
      channel.reading.unlock();
    }
  }

  private List<Connection> clients() {
    List<Connection> result;
    synchronized (registry) {
      result = new ArrayList<>(connections);
      for (var channel : channels.values()) {
        result.addAll(channel.clients);
      }
    }
    return result;
  }

  public int activeConnections() {
    synchronized (registry) {
      return connections;
    }
  }

  public int resourceCount() {
    synchronized (registry) {
      return channels.size();
    }
  }

  public int subscribers(EventSnapshotReader.Kind kind, String id) {
    // Building a Resource validates and normalizes the id as subscribe does, so an invalid id
    // throws instead of returning 0.
    var resource = new EventSnapshotReader.Resource(kind, id);
    synchronized (registry) {
      var channel = channels.get(resource);
      return channel == null ? 0 : channel.clients.size();
    }
  }

  /** Returns a small diagnostic view of the current state. */
  public Statistics statistics() {
    var clients = clients();
    var pending = 0;
    for (var client : clients) {
      synchronized (client) {
        if (client.pending != null) {
          pending++;
        }
      }
    }
    return new Statistics(activeConnections(), resourceCount(), senders.getQueue().size(),
        senders.getActiveCount(), pending);
  }

  /**
   * Per-subscriber state. Serialized snapshots coalesce automatically; one writer runs at a time.
   */
  public final class Connection implements AutoCloseable {
    private final Channel channel;
    private final EventStreamFactory.Stream stream;
    private final long createdNanos = System.nanoTime();
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * A newer offer overwrites an unsent one, so a slow client only receives the most recent
     * state.
     */
    private EventSnapshotReader.Snapshot pending;
    /**
     * ready is set by start; scheduled stays true while a sendOne task is queued or running, which
     * keeps this connection's writes one at a time.
     */
    private boolean ready;
    private boolean scheduled;
    private boolean heartbeat;
    /**
     * Set when close asks for a normal completion; sendOne clears it once it completes the stream.
     */
    private boolean finishRequested;
    private long lastWrite = createdNanos;

    private Connection(Channel channel, EventStreamFactory.Stream stream) {
      this.channel = channel;
      this.stream = stream;
    }

    public SseEmitter emitter() {
      return stream.emitter();
    }

    public void start() {
      synchronized (this) {
        ready = true;
      }
      schedule();
    }

    private void offer(EventSnapshotReader.Snapshot value) {
      synchronized (this) {
        if (closed.get()) {
          return;
        }
        pending = value;
        heartbeat = false;
      }
      schedule();
    }

    private void heartbeat(long time) {
      synchronized (this) {
        if (closed.get() || pending != null || time - lastWrite < heartbeatNanos) {
          return;
        }
        heartbeat = true;
      }
      schedule();
    }

    private void schedule() {
      synchronized (this) {
        // Open connections run only with a pending snapshot or heartbeat, closed ones only to
        // finish a requested completion, and nothing runs before start.
        if (!ready || scheduled || (closed.get() ? !finishRequested
            : pending == null && !heartbeat)) {
          return;
        }
        scheduled = true;
      }
      try {
        senders.execute(this::sendOne);
      } catch (RuntimeException rejected) {
        synchronized (this) {
          scheduled = false;
        }
        terminate(false);
        stream.abort();
      }
    }

    private void sendOne() {
      boolean finish;
      EventSnapshotReader.Snapshot value;
      boolean pulse;
      synchronized (this) {
        // State is taken and cleared under the lock, so offers arriving during the write become
        // the next pending value.
        finish = closed.get();
        value = finish ? null : pending;
        pending = null;
        pulse = !finish && value == null && heartbeat;
        heartbeat = false;
      }
      try {
        if (finish) {
          synchronized (this) {
            finishRequested = false;
          }
          stream.complete();
        } else if (value != null) {
          stream.snapshot(value.eventId(), value.json());
          synchronized (this) {
            lastWrite = System.nanoTime();
          }
          // After a terminal status such as FAILED, close requests completion, and the finally
          // block's schedule runs it once this write has ended.
          if (value.terminal()) {
            close();
          }
        } else if (pulse) {
          stream.heartbeat();
          synchronized (this) {
            lastWrite = System.nanoTime();
          }
        }
      } catch (IOException | RuntimeException failure) {
        terminate(false);
        stream.abort();
        return;
      } finally {
        synchronized (this) {
          scheduled = false;
        }
        // Rescheduling picks up whatever arrived during the write, so no offer is left waiting
        // between tasks.
        schedule();
      }
    }

    private void terminate(boolean finish) {
      // Only the first caller passes, so callbacks, expiry and shutdown never decrement
      // connections twice.
      if (!closed.compareAndSet(false, true)) {
        return;
      }
      synchronized (this) {
        pending = null;
        heartbeat = false;
        finishRequested = finish;
      }
      synchronized (registry) {
        if (channel.clients.remove(this)) {
          connections--;
          if (channel.clients.isEmpty()) {
            // Removing by key and value leaves any newer channel for the same resource in place.
            channels.remove(channel.resource, channel);
          }
        }
      }
      if (finish) {
        schedule(); // complete the stream once any in-flight write has finished
      }
    }

    private void expire() {
      terminate(false);
      stream.abort();
    }

    @Override
    public void close() {
      terminate(true);
    }
  }

  @PreDestroy
  public void close() {
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    // The scanner stops first, then each connection is released and aborted, and the sender
    // threads are interrupted last.
    scanner.shutdownNow();
    for (var client : clients()) {
      client.terminate(false);
      client.stream.abort();
    }
    senders.shutdownNow();
  }

  private static Thread daemon(Runnable runnable, String name) {
    var thread = new Thread(runnable, name);
    thread.setDaemon(true);
    return thread;
  }

  private static VideoApiException unavailable() {
    return new VideoApiException(HttpStatus.SERVICE_UNAVAILABLE, "EVENTS_UNAVAILABLE",
        "Event streams are temporarily unavailable");
  }
}
