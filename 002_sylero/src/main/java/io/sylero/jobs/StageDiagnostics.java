/*
 * Builds and re-checks the small structured diagnostic map attached to a failed stage. An error
 * code picks a fixed category, reason and suggestion, and an optional JSON object adds bounded
 * counters and window details. create validates that object through context, merges it with the
 * policy and caps the serialized result at 4096 bytes. json turns the map into stored text. read
 * rebuilds the map from the stored input fields with create and accepts the text only if the
 * rebuilt map equals the stored object exactly. Every rejection is a 400 INVALID_DIAGNOSTIC, which
 * read turns into null.
 */
package io.sylero.jobs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public final class StageDiagnostics {
    /**
     * Duplicate keys and trailing content after the first JSON value make reads fail, so read only
     * ever compares a single unambiguous object.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();
    /**
     * These are the only keys an input object may have; read also uses this set to choose which
     * stored keys it feeds back into create.
     */
    private static final Set<String> INPUT_FIELDS = Set.of(
            "reason_code", "window_index", "window_count", "missing_core_id_count",
            "extra_context_id_count", "unknown_key_count", "non_core_key_count",
            "value_error_count", "format_repair");
    private static final Set<String> REPAIRS = Set.of("NOT_ATTEMPTED", "FAILED_VALIDATION", "INTERRUPTED");
    /**
     * Reason codes an INVALID_MODEL_OUTPUT input may supply; allowedReason holds the rules for the
     * other codes.
     */
    private static final Set<String> MODEL_REASONS = Set.of(
            "ASSIGNMENT_KEYS_MISMATCH", "CLASSIFICATION_VALUES_INVALID",
            "CLASSIFICATION_SCHEMA_INVALID");

    private StageDiagnostics() {}

    private record Policy(String category, String reason, String suggestion) {}

    /**
     * The code must be 1 to 64 upper-case letters, digits or underscores, and attempt must be
     * non-negative. Keys go in a fixed order: schema_version, attempt, error_code, category,
     * reason_code, suggestion_code, then the context fields. An input reason_code replaces the
     * policy reason only after allowedReason approved it. WINDOW_LIMIT_EXCEEDED, which only
     * BUDGET_EXHAUSTED accepts, switches the suggestion to CHECK_WINDOW_CONFIGURATION.
     */
    public static Map<String, Object> create(JsonNode input, String code, int attempt) {
        if (code == null || !code.matches("[A-Z0-9_]{1,64}") || attempt < 0) throw invalid();
        Map<String, Object> context = context(input, code);
        Policy policy = policy(code);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schema_version", 1);
        result.put("attempt", attempt);
        result.put("error_code", code);
        result.put("category", policy.category());
        result.put("reason_code", context.getOrDefault("reason_code", policy.reason()));
        result.put("suggestion_code", "WINDOW_LIMIT_EXCEEDED".equals(result.get("reason_code"))
                ? "CHECK_WINDOW_CONFIGURATION" : policy.suggestion());
        for (var entry : context.entrySet()) {
            if (!"reason_code".equals(entry.getKey())) result.put(entry.getKey(), entry.getValue());
        }
        // The cap is measured on the finished map, the same content json writes and read later
        // accepts.
        if (JSON.writeValueAsBytes(result).length > 4096) throw invalid();
        return Collections.unmodifiableMap(result);
    }

    /**
     * Null or JSON null input means no extra fields. Otherwise the input must be an object whose
     * keys all come from INPUT_FIELDS. The size comparison is a cheap early bound before
     * containsAll runs. Only validated values are returned, with reason_code first when present.
     */
    private static Map<String, Object> context(JsonNode input, String code) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (input == null || input.isNull()) return result;
        if (!input.isObject() || input.size() > INPUT_FIELDS.size()
                || !INPUT_FIELDS.containsAll(input.propertyNames())) throw invalid();
        JsonNode reason = input.get("reason_code");
        if (reason != null) {
            if (!reason.isString() || !allowedReason(code, reason.stringValue())) throw invalid();
            result.put("reason_code", reason.stringValue());
        }
        JsonNode index = input.get("window_index"), total = input.get("window_count");
        // window_index and window_count must appear together or not at all.
        if ((index == null) != (total == null)) throw invalid();
        if (index != null) {
            // The index is zero-based and must stay below the count: index 3 with count 10 passes,
            // while index 10 with count 10 fails the next check.
            int window = number(index, 0, 9999), count = number(total, 1, 10000);
            if (window >= count) throw invalid();
            result.put("window_index", window);
            result.put("window_count", count);
        }
        for (String field : new String[]{"missing_core_id_count", "extra_context_id_count",
                "unknown_key_count", "non_core_key_count", "value_error_count"}) {
            JsonNode value = input.get(field);
            // Each counter must be an integer from 0 to 1,000,000; an absent counter is left out
            // rather than set to zero.
            if (value != null) result.put(field, number(value, 0, 1_000_000));
        }
        // When all three counters are given, the non-core count must equal extra context ids plus
        // unknown keys, so 2 and 3 require 5. If any of the three is missing, the sum is not
        // checked.
        if (result.containsKey("non_core_key_count") && result.containsKey("extra_context_id_count")
                && result.containsKey("unknown_key_count") && ((Integer) result.get("non_core_key_count"))
                != ((Integer) result.get("extra_context_id_count")) + ((Integer) result.get("unknown_key_count"))) throw invalid();
        JsonNode repair = input.get("format_repair");
        if (repair != null) {
            // FAILED_VALIDATION is accepted only with INVALID_MODEL_OUTPUT; NOT_ATTEMPTED and
            // INTERRUPTED are accepted with any code.
            if (!repair.isString() || !REPAIRS.contains(repair.stringValue())
                    || ("FAILED_VALIDATION".equals(repair.stringValue())
                    && !"INVALID_MODEL_OUTPUT".equals(code))) throw invalid();
            result.put("format_repair", repair.stringValue());
        }
        // The raw input has its own 4096-byte serialized cap, separate from the cap on create's
        // output.
        if (JSON.writeValueAsBytes(input).length > 4096) throw invalid();
        return result;
    }

    /**
     * canConvertToInt rejects integral values outside int range before intValue runs, so a huge
     * number fails instead of wrapping into the allowed range. Both bounds are inclusive.
     */
    private static int number(JsonNode value, int minimum, int maximum) {
        if (!value.isIntegralNumber() || !value.canConvertToInt())
            throw invalid();
        int result = value.intValue();
        if (result < minimum || result > maximum) throw invalid();
        return result;
    }

    /**
     * Decides whether an input reason_code may replace the policy reason for this error code.
     * Codes not listed accept none, so any input reason_code for them is rejected.
     */
    private static boolean allowedReason(String code, String reason) {
        return switch (code) {
            case "INVALID_MODEL_OUTPUT" -> MODEL_REASONS.contains(reason);
            case "INVALID_DISCOVERY_OUTPUT" -> "DISCOVERY_SCHEMA_INVALID".equals(reason);
            case "BUDGET_EXHAUSTED" -> Set.of("REQUEST_BUDGET_EXHAUSTED", "WINDOW_LIMIT_EXCEEDED").contains(reason);
            case "MODEL_BUDGET_EXHAUSTED" -> "REQUEST_BUDGET_EXHAUSTED".equals(reason);
            default -> false;
        };
    }

    /**
     * A null map stays null instead of becoming the JSON text null.
     */
    public static String json(Map<String, Object> value) {
        return value == null ? null : JSON.writeValueAsString(value);
    }

    /**
     * Returns null instead of throwing for null, oversized, malformed or non-matching text.
     */
    public static Map<String, Object> read(String stored, String code, int attempt) {
        if (stored == null) return null;
        try {
            if (stored.getBytes(StandardCharsets.UTF_8).length > 4096) return null;
            JsonNode value = JSON.readTree(stored);
            if (!value.isObject()) return null;
            ObjectNode context = JSON.createObjectNode();
            // Only input keys are copied back; derived keys such as category and suggestion_code
            // are recomputed by create and then compared. A stored reason_code that allowedReason
            // rejects is dropped, because create writes the policy reason there itself. For
            // PARENT_STAGE_FAILED, for example, the stored UPSTREAM_STAGE_FAILED is dropped,
            // recomputed and then matches.
            for (String field : INPUT_FIELDS) {
                JsonNode item = value.get(field);
                if (item != null && (!"reason_code".equals(field)
                        || item.isString() && allowedReason(code, item.stringValue()))) {
                    context.set(field, item);
                }
            }
            Map<String, Object> expected = create(context, code, attempt);
            // Any extra key, changed category, different attempt or altered counter makes the
            // trees differ and yields null.
            return JSON.valueToTree(expected).equals(value) ? expected : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * OCR_CACHE codes use the error code itself as the reason instead of a shared one.
     */
    private static Policy policy(String code) {
        return switch (code) {
            case "INVALID_MODEL_OUTPUT" -> new Policy(
                    "MODEL_OUTPUT", "MODEL_OUTPUT_INVALID", "CHECK_FORMAT_THEN_RETRY");
            case "INVALID_DISCOVERY_OUTPUT" -> new Policy(
                    "MODEL_OUTPUT", "DISCOVERY_SCHEMA_INVALID", "CHECK_FORMAT_THEN_RETRY");
            case "BUDGET_EXHAUSTED", "MODEL_BUDGET_EXHAUSTED" -> new Policy(
                    "BUDGET", "REQUEST_BUDGET_EXHAUSTED", "NEW_JOB_WITH_BUDGET");
            case "UNKNOWN_OUTCOME", "ASR_TASK_STATUS_UNKNOWN", "CALL_STATE_UNCERTAIN",
                    "MODEL_CALL_REQUIRES_RECOVERY", "INVALID_MODEL_RECOVERY_STATE",
                    "MODEL_RESPONSE_PERSISTENCE_FAILED", "MODEL_RESPONSE_ALREADY_EXISTS",
                    "MODEL_DISPATCH_NOT_GRANTED" -> new Policy(
                    "PROVIDER", "PROVIDER_OUTCOME_UNKNOWN", "RECONCILE_MODEL_CALL");
            case "POLL_TIMEOUT", "QUERY_TIMEOUT" -> new Policy(
                    "PROVIDER", "PROVIDER_QUERY_INTERRUPTED", "RESUME_PROVIDER_TASK");
            case "LEASE_EXPIRED", "LEASE_LOST", "HARD_DEADLINE_EXCEEDED",
                    "PROCESS_TIMEOUT", "FRAME_TIMEOUT" -> new Policy(
                    "EXECUTION", "EXECUTION_TIMEOUT", "CHECK_WORKER_THEN_RETRY");
            case "PARENT_STAGE_FAILED" -> new Policy(
                    "DEPENDENCY", "UPSTREAM_STAGE_FAILED", "RESOLVE_UPSTREAM_FAILURE");
            case "UNSUPPORTED_TIMELINE", "INVALID_MEDIA", "UNSUPPORTED_MEDIA",
                    "INVALID_SOURCE", "INVALID_AUDIO", "INVALID_INPUT" -> new Policy(
                    "INPUT", "INPUT_INVALID", "CHECK_SOURCE_AND_CONFIGURATION");
            case "SOURCE_HASH_MISMATCH", "MISSING_ARTIFACT", "INVALID_CHECKPOINT",
                    "ARTIFACT_INPUT_MISMATCH", "ARTIFACT_HASH_MISMATCH",
                    "MODEL_RESPONSE_HASH_MISMATCH",
                    "INVALID_MODEL_RESPONSE_RECORDING",
                    "INVALID_RESULT_MANIFEST" -> new Policy(
                    "INTEGRITY", "ARTIFACT_INVALID", "CHECK_ARTIFACT_INTEGRITY");
            case "STORAGE_ERROR", "OUTPUT_WRITE_FAILED", "MODEL_RESPONSE_STORAGE_UNAVAILABLE",
                    "TOOL_NOT_FOUND" -> new Policy(
                    "STORAGE", "STORAGE_UNAVAILABLE", "CHECK_WORKER_STORAGE");
            case "OCR_CACHE_STORAGE_ERROR" -> new Policy(
                    "OCR_CACHE", code, "CHECK_WORKER_STORAGE");
            case "OCR_CACHE_UNSAFE_PATH" -> new Policy(
                    "OCR_CACHE", code, "CHECK_STORAGE_SAFETY");
            case "OCR_CACHE_CAPACITY_EXCEEDED" -> new Policy(
                    "OCR_CACHE", code, "CHECK_CACHE_CAPACITY");
            case "OCR_CACHE_CORRUPT", "OCR_CACHE_OUTPUT_CONFLICT" -> new Policy(
                    "OCR_CACHE", code, "INSPECT_CACHE_INTEGRITY");
            case "OCR_CACHE_INPUT_CHANGED" -> new Policy(
                    "OCR_CACHE", code, "VERIFY_SOURCE_AND_RUNTIME");
            case "OCR_CACHE_BUSY" -> new Policy(
                    "OCR_CACHE", code, "WAIT_FOR_CACHE_OWNER");
            case "OCR_CACHE_IDENTITY_REQUIRED", "OCR_CACHE_RUNTIME_NOT_READY",
                    "OCR_CACHE_UNSUPPORTED_RUNTIME" -> new Policy(
                    "OCR_CACHE", code, "CONFIGURE_OCR_RUNTIME");
            case "ATTEMPTS_EXHAUSTED" -> new Policy(
                    "EXECUTION", "ATTEMPTS_EXHAUSTED", "CREATE_NEW_JOB");
            case "PREPARATION_REUSE_MODEL_MISMATCH", "PREPARATION_REUSE_CONFLICT" -> new Policy(
                    "INPUT", "INPUT_INVALID", "CHECK_SOURCE_AND_CONFIGURATION");
            case "PREPARATION_REUSE_STORAGE_ERROR" -> new Policy(
                    "STORAGE", "PREPARATION_REUSE_STORAGE_ERROR", "CHECK_WORKER_STORAGE");
            case "AUTHENTICATION_FAILED", "PERMISSION_DENIED", "MISSING_API_KEY",
                    "INVALID_PROVIDER_REQUEST", "MODEL_CONFIG_CONFLICT", "INVALID_CONFIGURATION",
                    "INVALID_TEXT_RETRY_CONFIGURATION", "TEXT_RETRY_POLICY_CONFLICT",
                    "TEXT_FALLBACK_NOT_ALLOWED" -> new Policy(
                    "PROVIDER", "PROVIDER_CONFIGURATION_INVALID",
                    "CHECK_PROVIDER_CONFIGURATION");
            case "RATE_LIMITED", "PROVIDER_UNAVAILABLE", "PROVIDER_ERROR", "NETWORK_ERROR",
                    "TASK_FAILED", "SUBTASK_FAILED", "ASR_SUBMISSION_REJECTED",
                    "INVALID_RESPONSE", "INVALID_RESULT",
                    "TEXT_RETRIES_EXHAUSTED", "TEXT_RETRY_DEADLINE_EXCEEDED" -> new Policy(
                    "PROVIDER", "PROVIDER_REQUEST_FAILED",
                    "CHECK_PROVIDER_AND_CALL_STATE");
            // Unlisted codes land here. A PREPARATION_REUSE_ prefix means INTEGRITY, except for
            // the three PREPARATION_REUSE_ codes already matched above; anything else is
            // UNCLASSIFIED_FAILURE.
            default -> {
                if (code.startsWith("PREPARATION_REUSE_")) {
                    yield new Policy("INTEGRITY", "ARTIFACT_INVALID",
                            "CHECK_ARTIFACT_INTEGRITY");
                }
                yield new Policy("EXECUTION", "UNCLASSIFIED_FAILURE", "CHECK_EXECUTION_ENVIRONMENT");
            }
        };
    }

    private static JobException invalid() {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_DIAGNOSTIC",
                "Diagnostic must contain only bounded, supported structured fields");
    }
}
