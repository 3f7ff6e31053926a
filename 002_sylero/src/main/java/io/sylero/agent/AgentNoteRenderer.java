/*
 * Validates one answer snapshot and renders it into three outputs: note markdown, packaged
 * markdown that also links the cited JPEGs, and a JSON source record. `render` first rejects
 * anything inconsistent: identifiers, hashes, result hash, schema version, citations, frames and
 * image bytes. Only after that does it build the source record and write markdown through
 * byte-limited buffers. Free text from the result goes through `answerMarkdown`, `plainBlock`,
 * `plain` or `code`, so user and model text cannot add markdown structure or live links. Every
 * validation failure becomes the same 409 `JobException`, and every size overflow becomes a 413.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** Renders one verified answer snapshot into note markdown, packaged markdown and a public source record. */
public final class AgentNoteRenderer {
    /**
     * Static utility class; it has no instances and keeps no state between calls.
     */
    private AgentNoteRenderer() { }
    /**
     * Matches either a single-backtick code span or a `**strong**` run, neither crossing a line
     * break; `inline` decides whether each match is honoured.
     */
    private static final Pattern INLINE = Pattern.compile("`([^`\\r\\n]+)`|\\*\\*([^*\\r\\n]+)\\*\\*");
    /**
     * A heading has one to six hashes followed by blank space. A list item starts with `-`, `+`,
     * `*` or one to nine digits ending in `.` or `)`.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})[ \\t]+(.+)$"), ITEM = Pattern.compile("^([-+*]|[0-9]{1,9}[.)])[ \\t]+(.+)$");
    /**
     * Exact key set a `visual_evidence` object must have; `exact` rejects both extra and missing
     * keys.
     */
    private static final Set<String> FRAME_FIELDS = Set.of("frame_id","requested_ms","timestamp_ms","source_pts","source_time_base","sha256","bytes","width","height");
    private static final Set<String> CITATION_FIELDS = Set.of("utterance_id","start_ms","end_ms","text");
    /**
     * Validates the whole snapshot before any output is built, so a partial note is never
     * returned. It then writes the source record, the markdown and the packaged markdown, in that
     * order.
     */
    public static AgentNoteModels.Document render(AgentNoteModels.Snapshot snapshot) {
        // The duration must be positive and within the same upper bound `number` applies, so every
        // later `< durationMs` comparison is meaningful.
        if (snapshot == null || snapshot.result() == null || !snapshot.result().isObject() || snapshot.images() == null || snapshot.durationMs() <= 0
                || snapshot.durationMs() > AgentVisualEvidence.SAFE_INTEGER) throw invalid();
        // Walks the entire result tree, field names included, so an unpaired surrogate anywhere is
        // rejected before any text is used.
        JsonNode result = snapshot.result(); checkedStrings(result);
        // All four identifiers must be canonical lowercase UUID strings.
        for (String id : java.util.Arrays.asList(snapshot.turnId(), snapshot.sessionId(), snapshot.jobId(), snapshot.videoId())) uuid(id);
        for (String hash : java.util.Arrays.asList(snapshot.sourceHash(), snapshot.transcriptHash(), snapshot.resultHash())) hash(hash);
        // Replay fields come as a pair: a replay turn needs a valid snapshot hash and must differ
        // from the current turn, and a hash without a turn is rejected.
        if (snapshot.replaySourceTurnId() != null) {
            uuid(snapshot.replaySourceTurnId()); hash(snapshot.replaySnapshotHash());
            if (snapshot.replaySourceTurnId().equals(snapshot.turnId())) throw invalid();
        } else if (snapshot.replaySnapshotHash() != null) throw invalid();
        // The identity fields stored inside the result must equal the snapshot's own values, so a
        // result cannot be rendered under another turn, job or video.
        identity(result,"turn_id",snapshot.turnId()); identity(result,"session_id",snapshot.sessionId()); identity(result,"job_id",snapshot.jobId());
        identity(result,"video_id",snapshot.videoId()); identity(result,"source_hash",snapshot.sourceHash()); identity(result,"transcript_hash",snapshot.transcriptHash());
        // Recomputes the hash over the canonical JSON of the result and compares it with the
        // recorded `resultHash`. Any change to the result after hashing fails here.
        if (!ClipRequestService.sha(ClipRequestService.canonicalJson(result)).equals(snapshot.resultHash())) throw invalid();
        String version = text(result,"schema_version"), scope = text(result,"answer_scope"), question = text(result,"question");
        String answer = text(result,"answer"), filename = checked(snapshot.sourceFilename());
        // Only versions 1.0 to 1.5 and the three scopes are accepted. A blank filename is rejected
        // even though `checked` already passed it.
        if (!Set.of("1.0","1.1","1.2","1.3","1.4","1.5").contains(version)
                || !Set.of("VIDEO","GENERAL","INSUFFICIENT").contains(scope) || filename.isBlank()) throw invalid();
        // Structured versions get extra checks. Versions 1.5 and 1.4 are first reduced to a note
        // projection, while 1.3 is checked as it is. Any runtime exception from the validators is
        // turned into the uniform invalid error.
        if (Set.of("1.3","1.4","1.5").contains(version)) {
            try {
                JsonNode projection = version.equals("1.5") ? AgentScreenSearchAnswerValidator.noteProjection(result)
                        : version.equals("1.4") ? AgentSpeechLookupAnswerValidator.noteProjection(result) : result;
                AgentEvidenceAnswerValidator.verifyAssembly(projection, projection.path("citations"));
                AgentVisualEvidence.validate(projection, snapshot.durationMs());
            } catch (RuntimeException exception) { throw invalid(); }
        }
        Long focus = null;
        // The focus timestamp is required for 1.2, because `number` throws when it is missing. It
        // is optional for 1.3 to 1.5 and forbidden for 1.0 and 1.1. When present it must be
        // earlier than the duration.
        if (version.equals("1.2") || (Set.of("1.3","1.4","1.5").contains(version) && result.has("focus_timestamp_ms"))) {
            focus = number(result,"focus_timestamp_ms"); if (focus >= snapshot.durationMs()) throw invalid();
        } else if (result.has("focus_timestamp_ms")) throw invalid();
        // At most 24 speech citations are allowed.
        JsonNode citations = array(result,"citations",24), provenance = result.path("provenance");
        ObjectNode publicProvenance = AgentAnswerValidator.JSON.createObjectNode();
        // Only these three provenance keys reach the public record, and each must be a non-blank
        // string.
        for (String key : List.of("text_model_id","prompt_version","retrieval_mode")) publicProvenance.put(key,text(provenance,key));
        ArrayNode publicCitations = AgentAnswerValidator.JSON.createArrayNode();
        Set<String> utteranceIds = new HashSet<>(); long previousEnd = -1;
        for (JsonNode citation : citations) {
            exact(citation,CITATION_FIELDS); String id = text(citation,"utterance_id");
            long start = number(citation,"start_ms"), end = number(citation,"end_ms"); text(citation,"text");
            // Citations must have well-formed, unique ids and a non-empty span inside the video.
            // They must also be in time order without overlap. For example, [0,1000] followed by
            // [1000,2000] passes, but [0,1000] followed by [900,1500] is rejected.
            if (!id.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}") || !utteranceIds.add(id) || end <= start || end > snapshot.durationMs() || start < previousEnd) throw invalid();
            previousEnd = end; publicCitations.add(citation.deepCopy());
        }
        Map<String,JsonNode> observed = new HashMap<>(); JsonNode visualCitations = AgentAnswerValidator.JSON.createArrayNode();
        // Version 1.0 has no visual fields, so the visual citation list stays empty and no images
        // may be supplied.
        if (!version.equals("1.0")) {
            visualCitations = array(result,"visual_citations",32);
            // Indexes up to 32 evidence frames by id. A repeated id is rejected because `put`
            // returns the earlier entry.
            for (JsonNode item : array(result,"visual_evidence",32)) {
                exact(item,FRAME_FIELDS); String id = frameId(text(item,"frame_id")); if (observed.put(id,item) != null) throw invalid();
            }
        }
        List<JsonNode> selectedFrames = new ArrayList<>(); ArrayNode publicVisualCitations = AgentAnswerValidator.JSON.createArrayNode();
        Set<String> selectedIds = new HashSet<>(); String previousId = ""; long imageBytes = 0;
        for (JsonNode citation : visualCitations) {
            exact(citation,Set.of("frame_id","explanation")); String id = frameId(text(citation,"frame_id")); text(citation,"explanation");
            // A cited frame must exist in the evidence and be cited only once. Ids must also
            // strictly ascend; they are fixed-width, so string order equals numeric order, and the
            // empty starting `previousId` sorts below every id.
            JsonNode frame = observed.get(id); if (frame == null || !selectedIds.add(id) || id.compareTo(previousId) <= 0) throw invalid();
            previousId = id; long bytes = number(frame,"bytes"), width = number(frame,"width"), height = number(frame,"height");
            long timestamp = number(frame,"timestamp_ms"), requested = number(frame,"requested_ms"); number(frame,"source_pts");
            // Frame size limits are 4 bytes to 1 MiB, with each side 1 to 1280 pixels. Both
            // timestamps must fall before the end of the video, and the time base must be a
            // fraction of positive integers.
            if (bytes < 4 || bytes > 1048576L || width < 1 || width > 1280 || height < 1 || height > 1280
                    || timestamp >= snapshot.durationMs() || requested >= snapshot.durationMs()
                    || !text(frame,"source_time_base").matches("[1-9][0-9]{0,9}/[1-9][0-9]{0,9}")) throw invalid();
            // The image must be a complete JPEG (SOI/EOI markers) whose digest matches the recorded one.
            hash(text(frame,"sha256")); byte[] bytesValue = snapshot.images().get(id);
            // The length check runs first. Since `bytes` is at least 4 and equals the array
            // length, the four marker reads are always in range.
            if (bytesValue == null || bytesValue.length != bytes || (bytesValue[0] & 0xff) != 0xff || (bytesValue[1] & 0xff) != 0xd8
                    || (bytesValue[bytesValue.length - 2] & 0xff) != 0xff || (bytesValue[bytesValue.length - 1] & 0xff) != 0xd9
                    || !sha(bytesValue).equals(frame.path("sha256").asText())) throw invalid();
            // The running total over all cited images is capped at 16 MiB, which gives a 413
            // rather than a 409.
            imageBytes += bytes; if (imageBytes > 16777216L) throw tooLarge();
            selectedFrames.add(frame); publicVisualCitations.add(citation.deepCopy());
        }
        // The supplied images must be exactly the cited frames. An extra, uncited image is
        // rejected; a missing one was already rejected above.
        if (!snapshot.images().keySet().equals(selectedIds)) throw invalid();
        // The source record repeats the validated identities and hashes, so it can be traced back
        // to the snapshot.
        ObjectNode source = AgentAnswerValidator.JSON.createObjectNode().put("schema_version",1).put("turn_id",snapshot.turnId())
                .put("session_id",snapshot.sessionId()).put("job_id",snapshot.jobId()).put("video_id",snapshot.videoId())
                .put("source_hash",snapshot.sourceHash()).put("transcript_hash",snapshot.transcriptHash())
                .put("result_hash",snapshot.resultHash()).put("source_filename",filename).put("duration_ms",snapshot.durationMs())
                .put("question",question).put("answer_scope",scope); source.set("provenance",publicProvenance);
        source.set("citations",publicCitations); source.set("visual_citations",publicVisualCitations);
        // Structured versions also copy their answer blocks. Versions 1.4 and 1.5 add a policy
        // label and their lookup or search records.
        if (Set.of("1.3","1.4","1.5").contains(version)) {
            source.put("evidence_mode","structured"); source.set("answer_blocks",result.path("answer_blocks").deepCopy());
        }
        if (version.equals("1.4")) {
            source.put("evidence_policy","speech_lookup_v1");
            source.set("speech_lookup",result.path("speech_lookup").deepCopy());
        }
        if (version.equals("1.5")) {
            source.put("evidence_policy","screen_search_v1");
            source.set("screen_source",result.path("screen_source").deepCopy());
            source.set("screen_searches",result.path("screen_searches").deepCopy());
        }
        // Frames are copied in the same ascending order in which they were cited.
        ArrayNode publicFrames = source.putArray("visual_evidence"); selectedFrames.forEach(frame -> publicFrames.add(frame.deepCopy()));
        if (focus != null) source.put("focus_timestamp_ms",focus);
        if (snapshot.replaySourceTurnId() != null) source.put("replay_source_turn_id",snapshot.replaySourceTurnId())
                .put("replay_snapshot_hash",snapshot.replaySnapshotHash()).put("additional_model_requests",0);
        // The serialized source record has its own 2 MiB limit, separate from the markdown
        // buffers.
        byte[] sourceBytes = AgentAnswerValidator.JSON.writeValueAsBytes(source); if (sourceBytes.length > MAX_BYTES) throw tooLarge();
        // Everything appended to `out` is counted in UTF-8 bytes against the same 2 MiB limit.
        LimitedText out = new LimitedText();
        out.append("# 视频问答学习笔记\n\n视频：").append(plainBlock(filename)).append("\n\n");
        out.append("回答范围：").append(scopeLabel(scope)).append("\n\n");
        if (snapshot.replaySourceTurnId() != null) out.append("本回答复用原轮次已收响应，新增模型请求为 0；原失败状态保留。原轮次：")
                .append(code(snapshot.replaySourceTurnId())).append("。\n\n");
        // The scope was already restricted to three values, so `default` only ever covers
        // INSUFFICIENT.
        String preliminary = switch (scope) {
            case "VIDEO" -> "以下为基于本轮视频依据的 AI 回答，仍需结合来源核对。\n\n";
            case "GENERAL" -> "这是通用知识补充，不能当作视频中已经说过的话。\n\n";
            default -> "当前视频证据不足；本笔记保留原回答的不确定性。\n\n"; };
        out.append(preliminary);
        // The focus is shown both as a clock time and in raw milliseconds. The text labels it as a
        // lookup hint, not observed evidence.
        if (focus != null) out.append("用户定位提示：").append(time(focus)).append("（").append(Long.toString(focus))
                .append(" ms）。这是查找提示，不是已观察画面的证明；实际画面时间见下方。\n\n");
        out.append("## 问题\n\n").append(plainBlock(question)).append("\n\n## 回答\n\n").append(answerMarkdown(answer)).append("\n\n");
        if (version.equals("1.4")) appendSpeechLookup(out,result);
        if (version.equals("1.5")) appendScreenSearch(out,result);
        // The evidence review is built from the already verified result. Any failure in it maps to
        // the invalid error.
        if (Set.of("1.3","1.4","1.5").contains(version)) {
            AgentEvidenceReview.Review review;
            try { review = AgentEvidenceReview.fromVerifiedResult(result); }
            catch (RuntimeException exception) { throw invalid(); }
            out.append("## 证据核查摘要\n\n").append(review.statusText()).append("\n\n");
            for (String line : review.detailLines()) out.append("- ").append(line).append("\n");
            // The closing caveat is chosen by version: screen search for 1.5, speech lookup for
            // 1.4, and the generic note for 1.3.
            out.append("\n").append(version.equals("1.5")
                    ? "画面文字查询的状态见独立记录；其他工具轨迹的空返回不能证明全片不存在。OCR 文字不等于讲者原句，来源核验不证明语义正确。"
                    : version.equals("1.4")
                    ? "本摘要仅由已有工具轨迹和引用派生，不新增检索，不判断回答正确性。程序预查的状态见独立记录；其他工具轨迹的空返回不能解释为查无匹配。"
                    : "本摘要仅由已有工具轨迹和引用派生，不新增检索，不判断回答正确性。工具轨迹未记录可区分的执行结果，空返回不能解释为查无匹配。")
                    .append("\n\n");
        }
        // Citations are rendered in their validated time order. Their ids and text pass through
        // `plain` or `plainBlock`, so they cannot add markdown structure.
        out.append("## 原句依据\n\n");
        if (publicCitations.isEmpty()) out.append("本轮没有原句引用，不能把截图中的文字当作已读取的语音原句。\n\n");
        for (JsonNode citation : publicCitations) {
            long start = citation.path("start_ms").longValue(), end = citation.path("end_ms").longValue();
            out.append("### ").append(plain(citation.path("utterance_id").asText())).append(" · ").append(time(start))
                    .append(" → ").append(time(end)).append("\n\n").append("原视频全局区间：")
                    .append(Long.toString(start)).append("–").append(Long.toString(end)).append(" ms。\n\n")
                    .append(plainBlock(citation.path("text").asText())).append("\n\n");
        }
        out.append("## 画面依据\n\n");
        if (selectedFrames.isEmpty()) out.append("本轮没有引用截图。\n\n");
        else out.append("下列为实际引用的截图；图片文件包含在 ZIP 中，复制的文字笔记不内嵌图片。画面是抽样，不含原始音轨，不等于连续观看；画面不是原句剪辑锚点。\n\n");
        // Index `i` of `selectedFrames` and of `publicVisualCitations` always refers to the same
        // frame, because both lists are appended together in the validation loop.
        for (int index = 0; index < selectedFrames.size(); index++) {
            JsonNode frame = selectedFrames.get(index), citation = publicVisualCitations.get(index);
            String id = frame.path("frame_id").asText(); long actual = frame.path("timestamp_ms").longValue();
            out.append("### ").append(id).append(" · ").append(time(actual)).append("\n\n").append(plainBlock(citation.path("explanation").asText()))
                    .append("\n\n- 实际全局时间：").append(Long.toString(actual)).append(" ms")
                    .append("\n- 请求时间：").append(Long.toString(frame.path("requested_ms").longValue())).append(" ms")
                    .append("\n- 源 PTS / time base：").append(Long.toString(frame.path("source_pts").longValue())).append(" / ")
                    .append(code(frame.path("source_time_base").asText())).append("\n- JPEG：").append(code(imagePath(id)))
                    .append("，").append(Long.toString(frame.path("bytes").longValue())).append(" bytes，")
                    .append(Long.toString(frame.path("width").longValue())).append(" × ").append(Long.toString(frame.path("height").longValue()))
                    .append("\n- SHA-256：").append(code(frame.path("sha256").asText())).append("\n\n");
        }
        // This closing record lists the same hashes and ids as the JSON source, so a reader can
        // match the note to it.
        out.append("## 来源记录\n\n").append("- 视频 hash：").append(code(snapshot.sourceHash()))
                .append("\n- 转写 hash：").append(code(snapshot.transcriptHash())).append("\n- 回答 hash：").append(code(snapshot.resultHash()))
                .append("\n- 任务：").append(code(snapshot.jobId())).append("\n- 会话 / 轮次：").append(code(snapshot.sessionId())).append(" / ").append(code(snapshot.turnId()))
                .append("\n- 模型 / 提示版本：").append(plain(publicProvenance.path("text_model_id").asText())).append(" / ")
                .append(plain(publicProvenance.path("prompt_version").asText())).append("\n\n")
                .append("本笔记直接整理已完成的回答，没有重新生成摘要，不包含原视频或完整转写，也没有创建剪辑任务。\n");
        String markdown = out.toString();
        // The packaged text starts as a copy of the markdown, so its byte limit covers the whole
        // package. Image embeds are added only here, which keeps the copied text note free of
        // images.
        LimitedText packaged = new LimitedText(); packaged.append(markdown);
        if (!selectedFrames.isEmpty()) {
            packaged.append("\n## 离线截图\n\n");
            for (JsonNode frame : selectedFrames) {
                String id = frame.path("frame_id").asText();
                packaged.append("![").append(id).append(" · ")
                        .append(time(frame.path("timestamp_ms").longValue())).append("](")
                        .append(imagePath(id)).append(")\n\n");
            }
        }
        // Returns the plain markdown, the packaged markdown and the serialized source bytes.
        return new AgentNoteModels.Document(markdown,packaged.toString(),sourceBytes);
    }
    /**
     * Writes one bullet per screen search receipt. Each receipt's `tool_step` is a 1-based
     * position in `tool_calls`, which is where the query text is read from.
     */
    private static void appendScreenSearch(LimitedText out, JsonNode result) {
        JsonNode source = result.path("screen_source");
        out.append("## 画面文字定位\n\n已发布 OCR 采样 ").append(source.path("frame_count").asText())
                .append(" 帧，有文字 ").append(source.path("text_frame_count").asText())
                .append(" 帧；稀疏采样不表示连续覆盖。\n\n");
        for (JsonNode receipt : result.path("screen_searches")) {
            JsonNode call = result.path("tool_calls").get(receipt.path("tool_step").intValue() - 1);
            out.append("- 第 ").append(receipt.path("tool_step").asText()).append(" 步，query：")
                    .append(plainBlock(call.path("arguments").path("query").asText()))
                    .append("；状态 ").append(receipt.path("status").asText())
                    .append("，本次索引匹配 ").append(receipt.path("total_match_count").asText())
                    .append("，实际提供图片 ").append(Integer.toString(receipt.path("hits").size()))
                    .append(" 张。\n");
            // The reason line is written whenever `error_code` is not a JSON null.
            if (!receipt.path("error_code").isNull()) {
                out.append("  原因：").append(plain(receipt.path("error_code").asText())).append("。\n");
            }
            // Each hit shows its OCR text, escaped, and the frame id inside a code span.
            for (JsonNode hit : receipt.path("hits")) {
                out.append("  OCR 定位文字：")
                        .append(plainBlock(hit.path("observed_text").asText()))
                        .append("；本轮截图 ").append(code(hit.path("frame_id").asText()))
                        .append("。\n");
            }
        }
        out.append("\nOCR 文字仅用于定位，不能当作讲者原句；未命中只描述本次已采样索引查询。\n\n");
    }

