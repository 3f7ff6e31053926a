/*
 * Validates a plan's montage component_candidates against the frozen transcript and the first
 * output. Each component offers one to four choices, and each choice is a list of
 * transcript-bounded parts plus evidence utterance IDs. The first choices of all components, taken
 * in order, must reproduce exactly the published parts and evidence. No choice may reach into a
 * neighbouring component's primary span. order maps an utterance_id to its transcript index.
 */
package io.sylero.clips;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import tools.jackson.databind.JsonNode;

final class ComponentCandidates {
    private ComponentCandidates() {
    }

    /**
     * Inclusive range of transcript indexes.
     */
    private record Span(int first, int last) {
    }

    /**
     * original is the span of the component's first choice; options holds the spans of all its
     * choices, the first included.
     */
    private record Group(Span original, List<Span> options) {
    }

    static void validate(
            JsonNode plan, JsonNode transcript, Map<String, Integer> order
    ) {
        var output = plan.path("outputs").get(0);
        var excluded = new HashSet<String>();
        for (var item : output.path("excluded"))
            excluded.add(item.path("utterance_id").asText());
        var groups = new ArrayList<Group>();
        var primaryParts = new ArrayList<JsonNode>();
        // Evidence is sorted by transcript position, and duplicates across components collapse.
        // Unknown IDs are rejected before insertion, so order::get always finds them.
        var primaryEvidence = new TreeSet<String>(
                Comparator.comparingInt(order::get)
        );
        var ids = new HashSet<String>();
        for (var group : ClipPlanValidator.array(
                plan, "component_candidates", 1, 6
        )) {
            ClipPlanValidator.fields(
                    group, Set.of("component_id", "title", "choices")
            );
            var componentId = ClipPlanValidator.id(group, "component_id");
            // Component IDs must be unique and at most 64 characters.
            if (componentId.length() > 64 || !ids.add(componentId))
                throw ClipPlanValidator.bad("Invalid montage component ID");
            ClipPlanValidator.text(group, "title", 120);
            var options = new ArrayList<Span>();
            var seen = new HashSet<JsonNode>();
            for (var choice : ClipPlanValidator.array(group, "choices", 1, 4)) {
                ClipPlanValidator.fields(
                        choice, Set.of("reason", "parts", "evidence_utterance_ids")
                );
                ClipPlanValidator.text(choice, "reason", 1_000);
                var parts = ClipPlanValidator.array(choice, "parts", 1, 12);
                // Parts arrays are compared by JSON equality within one component only. The same
                // choice may still appear in a different component.
                if (!seen.add(parts))
                    throw ClipPlanValidator.bad("Repeated choice in montage component");
                // The first choice of each component is the one published in the output.
                boolean original = options.isEmpty();
                var ranges = new ArrayList<Span>();
                int previous = -1;
                for (var part : parts) {
                    ClipPlanValidator.fields(
                            part, Set.of(
                                    "start_utterance_id", "end_utterance_id",
                                    "start_ms", "end_ms"
                            )
                    );
                    // Unknown IDs map to -1, so the first <= previous and last < first tests
                    // reject them. Parts must also advance strictly: 0–3 then 4–6 passes, while
                    // 0–3 then 3–6 fails.
                    int first = order.getOrDefault(
                            ClipPlanValidator.id(part, "start_utterance_id"), -1
                    );
                    int last = order.getOrDefault(
                            ClipPlanValidator.id(part, "end_utterance_id"), -1
                    );
                    // Millisecond bounds must equal the transcript entries' own start and end.
                    if (first <= previous || last < first
                            || ClipPlanValidator.number(part, "start_ms")
                            != ClipPlanValidator.number(
                            transcript.get(first), "start_ms")
                            || ClipPlanValidator.number(part, "end_ms")
                            != ClipPlanValidator.number(
                            transcript.get(last), "end_ms"))
                        throw ClipPlanValidator.bad(
                                "Choice must use ordered frozen transcript boundaries"
                        );
                    // Every utterance within the part is checked against the exclusion list, not
                    // only its endpoints.
                    for (int i = first; i <= last; i++)
                        if (excluded.contains(
                                transcript.get(i).path("utterance_id").asText()
                        ))
                            throw ClipPlanValidator.bad(
                                    "Choice includes an excluded utterance"
                            );
                    ranges.add(new Span(first, last));
                    if (original) primaryParts.add(part);
                    previous = last;
                }
                int priorEvidence = -1;
                for (var evidence: ClipPlanValidator.array(
                        choice, "evidence_utterance_ids", 1, 200
                )) {
                    int position = order.getOrDefault(evidence.asText(), -1);
                    // Evidence must be a string, strictly increasing in transcript order, and
                    // inside one of this choice's parts. An unknown ID gets -1 and fails the
                    // ordering test.
                    if (!evidence.isString() || position <= priorEvidence
                            || ranges.stream().noneMatch(span ->
                            span.first <= position && position <= span.last
                    ))
                        throw ClipPlanValidator.bad(
                                "Choice evidence must be ordered and inside its retained parts"
                        );
                    if (original) primaryEvidence.add(evidence.asText());
                    priorEvidence = position;
                }
                // The option's span runs from its first part's start to its last part's end, gaps
                // included.
                options.add(new Span(
                        ranges.getFirst().first, ranges.getLast().last
                ));
            }
            groups.add(new Group(options.getFirst(), options));
        }
        // Every choice of component i must lie strictly between the previous primary's last index
        // and the next primary's first index. For example, with primaries 2–5 and 9–12, the first
        // component's choices must end before 9 and the second's must start after 5.
        for (int i = 0; i < groups.size(); i++) {
            int previousEnd = i == 0 ? -1 : groups.get(i - 1).original.last;
            int nextStart = i + 1 == groups.size()
                    ? transcript.size() : groups.get(i + 1).original.first;
            for (var option: groups.get(i).options)
                if (option.first <= previousEnd || option.last >= nextStart)
                    throw ClipPlanValidator.bad(
                            "Choice crosses another component's primary interval"
                    );
        }
        // The primary parts in component order must equal the output's parts array. The sorted
        // primary evidence must equal its evidence_utterance_ids.
        if (!ClipPlanValidator.JSON.valueToTree(primaryParts)
                .equals(output.path("parts"))
                || !ClipPlanValidator.JSON.valueToTree(primaryEvidence)
                .equals(output.path("evidence_utterance_ids")))
            throw ClipPlanValidator.bad(
                    "Primary component choices must reproduce the complete published cut"
            );
    }
}
