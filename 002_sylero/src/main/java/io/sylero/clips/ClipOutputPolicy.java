/*
 * Maps a clip request's output policy and prompt version to its stage type, required protocol and
 * prompt identifier, and detects from a free-text instruction whether one combined montage is
 * asked for. detect() is the only text parsing; every other method is a constant lookup.
 */
package io.sylero.clips;

import java.util.regex.Pattern;

final class ClipOutputPolicy {
    static final String SINGLE_MONTAGE = "single_montage_v1";
    static final String MONTAGE_PROMPT = "montage-clips-v1";
    static final int MONTAGE_PROTOCOL = 7;
    static final String WHOLE_VIDEO = "whole_video_rough_cut_v1";
    static final String ROUGH_CUT_PROMPT = "rough-cut-clips-v1";
    static final String ROUGH_CUT_DURATION_PHRASES_PROMPT = "rough-cut-clips-v2";
    static final String ROUGH_CUT_CONTIGUOUS_PROMPT = "rough-cut-clips-v3";
    static final String ROUGH_CUT_SOURCE_TRIM_PROMPT = "rough-cut-clips-v4";
    static final String STAGE_PROTOCOL = "frozen_transcript_rough_cut_protocol";
    static final int ROUGH_CUT_PROTOCOL = 10;
    static final int ROUGH_CUT_CONTEXT_PROTOCOL = 20;
    static final int ROUGH_CUT_BRIDGE_PROTOCOL = 21;
    static final int ROUGH_CUT_DURATION_PROTOCOL = 22;
    static final int ROUGH_CUT_SHARED_PROTOCOL = 23;
    static final int ROUGH_CUT_OPTIONS_PROTOCOL = 24;
    static final int ROUGH_CUT_REPAIR_PROTOCOL = 25;
    static final int ROUGH_CUT_OPENING_PROTOCOL = 26;
    static final int ROUGH_CUT_EXCLUSIONS_PROTOCOL = 27;
    static final int ROUGH_CUT_DURATION_PHRASES_PROTOCOL = 28;
    static final int ROUGH_CUT_CONTIGUOUS_PROTOCOL = 29;
    static final int ROUGH_CUT_SOURCE_TRIM_PROTOCOL = 30;
    /**
     * JOIN, SEPARATE_OUTPUTS and NEGATIVE are all used with find(), so a match anywhere in the
     * text or clause counts.
     */
    private static final Pattern JOIN = Pattern.compile(
            "(?:剪辑?|拼接?|合并)(?:到|在|成)一起"
                    + "|(?:合成|拼成|拼接成|合并成|剪成)(?:一条|一个)(?:视频|短片|成片)?");
    private static final Pattern SEPARATE_OUTPUTS = Pattern.compile(
            "(?:分别|各自|各|分开)(?:剪辑?|生成|输出|导出|做成)"
                    + "|(?:分成|拆成|导出|生成|输出)(?:为|成)?(?:两|多|[二三四五六七八九十]|[2-9])[条个](?:独立的?)?(?:视频|短片|成片)");
    /**
     * The negated character classes end each quote at its first closing mark; an unclosed quote is
     * left in place.
     */
    private static final Pattern QUOTED = Pattern.compile(
            "“[^”]*”|「[^」]*」|\"[^\"]*\"");
    /**
     * The lookahead counts a bare negation character only when it comes directly before one of the
     * listed characters, without consuming that character.
     */
    private static final Pattern NEGATIVE = Pattern.compile(
            "不要|不用|不需要|不必|不能|不可以|不想|不可|不得|禁止|请勿|避免|无需|别把|别将|(?:不|别|勿)(?=剪|拼|合)");

    /**
     * Quoted spans become spaces first so quoted text cannot trigger a match. A SEPARATE_OUTPUTS
     * match anywhere vetoes the whole instruction. Otherwise the text is split on full-width and
     * ASCII punctuation and newlines, and negation is scoped per clause: a negated clause is
     * skipped, but a later clause with JOIN and no negation still returns SINGLE_MONTAGE.
     */
    static String detect(String instruction) {
        String request = QUOTED.matcher(instruction).replaceAll(" ");
        if (SEPARATE_OUTPUTS.matcher(request).find()) return null;
        for (String clause : request.split("[，,。；;！!？?\\n]")) {
            if (JOIN.matcher(clause).find() && !NEGATIVE.matcher(clause).find()) return SINGLE_MONTAGE;
        }
        return null;
    }

    static boolean wholeVideo(Object policy) {
        return WHOLE_VIDEO.equals(policy) || "whole_video_visual_rough_cut_v1".equals(policy);
    }

    static String stageType(String outputPolicy, AnswerClipSource.Frozen answer) {
        // The visual policy is checked first, so it wins regardless of answer.
        if ("whole_video_visual_rough_cut_v1".equals(outputPolicy)) return "VISUAL_ROUGH_CUT";
        return answer == null ? "SEGMENT" : "ANCHOR_CLIP";
    }

    static int requiredProtocol(String outputPolicy, AnswerClipSource.Frozen answer) {
        // The visual policy requires 18 whether or not an answer is present.
        if ("whole_video_visual_rough_cut_v1".equals(outputPolicy)) return ClipVisualReview.FOCUS_PROTOCOL;
        if (WHOLE_VIDEO.equals(outputPolicy)) return ROUGH_CUT_SOURCE_TRIM_PROTOCOL;
        if (SINGLE_MONTAGE.equals(outputPolicy)) return MONTAGE_PROTOCOL;
        return AnswerClipSource.requiredProtocol(answer);
    }

    static boolean transcriptRoughCutProtocol(int protocol) {
        return protocol == ROUGH_CUT_PROTOCOL || transcriptContextProtocol(protocol);
    }

    static boolean transcriptContextProtocol(int protocol) {
        // Inclusive range 20 to 30, so protocol 10 is a rough-cut protocol but not a context
        // protocol.
        return protocol >= ROUGH_CUT_CONTEXT_PROTOCOL && protocol <= ROUGH_CUT_SOURCE_TRIM_PROTOCOL;
    }

    static String transcriptPrompt(Object promptVersion) {
        // Non-numbers, including null, and numbers other than 28, 29 and 30 all fall back to
        // ROUGH_CUT_PROMPT; intValue truncates, so 28.9 selects the protocol-28 prompt.
        return promptVersion instanceof Number version ? switch (version.intValue()) {
            case ROUGH_CUT_DURATION_PHRASES_PROTOCOL -> ROUGH_CUT_DURATION_PHRASES_PROMPT;
            case ROUGH_CUT_CONTIGUOUS_PROTOCOL -> ROUGH_CUT_CONTIGUOUS_PROMPT;
            case ROUGH_CUT_SOURCE_TRIM_PROTOCOL -> ROUGH_CUT_SOURCE_TRIM_PROMPT;
            default -> ROUGH_CUT_PROMPT;
        } : ROUGH_CUT_PROMPT;
    }

    private ClipOutputPolicy() {}
}
