/*
 * Decides whether a stored submission uses the speech lookup evidence policy, and which public
 * policy name and protocol number apply to it. It also normalises a question into a query of at
 * most 300 characters and checks question text for length, control characters and well-formed
 * surrogate pairs.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.Map;

import org.springframework.http.HttpStatus;

public final class AgentSpeechLookup {
	public static final String POLICY = "speech_lookup_v1";
	public static final String PROMPT = "video-agent-evidence-speech-v1";

	private AgentSpeechLookup() {
	}

	/**
	 * Absent, "none" or screen search means speech lookup is off; the speech policy counts only
	 * when the owner is also structured evidence, and any other value is a conflict.
	 */
	public static boolean enabled(Map<String, Object> owner) {
		Object value = owner.get("evidence_policy");
		if (value == null || "none".equals(value)
				|| "screen_search_v1".equals(value)) {
			if ("screen_search_v1".equals(value)) {
				// Its result is ignored here; it runs only for the screen search value.
				AgentScreenSearch.enabled(owner);
			}
			return false;
		}
		if (POLICY.equals(value) && AgentEvidence.structured(owner)) {
			return true;
		}
		throw new JobException(HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
				"Stored speech lookup policy no longer matches its frozen mode");
	}

	public static String publicPolicy(Map<String, Object> owner) {
		return AgentScreenSearch.enabled(owner) ? "screen_search_v1"
				: enabled(owner) ? POLICY : null;
	}

	/**
	 * Checks run in priority order, so text coverage (6) wins over replay (3), screen search (4),
	 * speech lookup (2) and the default of 1.
	 */
	public static int requiredProtocol(Map<String, Object> owner) {
		return AgentTextCoverage.enabled(owner) ? 6
				: AgentResponseReplayData.isReplay(owner) ? 3
				: AgentScreenSearch.enabled(owner) ? 4 : enabled(owner) ? 2 : 1;
	}

	public record Query(String text, boolean truncated) {
	}

	/**
	 * Trims the listed whitespace from both ends, keeps at most 300 characters and flags
	 * truncation; a 305-character trimmed question yields truncated true.
	 */
	public static Query query(String question) {
		int start = 0;
		int end = question.length();
		while (start < end && trimSpace(question.charAt(start))) start++;
		while (end > start && trimSpace(question.charAt(end - 1))) end--;
		boolean truncated = end - start > 300;
		int prefix = Math.min(end, start + 300);
		// Steps back one character so the cut never separates a surrogate pair, then trims any
		// whitespace now left at the end.
		if (prefix < end && prefix > start && Character.isHighSurrogate(question.charAt(prefix - 1))
				&& Character.isLowSurrogate(question.charAt(prefix))) {
			prefix--;
		}
		while (prefix > start && trimSpace(question.charAt(prefix - 1))) prefix--;
		return new Query(question.substring(start, prefix), truncated);
	}

	/**
	 * Rejects C0 controls other than tab, CR and LF, DEL and C1 controls, unpaired surrogates, and
	 * text that is empty after trimming.
	 */
	public static boolean validQuestion(String value) {
		if (value == null || value.isEmpty() || value.length() > 2000
				|| query(value).text().isEmpty()) {
			return false;
		}
		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);
			if (c < 0x20 && c != '\t' && c != '\r' && c != '\n'
					|| c >= 0x7f && c <= 0x9f) {
				return false;
			}
			if (Character.isHighSurrogate(c)) {
				index++;
				if (index >= value.length()
						|| !Character.isLowSurrogate(value.charAt(index))) {
					return false;
				}
			} else if (Character.isLowSurrogate(c)) {
				return false;
			}
		}
		return true;
	}

	private static boolean trimSpace(char value) {
		return value >= '\t' && value <= '\r' || value == ' ' || value == 0x00a0
				|| value == 0x1680 || value >= 0x2000 && value <= 0x200a
				|| value == 0x2028 || value == 0x2029 || value == 0x202f
				|| value == 0x205f || value == 0x3000 || value == 0xfeff;
	}
}
