/*
 * Read-only endpoints that tell clients which worker features the API supports and which worker
 * protocol number each one expects. All except local-whisper return fixed maps. Local-whisper also
 * reports live worker availability and is sent with no-store.
 */
package io.sylero.jobs;

import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController class JobCapabilityController {
    private final WorkerCapacityService workers;
    JobCapabilityController(WorkerCapacityService workers) { this.workers = workers; }
    @GetMapping("/api/job-capabilities/local-whisper") ResponseEntity<Map<String, Object>> localWhisper() {
        // worker_available is true whenever WorkerCapacityService reports a protocol above zero.
        // No-store keeps clients from caching that live answer.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(Map.of(
                "local_whisper_supported", true,
                "worker_protocol", LocalWhisperAsr.PROTOCOL,
                "worker_available", workers.availableLocalWhisperProtocol() > 0));
    }
    @GetMapping("/api/job-capabilities/local-whisper-checkpoint")
    Map<String, Object> localWhisperCheckpoint() { return Map.of("local_whisper_checkpoint_supported", true,
            "worker_protocol", LocalWhisperAsr.CHECKPOINT_PROTOCOL); }
    @GetMapping("/api/job-capabilities/chunked-asr")
    Map<String, Object> chunkedAsr() {
        return Map.of("chunked_asr_supported", true, "worker_protocol", ChunkedAsr.PROTOCOL);
    }
    @GetMapping("/api/job-capabilities/srt-transcript")
    Map<String, Object> subtitleTranscript() {
        return Map.of("srt_transcript_supported", true, "worker_protocol", UploadedSubtitles.PROTOCOL);
    }
    @GetMapping("/api/job-capabilities/silent-srt-transcript")
    Map<String, Object> silentSubtitleTranscript() {
        return Map.of("silent_srt_transcript_supported", true,
                "worker_protocol", UploadedSubtitles.SILENT_MEDIA_PROTOCOL);
    }
}
