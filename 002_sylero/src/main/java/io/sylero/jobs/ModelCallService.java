/*
 * Records and polices the provider model calls (TEXT and ASR) that worker stages make, keeping one
 * model_call row per reserved operation. reserve checks the stage credential through
 * JobService.lockActiveStage and checks that the call's kind, model and operation key fit the
 * stage owner's frozen configuration. It then returns any row already bound to the same request or
 * operation, or spends one reservation from the owner's budget counter and inserts a RESERVED row.
 * lookup and lookupAsr let a worker recover an existing row without spending budget. update moves
 * a row through the TRANSITIONS state machine and keeps the provider task ID, response artifact
 * and usage as write-once values. Every method runs in a READ_COMMITTED transaction and reads
 * model_call rows FOR UPDATE, so concurrent calls for the same row are serialized.
 */
package io.sylero.jobs;

import io.sylero.agent.AgentFocus;
import io.sylero.agent.AgentSpeechLookup;
import io.sylero.clips.ClipVisualReview;
import io.sylero.video.VideoApiException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Service
public class ModelCallService {

  /**
   * Statuses a worker may request in update. RESERVED is absent, so only reserve can create a row
   * in that status and no update can move a row back to it.
   */
  private static final Set<String> STATES = Set.of(
      "DISPATCHING", "SUBMITTED", "SUCCEEDED", "FAILED", "UNKNOWN_OUTCOME");
  /**
   * Group 1 is a single-digit chunk index, group 2 a rotation round of 0 or 1, and group 3 the
   * 64-hex input hash. For example, "asr-chunk-3-1-" followed by 64 hex digits yields index "3"
   * and round "1".
   */
  private static final Pattern CHUNK_OPERATION = Pattern.compile(
      "asr-chunk-([0-9])-([01])-([a-f0-9]{64})");
  /**
   * Allowed moves from each current status. SUCCEEDED and FAILED are terminal, while
   * UNKNOWN_OUTCOME can still resolve. Re-sending the current status is accepted separately in
   * update, so it needs no self-entry here.
   */
  private static final Map<String, Set<String>> TRANSITIONS = Map.of(
      "RESERVED", Set.of("DISPATCHING", "FAILED"),
      "DISPATCHING", Set.of("SUBMITTED", "SUCCEEDED", "FAILED", "UNKNOWN_OUTCOME"),
      "SUBMITTED", Set.of("SUCCEEDED", "FAILED", "UNKNOWN_OUTCOME"),
      "UNKNOWN_OUTCOME", Set.of("SUBMITTED", "SUCCEEDED", "FAILED"),
      "SUCCEEDED", Set.of(),
      "FAILED", Set.of());

  private final JdbcTemplate jdbc;
  private final TransactionTemplate transactions;
  private final JobService jobs;
  private final ObjectMapper json;
  private final ArtifactVerifier artifactVerifier;

  public ModelCallService(
      JdbcTemplate jdbc,
      PlatformTransactionManager manager,
      JobService jobs,
      ObjectMapper json,
      ArtifactVerifier artifactVerifier) {
    this.jdbc = jdbc;
    // Isolation is READ_COMMITTED, so the methods rely on explicit FOR UPDATE row locks, not
    // snapshot isolation, to serialize competing requests.
    this.transactions = new TransactionTemplate(manager);
    transactions.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    this.jobs = jobs;
    this.json = json;
    this.artifactVerifier = artifactVerifier;
  }