    /**
     * Describes the single speech lookup receipt. Its `tool_step` is likewise a 1-based index into
     * `tool_calls`, and that call's arguments supply the utterance id or the query.
     */
    private static void appendSpeechLookup(LimitedText out, JsonNode result) {
        JsonNode receipt = result.path("speech_lookup"), call = result.path("tool_calls").get(
                receipt.path("tool_step").intValue() - 1), arguments = call.path("arguments");
        long candidate = receipt.path("candidate_utterance_count").longValue();
        int returned = receipt.path("returned_utterance_ids").size();
        out.append("## 程序原句预查\n\n").append("用户明确启用了回答前原句预查；这是程序提供的本地 ASR 观察，不是模型自主选择工具。\n\n")
                .append("- 工具轨迹：EVIDENCE_POLICY，第 ")
                .append(receipt.path("tool_step").asText()).append(" 步。\n");
        // FOCUS_CONTEXT reports the centre utterance and its distance from the anchor. Any other
        // strategy is described as question retrieval.
        if (receipt.path("strategy").asText().equals("FOCUS_CONTEXT")) {
            out.append("- 实际范围：以原句 ").append(code(arguments.path("utterance_id").asText()))
                    .append(" 为中心，前后各 1 句；距附加位置 ")
                    .append(receipt.path("anchor_distance_ms").asText()).append(" ms。\n");
        } else {
            out.append("- 实际范围：本地单句 BM25 问题检索，最多 4 条候选。\n")
                    .append("- 实际 query：").append(plainBlock(arguments.path("query").asText())).append("\n")
                    .append(receipt.path("query_truncated").booleanValue()
                            ? "- query 已按 300 个 UTF-16 代码单元截取安全前缀，不能声称覆盖原问题后面的子问题。\n"
                            : "- query 未因长度截断；使用去除首尾空白后的原问题。\n");
            // In the retrieval branch, a non-null anchor distance means a nearest utterance
            // existed but was too far away, so the distance is shown as the reason for falling
            // back.
            if (!receipt.path("anchor_distance_ms").isNull()) out.append("- 最近原句距附加位置 ")
                    .append(receipt.path("anchor_distance_ms").asText())
                    .append(" ms，超过 15000 ms，改用问题检索。\n");
        }
        StringJoiner ids = new StringJoiner("、");
        for (JsonNode id : receipt.path("returned_utterance_ids")) ids.add(code(id.asText()));
        // The candidate count before trimming and the number actually returned are shown side by
        // side. An empty id list prints a "none" word instead of an empty join.
        out.append("- 裁剪前候选：").append(Long.toString(candidate))
                .append(" 条；实际进入首个模型输入：").append(Integer.toString(returned)).append(" 条完整原句。\n")
                .append("- 实际原句 ID：").append(returned == 0 ? "无" : ids.toString()).append("。\n\n");
        // Any status other than RETURNED or EMPTY_RETURN falls into the CONTEXT_LIMIT text.
        switch (receipt.path("status").asText()) {
            case "RETURNED" -> out.append("状态：RETURNED。本次预查已记录完整原句，不表示相关问题已回答或原句一定支持回答。");
            case "EMPTY_RETURN" -> out.append("状态：EMPTY_RETURN。本次有限查询没有返回原句，不证明全片不存在相关讲解。");
            default -> out.append("状态：CONTEXT_LIMIT。受 10000 个 UTF-16 代码单元的文字预算限制，仅提供能完整装入的原句，没有截断原文。");
        }
        out.append("\n\n实际取得与作为 SPEECH 引用分别计数；本记录不证明检索排名、相关性或语义正确。\n\n");
    }

