/*
 * Keeps numbered caption revisions for each clip. Each revision is canonical JSON of cues built
 * from source originals that CaptionSourceResolver supplies. Every public call runs in a
 * transaction: it resolves the source, then locks the caption_document row with FOR UPDATE, so
 * calls on the same clip take turns. Revision 0 is always the unedited originals. A save appends
 * the next revision, and confirm records the content hash of the latest revision. Every read
 * re-parses the stored JSON and checks its hash, and checks source-derived fields against the
 * originals; any mismatch becomes a 409 CAPTION_CONTENT_INVALID.
 */
package io.sylero.captions;

import io.sylero.clips.ClipRequestService;
import io.sylero.exports.ExportModels;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class CaptionService {
  private static final JsonMapper JSON = JsonMapper.builder().build();
  /**
   * Exact key set an edited cue from the client must carry; fields() demands equality, so an extra
   * or absent key is rejected.
   */
  private static final Set<String> EDIT = Set.of("id", "start_ms", "end_ms", "text", "reviewed");
  /**
   * Exact key set of a stored cue; revision() compares the source-derived keys here with the
   * resolved original cue.
   */
  private static final Set<String> CUE =
      Set.of(
          "id", "part_index", "source_utterance_id", "source_start_ms", "source_end_ms",
          "retained_start_ms", "retained_end_ms", "start_ms", "end_ms", "text", "source_text",
          "boundary_partial", "reviewed", "requires_review");

  private final JdbcTemplate jdbc;
  private final CaptionSourceResolver sources;
  private final TransactionTemplate tx;

  /**
   * A stored revision after its hash and cues have passed the checks in revision().
   */
  private record Revision(long number, String hash, List<CaptionModels.Cue> cues) {}

  /**
   * Pairs a confirmed snapshot with the verified content, key and media info taken from the
   * resolved source.
   */
  public record VerifiedDelivery(
      CaptionModels.Snapshot snapshot, ExportModels.Content content, String contentKey,
      JsonNode mediaInfo) {}

  public CaptionService(
      JdbcTemplate jdbc, CaptionSourceResolver sources, PlatformTransactionManager manager) {
    this.jdbc = jdbc;
    this.sources = sources;
    this.tx = new TransactionTemplate(manager);
    // READ_COMMITTED alone does not order concurrent edits; the FOR UPDATE row lock in
    // lockDocument does.
    tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
  }

  public CaptionModels.Snapshot initialize(String exportId, String clipId) {
    // Can be called more than once: the first call inserts the document and revision 0, and later
    // calls only return the latest snapshot.
    return tx.execute(status -> {
      var source = sources.resolve(exportId, clipId);
      var found = jdbc.queryForList(
          "SELECT * FROM caption_document WHERE clip_id=? FOR UPDATE", source.clipId());
      // When the row exists it is already locked by the query above, so a repeat call skips both
      // inserts.
      if (found.isEmpty()) {
        var basisJson = canonical(source.basis());
        var content = canonical(JSON.valueToTree(new CaptionModels.Content(source.originals())));
        // lockDocument later re-hashes basis_json and compares the result with the stored
        // basis_hash.
        jdbc.update(
            "INSERT INTO caption_document (clip_id,export_id,job_id,basis_hash,basis_json) VALUES (?,?,?,?,?)",
            source.clipId(), source.exportId(), source.jobId(), source.basisHash(), basisJson);
        // revision() later demands that this hash equal the basis's original_content_hash and that
        // these cues equal the originals.
        jdbc.update(
            "INSERT INTO caption_revision (clip_id,revision,content_hash,content_json) VALUES (?,0,?,?)",
            source.clipId(), sha(content), content);
      }
      // Re-reads the row through lockDocument, so even a freshly inserted basis is verified
      // against the source.
      var document = lockDocument(source);
      return snapshot(
          source, document, ((Number) document.get("latest_revision")).longValue());
    });
  }

  public CaptionModels.Snapshot get(String exportId, String clipId, Long revision) {
    // Checked before the transaction starts, so a negative number never reaches the database.
    if (revision != null && revision < 0) {
      throw invalid("Revision must be nonnegative");
    }
    return tx.execute(status -> {
      var source = sources.resolve(exportId, clipId);
      var document = lockDocument(source);
      // Null selects latest_revision; an explicit number that was never stored makes revision()
      // throw 404.
      long selected = revision == null
          ? ((Number) document.get("latest_revision")).longValue()
          : revision;
      return snapshot(source, document, selected);
    });
  }

  public CaptionModels.Snapshot save(
      String exportId, String clipId, JsonNode input) {
    fields(input, Set.of("base_revision", "cues"));
    long base = number(input, "base_revision");
    return tx.execute(status -> {
      var source = sources.resolve(exportId, clipId);
      var document = lockDocument(source);
      // Optimistic check: with latest_revision 3, a client sending base_revision 2 gets a 409 and
      // nothing is written.
      current(document, base);
      // Re-verifies revision 0 and discards the result; a failure aborts the save before any
      // insert.
      revision(source, 0);
      var cues = edits(input.path("cues"), source);
      long next;
      try {
        // Stops the counter wrapping past Long.MAX_VALUE into a negative revision.
        next = Math.addExact(base, 1);
      } catch (ArithmeticException exhausted) {
        throw invalid("Revision limit reached");
      }
      var content = canonical(JSON.valueToTree(new CaptionModels.Content(cues)));
      var hash = sha(content);
      jdbc.update(
          "INSERT INTO caption_revision (clip_id,revision,content_hash,content_json) VALUES (?,?,?,?)",
          source.clipId(), next, hash, content);
      // The document row is still locked here, so no other save can also advance from the same
      // base.
      jdbc.update(
          "UPDATE caption_document SET latest_revision=? WHERE clip_id=?", next, source.clipId());
      return snapshot(source, document, next);
    });
  }

  public CaptionModels.Snapshot confirm(
      String exportId, String clipId, JsonNode input) {
    fields(input, Set.of("revision", "acknowledge_review"));
    long number = number(input, "revision");
    // Only JSON true passes; a missing field, false, or the string "true" is rejected.
    if (!input.path("acknowledge_review").isBoolean()
        || !input.path("acknowledge_review").booleanValue()) {
      throw invalid("Explicit review acknowledgement is required");
    }
    return tx.execute(status -> {
      var source = sources.resolve(exportId, clipId);
      var document = lockDocument(source);
      // Only the latest revision can be confirmed; an older number gives a revision conflict.
      current(document, number);
      revision(source, 0);
      var selected = revision(source, number);
      if (selected.cues().stream().anyMatch(CaptionModels.Cue::requiresReview)) {
        throw conflict(
            "CAPTION_REVIEW_REQUIRED",
            "Review, correct or remove every partial source sentence before confirming");
      }
      // A repeat confirmation of the same revision must find the same hash already stored.
      var previous = jdbc.queryForList(
          "SELECT content_hash FROM caption_confirmation WHERE clip_id=? AND revision=?",
          String.class, source.clipId(), number);
      if (!previous.isEmpty() && !previous.getFirst().equals(selected.hash())) {
        throw corrupt();
      }
      // The duplicate-key clause leaves an existing row unchanged, so confirming twice keeps the
      // first hash and succeeds.
      jdbc.update(
          "INSERT INTO caption_confirmation (clip_id,revision,content_hash) VALUES (?,?,?) "
              + "ON DUPLICATE KEY UPDATE content_hash=content_hash",
          source.clipId(), number, selected.hash());
      return snapshot(source, document, number);
    });
  }

  public CaptionModels.Snapshot readConfirmed(String exportId, String clipId, long number) {
    return readConfirmedForDelivery(exportId, clipId, number).snapshot();
  }

  public VerifiedDelivery readConfirmedForDelivery(
      String exportId, String clipId, long number) {
    if (number < 0) {
      throw invalid("Revision must be nonnegative");
    }
    return tx.execute(status -> {
      var source = sources.resolve(exportId, clipId);
      var document = lockDocument(source);
      // snapshot() reports CONFIRMED only when a confirmation row exists for this number and its
      // hash matches the stored content.
      var snapshot = snapshot(source, document, number);
      if (!snapshot.status().equals("CONFIRMED")) {
        throw conflict("CAPTION_CONFIRMATION_REQUIRED", "Confirm this caption revision before downloading");
      }
      return new VerifiedDelivery(
          snapshot, source.verifiedContent(), source.verifiedContentKey(),
          source.verifiedMediaInfo());
    });
  }

  /**
   * Besides locking, proves the stored basis still matches the freshly resolved source: same
   * export and job, a stored hash equal to the resolver's, a hash that re-computes from
   * basis_json, and canonical equality of the two bases.
   */
  private Map<String, Object> lockDocument(CaptionSourceResolver.Resolved source) {
    var rows = jdbc.queryForList(
        "SELECT * FROM caption_document WHERE clip_id=? FOR UPDATE", source.clipId());
    if (rows.isEmpty()) {
      throw missing("CAPTIONS_NOT_INITIALIZED");
    }
    var document = rows.getFirst();
    try {
      var basis = JSON.readTree(String.valueOf(document.get("basis_json")));
      if (!source.exportId().equals(document.get("export_id"))
          || !source.jobId().equals(document.get("job_id"))
          || !source.basisHash().equals(document.get("basis_hash"))
          || !sha(canonical(basis)).equals(document.get("basis_hash"))
          || !canonical(basis).equals(canonical(source.basis()))) {
        throw CaptionSourceResolver.invalid();
      }
      return document;
    } catch (JobException controlled) {
      throw controlled;
    } catch (RuntimeException malformed) {
      throw CaptionSourceResolver.invalid();
    }
  }

  private CaptionModels.Snapshot snapshot(
      CaptionSourceResolver.Resolved source, Map<String, Object> document, long number) {
    // Every snapshot re-verifies revision 0 as well as the one requested.
    revision(source, 0);
    var selected = revision(source, number);
    // Lists every confirmed revision of the clip in ascending order, not only the requested one.
    var confirmations = jdbc.queryForList(
        "SELECT revision,content_hash FROM caption_confirmation WHERE clip_id=? ORDER BY revision",
        source.clipId());
    var confirmed = new ArrayList<Long>();
    boolean current = false;
    for (var row : confirmations) {
      long revision = ((Number) row.get("revision")).longValue();
      confirmed.add(revision);
      if (revision == number) {
        // A confirmation whose hash differs from the selected revision's content means stored data
        // drifted.
        if (!selected.hash().equals(row.get("content_hash"))) {
          throw corrupt();
        }
        current = true;
      }
    }
    // confirm refuses cues that need review, so a confirmed revision that still holds one is
    // treated as corrupt.
    if (current && selected.cues().stream().anyMatch(CaptionModels.Cue::requiresReview)) {
      throw corrupt();
    }
    return new CaptionModels.Snapshot(
        source.exportId(), source.clipId(), source.title(), source.contentUrl(), number,
        current ? "CONFIRMED" : "DRAFT", confirmed, selected.hash(), source.source(),
        selected.cues());
  }

  /**
   * Loads one stored revision and rebuilds each cue with CaptionModels.edited from its original,
   * so source-derived values come from the source and not from the stored JSON.
   */
  private Revision revision(CaptionSourceResolver.Resolved source, long number) {
    var rows = jdbc.queryForList(
        "SELECT content_hash,content_json FROM caption_revision WHERE clip_id=? AND revision=?",
        source.clipId(), number);
    if (rows.isEmpty()) {
      throw missing("CAPTION_REVISION_NOT_FOUND");
    }
    try {
      var row = rows.getFirst();
      var document = JSON.readTree(String.valueOf(row.get("content_json")));
      // The hash covers the canonical re-serialization, so differences in key order or whitespace
      // in the stored text do not count.
      if (!sha(canonical(document)).equals(row.get("content_hash"))) {
        throw corrupt();
      }
      fields(document, Set.of("cues"));
      var array = document.path("cues");
      if (!array.isArray() || array.size() > CaptionMapper.MAX_CUES) {
        throw corrupt();
      }
      var originals = new HashMap<String, CaptionModels.Cue>();
      source.originals().forEach(cue -> originals.put(cue.id(), cue));
      var cues = new ArrayList<CaptionModels.Cue>();
      for (var node : array) {
        fields(node, CUE);
        var id = text(node, "id", 128);
        var original = originals.get(id);
        if (original == null) {
          throw corrupt();
        }
        var cue = CaptionModels.edited(
            original, number(node, "start_ms"), number(node, "end_ms"),
            text(node, "text", CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE),
            bool(node, "reviewed"));
        // Stored source-derived fields must match the resolved original exactly
        if (number(node, "part_index") == original.partIndex()
            && text(node, "source_utterance_id", 128).equals(original.sourceUtteranceId())
            && number(node, "source_start_ms") == original.sourceStartMs()
            && number(node, "source_end_ms") == original.sourceEndMs()
            && number(node, "retained_start_ms") == original.retainedStartMs()
            && number(node, "retained_end_ms") == original.retainedEndMs()
            && text(node, "source_text", CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE).equals(original.sourceText())
            && bool(node, "boundary_partial") == original.boundaryPartial()
            && bool(node, "requires_review") == cue.requiresReview()) {
          cues.add(cue);
        } else {
          throw corrupt();
        }
      }
      validate(cues, source.source().durationMs());
      // Revision 0 must equal the originals exactly and carry the basis's original content hash.
      if (number == 0
          && (!cues.equals(source.originals())
              || !row.get("content_hash")
                  .equals(source.basis().path("original_content_hash").asText()))) {
        throw corrupt();
      }
      return new Revision(
          number, String.valueOf(row.get("content_hash")), List.copyOf(cues));
    } catch (io.sylero.jobs.JobException invalid) {
      if (invalid.getCode().equals("CAPTION_CONTENT_INVALID")) {
        throw invalid;
      }
      throw corrupt();
    } catch (RuntimeException invalid) {
      throw corrupt();
    }
  }

  /**
   * Ids must match original cues. Omitting cues removes them, but new ids are refused, and a
   * repeated id is caught by validate.
   */
  private List<CaptionModels.Cue> edits(JsonNode values, CaptionSourceResolver.Resolved source) {
    if (!values.isArray() || values.size() > CaptionMapper.MAX_CUES) {
      throw invalid("Too many caption cues");
    }
    var originals = new HashMap<String, CaptionModels.Cue>();
    source.originals().forEach(cue -> originals.put(cue.id(), cue));
    var cues = new ArrayList<CaptionModels.Cue>();
    for (var node : values) {
      fields(node, EDIT);
      var original = originals.get(text(node, "id", 128));
      if (original == null) {
        throw invalid("New source cue identities cannot be invented");
      }
      cues.add(CaptionModels.edited(
          original, number(node, "start_ms"), number(node, "end_ms"),
          text(node, "text", CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE), bool(node, "reviewed")));
    }
    validate(cues, source.source().durationMs());
    return List.copyOf(cues);
  }

  /**
   * Checks that ids are valid and unique, that each cue ends after it starts, starts no earlier
   * than the previous end, and ends within the clip. For example [0,1000] then [1000,2000] passes,
   * but [0,1000] then [900,1500] fails. Total text bytes are capped at 2097152.
   */
  private static void validate(List<CaptionModels.Cue> cues, long duration) {
    try {
      var ids = new HashSet<String>();
      long previous = 0;
      long textBytes = 0;
      for (var cue : cues) {
        if (!CaptionMapper.validId(cue.id()) || !ids.add(cue.id())
            || cue.startMs() < previous || cue.endMs() <= cue.startMs()
            || cue.endMs() > duration) {
          throw invalid("Cue times must be ordered, disjoint and within the clip");
        }
        previous = cue.endMs();
        textBytes += CaptionMapper.textBytes(cue.text(), CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE);
        if (textBytes > CaptionMapper.MAX_TOTAL_TEXT_BYTES) {
          throw invalid("Caption text byte limit exceeded");
        }
      }
    } catch (IllegalArgumentException bad) {
      throw invalid("Caption text is invalid");
    }
  }

  private static void current(Map<String, Object> document, long base) {
    if (((Number) document.get("latest_revision")).longValue() != base) {
      throw conflict("CAPTION_REVISION_CONFLICT", "Caption edits changed; the current draft remains in the browser");
    }
  }

  private static void fields(JsonNode node, Set<String> expected) {
    // Rejects null and non-objects; key order does not matter, but the key set must match exactly.
    if (node == null || !node.isObject() || !Set.copyOf(node.propertyNames()).equals(expected)) {
      throw invalid("Unexpected or missing fields");
    }
  }

  private static long number(JsonNode node, String field) {
    var value = node.path(field);
    // Accepts only nonnegative integers that fit in a long; 1.5, "5" and -1 are rejected.
    if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 0) {
      throw invalid("Invalid " + field);
    }
    return value.longValue();
  }

  private static boolean bool(JsonNode node, String field) {
    var value = node.path(field);
    if (!value.isBoolean()) {
      throw invalid("Invalid " + field);
    }
    return value.booleanValue();
  }

  private static String text(JsonNode node, String field, int maximum) {
    var value = node.path(field);
    // Rejects non-strings and blank strings; the maximum counts UTF-16 chars, not bytes.
    if (!value.isString() || value.stringValue().isBlank() || value.stringValue().length() > maximum) {
      throw invalid("Invalid " + field);
    }
    return value.stringValue();
  }

  private static String canonical(JsonNode node) {
    return ClipRequestService.canonicalJson(node);
  }

  private static String sha(String content) {
    return ClipRequestService.sha(content);
  }

  private static io.sylero.jobs.JobException invalid(String message) {
    return new io.sylero.jobs.JobException(
        org.springframework.http.HttpStatus.BAD_REQUEST, "INVALID_CAPTION_REVIEW", message);
  }

  /**
   * A 409 whose code revision() recognizes and rethrows without wrapping it again.
   */
  private static io.sylero.jobs.JobException corrupt() {
    return conflict("CAPTION_CONTENT_INVALID", "Stored caption content failed source or hash validation");
  }

  private static io.sylero.jobs.JobException conflict(String code, String message) {
    return new io.sylero.jobs.JobException(HttpStatus.CONFLICT, code, message);
  }

  /**
   * 404 with the same message for a missing document and a missing revision; only the code tells
   * them apart.
   */
  private static io.sylero.jobs.JobException missing(String code) {
    return new io.sylero.jobs.JobException(HttpStatus.NOT_FOUND, code, "Requested caption document or revision does not exist");
  }
}