  /**
   * Checks run in this order: credential, owner and stage kind, transcript source, operation
   * identity, model, then idempotent replay. Only after all of them does it spend budget. A replay
   * of an already stored request still has to pass the configuration checks before it gets its
   * EXISTING row back.
   */
  public ModelCallModels.CallResponse reserve(ModelCallModels.ReserveRequest request) {
    validateReserve(request);
    return transactions.execute(status -> {
      // Validates the attempt and run token and locks the active stage. Every later read in this
      // transaction happens while that lock is held.
      JobModels.LockedStage active = jobs.lockActiveStage(request.stageId(),
          new JobModels.Credential(request.attempt(), request.runToken()));
      // Cached-answer replays never reserve provider work.
      if ("AGENT_TURN".equals(active.stage().ownerType()) && Boolean.TRUE.equals(jdbc.queryForObject(
          "SELECT replay_source_turn_id IS NOT NULL FROM agent_turn WHERE id=?", Boolean.class,
          active.stage().ownerId()))) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_FORBIDDEN",
            "Cached answer recovery cannot reserve a model request");
      }
      boolean clipRequest = "CLIP_REQUEST".equals(active.stage().ownerType());
      boolean agentTurn = "AGENT_TURN".equals(active.stage().ownerType());
      // Clip requests and agent turns keep their own model ID, fallback list and call counters in
      // their own table. textTable is only used when ownedText is true.
      boolean ownedText = clipRequest || agentTurn;
      String textTable = clipRequest ? "clip_request" : "agent_turn";
      if (!"ANALYSIS".equals(active.stage().ownerType()) && !ownedText) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Export stages do not permit provider requests");
      }
      // TEXT normally belongs to a SEGMENT stage and ASR to an ASR stage. The check below also
      // admits the agent caption and visual stages, clip anchor stages and clip visual rough-cut
      // stages.
      String expectedStage = "TEXT".equals(request.kind()) ? "SEGMENT" : "ASR";
      if (ownedText && !"TEXT".equals(request.kind())) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Independent text operations cannot submit new ASR");
      }
      boolean captionText = agentTurn && "TEXT".equals(request.kind())
          && Set.of("CAPTION_PROOFREAD", "AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE")
              .contains(active.stage().stageType());
      boolean anchorText = clipRequest && "TEXT".equals(request.kind())
          && "ANCHOR_CLIP".equals(active.stage().stageType());
      boolean visualStage = clipRequest && "VISUAL_ROUGH_CUT".equals(active.stage().stageType());
      // Besides returning a flag, this throws for any "clip-vision-" key used outside a frozen
      // clip visual rough-cut stage.
      boolean visualCall = clipVisualOperation(active.stage(), request.operationKey());
      if (!expectedStage.equals(active.stage().stageType()) && !captionText && !anchorText
          && !visualStage) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Model operation is not allowed in this stage");
      }
      JsonNode config = json.readTree(jdbc.queryForObject(
          "SELECT config_json FROM analysis_job WHERE id = ?", String.class, active.jobId()));
      // Stages requiring protocol 31 follow the chunked ASR rules in this class: a live lease,
      // chunk keys and the preparation-source check below.
      boolean chunkedAsr = active.stage().requiredWorkerProtocol() == ChunkedAsr.PROTOCOL;
      if (chunkedAsr) {
        requireLiveAsrLease(active);
      }
      if ("ASR".equals(request.kind())) {
        forbidLocalWhisperProvider(active.stage(), config);
      }
      // ASR is forbidden when transcript evidence already exists.
      if ("ASR".equals(request.kind()) && ("uploaded_srt_v1".equals(
          config.path("transcript_source").asText()) || chunkedAsr && Boolean.TRUE.equals(
          jdbc.queryForObject(
              "SELECT preparation_source_json IS NOT NULL FROM analysis_job WHERE id=?",
              Boolean.class,
              active.jobId())))) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_FORBIDDEN",
            "This analysis uses existing transcript evidence");
      }
      // Returns the parsed chunk for a valid chunked key. Returns null when the stage is not
      // chunked and the key lacks the "asr-chunk-" prefix. Throws in every other case, so on a
      // chunked stage every call reaching here must meet the chunk rules.
      AsrChunkOperation chunk = validateAsrOperation(
          request, chunkedAsr, config.path("asr_strategy").asText(), false);
      String modelField = "TEXT".equals(request.kind()) ? "text_model" : "asr_model";
      // Owned text takes its model from the owner row. Analysis jobs read text_model or asr_model
      // from the job's config JSON.
      String expectedModel = ownedText
          ? jdbc.queryForObject(
              "SELECT text_model_id FROM " + textTable + " WHERE id=?", String.class,
              active.stage().ownerId())
          : config.path(modelField).asText();
      List<String> fallbackModels = List.of();
      // Fallback models exist only for TEXT, so an ASR call must name the configured ASR model
      // exactly.
      if ("TEXT".equals(request.kind())) {
        if (ownedText) {
          fallbackModels = TextExecutionPolicy.storedFallbacks(jdbc.queryForObject(
              "SELECT text_fallback_models_json FROM " + textTable + " WHERE id=?", String.class,
              active.stage().ownerId()));
        } else {
          JsonNode configured = config.path("text_fallback_models");
          if (configured.isArray()) {
            fallbackModels = TextExecutionPolicy.fallbackModels(
                json.readValue(configured.toString(), List.class));
          }
        }
      }
      // Only the frozen planner may reserve a visual stage and no fallback may dispatch.
      if (Set.of("AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE")
          .contains(active.stage().stageType())
          && (!agentTurn || !fallbackModels.isEmpty()
              || !active.stage().stageType().equals(AgentFocus.stage(jdbc.queryForMap(
                  "SELECT visual_mode,focus_timestamp_ms,evidence_mode FROM agent_turn WHERE id=?",
                  active.stage().ownerId())))
              || active.stage().requiredWorkerProtocol() != AgentSpeechLookup.requiredProtocol(
                  jdbc.queryForMap(
                      "SELECT visual_mode,evidence_mode,evidence_policy FROM agent_turn WHERE id=?",
                      active.stage().ownerId())))) {
        throw error(HttpStatus.CONFLICT, "MODEL_CONFIG_CONFLICT",
            "Visual stages require their frozen planner without text fallback");
      }
      String reviewer = clipRequest ? jdbc.queryForObject(
          "SELECT review_model_id FROM clip_request WHERE id=?", String.class,
          active.stage().ownerId())
          : null;
      // For clip requests, having a review model must coincide exactly with protocol 9. One
      // without the other is rejected in both directions.
      if (clipRequest && (reviewer != null) != (active.stage().requiredWorkerProtocol() == 9)) {
        throw error(HttpStatus.CONFLICT, "MODEL_CONFIG_CONFLICT",
            "Clip review must match its immutable stage protocol");
      }
      String visualModel = clipRequest ? jdbc.queryForObject(
          "SELECT visual_model_id FROM clip_request WHERE id=?", String.class,
          active.stage().ownerId()) : null;
      // A visual rough-cut stage, a stored visual model and a protocol accepted by
      // ClipVisualReview.supportsProtocol must all be present together or all be absent.
      if (visualStage != (visualModel != null)
          || visualStage != ClipVisualReview.supportsProtocol(active.stage().requiredWorkerProtocol())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CONFIG_CONFLICT",
            "Visual rough cut must match the immutable stage protocol");
      }
      boolean independentReview = reviewer != null && reviewer.equals(request.modelId());
      // A visual call must use exactly the clip's visual model. Any other call may use the
      // reviewer model, the expected model or a listed fallback.
      if (visualCall ? !request.modelId().equals(visualModel)
          : !independentReview && !request.modelId().equals(expectedModel)
              && !fallbackModels.contains(request.modelId())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CONFIG_CONFLICT",
            "Model must match the immutable job configuration");
      }

      // Replays are found first by request ID, then by stage plus operation key, and the stored
      // binding must match the request. Because this returns before the budget update, a retried
      // reserve never spends a second reservation.
      List<CallRow> byId = find("request_id = ?", request.requestId());
      if (!byId.isEmpty()) {
        checkSameInput(byId.getFirst(), request);
        return new ModelCallModels.CallResponse("EXISTING", view(byId.getFirst()));
      }
      List<CallRow> byOperation = find("stage_id = ? AND operation_key = ?",
          request.stageId(), request.operationKey());
      if (!byOperation.isEmpty()) {
        checkSameInput(byOperation.getFirst(), request);
        return new ModelCallModels.CallResponse("EXISTING", view(byOperation.getFirst()));
      }
      // Rotation rules apply only to chunk operations that have no row yet.
      if (chunk != null) {
        requireNewAsrChunk(active.stage(), chunk, request);
      }

      // True once any "clip-vision-" row exists for this stage, whatever its status.
      boolean visualReserved = visualStage && Boolean.TRUE.equals(jdbc.queryForObject(
          "SELECT EXISTS(SELECT 1 FROM model_call WHERE stage_id=? AND operation_key LIKE 'clip-vision-%')",
          Boolean.class, active.stage().id()));
      // A stage gets at most one visual rough-cut operation.
      if (visualCall && visualReserved) {
        throw error(HttpStatus.CONFLICT, "MODEL_BUDGET_EXHAUSTED",
            "The visual rough-cut operation is already reserved");
      }
      String used = "TEXT".equals(request.kind()) ? "text_calls_reserved" : "asr_calls_reserved";
      String limit = "TEXT".equals(request.kind()) ? "max_text_calls" : "max_asr_submissions";
      // Holds the last slot back. When a clip has a reviewer, ordinary calls stop one short so the
      // review call can still reserve. In a visual stage with no visual row yet, non-visual calls
      // stop one short for the visual call. Example: with max_text_calls 5 and a reviewer,
      // non-review calls succeed while text_calls_reserved is below 4.
      if (reviewer != null && !independentReview || visualStage && !visualCall && !visualReserved) {
        limit += " - 1";
      }
      String table = ownedText ? textTable : "analysis_job";
      String owner = ownedText ? active.stage().ownerId() : active.jobId();
      // The conditional increment checks and spends in one statement on the owner row, so
      // concurrent reserves cannot push the counter past the limit. Zero changed rows means the
      // budget is used up or the owner row is missing.
      int changed = jdbc.update("UPDATE " + table + " SET " + used + " = " + used
          + " + 1, state_version = state_version + 1, updated_at = CURRENT_TIMESTAMP(6)"
          + " WHERE id = ? AND " + used + " < " + limit, owner);
      if (changed != 1) {
        throw error(HttpStatus.CONFLICT, "MODEL_BUDGET_EXHAUSTED",
            "This job has no remaining model request reservations");
      }
      // Only the SHA-256 hash of the run token is stored. Usage starts as an empty JSON object.
      jdbc.update("""
          INSERT INTO model_call (
            request_id, job_id, stage_id, operation_key, input_hash, model_id, kind,
            status, origin_attempt, origin_token_hash, usage_json,owner_type,owner_id
          ) VALUES (?, ?, ?, ?, ?, ?, ?, 'RESERVED', ?, ?, '{}',?,?)
          """, request.requestId(), active.jobId(), request.stageId(), request.operationKey(),
          request.inputHash(), request.modelId(), request.kind(), request.attempt(),
          tokenHash(request.runToken()), active.stage().ownerType(), owner);
      // Re-reads the inserted row so the response shows the stored values.
      return new ModelCallModels.CallResponse("RESERVED",
          view(find("request_id = ?", request.requestId()).getFirst()));
    });
  }

  /**
   * Returns false for keys without the "clip-vision-" prefix. Returns true only in a clip
   * VISUAL_ROUGH_CUT stage with a supported protocol and a key of exactly 64 lowercase hex digits
   * after the prefix. Any other "clip-vision-" key throws.
   */
  private static boolean clipVisualOperation(JobModels.StageRow stage, String key) {
    if (!key.startsWith("clip-vision-")) {
      return false;
    }
    if ("CLIP_REQUEST".equals(stage.ownerType())
        && "VISUAL_ROUGH_CUT".equals(stage.stageType())
        && ClipVisualReview.supportsProtocol(stage.requiredWorkerProtocol())
        && key.matches("clip-vision-[a-f0-9]{64}")) {
      return true;
    }
    throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
        "Visual rough-cut operations require their frozen stage and operation identity");
  }

  /**
   * Text recovery: finds a row by request ID only, without touching the budget, and answers
   * NOT_FOUND when none exists. The worker still needs the active stage credential.
   */
  public ModelCallModels.CallResponse lookup(ModelCallModels.ReserveRequest request) {
    validateReserve(request);
    return transactions.execute(status -> {
      JobModels.LockedStage active = jobs.lockActiveStage(request.stageId(),
          new JobModels.Credential(request.attempt(), request.runToken()));
      // Cached-answer recovery must not accept a worker-supplied operation.
      if ("AGENT_TURN".equals(active.stage().ownerType()) && Boolean.TRUE.equals(jdbc.queryForObject(
          "SELECT replay_source_turn_id IS NOT NULL FROM agent_turn WHERE id=?", Boolean.class,
          active.stage().ownerId()))) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_FORBIDDEN",
            "Recovery cannot look up ordinary model operations");
      }
      // The return value is ignored. The call is made so that a misplaced "clip-vision-" key
      // throws.
      clipVisualOperation(active.stage(), request.operationKey());
      boolean clipText = "CLIP_REQUEST".equals(active.stage().ownerType())
          && Set.of("ANCHOR_CLIP", "VISUAL_ROUGH_CUT").contains(active.stage().stageType());
      // Since && binds tighter than ||, this rejects an unknown owner type, a non-TEXT kind, or a
      // stage that is none of SEGMENT, an agent caption or visual stage, or a clip anchor or
      // visual stage.
      if (!Set.of("ANALYSIS", "CLIP_REQUEST", "AGENT_TURN")
          .contains(active.stage().ownerType())
          || !"SEGMENT".equals(active.stage().stageType())
              && !("AGENT_TURN".equals(active.stage().ownerType())
                  && Set.of("CAPTION_PROOFREAD", "AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE")
                      .contains(active.stage().stageType()))
              && !clipText || !"TEXT".equals(request.kind())) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Only active text stages may recover text responses");
      }
      List<CallRow> rows = find("request_id = ?", request.requestId());
      if (rows.isEmpty()) {
        return new ModelCallModels.CallResponse("NOT_FOUND", null);
      }
      checkSameInput(rows.getFirst(), request);
      return new ModelCallModels.CallResponse("EXISTING", view(rows.getFirst()));
    });
  }

  /**
   * ASR recovery: the kind is checked before any transaction is opened. The row is found by stage
   * and operation key, and it must carry the caller's request ID.
   */
  public ModelCallModels.CallResponse lookupAsr(ModelCallModels.ReserveRequest request) {
    validateReserve(request);
    if (!"ASR".equals(request.kind())) {
      throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
          "Only ASR calls may use ASR recovery");
    }
    return transactions.execute(status -> {
      final JobModels.LockedStage active;
      try {
        active = jobs.lockActiveStage(request.stageId(),
            new JobModels.Credential(request.attempt(), request.runToken()));
      } catch (JobException failure) {
        // Only a missing active stage is turned into STALE_ATTEMPT. Every other lock failure is
        // rethrown unchanged.
        if (failure.getStatus() != HttpStatus.NOT_FOUND) {
          throw failure;
        }
        throw error(HttpStatus.CONFLICT, "STALE_ATTEMPT", "ASR recovery requires an active stage");
      }
      // Unlike reserve, the lease is required here whatever the stage's protocol.
      requireLiveAsrLease(active);
      if (!"ANALYSIS".equals(active.stage().ownerType())
          || !"ASR".equals(active.stage().stageType())) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Only active analysis ASR stages may recover ASR tasks");
      }
      Map<String, Object> job = jdbc.queryForMap(
          "SELECT config_json, preparation_source_json FROM analysis_job WHERE id = ?",
          active.jobId());
      JsonNode config = json.readTree((String) job.get("config_json"));
      forbidLocalWhisperProvider(active.stage(), config);
      // Here any stored preparation source forbids ASR, while reserve checks that column only for
      // chunked stages.
      if ("uploaded_srt_v1".equals(config.path("transcript_source").asText())
          || job.get("preparation_source_json") != null) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_FORBIDDEN",
            "This analysis uses existing transcript evidence");
      }
      // With lookup set, a non-chunked stage must use the key "asr-" plus the input hash, and the
      // request ID must be the hash of "stageId:operationKey".
      validateAsrOperation(request, active.stage().requiredWorkerProtocol() == ChunkedAsr.PROTOCOL,
          config.path("asr_strategy").asText(), true);
      if (!request.modelId().equals(config.path("asr_model").asText())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CONFIG_CONFLICT",
            "Model must match the immutable job configuration");
      }
      List<CallRow> rows = find("stage_id = ? AND operation_key = ?", request.stageId(),
          request.operationKey());
      if (rows.isEmpty()) {
        return new ModelCallModels.CallResponse("NOT_FOUND", null);
      }
      CallRow row = rows.getFirst();
      checkSameInput(row, request);
      // The stage and key matched a row, but a different request ID reserved it, so the caller is
      // not that original request.
      if (!row.requestId().equals(request.requestId())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_INPUT_CONFLICT",
            "ASR recovery requires the original request identity");
      }
      return new ModelCallModels.CallResponse("EXISTING", view(row));
    });
  }

  /**
   * Holds the index and round text from a chunk key. prefix builds the key stem for a chosen
   * round: index "3" with round "1" gives "asr-chunk-3-1-".
   */
  private record AsrChunkOperation(String index, String round) {
    String prefix(String selectedRound) {
      return "asr-chunk-" + index + "-" + selectedRound + "-";
    }
  }

  private static AsrChunkOperation validateAsrOperation(
      ModelCallModels.ReserveRequest request,
      boolean chunked,
      String configuredStrategy,
      boolean lookup) {
    // Non-chunked reserve calls whose key lacks the chunk prefix skip all ASR identity checks,
    // which includes every ordinary TEXT call.
    if (!chunked && !lookup && !request.operationKey().startsWith("asr-chunk-")) {
      return null;
    }
    Matcher operation = CHUNK_OPERATION.matcher(request.operationKey());
    // The request ID must equal the SHA-256 hex of "stageId:operationKey". This makes the ID
    // deterministic, so one operation cannot arrive under two different IDs.
    boolean exact = tokenHash(request.stageId() + ":" + request.operationKey())
        .equals(request.requestId());
    // Chunk keys are accepted only for ASR under the fixed_15min_v1 strategy, and the key's hash
    // must equal the declared input hash.
    if (chunked && "ASR".equals(request.kind())
        && "fixed_15min_v1".equals(configuredStrategy) && exact
        && operation.matches() && request.inputHash().equals(operation.group(3))) {
      return new AsrChunkOperation(operation.group(1), operation.group(2));
    }
    if (!chunked && lookup && exact
        && request.operationKey().equals("asr-" + request.inputHash())) {
      return null;
    }
    throw error(HttpStatus.CONFLICT, "MODEL_CALL_INPUT_CONFLICT",
        "ASR requires its exact operation identity");
  }

  /**
   * Any existing row with the same index and round, whatever its input hash, blocks a new chunk,
   * so a chunk's input cannot change within one round. Round 0 needs nothing more. Round 1 needs a
   * replacement authorized for this exact attempt and a failed round-0 call for the same input.
   */
  private void requireNewAsrChunk(
      JobModels.StageRow stage,
      AsrChunkOperation chunk,
      ModelCallModels.ReserveRequest request) {
    if (!find("stage_id = ? AND operation_key LIKE ?", stage.id(),
        chunk.prefix(chunk.round()) + "%").isEmpty()) {
      throw error(HttpStatus.CONFLICT, "MODEL_CALL_INPUT_CONFLICT",
          "ASR chunk input cannot change within the same rotation");
    }
    if ("0".equals(chunk.round())) {
      return;
    }
    Integer authorized = jdbc.queryForObject(
        "SELECT asr_replacement_authorized_attempt FROM job_stage WHERE id=?",
        Integer.class, stage.id());
    // A missing authorization, or one recorded for another attempt, rejects the replacement.
    if (authorized == null || authorized.intValue() != stage.attempt()) {
      throw replacementNotAllowed();
    }
    List<CallRow> prior = find("stage_id = ? AND operation_key = ?", stage.id(),
        chunk.prefix("0") + request.inputHash());
    if (prior.isEmpty()) {
      throw replacementNotAllowed();
    }
    CallRow first = prior.getFirst();
    // The round-0 call must be an ASR call with the same input and model that FAILED after getting
    // a provider task. Both its origin attempt and its dispatch attempt must be earlier than the
    // current attempt, so one attempt cannot fail a chunk and then replace it itself.
    if (!"ASR".equals(first.kind())
        || !request.inputHash().equals(first.inputHash())
        || !request.modelId().equals(first.modelId())
        || !"FAILED".equals(first.status())
        || first.providerTaskId() == null
        || first.dispatchAttempt() == null
        || first.originAttempt() >= stage.attempt()
        || first.dispatchAttempt() >= stage.attempt()) {
      throw replacementNotAllowed();
    }
  }

  private static VideoApiException replacementNotAllowed() {
    return error(HttpStatus.CONFLICT, "ASR_REPLACEMENT_NOT_ALLOWED",
        "A replacement requires an explicit retry and its exact failed task from an earlier ASR attempt");
  }

  /**
   * Rejects provider ASR when the stage protocol belongs to LocalWhisperAsr, or when the config
   * names the local_whisper_v1 strategy or the whisper.cpp model.
   */
  private static void forbidLocalWhisperProvider(
      JobModels.StageRow stage, JsonNode config) {
    if (LocalWhisperAsr.protocol(stage.requiredWorkerProtocol())
        || "local_whisper_v1".equals(config.path("asr_strategy").asText())
        || "whisper.cpp".equals(config.path("asr_model").asText())) {
      throw error(HttpStatus.CONFLICT, "MODEL_CALL_FORBIDDEN",
          "Local Whisper cannot use a provider ASR request");
    }
  }

  private static void requireLiveAsrLease(JobModels.LockedStage active) {
    // Compares against the database clock captured by the lock. A lease ending exactly at that
    // moment counts as expired.
    if (!active.stage().leaseUntil().isAfter(active.dbNow())) {
      throw error(HttpStatus.CONFLICT, "STALE_ATTEMPT", "ASR recovery requires an active stage");
    }
  }

  /**
   * Either the running attempt or the attempt that dispatched the call may report. Locks are taken
   * in this order: job row, owner row, stage row, then the model_call row, and the call row is
   * re-read only after that.
   */
  public ModelCallModels.CallResponse update(
      String requestId, ModelCallModels.UpdateRequest request) {
    validateUpdate(requestId, request);
    return transactions.execute(status -> {
      // An unlocked read, used only to find which job, stage and owner to lock. Decisions use the
      // row re-read further down.
      List<CallRow> initial = jdbc.query("SELECT * FROM model_call WHERE request_id = ?", ROW, requestId);
      if (initial.isEmpty()) {
        throw error(HttpStatus.NOT_FOUND, "MODEL_CALL_NOT_FOUND", "Model request was not found");
      }
      CallRow hint = initial.getFirst();
      if (!hint.stageId().equals(request.stageId())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_INPUT_CONFLICT",
            "Model request belongs to a different stage");
      }
      String ownerType = jdbc.queryForObject(
          "SELECT owner_type FROM job_stage WHERE id=?", String.class, hint.stageId());
      if (!Set.of("ANALYSIS", "CLIP_REQUEST", "AGENT_TURN").contains(ownerType)) {
        throw error(HttpStatus.CONFLICT, "MODEL_KIND_CONFLICT",
            "Export stages do not permit provider requests");
      }
      jdbc.queryForObject("SELECT id FROM analysis_job WHERE id = ? FOR UPDATE", String.class,
          hint.jobId());
      if (Set.of("CLIP_REQUEST", "AGENT_TURN").contains(ownerType)) {
        String owner = jdbc.queryForObject(
            "SELECT owner_id FROM job_stage WHERE id=?", String.class, hint.stageId());
        String ownerTable = "CLIP_REQUEST".equals(ownerType) ? "clip_request" : "agent_turn";
        jdbc.queryForObject("SELECT id FROM " + ownerTable + " WHERE id=? FOR UPDATE",
            String.class, owner);
      }
      Map<String, Object> stage = jdbc.queryForMap("""
          SELECT status, attempt, run_token, required_worker_protocol
          FROM job_stage WHERE id = ? FOR UPDATE
          """, hint.stageId());
      CallRow current = find("request_id = ?", requestId).getFirst();
      boolean chunkedAsr = ((Number) stage.get("required_worker_protocol")).intValue() == ChunkedAsr.PROTOCOL;
      // The attempt that dispatched the call may still report its outcome.
      boolean dispatchedOwner = current.dispatchAttempt() != null
          && current.dispatchAttempt().equals(request.attempt())
          && constantEquals(current.dispatchTokenHash(), tokenHash(request.runToken()));
      boolean currentOwner = "RUNNING".equals(stage.get("status"))
          && ((Number) stage.get("attempt")).intValue() == request.attempt()
          && constantEquals((String) stage.get("run_token"), request.runToken());
      if (!dispatchedOwner && !currentOwner) {
        throw error(HttpStatus.CONFLICT, "STALE_ATTEMPT", "Model accounting credentials are stale");
      }
      // Moving to DISPATCHING also needs the stage to still be active under these credentials;
      // holding the dispatch credential alone is not enough. A repeated DISPATCHING is answered
      // before the transition check.
      if ("DISPATCHING".equals(request.status())) {
        JobModels.LockedStage active = jobs.lockActiveStage(request.stageId(),
            new JobModels.Credential(request.attempt(), request.runToken()));
        if (chunkedAsr) {
          requireLiveAsrLease(active);
        }
        if ("DISPATCHING".equals(current.status())) {
          return new ModelCallModels.CallResponse("ALREADY_APPLIED", view(current));
        }
      }
      // Re-sending the current status passes here, so the merges below can still add missing
      // fields.
      if (!current.status().equals(request.status())
          && !TRANSITIONS.get(current.status()).contains(request.status())) {
        throw error(HttpStatus.CONFLICT, "MODEL_CALL_STATE_CONFLICT",
            "Model request cannot move to that state");
      }

      // On chunked stages, a failure report cannot introduce a task ID that was never recorded
      // earlier.
      if (chunkedAsr && "FAILED".equals(request.status()) && current.providerTaskId() == null
          && request.providerTaskId() != null) {
        throw error(HttpStatus.CONFLICT, "MODEL_TASK_CONFLICT",
            "Failed ASR must reference a previously recorded provider task");
      }
      String providerId = mergeProviderId(current.providerTaskId(), request.providerTaskId());
      String responseKey = current.responseKey();
      String responseHash = current.responseHash();
      // The key must be exactly
      // "jobs/<job>/stages/<stage>/attempts/<attempt>/<runToken>/provider-responses/<requestId>.json"
      // for the reporting attempt. Once recorded, both the key and its hash are fixed. The
      // verifier receives the attempt directory, the prefix without "provider-responses/".
      if (request.responseKey() != null) {
        String prefix = "jobs/" + current.jobId() + "/stages/" + current.stageId()
            + "/attempts/" + request.attempt() + "/" + request.runToken()
            + "/provider-responses/";
        if (!request.responseKey().equals(prefix + requestId + ".json")) {
          throw error(HttpStatus.BAD_REQUEST, "INVALID_RESPONSE_REFERENCE",
              "Provider response must belong to its current attempt directory");
        }
        if (responseKey != null && (!responseKey.equals(request.responseKey())
            || !responseHash.equals(request.responseHash()))) {
          throw error(HttpStatus.CONFLICT, "MODEL_RESPONSE_CONFLICT",
              "Recorded provider response is immutable");
        }
        artifactVerifier.verifyProviderResponse(
            request.responseKey(), request.responseHash(),
            prefix.substring(0, prefix.length() - "provider-responses/".length()));
        responseKey = request.responseKey();
        responseHash = request.responseHash();
      }
      // The merged ID is checked, so a task ID recorded earlier satisfies a later SUBMITTED report
      // that omits it.
      if ("SUBMITTED".equals(request.status())
          && (!"ASR".equals(current.kind()) || providerId == null)) {
        throw error(HttpStatus.BAD_REQUEST, "INVALID_MODEL_CALL",
            "ASR submission requires its provider task ID");
      }
      // Only completed ASR calls must carry a provider task ID.
      if ("ASR".equals(current.kind()) && "SUCCEEDED".equals(request.status())
          && providerId == null) {
        throw error(HttpStatus.BAD_REQUEST, "INVALID_MODEL_CALL",
            "Completed ASR requires its provider task ID");
      }

      // Usage keys are write-once. With stored {input_tokens:10}, a report of {input_tokens:10,
      // output_tokens:4} gives {input_tokens:10, output_tokens:4}, while {input_tokens:11} is
      // rejected.
      Map<String, Long> before = readUsage(current.usageJson());
      Map<String, Long> usage = new TreeMap<>(before);
      for (Map.Entry<String, Long> entry : validateUsage(request.usage()).entrySet()) {
        Long old = usage.putIfAbsent(entry.getKey(), entry.getValue());
        if (old != null && !old.equals(entry.getValue())) {
          throw error(HttpStatus.CONFLICT, "MODEL_USAGE_CONFLICT",
              "Previously recorded usage cannot be overwritten");
        }
      }
      // When nothing would change, the row is left alone and the stored view is returned.
      boolean noChange = current.status().equals(request.status())
          && Objects.equals(providerId, current.providerTaskId())
          && before.equals(usage)
          && Objects.equals(responseKey, current.responseKey())
          && Objects.equals(responseHash, current.responseHash());
      if (noChange) {
        return new ModelCallModels.CallResponse("ALREADY_APPLIED", view(current));
      }

      // The dispatch attempt and token hash are set once, at the first DISPATCHING, and kept
      // afterwards. That is what lets the dispatching attempt report later as dispatchedOwner.
      Integer dispatchAttempt = current.dispatchAttempt();
      String dispatchToken = current.dispatchTokenHash();
      if ("DISPATCHING".equals(request.status()) && dispatchAttempt == null) {
        dispatchAttempt = request.attempt();
        dispatchToken = tokenHash(request.runToken());
      }
      jdbc.update("""
          UPDATE model_call
          SET status = ?, provider_task_id = ?, usage_json = ?,
              dispatch_attempt = ?, dispatch_token_hash = ?,
              response_key = ?, response_hash = ?, updated_at = CURRENT_TIMESTAMP(6)
          WHERE request_id = ?
          """, request.status(), providerId, json.writeValueAsString(usage),
          dispatchAttempt, dispatchToken, responseKey, responseHash, requestId);
      return new ModelCallModels.CallResponse("UPDATED",
          view(find("request_id = ?", requestId).getFirst()));
    });
  }

  /**
   * Locks every matching row. Callers pass fixed condition text, and the values are bound as
   * parameters.
   */
  private List<CallRow> find(String condition, Object... values) {
    return jdbc.query("SELECT * FROM model_call WHERE " + condition + " FOR UPDATE",
        ROW, values);
  }

  /**
   * A request ID or operation key stays bound to the stage, operation key, input hash, model and
   * kind it was first stored with. Any difference raises MODEL_CALL_INPUT_CONFLICT.
   */
  private void checkSameInput(CallRow row, ModelCallModels.ReserveRequest request) {
    if (row.stageId().equals(request.stageId())
        && row.operationKey().equals(request.operationKey())
        && row.inputHash().equals(request.inputHash())
        && row.modelId().equals(request.modelId())
        && row.kind().equals(request.kind())) {
      return;
    }
    throw error(HttpStatus.CONFLICT, "MODEL_CALL_INPUT_CONFLICT",
        "Model request identity is bound to different input");
  }

  /**
   * Stored usage is parsed and validated again and returned as an unmodifiable copy.
   */
  private ModelCallModels.CallView view(CallRow row) {
    return new ModelCallModels.CallView(row.requestId(), row.stageId(), row.operationKey(),
        row.inputHash(), row.modelId(), row.kind(), row.status(), row.providerTaskId(),
        Map.copyOf(readUsage(row.usageJson())), row.responseKey(), row.responseHash());
  }

  /**
   * Sends stored JSON through the same checks as incoming usage, so values always come back as
   * Long.
   */
  private Map<String, Long> readUsage(String value) {
    Map<String, Object> parsed = json.readValue(value, Map.class);
    return validateUsage(parsed);
  }

  /**
   * Checks field formats only. Credential and stage rules are enforced later, inside the
   * transaction.
   */
  private static void validateReserve(ModelCallModels.ReserveRequest request) {
    if (request == null) {
      throw invalid();
    }
    credential(request.stageId(), request.attempt(), request.runToken());
    if (!matches(request.requestId(), "[A-Za-z0-9_-]{1,128}")
        || !matches(request.operationKey(), "[A-Za-z0-9][A-Za-z0-9:._/-]{0,199}")
        || !matches(request.inputHash(), "[0-9a-f]{64}")
        || !matches(request.modelId(), "[A-Za-z0-9._:/-]{1,128}")
        || !Set.of("TEXT", "ASR").contains(request.kind() == null ? "" : request.kind())) {
      throw invalid();
    }
  }

  /**
   * A response key and hash must arrive together. DISPATCHING cannot carry results, and usage is
   * validated again during the merge.
   */
  private static void validateUpdate(String requestId, ModelCallModels.UpdateRequest request) {
    if (request == null || !matches(requestId, "[A-Za-z0-9_-]{1,128}")) {
      throw invalid();
    }
    credential(request.stageId(), request.attempt(), request.runToken());
    if (!STATES.contains(request.status() == null ? "" : request.status())
        || request.providerTaskId() != null
            && !matches(request.providerTaskId(), "[A-Za-z0-9_-]{1,256}")) {
      throw invalid();
    }
    if ((request.responseKey() == null) != (request.responseHash() == null)
        || request.responseHash() != null
            && !matches(request.responseHash(), "[0-9a-f]{64}")) {
      throw invalid();
    }
    // DISPATCHING may not carry a task ID, response artifact or usage yet.
    if ("DISPATCHING".equals(request.status())
        && (request.providerTaskId() != null || request.responseKey() != null
            || request.usage() != null && !request.usage().isEmpty())) {
      throw invalid();
    }
    validateUsage(request.usage());
  }

  private static void credential(String stageId, Integer attempt, String runToken) {
    try {
      // UUID.fromString also accepts non-canonical spellings, so the round trip requires the
      // canonical lowercase form. Null and malformed input both fail as invalid.
      if (!UUID.fromString(stageId).toString().equals(stageId)
          || attempt == null || attempt < 1
          || !matches(runToken, "[A-Za-z0-9_-]{16,64}")) {
        throw invalid();
      }
    } catch (IllegalArgumentException | NullPointerException failure) {
      throw invalid();
    }
  }

  /**
   * Allows at most 32 entries with lowercase snake-case keys. Values must be integral types, so a
   * JSON decimal fails. They must also be non-negative and fit in 63 bits: 2^63 has bitLength 64
   * and is rejected, while Long.MAX_VALUE passes. A null map yields an empty map.
   */
  private static Map<String, Long> validateUsage(Map<String, Object> input) {
    Map<String, Long> result = new TreeMap<>();
    if (input == null) {
      return result;
    }
    if (input.size() > 32) {
      throw invalid();
    }
    for (Map.Entry<String, Object> entry : input.entrySet()) {
      Object value = entry.getValue();
      if (!matches(entry.getKey(), "[a-z][a-z0-9_]{0,63}")
          || !(value instanceof Byte || value instanceof Short || value instanceof Integer
              || value instanceof Long || value instanceof BigInteger)) {
        throw invalid();
      }
      BigInteger number = new BigInteger(value.toString());
      if (number.signum() < 0 || number.bitLength() > 63) {
        throw invalid();
      }
      result.put(entry.getKey(), number.longValueExact());
    }
    return result;
  }

  /**
   * The first recorded task ID wins. A missing supplied ID keeps it, and a different one
   * conflicts.
   */
  private static String mergeProviderId(String old, String supplied) {
    if (old != null && supplied != null && !old.equals(supplied)) {
      throw error(HttpStatus.CONFLICT, "MODEL_TASK_CONFLICT",
          "Provider task ID cannot be replaced");
    }
    return old == null ? supplied : old;
  }

  /**
   * Returns 64 lowercase hex digits of SHA-256. It hashes run tokens and also derives
   * deterministic ASR request IDs.
   */
  private static String tokenHash(String token) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(token.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException failure) {
      throw new IllegalStateException(failure);
    }
  }

  /**
   * Null never equals anything. MessageDigest.isEqual takes time that does not depend on where the
   * first differing byte is.
   */
  private static boolean constantEquals(String left, String right) {
    return left != null && right != null && MessageDigest.isEqual(
        left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
  }

  private static boolean matches(String value, String regex) {
    return value != null && value.matches(regex);
  }

  private static VideoApiException invalid() {
    return error(HttpStatus.BAD_REQUEST, "INVALID_MODEL_CALL",
        "Model call fields or usage are invalid");
  }

  private static VideoApiException error(
      HttpStatus status, String code, String message) {
    return new VideoApiException(status, code, message);
  }

  /**
   * dispatch_attempt is read with getObject so a missing dispatch stays null instead of becoming
   * 0.
   */
  private static final RowMapper<CallRow> ROW = (rs, rowNumber) -> new CallRow(
      rs.getString("request_id"), rs.getString("job_id"), rs.getString("stage_id"),
      rs.getString("operation_key"), rs.getString("input_hash"), rs.getString("model_id"),
      rs.getString("kind"), rs.getString("status"), rs.getInt("origin_attempt"),
      rs.getString("origin_token_hash"), rs.getObject("dispatch_attempt", Integer.class),
      rs.getString("dispatch_token_hash"), rs.getString("provider_task_id"),
      rs.getString("usage_json"), rs.getString("response_key"), rs.getString("response_hash"));

  /**
   * One model_call row. The dispatch fields are null until the first DISPATCHING update, and
   * usageJson holds the usage map as a JSON string.
   */
  private record CallRow(
      String requestId,
      String jobId,
      String stageId,
      String operationKey,
      String inputHash,
      String modelId,
      String kind,
      String status,
      int originAttempt,
      String originTokenHash,
      Integer dispatchAttempt,
      String dispatchTokenHash,
      String providerTaskId,
      String usageJson,
      String responseKey,
      String responseHash) {}
}