    /**
     * One list item: its original marker, its first line, and any indented continuation lines.
     */
    private record Part(String marker, List<String> lines) {}
    /**
     * Parsed answer blocks: paragraph, heading, list and a run of blank lines.
     */
    private sealed interface Block {} private record Paragraph(List<String> lines) implements Block {}
    private record Heading(int level,String text) implements Block {} private record Items(boolean ordered,List<Part> items) implements Block {}
    private record Space(int lines) implements Block {}
    /**
     * Works in two passes. The first groups normalized lines into blocks; the second writes them
     * back out with every piece of text escaped. Only headings, lists, line breaks, code spans and
     * bold survive from the answer.
     */
    private static String answerMarkdown(String value) {
        List<Block> blocks = new ArrayList<>(); Paragraph paragraph = null; Items items = null;
        for (String line : normalize(checked(value)).split("\n",-1)) {
            // A blank line ends any open paragraph or list. Consecutive blank lines merge into one
            // Space that counts them.
            if (line.isBlank()) { paragraph = null; items = null; Block last = blocks.isEmpty() ? null : blocks.getLast();
                if (last instanceof Space space) blocks.set(blocks.size() - 1, new Space(space.lines() + 1)); else blocks.add(new Space(1));
            } else {
                Matcher heading = HEADING.matcher(line), item = ITEM.matcher(line);
                // Answer headings move down two levels so they sit under the note's own `##`
                // sections. For example, `#` becomes `###` and `#####` stops at `######`.
                if (heading.matches()) { blocks.add(new Heading(Math.min(6, heading.group(1).length() + 2), heading.group(2))); paragraph = null; items = null; }
                else if (item.matches()) {
                    // Switching between numbered and bulleted markers starts a new list block.
                    // Consecutive items of the same kind are added to the open list.
                    boolean ordered = Character.isDigit(item.group(1).charAt(0)); if (items == null || items.ordered() != ordered) { items = new Items(ordered,new ArrayList<>()); blocks.add(items); }
                    // Indented lines that follow an item are attached to that item as continuation
                    // lines; any other line starts or extends a paragraph.
                    items.items().add(new Part(item.group(1), new ArrayList<>(List.of(item.group(2))))); paragraph = null;
                } else if (items != null && (line.startsWith("  ") || line.startsWith("\t"))) items.items().getLast().lines().add(line);
                else { items = null; if (paragraph == null) { paragraph = new Paragraph(new ArrayList<>()); blocks.add(paragraph); } paragraph.lines().add(line); }
            }
        }
        StringBuilder output = new StringBuilder();
        for (Block block : blocks) {
            // A Space of n blank lines writes n+1 newlines. For example, one blank line after a
            // paragraph gives "\n\n": the line ends, then one empty line.
            if (block instanceof Space space) output.append("\n".repeat(space.lines() + 1));
            else {
                // Adjacent non-space blocks with no blank line between them still get one empty
                // line of separation.
                if (!output.isEmpty() && output.charAt(output.length() - 1) != '\n') output.append("\n\n");
                if (block instanceof Heading heading) output.append("#".repeat(heading.level())).append(' ').append(inline(heading.text()));
                else if (block instanceof Paragraph paragraphBlock) output.append(lines(paragraphBlock.lines(), ""));
                else if (block instanceof Items list) {
                    boolean regular = regularNumbers(list);
                    for (int index = 0; index < list.items().size(); index++) {
                        if (index > 0) output.append('\n'); Part item = list.items().get(index);
                        // Bulleted markers are kept as they are. Numbered markers are kept only
                        // when `regularNumbers` accepts the list. Otherwise each becomes a bullet
                        // showing the escaped original number, for example `- 1\)`.
                        String marker = list.ordered() ? regular ? item.marker() : "- " + plain(item.marker()) : item.marker();
                        output.append(marker).append(' ').append(lines(item.lines(), "    "));
                    }
                }
            }
        }
        return output.toString();
    }
    /**
     * Accepts only `N.` markers that count up by one from the first. For example, 3., 4., 5.
     * passes, while 1., 3. or any `)` marker fails. This matters because markdown numbers a list
     * from its first value, so gaps would be shown differently.
     */
    private static boolean regularNumbers(Items list) {
        if (!list.ordered()) return false; int first = -1;
        for (int index = 0; index < list.items().size(); index++) {
            String marker = list.items().get(index).marker();
            if (!marker.matches("[1-9][0-9]{0,8}\\.")) return false;
            int value = Integer.parseInt(marker.substring(0, marker.length() - 1));
            if (index == 0) first = value; else if (value != first + index) return false;
        }
        return true;
    }
    /**
     * Joins lines with two trailing spaces and a newline, which is a hard line break. The indent
     * keeps continuation lines inside their list item.
     */
    private static String lines(List<String> values, String indent) { StringJoiner output = new StringJoiner("  \n" + indent); for (String value : values) output.add(inline(value)); return output.toString(); }
    /**
     * Copies matched code spans and bold runs and escapes all other text with `plain`. Text of a
     * skipped match is not lost; it is escaped as plain text later.
     */
    private static String inline(String value) {
        Matcher match = INLINE.matcher(value); StringBuilder output = new StringBuilder(); int last = 0;
        while (match.find()) {
            int start = match.start(), end = match.end(); boolean code = match.group(1) != null; char marker = code ? '`' : '*';
            // A match is skipped when the same marker character sits right outside it (as in ```
            // ``x`` ``` or `***x***`), or when its opening or closing marker is escaped by a
            // backslash.
            int contentEnd = end - (code ? 1 : 2); if ((start > 0 && value.charAt(start - 1) == marker) || (end < value.length() && value.charAt(end) == marker)
                    || escaped(value, start) || escaped(value, contentEnd)) continue;
            output.append(plain(value.substring(last, start)));
            if (code) output.append(code(match.group(1)));
            else {
                String text = match.group(2); int left = 0, right = text.length();
                while (left < right && Character.isWhitespace(text.charAt(left))) left++; while (right > left && Character.isWhitespace(text.charAt(right - 1))) right--;
                // Whitespace just inside the `**` is moved outside, because strong emphasis does
                // not render with space next to its delimiters. The inner text is processed again
                // so code spans inside bold still work.
                output.append(plain(text.substring(0,left))); if (left < right) output.append("**").append(inline(text.substring(left,right))).append("**");
                output.append(plain(text.substring(right)));
            }
            last = end;
        }
        return output.append(plain(value.substring(last))).toString();
    }
    /**
     * Counts backslashes directly before `index`; an odd count means escaped. For example, one
     * backslash before a backtick escapes it, but two do not.
     */
    private static boolean escaped(String value, int index) { int slashes = 0; while (index > 0 && value.charAt(--index) == '\\') slashes++; return slashes % 2 == 1; }
    /**
     * Escapes each line separately after normalizing line endings. Lines are joined with hard
     * breaks so multi-line text keeps its lines without starting new blocks.
     */
    private static String plainBlock(String value) { StringJoiner output = new StringJoiner("  \n"); for (String line : normalize(checked(value)).split("\n",-1)) output.add(plain(line)); return output.toString(); }
    /** Escapes markdown; link-like tokens become code spans so they are not rendered as live links. */
    private static String plain(String value) {
        // Processes each non-space token on its own so that URL-like tokens can be detected whole.
        Matcher token = TOKEN.matcher(value); StringBuilder output = new StringBuilder(); int last = 0;
        while (token.find()) {
            output.append(escape(value.substring(last, token.start()))); String tokenText = token.group();
            boolean link = SCHEME.matcher(tokenText).matches() || tokenText.toLowerCase(Locale.ROOT).contains("www.") || tokenText.contains("://")
                    || tokenText.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); output.append(link ? code(tokenText) : escape(tokenText)); last = token.end();
        }
        // A leading space or tab is replaced by a character reference. The character stays visible
        // but no longer counts as indentation, which could otherwise start an indented code block.
        output.append(escape(value.substring(last))); if (!output.isEmpty() && (output.charAt(0) == ' ' || output.charAt(0) == '\t')) {
            char leading = output.charAt(0); output.replace(0,1,leading == ' ' ? "&#32;" : "&#9;");
        }
        return output.toString();
    }
    private static String escape(String value) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) { case '&' -> output.append("&amp;"); case '<' -> output.append("&lt;"); case '>' -> output.append("&gt;");
                default -> { if (character < 0x20 && character != '\t') output.append("\\u%04x".formatted((int) character));
                    else if ("\\`*_{}[]()#+-.!|~:".indexOf(character) >= 0) output.append('\\').append(character); else output.append(character); } }
        }
        return output.toString();
    }
    /**
     * The fence is one backtick longer than the longest backtick run inside the value; for
     * example, ``` a``b ``` gets a three-backtick fence. Padding is added when the content begins
     * or ends with a backtick or space, because one space at each end is removed when the span is
     * rendered.
     */
    private static String code(String value) { int longest = 0, run = 0; for (int index = 0; index < value.length(); index++) if (value.charAt(index) == '`') longest = Math.max(longest,++run); else run = 0;
        String fence = "`".repeat(longest + 1); boolean pad = value.startsWith("`") || value.endsWith("`") || (!value.isBlank() && (value.startsWith(" ") || value.endsWith(" ")));
        return fence + (pad?" ":"") + value + (pad?" ":"") + fence; }
    /**
     * Converts CRLF and lone CR to LF so that splitting on "\n" sees every line.
     */
    private static String normalize(String value) { return value.replace("\r\n","\n").replace('\r','\n'); }
    private static String scopeLabel(String scope) { return switch (scope) { case "VIDEO" -> "视频依据（VIDEO）"; case "GENERAL" -> "通用知识补充（GENERAL）"; default -> "证据不足（INSUFFICIENT）"; }; }
    /**
     * Formats milliseconds as hh:mm:ss.mmm. For example, 3723456 gives 01:02:03.456, and hours are
     * not wrapped at 24.
     */
    private static String time(long value) { return "%02d:%02d:%02d.%03d".formatted(value/3_600_000, value/60_000 % 60, value/1000 % 60, value % 1000); }
    /**
     * Checks the id again, so the path can only be `images/f0001.jpg` to `images/f0032.jpg`.
     */
    private static String imagePath(String id) { return "images/" + frameId(id) + ".jpg"; }
    /**
     * Accepts exactly f0001 to f0032, which matches the 32-frame limit on visual evidence.
     */
    private static String frameId(String value) { if (!value.matches("f00(?:0[1-9]|[12][0-9]|3[0-2])")) throw invalid(); return value; }
    private static void identity(JsonNode result, String field, String expected) { if (!text(result,field).equals(expected)) throw invalid(); }
    /**
     * The round trip through `UUID` rejects uppercase and other non-canonical spellings, since
     * `toString` always produces the lowercase hyphenated form.
     */
    private static void uuid(String value) { try { if (value == null || !UUID.fromString(value).toString().equals(value)) throw invalid(); } catch (IllegalArgumentException exception) { throw invalid(); } }
    /**
     * Requires a 64-character lowercase hex digest.
     */
    private static void hash(String value) { if (value == null || !value.matches("[a-f0-9]{64}")) throw invalid(); }
    /**
     * The field must be a non-blank string with well-formed surrogate pairs. A missing field or a
     * non-string value throws rather than giving a default.
     */
    private static String text(JsonNode node, String field) { JsonNode actual = node.path(field); if (!actual.isString() || actual.stringValue().isBlank()) throw invalid(); return checked(actual.stringValue()); }
    /**
     * Rejects a high surrogate that is not followed by a low one, and any lone low surrogate, so
     * every string encodes cleanly to UTF-8 for the byte limits.
     */
    private static String checked(String value) { if (value == null) throw invalid(); for (int index = 0; index < value.length(); index++) { char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) { if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(++index))) throw invalid(); } else if (Character.isLowSurrogate(character)) throw invalid(); }
        return value; }
    /**
     * Walks the tree recursively and checks every string value and every object field name.
     */
    private static void checkedStrings(JsonNode value) { if (value.isString()) checked(value.stringValue()); else if (value.isObject()) for (String field : value.propertyNames()) { checked(field); checkedStrings(value.path(field)); } else if (value.isArray()) value.forEach(AgentNoteRenderer::checkedStrings); }
    /**
     * Accepts only whole numbers that fit in a long and lie between 0 and the fixed upper bound.
     * Floats, strings and missing fields are rejected.
     */
    private static long number(JsonNode node, String field) { JsonNode actual = node.path(field); if (!actual.isIntegralNumber() || !actual.canConvertToLong() || actual.longValue() < 0 || actual.longValue() > AgentVisualEvidence.SAFE_INTEGER) throw invalid(); return actual.longValue(); }
    /**
     * The field must be an array with no more than `maximum` elements.
     */
    private static JsonNode array(JsonNode node, String field, int maximum) { JsonNode actual = node.path(field); if (!actual.isArray() || actual.size() > maximum) throw invalid(); return actual; }
    /**
     * The object's field names must equal `fields` exactly.
     */
    private static void exact(JsonNode node, Set<String> fields) { if (!node.isObject() || !node.propertyNames().equals(fields)) throw invalid(); }
    /**
     * Hex-encoded SHA-256 in lowercase. A missing algorithm becomes an `IllegalStateException`,
     * not a validation error.
     */
    private static String sha(byte[] value) { try { return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(value)); } catch (Exception exception) { throw new IllegalStateException(exception); } }
    /**
     * Returns a new 409 exception each time, with one shared code and message for every
     * consistency failure.
     */
    private static JobException invalid() { return new JobException(HttpStatus.CONFLICT,"AGENT_NOTE_SOURCE_INVALID","The verified note snapshot is inconsistent"); }
    /**
     * A 413 shared by the image-byte total, the source record and both markdown buffers.
     */
    private static JobException tooLarge() { return new JobException(HttpStatus.PAYLOAD_TOO_LARGE,"AGENT_NOTE_TOO_LARGE","The complete note exceeds its document limit"); }
    /**
     * A maximal run of non-whitespace, used by `plain` to inspect each word.
     */
    private static final Pattern TOKEN = Pattern.compile("\\S+");
    private static final Pattern SCHEME = Pattern.compile("(?i)^[a-z][a-z0-9+.-]*:.*");
    /**
     * 2 MiB, or 2097152 bytes; the cap for the source JSON and for each markdown buffer.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * A string builder that tracks the UTF-8 size of everything appended to it.
     */
    private static final class LimitedText {
        private final StringBuilder text = new StringBuilder(); private int bytes;
        /**
         * The check is written as `size > MAX_BYTES - bytes` rather than as a sum, so it cannot
         * overflow. The limit is enforced before anything is appended, so a rejected piece leaves
         * the buffer unchanged.
         */
        LimitedText append(String value) { int size = value.getBytes(StandardCharsets.UTF_8).length; if (size > MAX_BYTES - bytes) throw tooLarge(); bytes += size; text.append(value); return this; }
        @Override public String toString() { return text.toString(); } }
}
