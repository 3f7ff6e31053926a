/*
 * Rebuilds and checks the OCR screen-text source of one analysis job before an agent may search
 * it. prepare reads the job and its SEGMENT and TIMELINE stage rows and verifies both stage
 * manifests. It cross-checks their analysis results, validates the OCR state, frame, observation
 * and provenance files through validateEvidence, and re-reads each frame image against its digest.
 * The result is a Prepared context plus per-frame rows, tagged with an identity taken from the
 * database rows. prepare compares that identity again at its end, and assertCurrent and verify
 * repeat the check later, so a change to the job or its stages surfaces as
 * AGENT_SCREEN_SOURCE_INVALID, while an absent or unfinished source raises
 * AGENT_SCREEN_SOURCE_UNAVAILABLE.
 */
package io.sylero.agent;

import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentScreenSource {
    /**
     * Size-cap unit: the JSON artifacts read through read are capped at one MIB, and frame images
     * at four.
     */
    private static final int MIB = 1024 * 1024;
    private AgentScreenSource() {}
    /**
     * Expected file name, under the segment attempt prefix, for each artifact kind with a fixed
     * location; the numbered frame images are not listed here and are checked by their own rule in
     * prepare.
     */
    private static final Map<String, String> FIXED = Map.of("analysis_result","analysis-result.json","ocr_state","ocr/ocr-state.json","ocr_frames","ocr/frames.json","ocr_observations","ocr/observations.json","ocr_cache_provenance","ocr/cache-provenance.json","text_execution_trace","text-execution-trace.json");
    /**
     * The job row, the single SEGMENT and TIMELINE stage rows, and identity, the canonical JSON of
     * the job row together with every matched stage row.
     */
    private record Metadata(Map<String,Object> job, Map<String,Object> segment, Map<String,Object> timeline, String identity) {}
    /**
     * context is the full description handed to callers; rows is the per-frame evidence from
     * validateEvidence; metadataIdentity is the database snapshot the context was built from.
     */
    public record Prepared(JsonNode context, JsonNode rows, String metadataIdentity) {
        /**
         * Returns a copy, so callers cannot change the screen_source node held inside context.
         */
        public JsonNode publicSource() { return context.path("screen_source").deepCopy(); }
        public void assertCurrent(JdbcTemplate jdbc) {
            // Recomputes the identity from the job id stored in context; metadata itself throws if
            // the job or stages no longer qualify, and a differing identity throws invalid.
            if (!metadataIdentity.equals(AgentScreenSource.metadata(jdbc, context.path("segment").path("job_id").asText()).identity())) throw invalid();
        }
    }
    public static Prepared prepare(JdbcTemplate jdbc, ArtifactVerifier artifacts, String jobId) {
        // Snapshot taken before any artifact is read; its identity is compared again at the end,
        // so a job or stage update during the reads is caught.
        Metadata before = metadata(jdbc, jobId);
        // Failures are mapped to JobException: the two screen-source codes pass through unchanged,
        // and any other JobException or runtime error becomes invalid.
        try {
            Map<String,Object> job=before.job(); String hash=String.valueOf(job.get("source_hash"));
            // The identity ties the manifest to this job, video, generation, stage, attempt, run
            // token and source hash, so a manifest from another stage or attempt fails
            // verification.
            var segmentIdentity=identity(before.segment(),job); var manifest=artifacts.verifyManifest(String.valueOf(before.segment().get("manifest_key")),String.valueOf(before.segment().get("manifest_hash")),segmentIdentity);
            Map<String,ArtifactVerifier.VerifiedArtifact> refs=new LinkedHashMap<>(); manifest.artifacts().forEach(a->refs.put(a.kind(),a));
            // No OCR artifacts at all means the job has no OCR source (unavailable); one to three
            // of them means a partial set (invalid).
            long present=List.of("ocr_state","ocr_frames","ocr_observations","ocr_cache_provenance").stream().filter(refs::containsKey).count(); if(present==0) throw unavailable(); if(present!=4) throw invalid();
            var timelineIdentity=identity(before.timeline(),job); var timelineManifest=artifacts.verifyManifest(String.valueOf(before.timeline().get("manifest_key")),String.valueOf(before.timeline().get("manifest_hash")),timelineIdentity);
            // The timeline stage must publish its own analysis_result; the segment's copy is
            // looked up by kind in refs.
            var analysis=timelineManifest.artifacts().stream().filter(a->a.kind().equals("analysis_result")).findFirst().orElseThrow(AgentScreenSource::invalid);
            JsonNode segment=artifacts.readJsonArtifact(refs.get("analysis_result"),segmentIdentity); JsonNode timeline=artifacts.readJsonArtifact(analysis,timelineIdentity);
            // Both copies of the analysis must be JSON-equal, be in topics mode and name this job,
            // its video and its current generation, so neither stage can carry a stale or foreign
            // result.
            if(!segment.equals(timeline) || !"topics".equals(timeline.path("analysis_mode").asText()) || !jobId.equals(timeline.path("job_id").asText()) || !job.get("video_id").equals(timeline.path("video_id").asText()) || AgentAnswerValidator.number(timeline,"analysis_generation")!=((Number)job.get("generation")).longValue()) throw invalid();
            long duration=AgentScreenSearch.safe(timeline,"duration_ms"); JsonNode config=AgentAnswerValidator.JSON.readTree(String.valueOf(job.get("config_json")));
            // Type checks come before the defaults: a present ocr_sampling must be a string and a
            // present ocr_max_frames an integer that fits an int; absent keys fall back below.
            if(config.has("ocr_sampling")&&!config.path("ocr_sampling").isString()||config.has("ocr_max_frames")&&(!config.path("ocr_max_frames").isIntegralNumber()||!config.path("ocr_max_frames").canConvertToInt())) throw invalid();
            // Defaults are prefix sampling and 16 frames; any other policy, or a maximum outside 1
            // to 120, is rejected.
            String sampling=config.has("ocr_sampling")?config.path("ocr_sampling").asText():"prefix"; int maximum=config.has("ocr_max_frames")?config.path("ocr_max_frames").intValue():16; if(!Set.of("prefix","uniform").contains(sampling)||maximum<1||maximum>120) throw invalid();
            // Each of the four OCR files is size-capped and digest-checked by read before parsing;
            // validateEvidence then returns one row per frame, in frame order.
            JsonNode state=read(artifacts,refs.get("ocr_state"),segmentIdentity),frames=read(artifacts,refs.get("ocr_frames"),segmentIdentity),observations=read(artifacts,refs.get("ocr_observations"),segmentIdentity),provenance=read(artifacts,refs.get("ocr_cache_provenance"),segmentIdentity); JsonNode rows=validateEvidence(state,frames,observations,provenance,hash,duration,sampling,maximum);
            // every OCR frame must be a manifest-listed JPEG (SOI/EOI markers) whose bytes match its recorded digest
            ArrayNode resultFrames=AgentAnswerValidator.JSON.createArrayNode(); for(int i=0;i<rows.size();i++){var frame=frames.get(i);var row=rows.get(i);String kind=String.format(Locale.ROOT,"ocr_frame_%06d",i+1);var ref=refs.get(kind);if(ref==null||!ref.key().equals(segmentIdentity.attemptPrefix()+"ocr/"+frame.path("object_key").asText())||!ref.sha256().equals(row.path("ocr_sha256").asText())||ref.sizeBytes()<4||ref.sizeBytes()>4*MIB) throw invalid();byte[] image=artifacts.readReplayFile(ref.key(),segmentIdentity.attemptPrefix(),4*MIB);if(!digest(image).equals(ref.sha256())||(image[0]&255)!=255||(image[1]&255)!=216||(image[image.length-2]&255)!=255||(image[image.length-1]&255)!=217)throw invalid();resultFrames.addObject().put("frame_id",row.path("ocr_frame_id").asText()).put("timestamp_ms",row.path("ocr_timestamp_ms").longValue()).put("object_key",ref.key());}
            // The timeline's frames must equal the frame_id, timestamp_ms and object_key list
            // built above, and the manifest may hold only analysis_result, the four OCR files, one
            // image per row and an optional text_execution_trace; three rows without a trace, for
            // example, need exactly eight artifacts.
            if(!AgentScreenSearch.same(timeline.path("frames"),resultFrames)||refs.size()!=5+rows.size()+(refs.containsKey("text_execution_trace")?1:0))throw invalid();
            // Every fixed-name artifact must sit at its expected path under the segment attempt
            // prefix.
            for(var ref:refs.values()){String fixed=FIXED.get(ref.kind()); if(fixed!=null&&!ref.key().equals(segmentIdentity.attemptPrefix()+fixed))throw invalid();}
            // Public summary of the source: the segment manifest hash, the frames and observations
            // digests, the sampling settings, the frame count and text_frame_count, the number of
            // rows whose observed_text AgentScreenSearch.hasText accepts.
            ObjectNode screenSource=AgentAnswerValidator.JSON.createObjectNode().put("segment_stage_id",segmentIdentity.stageId()).put("segment_manifest_hash",String.valueOf(before.segment().get("manifest_hash"))).put("frames_hash",refs.get("ocr_frames").sha256()).put("observations_hash",refs.get("ocr_observations").sha256()).put("index_version","screen-text-literal-v1").put("duration_ms",duration).put("sampling_policy",sampling).put("interval_ms",45000).put("frame_count",rows.size()).put("text_frame_count",(int)StreamSupport.stream(rows.spliterator(),false).filter(r->AgentScreenSearch.hasText(r.path("observed_text").asText())).count()).put("coverage_truncated",state.path("coverage_truncated").booleanValue());
            // index_hash is computed over rows, the source hash and the summary before index_hash
            // itself is added. The context then records the segment stage identity, the timeline
            // analysis key and digest, and the OCR config, and the final metadata read rejects
            // everything if the job or stages changed while artifacts were read.
            screenSource.put("index_hash",AgentScreenSearch.indexHash(rows,hash,screenSource)); ObjectNode context=AgentAnswerValidator.JSON.createObjectNode().put("schema_version",1); context.putObject("segment").put("job_id",jobId).put("video_id",segmentIdentity.videoId()).put("analysis_generation",segmentIdentity.generation()).put("stage_id",segmentIdentity.stageId()).put("stage_type","SEGMENT").put("attempt",segmentIdentity.attempt()).put("run_token",segmentIdentity.runToken()).put("input_sha256",hash).put("manifest_key",String.valueOf(before.segment().get("manifest_key"))).put("manifest_hash",String.valueOf(before.segment().get("manifest_hash")));context.putObject("analysis").put("key",analysis.key()).put("sha256",analysis.sha256());context.putObject("ocr_config").put("sampling_policy",sampling).put("max_frames",maximum).put("interval_ms",45000);context.set("screen_source",screenSource);if(!before.identity().equals(metadata(jdbc,jobId).identity()))throw invalid();return new Prepared(context,rows,before.identity());
        } catch(JobException exception){if(Set.of("AGENT_SCREEN_SOURCE_INVALID","AGENT_SCREEN_SOURCE_UNAVAILABLE").contains(exception.getCode()))throw exception;throw invalid();}catch(RuntimeException exception){throw invalid();}
    }
    /**
     * Rebuilds the context from current data and accepts the owner only if its stored context
     * equals the fresh one and its analysis_key, analysis_hash, video_id and source_hash columns
     * match the stored values; a mismatch throws invalid, and exceptions from prepare propagate
     * unchanged.
     */
    public static Prepared verify(JdbcTemplate jdbc, ArtifactVerifier artifacts, Map<String,Object> owner) { JsonNode stored=AgentScreenSearch.context(owner); Prepared prepared=prepare(jdbc,artifacts,String.valueOf(owner.get("job_id")));if(AgentScreenSearch.same(stored,prepared.context())&&stored.path("analysis").path("key").asText().equals(owner.get("analysis_key"))&&stored.path("analysis").path("sha256").asText().equals(owner.get("analysis_hash"))&&stored.path("segment").path("video_id").asText().equals(owner.get("video_id"))&&stored.path("segment").path("input_sha256").asText().equals(owner.get("source_hash")))return prepared; throw invalid(); }
    /**
     * The job must match exactly one row, be REVIEW_READY and be configured for topics with the
     * ocr visual provider, else unavailable. Each SEGMENT or TIMELINE analysis stage must have
     * SUCCEEDED (else unavailable) and be owned by this job, with at most one of each type (else
     * invalid); if either type is missing, the result is unavailable. The identity covers every
     * selected column of the job and stage rows.
     */
    private static Metadata metadata(JdbcTemplate jdbc,String id){var jobs=jdbc.queryForList("SELECT j.id,j.video_id,j.generation,j.status,j.config_json,v.content_hash AS source_hash FROM analysis_job j JOIN video_asset v ON v.id=j.video_id WHERE j.id=?",id);if(jobs.size()!=1)throw unavailable();Map<String,Object> job=jobs.getFirst();JsonNode config=AgentAnswerValidator.JSON.readTree(String.valueOf(job.get("config_json")));if(!"REVIEW_READY".equals(job.get("status"))||!"topics".equals(config.path("analysis_mode").asText())||!"ocr".equals(config.path("visual_provider").asText()))throw unavailable();var stages=jdbc.queryForList("SELECT id,job_id,owner_type,owner_id,stage_type,status,attempt,run_token,input_hash,manifest_key,manifest_hash FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type IN ('SEGMENT','TIMELINE') ORDER BY stage_type,id",id);Map<String,Object> segment=null,timeline=null;for(var stage:stages){if(!"SUCCEEDED".equals(stage.get("status")))throw unavailable();if(!id.equals(stage.get("owner_id")))throw invalid();if("SEGMENT".equals(stage.get("stage_type"))){if(segment!=null)throw invalid();segment=stage;}else{if(timeline!=null)throw invalid();timeline=stage;}}if(segment==null||timeline==null)throw unavailable();return new Metadata(job,segment,timeline, AgentScreenSearch.canonical(AgentAnswerValidator.JSON.valueToTree(Map.of("job",job,"stages",stages))));}
    /**
     * Combines the job's id, video, generation and source hash with the stage's id, type, attempt
     * and run token; a null generation or attempt raises a runtime error, which prepare maps to
     * invalid.
     */
    private static ArtifactVerifier.ManifestIdentity identity(Map<String,Object> stage,Map<String,Object> job){return new ArtifactVerifier.ManifestIdentity(String.valueOf(job.get("id")),String.valueOf(job.get("video_id")),((Number)job.get("generation")).intValue(),String.valueOf(stage.get("id")),String.valueOf(stage.get("stage_type")),((Number)stage.get("attempt")).intValue(),String.valueOf(stage.get("run_token")),String.valueOf(job.get("source_hash")));}
    /**
     * Checks the raw bytes first, capped at one MIB and compared with the manifest digest, and
     * only then asks the verifier for the parsed JSON.
     */
    private static JsonNode read(ArtifactVerifier verifier,ArtifactVerifier.VerifiedArtifact ref,ArtifactVerifier.ManifestIdentity identity){if(ref==null||ref.sizeBytes()>MIB)throw invalid();byte[] bytes=verifier.readReplayFile(ref.key(),identity.attemptPrefix(),MIB);if(!digest(bytes).equals(ref.sha256()))throw invalid();return verifier.readJsonArtifact(ref,identity);}
    /**
     * Lowercase hex SHA-256, the form in which manifest sha256 values are compared; the checked
     * exception is wrapped because every Java platform provides SHA-256.
     */
    private static String digest(byte[] bytes){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));}catch(Exception e){throw new IllegalStateException(e);}}
    // the source time base check requires the frame's PTS to land within one millisecond of its reported timestamp
    public static JsonNode validateEvidence(JsonNode state,JsonNode frames,JsonNode observations,JsonNode provenance,String hash,long duration,String sampling,int maximum){if(duration<=0||duration>AgentVisualEvidence.SAFE_INTEGER||!Set.of("prefix","uniform").contains(sampling)||maximum<1||maximum>120)throw invalid();AgentAnswerValidator.fields(state,Set.of("input","frames","observations","coverage_truncated"));ObjectNode expected=AgentAnswerValidator.JSON.createObjectNode().put("source_sha256",hash).put("duration_ms",duration).put("interval_ms",45000).put("max_frames",maximum).put("model_id",AgentAnswerValidator.text(state.path("input"),"model_id",128));if(sampling.equals("uniform"))expected.put("sampling_policy","uniform");long count=Math.min(maximum,(duration+44_999)/45_000);if(sampling.equals("uniform"))count=Math.min(count,duration);boolean truncated=sampling.equals("prefix")&&(duration+44_999)/45_000>maximum;if(duration<=0||count<1||count>120||!AgentScreenSearch.same(state.path("input"),expected)||!AgentScreenSearch.same(state.path("frames"),frames)||!AgentScreenSearch.same(state.path("observations"),observations)||!frames.isArray()||frames.size()!=count||!observations.isArray()||observations.size()!=count||!state.path("coverage_truncated").isBoolean()||state.path("coverage_truncated").booleanValue()!=truncated)throw invalid();HashSet<String> provenanceFields=new HashSet<>(Set.of("schema_version","cache_key","cache_hit","binding_sha256","bundle_manifest_sha256","frame_count","coverage_truncated","observer_id"));if(sampling.equals("uniform"))provenanceFields.add("sampling_policy");AgentAnswerValidator.fields(provenance,provenanceFields);if(AgentAnswerValidator.number(provenance,"schema_version")!=1||!provenance.path("cache_hit").isBoolean()||AgentAnswerValidator.number(provenance,"frame_count")!=count||!provenance.path("coverage_truncated").isBoolean()||provenance.path("coverage_truncated").booleanValue()!=truncated||!provenance.path("observer_id").equals(expected.path("model_id"))||sampling.equals("uniform")&&!"uniform".equals(provenance.path("sampling_policy").asText()))throw invalid();for(String field:List.of("cache_key","binding_sha256","bundle_manifest_sha256"))if(!provenance.path(field).isString()||!provenance.path(field).asText().matches("[a-f0-9]{64}"))throw invalid();if(!provenance.path("cache_key").equals(provenance.path("binding_sha256")))throw invalid();ArrayNode rows=AgentAnswerValidator.JSON.createArrayNode();for(int i=0;i<count;i++){JsonNode f=frames.get(i),o=observations.get(i);AgentAnswerValidator.fields(f,Set.of("frame_id","requested_timestamp_ms","timestamp_ms","source_pts","source_time_base","object_key","sha256"));AgentAnswerValidator.fields(o,Set.of("frame_id","timestamp_ms","object_key","presented_category","observed_text","visibility"));String id=String.format(Locale.ROOT,"ocr_%06d",i+1),key="frames/"+id+".jpg";long requested=sampling.equals("prefix")?i*45_000L:count==1?0:(2*i+1)*duration/(2*count),actual=AgentScreenSearch.safe(f,"timestamp_ms"),pts=AgentScreenSearch.safe(f,"source_pts");if(!id.equals(f.path("frame_id").asText())||!id.equals(o.path("frame_id").asText())||!key.equals(f.path("object_key").asText())||!key.equals(o.path("object_key").asText())||AgentScreenSearch.safe(f,"requested_timestamp_ms")!=requested||actual>=duration||actual+1<requested||AgentAnswerValidator.number(o,"timestamp_ms")!=actual||!o.path("presented_category").isNull()||!Set.of("clear","not_visible").contains(o.path("visibility").asText())||!o.path("observed_text").isString())throw invalid();String body=o.path("observed_text").asText();if(body.codePointCount(0,body.length())>2000||!AgentScreenSearch.unicode(body)||o.path("visibility").asText().equals("not_visible")&&!body.isEmpty()||!f.path("sha256").isString()||!f.path("sha256").asText().matches("[a-f0-9]{64}")||!f.path("source_time_base").asText().matches("[1-9][0-9]{0,9}/[1-9][0-9]{0,9}"))throw invalid();String[] tb=f.path("source_time_base").asText().split("/");BigInteger num=new BigInteger(tb[0]),den=new BigInteger(tb[1]),ms=BigInteger.valueOf(pts).multiply(num).multiply(BigInteger.valueOf(1000));if(ms.compareTo(BigInteger.valueOf(duration).multiply(den))>=0||BigInteger.valueOf(actual).multiply(den).subtract(ms).abs().compareTo(den)>0)throw invalid();rows.addObject().put("ocr_frame_id",id).put("requested_ms",requested).put("ocr_timestamp_ms",actual).put("source_pts",pts).put("source_time_base",f.path("source_time_base").asText()).put("observed_text",body).put("ocr_sha256",f.path("sha256").asText());}return rows;}
    /**
     * Raised when the job has no qualifying published OCR source; it maps to HTTP 409, as invalid
     * does.
     */
    public static JobException unavailable(){return new JobException(HttpStatus.CONFLICT,"AGENT_SCREEN_SOURCE_UNAVAILABLE","A published same-job OCR source is required");}
    /**
     * Raised for any inconsistency between rows, manifests and artifacts, and for any unexpected
     * failure in prepare.
     */
    public static JobException invalid(){return new JobException(HttpStatus.CONFLICT,"AGENT_SCREEN_SOURCE_INVALID","Published screen evidence changed or is invalid");}
}
