/*
 * Maps timed transcript sentences from a source recording onto the timeline of an edited clip
 * built from up to 12 kept intervals. map first validates the intervals and the sentences. It then
 * walks both ordered lists together, clipping each sentence to every interval it overlaps and
 * shifting it by the total length of the intervals kept before it. The result holds sequentially
 * numbered cues with source, retained and output times, plus a flag for sentences cut at an
 * interval edge.
 */
package io.sylero.captions;

import io.sylero.jobs.ArtifactVerifier;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CaptionMapper {
    public static final String TIMING_BASIS = "SOURCE_EDL_SENTENCE_MS";
    public static final int MAX_CUES = 10_000;
    public static final int MAX_TEXT_CHARACTERS_PER_CUE = 2_000;
    public static final int MAX_TOTAL_TEXT_BYTES = 2 * 1024 * 1024;
    private static final int MAX_SOURCE_UTTERANCES = 100_000;
    private static final int MAX_SOURCE_TEXT_CHARACTERS = 100_000;

    private CaptionMapper() {
    }

    public static MappingResult map(
            long sourceDurationMs,
            List<ArtifactVerifier.SourcePart> parts,
            List<SourceUtterance> utterances
    ) {
        if (sourceDurationMs <= 0 || parts == null || parts.isEmpty()
                || parts.size() > 12
                || utterances == null || utterances.size() > MAX_SOURCE_UTTERANCES) {
            throw invalid("Invalid caption source or edit intervals");
        }
        // Each interval must start at or after the previous one's end. Touching intervals such as
        // [0,1000) and [1000,2000) pass, but overlapping ones fail.
        long previousEnd = 0L;
        for (ArtifactVerifier.SourcePart part : parts) {
            if (part == null || part.startMs() < previousEnd
                    || part.endMs() <= part.startMs() || part.endMs() > sourceDurationMs) {
                throw invalid("Edit intervals must be ordered, disjoint and inside the source");
            }
            previousEnd = part.endMs();
        }
        Set<String> ids = new HashSet<>();
        previousEnd = 0L;
        // Sentences follow the same ordering rule and need unique, well-formed IDs. Here their
        // text is checked only against the looser source limit; the per-cue limit applies later,
        // and only to sentences actually kept.
        for (SourceUtterance utterance : utterances) {
            if (utterance == null || !validId(utterance.id()) || !ids.add(utterance.id())
                    || utterance.startMs() < previousEnd
                    || utterance.endMs() <= utterance.startMs()
                    || utterance.endMs() > sourceDurationMs) {
                throw invalid("Source sentences must have unique IDs and ordered disjoint source times");
            }
            textBytes(utterance.text(), MAX_SOURCE_TEXT_CHARACTERS);
            previousEnd = utterance.endMs();
        }

        List<MappingCue> cues = new ArrayList<>();
        int sourceIndex = 0;
        long offset = 0L;
        long textBytes = 0L;
        // Example: parts [1000,3000) and [5000,6000) with one sentence [2500,5500). Part 0 keeps
        // [2500,3000) at output 1500..2000 and marks it partial, and the offset becomes 2000. Part
        // 1 keeps [5000,5500) at output 2000..2500. The one sentence yields cues c000001 and
        // c000002, and the duration is 3000.
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            ArtifactVerifier.SourcePart part = parts.get(partIndex);
            // Skip sentences that end before this part starts.
            while (sourceIndex < utterances.size() && utterances.get(sourceIndex).endMs() <= part.startMs()) {
                sourceIndex++;
            }
            // sourceIndex only moves forward. A sentence spanning two parts survives the skip,
            // because its end is past the next part's start, so it is visited again for that part.
            for (int index = sourceIndex; index < utterances.size(); index++) {
                SourceUtterance utterance = utterances.get(index);
                if (utterance.startMs() >= part.endMs()) break;
                long retainedStart = Math.max(part.startMs(), utterance.startMs());
                long retainedEnd = Math.min(part.endMs(), utterance.endMs());
                if (retainedStart >= retainedEnd) continue;
                // The limit is tested before adding, so exactly 10,000 cues are allowed.
                if (cues.size() == MAX_CUES) {
                    throw invalid("Caption cue limit exceeded");
                }
                // Bytes are counted per cue, so a sentence split across two parts counts twice
                // toward the 2 MiB total.
                textBytes += textBytes(utterance.text(), MAX_TEXT_CHARACTERS_PER_CUE);
                if (textBytes > MAX_TOTAL_TEXT_BYTES) {
                    throw invalid("Caption text byte limit exceeded");
                }
                boolean partial = retainedStart != utterance.startMs()
                        || retainedEnd != utterance.endMs();
                cues.add(new MappingCue(
                        String.format(Locale.ROOT, "c%06d", cues.size() + 1),
                        partIndex,
                        utterance.id(),
                        utterance.startMs(),
                        utterance.endMs(),
                        retainedStart,
                        retainedEnd,
                        offset + (retainedStart - part.startMs()),
                        offset + (retainedEnd - part.startMs()),
                        utterance.text(),
                        partial));
            }
            // addExact throws on overflow instead of wrapping. After the last part, offset is the
            // sum of the kept lengths, which is the clip's duration.
            offset = Math.addExact(offset, part.endMs() - part.startMs());
        }
        return new MappingResult(offset, cues, TIMING_BASIS);
    }

    static boolean validId(String value) {
        // The pattern allows one letter or digit, then up to 127 letters, digits, underscores,
        // dots, colons or hyphens, so IDs are 1 to 128 characters long.
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }

    /**
     * The limit counts UTF-16 chars, but the returned size is in UTF-8 bytes, so é counts as one
     * char and two bytes.
     */
    static int textBytes(String value, int maximumCharacters) {
        if (value == null || value.isBlank() || value.length() > maximumCharacters) {
            throw invalid("Caption text is missing or exceeds the character limit");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // A high surrogate must be followed by a low one, and the pair is skipped as a whole.
            // A lone low surrogate, or any control character below 32 other than tab, CR or LF,
            // fails.
            if (Character.isHighSurrogate(character)) {
                index++;
                if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    throw invalid("Caption text contains invalid Unicode");
                }
                continue;
            }
            if (Character.isLowSurrogate(character)
                    || (character < 32 && character != '\t' && character != '\r' && character != '\n')) {
                throw invalid("Caption text contains an unsupported control character");
            }
        }
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    public record SourceUtterance(String id, long startMs, long endMs, String text) {
    }

    public record MappingCue(
            String id,
            int partIndex,
            String utteranceId,
            long sourceStartMs,
            long sourceEndMs,
            long retainedStartMs,
            long retainedEndMs,
            long startMs,
            long endMs,
            String sourceText,
            boolean boundaryPartial
    ) {
    }

    public record MappingResult(long durationMs, List<MappingCue> cues, String timingBasis) {
        public MappingResult {
            // Since every part has positive length, the duration from map is always positive. The
            // copy makes the cue list unmodifiable.
            if (durationMs <= 0 || cues == null || !TIMING_BASIS.equals(timingBasis)) {
                throw invalid("Invalid caption mapping result");
            }
            cues = List.copyOf(cues);
        }
    }
}
