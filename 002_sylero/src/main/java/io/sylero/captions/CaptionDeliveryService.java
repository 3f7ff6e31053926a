/*
 * Turns confirmed caption revisions into downloadable files. A single-file request checks the
 * format, reads one confirmed revision and renders it. A bundle request checks the selection
 * against the export's clips and builds one plan per clip. It then gives CaptionBundleWriter a
 * callback that rereads each revision with its completed media, confirms both come from the same
 * video and renders every sidecar format. Both paths share attachment, which renders, names and
 * hashes the bytes.
 */
package io.sylero.captions;

import io.sylero.downloads.DeliveryBundleWriter;
import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportService;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

@Service
public final class CaptionDeliveryService {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private final CaptionService captions;
    private final ExportService exports;
    private final CaptionBundleWriter bundles;

    public CaptionDeliveryService(
            CaptionService captions,
            ExportService exports,
            CaptionBundleWriter bundles
    ) {
        this.captions = captions;
        this.exports = exports;
        this.bundles = bundles;
    }

    /**
     * The format is checked before anything is read, so an unsupported value fails with 400
     * without touching stored captions.
     */
    public Attachment file(String exportId, String clipId, long revision, String format) {
        if (!Set.of("srt", "vtt", "txt", "json").contains(format)) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_CAPTION_FORMAT", "Use srt, vtt, txt or json");
        }
        CaptionModels.Snapshot snapshot = captions.readConfirmed(exportId, clipId, revision);
        return attachment(snapshot, format);
    }

    public DeliveryBundleWriter.Prepared bundle(String exportId, List<Selection> selections) {
        // The order of these tests matters: the null-element test must run before
        // map(Selection::clipId), which would throw on a null selection. The distinct count
        // rejects repeated clip IDs, so [a, b, a] fails because 2 distinct IDs differ from 3
        // selections.
        if (selections == null || selections.isEmpty()
                || selections.size() > 100
                || selections.stream().anyMatch(Objects::isNull)
                || selections.stream().map(Selection::clipId).distinct().count() != selections.size()) {
            throw invalidSelection();
        }
        ExportModels.Snapshot batch = exports.get(exportId);
        // The export's clips are indexed by ID so each selection is found in one lookup, and a
        // clip from another export gets 404.
        HashMap<String, ExportModels.Clip> clips = new HashMap<>();
        batch.clips().forEach(clip -> clips.put(clip.id(), clip));
        List<DeliveryBundleWriter.Plan> plans = new ArrayList<>();
        for (Selection selection : selections) {
            // Revision 0 is accepted. Because these checks run inside the loop, one bad entry
            // anywhere in the list stops the whole request before any plan is handed on.
            if (selection.captionRevision() < 0) {
                throw invalidSelection();
            }
            ExportModels.Clip clip = clips.get(selection.clipId());
            if (clip == null) {
                throw new JobException(
                        HttpStatus.NOT_FOUND,
                        "EXPORT_CLIP_NOT_FOUND",
                        "A selected clip does not belong to this export"
                );
            }
            // A clip counts as complete only with status SUCCEEDED and a size of at least one
            // byte. The null test comes first so the unboxing comparison never sees null.
            if (!"SUCCEEDED".equals(clip.status()) || clip.sizeBytes() == null || clip.sizeBytes() < 1) {
                throw new JobException(HttpStatus.CONFLICT, "EXPORT_CONTENT_NOT_READY",
                        "Every explicitly selected clip must be complete");
            }
            plans.add(new DeliveryBundleWriter.Plan(selection.clipId(), selection.captionRevision(), clip.sizeBytes()));
        }
        // prepare receives the immutable plan list and this callback, and decides when each plan
        // becomes an Item.
        return bundles.prepare(exportId, List.copyOf(plans), plan -> {
            CaptionService.VerifiedDelivery confirmed = captions.readConfirmedForDelivery(
                    exportId, plan.clipId(), plan.captionRevision());
            CaptionModels.Snapshot snapshot = confirmed.snapshot();
            ExportModels.Content media = confirmed.content();
            // Captions whose source hash differs from the delivered video's hash are refused with
            // 409. This way a bundle never pairs captions with a render they were not timed
            // against.
            if (!snapshot.source().clipSha256().equals(media.hash())) {
                throw new JobException(HttpStatus.CONFLICT, "CAPTION_SOURCE_INVALID",
                        "Caption source differs from the completed video");
            }
            List<DeliveryBundleWriter.Sidecar> sidecars = new ArrayList<>();
            // Every item gets all four formats in this fixed order, rendered exactly as a
            // single-file download would be.
            for (String format : List.of("srt", "vtt", "txt", "json")) {
                Attachment file = attachment(snapshot, format);
                sidecars.add(new DeliveryBundleWriter.Sidecar(format, file.contentType(), file.bytes()));
            }
            return new DeliveryBundleWriter.Item(
                    snapshot.clipId(),
                    snapshot.revision(),
                    snapshot.clipTitle(),
                    snapshot.contentHash(),
                    media,
                    List.copyOf(sidecars),
                    source(snapshot.source()));
        });
    }

    /**
     * The srt, vtt and txt renderers get only id, start, end and text, plus the source duration.
     * json serializes the fuller document instead. An unknown format throws in the first switch,
     * so the content-type default is reached only for json.
     */
    private Attachment attachment(CaptionModels.Snapshot snapshot, String format) {
        List<CaptionSerializer.DeliveryCue> cues = snapshot.cues().stream()
                .map(cue -> new CaptionSerializer.DeliveryCue(
                        cue.id(), cue.startMs(), cue.endMs(), cue.text()))
                .toList();
        byte[] bytes = switch (format) {
            case "srt" -> CaptionSerializer.renderSrt(snapshot.source().durationMs(), cues);
            case "vtt" -> CaptionSerializer.renderVtt(snapshot.source().durationMs(), cues);
            case "txt" -> CaptionSerializer.renderTxt(snapshot.source().durationMs(), cues);
            case "json" -> JSON.writeValueAsBytes(deliveryDocument(snapshot));
            default -> throw new IllegalArgumentException("Unsupported caption format");
        };
        String contentType = switch (format) {
            case "srt" -> "application/x-subrip; charset=UTF-8";
            case "vtt" -> "text/vtt; charset=UTF-8";
            case "txt" -> "text/plain; charset=UTF-8";
            default -> "application/json";
        };
        // For example, clip a1 at revision 3 as vtt is named clip-a1-r3.vtt. The last field is
        // CaptionBundleWriter.hash over the rendered bytes.
        return new Attachment("clip-" + snapshot.clipId() + "-r" + snapshot.revision() + "." + format,
                contentType,
                bytes,
                CaptionBundleWriter.hash(bytes));
    }

    private Map<String, Object> deliveryDocument(CaptionModels.Snapshot snapshot) {
        // TreeMap keeps the keys sorted, so the object is written in the same key order every
        // time.
        Map<String, Object> value = new TreeMap<>();
        value.put("schema_version", "1.0");
        value.put("data_kind", "confirmed_clip_captions");
        value.put("export_id", snapshot.exportId());
        value.put("clip_id", snapshot.clipId());
        value.put("clip_title", snapshot.clipTitle());
        value.put("revision", snapshot.revision());
        value.put("status", "CONFIRMED");
        value.put("review_content_hash", snapshot.contentHash());
        value.put("source", source(snapshot.source()));
        // Unlike the text formats, each cue here keeps its source utterance ID and part index.
        // These link it back to the transcript sentence and edit interval it came from.
        value.put("cues", snapshot.cues().stream().map(cue -> {
            Map<String, Object> item = new TreeMap<>();
            item.put("id", cue.id());
            item.put("start_ms", cue.startMs());
            item.put("end_ms", cue.endMs());
            item.put("text", cue.text());
            item.put("source_utterance_id", cue.sourceUtteranceId());
            item.put("part_index", cue.partIndex());
            return item;
        }).toList());
        return value;
    }

    /**
     * Both the JSON document and each bundle item use this, so they describe the source with the
     * same fields.
     */
    private Map<String, Object> source(CaptionModels.Source source) {
        Map<String, Object> value = new TreeMap<>();
        value.put("snapshot_hash", source.snapshotHash());
        value.put("clip_sha256", source.clipSha256());
        value.put("transcript_hash", source.transcriptHash());
        value.put("duration_ms", source.durationMs());
        value.put("media_duration_ms", source.mediaDurationMs());
        value.put("timing_basis", source.timingBasis());
        value.put("parts", source.parts());
        return value;
    }

    /**
     * This returns rather than throws, so callers write throw invalidSelection() and the branch
     * visibly ends.
     */
    static JobException invalidSelection() {
        return new JobException(
                HttpStatus.BAD_REQUEST,
                "INVALID_CAPTION_PACKAGE",
                "Select 1..100 unique completed clips with explicit confirmed caption revisions"
        );
    }

    public record Selection(String clipId, long captionRevision) {
    }

    public record Attachment(String filename, String contentType, byte[] bytes, String hash) {
    }
}
