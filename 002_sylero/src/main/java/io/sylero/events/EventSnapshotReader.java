/*
 * Validates job and export identifiers, then reads the current state of either kind through its
 * service. It serializes that state to JSON and keeps it together with the state version and
 * status, which the event streams use for ids and termination.
 */
package io.sylero.events;

import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportService;
import io.sylero.jobs.JobException;
import io.sylero.jobs.JobModels;
import io.sylero.jobs.JobService;

import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

@Component
public class EventSnapshotReader {
  public enum Kind {
    JOB, EXPORT
  }

  private final JobService jobs;
  private final ExportService exports;
  private final ObjectMapper json;

  public record Resource(Kind kind, String id) {
    public Resource {
      if (kind == null) {
        throw new IllegalArgumentException("Resource kind is required");
      }
      String normalized;
      try {
        normalized = UUID.fromString(id).toString();
        // UUID.fromString also accepts short forms such as 1-1-1-1-1, which normalizes to
        // 00000001-0001-0001-0001-000000000001 and fails this check; only canonical 36-character
        // text, in either case, passes.
        if (!normalized.equalsIgnoreCase(id)) {
          throw new IllegalArgumentException();
        }
      } catch (IllegalArgumentException | NullPointerException invalid) {
        throw new JobException(HttpStatus.BAD_REQUEST,
            kind == Kind.JOB ? "INVALID_JOB_ID" : "INVALID_EXPORT_ID",
            "Identifier must be a UUID");
      }
      // Storing the lowercase form makes upper- and lowercase ids equal Resource keys, so they map
      // to one channel.
      id = normalized;
    }
  }

  public record Snapshot(Resource resource, long stateVersion, String status, String json) {
    public String eventId() {
      // A job at state version 7 yields job:<uuid>:7, so the event id changes whenever the version
      // does.
      return (resource.kind() == Kind.JOB ? "job:" : "export:") + resource.id() + ":"
          + stateVersion;
    }

    public boolean terminal() {
      // Any status outside these sets, including unknown ones, counts as still running.
      return (resource.kind() == Kind.JOB
          ? Set.of("REVIEW_READY", "FAILED", "CANCELLED")
          : Set.of("SUCCEEDED", "FAILED", "PARTIAL_FAILED", "CANCELLED")).contains(status);
    }
  }

  public EventSnapshotReader(JobService jobs, ExportService exports, ObjectMapper json) {
    this.jobs = jobs;
    this.exports = exports;
    this.json = json;
  }

  public Snapshot read(Resource resource) {
    if (resource.kind() == Kind.JOB) {
      JobModels.JobSnapshot value = jobs.get(resource.id());
      return new Snapshot(resource, value.stateVersion(), value.status(),
          json.writeValueAsString(value));
    }
    ExportModels.Snapshot value = exports.get(resource.id());
    return new Snapshot(resource, value.stateVersion(), value.status(),
        json.writeValueAsString(value));
  }
}
