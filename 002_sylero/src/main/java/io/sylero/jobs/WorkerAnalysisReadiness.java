/*
 * Validates and converts a worker's analysis readiness report, whose asr, text and ocr entries
 * must each be CONFIGURED, MISSING, INVALID or UNKNOWN. Reports arrive as JSON nodes, are saved as
 * JSON strings and are read back later. A missing report becomes all-UNKNOWN, and an all-UNKNOWN
 * report is saved as null. Bad input from the wire is a bad-request error, while unreadable saved
 * text falls back to UNKNOWN.
 */
package io.sylero.jobs;

import io.sylero.video.VideoApiException;

import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

final class WorkerAnalysisReadiness {
    private static final Set<String> STATES = Set.of("CONFIGURED", "MISSING", "INVALID", "UNKNOWN");
    private static final Set<String> FIELDS = Set.of("asr", "text", "ocr");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final WorkerModels.AnalysisReadiness UNKNOWN = new WorkerModels.AnalysisReadiness(
        "UNKNOWN", "UNKNOWN", "UNKNOWN");

    private WorkerAnalysisReadiness() {}

    static WorkerModels.AnalysisReadiness normalize(WorkerModels.AnalysisReadiness value) {
        if (value == null) return UNKNOWN;
        for (String state : new String[] {value.asr(), value.text(), value.ocr()})
            if (state == null || !STATES.contains(state)) throw invalid();
        return value;
    }

    static WorkerModels.AnalysisReadiness wire(JsonNode value) {
        if (value == null || value.isNull()) return UNKNOWN;
        // The key set must equal exactly asr, text and ocr, so
        // {"asr":"MISSING","text":"CONFIGURED"} fails on size and any extra key fails too.
        if (!value.isObject() || value.size() != FIELDS.size() || !value.propertyNames().equals(FIELDS))
            throw invalid();
        for (String field : FIELDS)
            if (!value.path(field).isTextual()) throw invalid();
        return normalize(new WorkerModels.AnalysisReadiness(
            value.path("asr").asText(), value.path("text").asText(), value.path("ocr").asText()));
    }

    static String encode(WorkerModels.AnalysisReadiness value) {
        WorkerModels.AnalysisReadiness report = normalize(value);
        // Returning null for all-UNKNOWN keeps the round trip consistent, because stored() maps
        // null back to UNKNOWN.
        return UNKNOWN.equals(report) ? null : JSON.writeValueAsString(report);
    }

    static WorkerModels.AnalysisReadiness stored(String raw) {
        if (raw == null) return UNKNOWN;
        try {
            return wire(JSON.readTree(raw));
        } catch (RuntimeException invalidMetadata) {
            return UNKNOWN;
        }
    }

    // OCR depends on both the ocr and text states; the worst of the two wins.
    static String ocr(WorkerModels.AnalysisReadiness report) {
        // With ocr CONFIGURED and text MISSING, the result is MISSING.
        List<String> states = List.of(report.ocr(), report.text());
        if (states.contains("INVALID")) return "INVALID";
        if (states.contains("MISSING")) return "MISSING";
        if (states.contains("UNKNOWN")) return "UNKNOWN";
        return "CONFIGURED";
    }

    // Across executors, the best available state wins.
    static String aggregate(List<String> states) {
        // With no executors the result is NO_EXECUTOR; ["MISSING","UNKNOWN"] gives UNKNOWN.
        if (states.isEmpty()) return "NO_EXECUTOR";
        if (states.contains("CONFIGURED")) return "CONFIGURED";
        if (states.contains("UNKNOWN")) return "UNKNOWN";
        if (states.contains("INVALID")) return "INVALID";
        return "MISSING";
    }

    private static VideoApiException invalid() {
        return new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_WORKER",
            "Analysis readiness must contain only asr, text and ocr configuration states");
    }
}
