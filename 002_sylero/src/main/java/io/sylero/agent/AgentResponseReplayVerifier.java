/*
 * Rebuilds the first agent answer of a finished turn from stored artifacts, so it can be replayed
 * without sending a new provider request. checked works through the turn's artifacts in a fixed
 * order: frozen sources, the ledger's run token, config files, the execution trace, retry
 * policies, the speech observation, an optional focus frame, provider responses and window files.
 * Each check fails with a CONFLICT JobException carrying a reason code. A shared Reader records
 * every replay file it loads. Those records, with the ordered calls, form a sorted descriptor
 * whose hash identifies the replay; proof later builds a record of it that needs no provider
 * request.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentResponseReplayVerifier {
    /**
     * Pairs the replay descriptor with the rebuilt answer; hash is the SHA of the descriptor's
     * canonical JSON, so equal descriptors always give equal hashes.
     */
    public record Prepared(JsonNode descriptor, JsonNode answer) {
        public String hash(){return ClipRequestService.sha(ClipRequestService.canonicalJson(descriptor));}
    }
    /**
     * MAX_TOTAL is 64 MiB (64 << 20 = 67,108,864 bytes), the cap on the summed size of all files
     * one Reader loads.
     */
    private final ArtifactVerifier artifacts; private static final int MAX_FILE=16_777_216, MAX_TOTAL=64<<20;
    /**
     * Parser for stored artifacts that rejects duplicate object keys and any content after the
     * first JSON value, so a file cannot be read two ways.
     */
    private static final JsonMapper STRICT=JsonMapper.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION).enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).build();
    /**
     * Ledger columns copied into each descriptor call; window_index and repair_attempt are always
     * overwritten from the state file rather than taken from the ledger.
     */
    private static final Set<String> CALL_FIELDS=Set.of("request_id","operation_key","input_hash","model_id","kind","status","origin_attempt","dispatch_attempt","response_key","response_hash","window_index","repair_attempt");
    public AgentResponseReplayVerifier(ArtifactVerifier artifacts){this.artifacts=artifacts;}
    /**
     * Per-preparation accumulator: it caps a run at 24 files and MAX_TOTAL bytes, rejects a second
     * read of the same key, and keeps kind, key, SHA-256 and length for each file for the
     * descriptor.
     */
    private final class Reader {
        final List<Map<String,Object>> files=new ArrayList<>(); final Set<String> keys=new HashSet<>(); int total;
        /**
         * The key is added to the set before the read, so a failed read still reserves it; the
         * size check runs after the bytes are counted, so the file that crosses the limit fails
         * the call.
         */
        byte[] bytes(String kind,String key,String prefix,int max){ if(files.size()>=24||!keys.add(key))throw unavailable("CACHE_UNAVAILABLE"); byte[] value=artifacts.readReplayFile(key,prefix,max); total+=value.length; if(total>MAX_TOTAL)throw unavailable("CACHE_UNAVAILABLE"); files.add(Map.of("kind",kind,"key",key,"sha256",digest(value),"bytes",value.length)); return value; }
        /**
         * A JobException from the read passes through unchanged; any parse failure becomes
         * CACHE_UNAVAILABLE.
         */
        JsonNode json(String kind,String key,String prefix,int max){try{return STRICT.readTree(bytes(kind,key,prefix,max));}catch(JobException e){throw e;}catch(RuntimeException e){throw unavailable("CACHE_UNAVAILABLE");}}
    }
    /**
     * Public entry point; any failure that is not already a replay-unavailable error is collapsed
     * into CACHE_UNAVAILABLE, so callers only ever see that one error code.
     */
    public Prepared prepare(Map<String,Object> owner,Map<String,Object> stage,List<Map<String,Object>> ledger){
        try{return checked(owner,stage,ledger);}catch(JobException e){if(e.getCode().equals("AGENT_RESPONSE_REPLAY_UNAVAILABLE"))throw e;throw unavailable("CACHE_UNAVAILABLE");}catch(RuntimeException e){throw unavailable("CACHE_UNAVAILABLE");}
    }
    private Prepared checked(Map<String,Object> owner,Map<String,Object> stage,List<Map<String,Object>> ledger){
        // Frozen copy of the source the turn was answered from; later steps compare artifacts
        // against it.
        JsonNode frozenSource=AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json")));
        // Transcript and analysis are read straight from the verifier, not through the Reader, so
        // they do not appear in the descriptor's file list. Each must match its stored hash. The
        // transcript root, and the analysis "utterances", must equal the frozen utterances. The
        // analysis "segments" must also equal the frozen "topics".
        for(String kind:List.of("transcript","analysis")){String prefix="jobs/"+owner.get("job_id")+"/"; byte[] bytes=artifacts.readReplayFile(String.valueOf(owner.get(kind+"_key")),prefix,8<<20); if(!digest(bytes).equals(owner.get(kind+"_hash")))throw unavailable("SOURCE_UNAVAILABLE"); JsonNode root=STRICT.readTree(bytes); if(!ClipRequestService.canonicalJson(kind.equals("transcript")?root:root.path("utterances")).equals(ClipRequestService.canonicalJson(frozenSource.path("utterances")))||(kind.equals("analysis")&&!ClipRequestService.canonicalJson(root.path("segments")).equals(ClipRequestService.canonicalJson(frozenSource.path("topics")))))throw unavailable("SOURCE_UNAVAILABLE");}
        // Only a first answer with one or two ledger calls is supported.
        if(ledger.isEmpty()||ledger.size()>2)throw unavailable("FIRST_ANSWER_UNSUPPORTED");
        String job=String.valueOf(owner.get("job_id")),stageId=String.valueOf(stage.get("id")),stagePrefix="jobs/"+job+"/stages/"+stageId+"/";
        // The first ledger response key fixes the run token, for example
        // jobs/J/stages/S/attempts/1/<36-char id>/provider-responses/<64 hex>.json. A malformed id
        // throws from UUID.fromString and surfaces as CACHE_UNAVAILABLE. Every later path is built
        // under this token's prefix.
        Matcher m=Pattern.compile(Pattern.quote(stagePrefix)+"attempts/1/([a-f0-9-]{36})/provider-responses/[a-f0-9]{64}\\.json").matcher(String.valueOf(ledger.getFirst().get("response_key"))); if(!m.matches())throw unavailable("CALLS_NOT_REPLAYABLE"); String token=UUID.fromString(m.group(1)).toString(), prefix=stagePrefix+"attempts/1/"+token+"/", dir=prefix+"agent-evidence-speech/"; Reader r=new Reader();
        // state.json supplies the config hash. The request plans and the speech observation must
        // carry the same hash, and the speech observation must be READY.
        JsonNode state=r.json("state",dir+"state.json",prefix,4<<20),plans=r.json("request_plans",dir+"request-plans.json",prefix,1<<20),speech=r.json("speech_observation",dir+"speech-observation.json",prefix,1<<20); String hash=hash(state,"config_hash"); if(!hash.equals(plans.path("config_hash").asText())||!hash.equals(speech.path("config_hash").asText())||!"READY".equals(speech.path("status").asText()))throw unavailable("CONFIG_MISMATCH");
        // State calls and plan requests must each have exactly as many entries as the ledger. The
        // trace must belong to this job and stage.
        JsonNode calls=array(state,"calls",ledger.size(),ledger.size()),requests=array(plans,"requests",ledger.size(),ledger.size()); JsonNode trace=r.json("trace",prefix+"text-execution-trace.json",prefix,1<<20); if(!job.equals(trace.path("job_id").asText())||!stageId.equals(trace.path("stage_id").asText()))throw unavailable("CACHE_UNAVAILABLE");
        // Every trace entry must use the turn's text model on attempt 1, slot 0. REQUESTING
        // entries are collected; every other entry must be SUCCEEDED with a logical hash not seen
        // before.
        List<JsonNode> events=new ArrayList<>(); Set<String> logical=new HashSet<>(); for(JsonNode e:array(trace,"calls",2,8)){ if(!String.valueOf(owner.get("text_model_id")).equals(e.path("model_id").asText())||AgentAnswerValidator.number(e,"attempt_number")!=1||AgentAnswerValidator.number(e,"slot")!=0)throw unavailable("CALLS_NOT_REPLAYABLE"); String h=hash(e,"logical_hash"); if("REQUESTING".equals(e.path("state").asText()))events.add(e); else if(!"SUCCEEDED".equals(e.path("state").asText())||!logical.add(h))throw unavailable("CALLS_NOT_REPLAYABLE"); }
        // With one ledger call, the trace therefore holds exactly one REQUESTING and one SUCCEEDED
        // entry; with two, two of each.
        if(events.size()!=ledger.size()||logical.size()!=ledger.size())throw unavailable("CALLS_NOT_REPLAYABLE");
        String endpoint=null; int requestBudget=0; Set<String> policied=new HashSet<>();
        // Each requested logical hash must be unique and have a SUCCEEDED entry, and must point to
        // a retry policy with exactly one profile. That profile needs an https chat-completions
        // endpoint with a host and no user info, query or fragment, openai style and the turn's
        // model. All policies must share one endpoint and one max_attempts value between 1 and 3.
        for(JsonNode e:events){String h=hash(e,"logical_hash"); if(!policied.add(h)||!logical.contains(h))throw unavailable("CALLS_NOT_REPLAYABLE"); JsonNode policy=r.json("retry_policy",stagePrefix+"text-retry-policies/"+h+".json",stagePrefix,65536).path("policy"), profiles=array(policy,"profiles",1,1), p=profiles.get(0); String endpointValue=AgentAnswerValidator.text(p,"endpoint",2048); URI uri=URI.create(endpointValue); if(!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null||uri.getQuery()!=null||uri.getFragment()!=null||!uri.getPath().endsWith("/chat/completions")||!p.path("api_style").asText().equals("openai")||!p.path("model").asText().equals(owner.get("text_model_id")))throw unavailable("CONFIG_MISMATCH"); int max=(int)AgentAnswerValidator.number(policy,"max_attempts"); if(max<1||max>3||(endpoint!=null&&(!endpoint.equals(endpointValue)||requestBudget!=max)))throw unavailable("CONFIG_MISMATCH"); endpoint=endpointValue; requestBudget=max; }
        // The stored prepared_sha256 is checked against the Python-style JSON form of "prepared",
        // not the compact canonical form.
        JsonNode prepared=speech.path("prepared"); if(!prepared.isObject()||!digest(pythonJson(prepared).getBytes(StandardCharsets.UTF_8)).equals(speech.path("prepared_sha256").asText()))throw unavailable("CACHE_UNAVAILABLE");
        // Up to four observed utterances must pair by position with the returned ids. Each must
        // equal the frozen utterance with that id; if an id occurs twice in the source, the last
        // match is the one compared.
        JsonNode preObs=array(prepared.path("observation"),"utterances",0,4),ids=array(prepared.path("receipt"),"returned_utterance_ids",0,4); if(preObs.size()!=ids.size())throw unavailable("CACHE_UNAVAILABLE"); for(int i=0;i<preObs.size();i++){JsonNode row=preObs.get(i),old=null;for(JsonNode e:frozenSource.path("utterances"))if(ids.get(i).asText().equals(e.path("utterance_id").asText()))old=e;if(old==null||!ClipRequestService.canonicalJson(old).equals(ClipRequestService.canonicalJson(row)))throw unavailable("SOURCE_UNAVAILABLE");}
        // With a focus timestamp, the focus observation must match the config hash and timestamp
        // exactly. Its JPEG must match the recorded digest and length. The frame cache file is
        // read so its key and digest enter the file list. The focus lookup becomes tool step 1.
        ArrayNode frames=AgentAnswerValidator.JSON.createArrayNode(), first=AgentAnswerValidator.JSON.createArrayNode(); byte[] firstJpeg=null; Long focus=AgentFocus.value(owner); if(focus!=null){ JsonNode focusObservation=r.json("focus_observation",dir+"focus-observation.json",prefix,1<<20); if(!hash.equals(focusObservation.path("config_hash").asText())||!"READY".equals(focusObservation.path("status").asText())||AgentAnswerValidator.number(focusObservation,"focus_timestamp_ms")!=focus)throw unavailable("CONFIG_MISMATCH"); JsonNode frame=focusObservation.path("frame"); frames.add(frame.deepCopy()); byte[] jpeg=r.bytes("frame",prefix+"visual-frames/"+AgentAnswerValidator.text(frame,"frame_id",5)+".jpg",prefix,1<<20); firstJpeg=jpeg; if(!digest(jpeg).equals(frame.path("sha256").asText())||jpeg.length!=AgentAnswerValidator.number(frame,"bytes"))throw unavailable("CACHE_UNAVAILABLE"); r.json("frame_cache",prefix+"visual-frame-cache.json",prefix,1<<20); ObjectNode tool=first.addObject().put("step",1).put("tool_name","inspect_frames").put("origin","USER_FOCUS"); tool.putObject("arguments").putArray("timestamps_ms").add(focus); tool.putArray("result_utterance_ids"); tool.putArray("result_frame_ids").add(frame.path("frame_id").asText());}
        // The evidence-policy step is 1 without focus and 2 after a focus step. Its tool is
        // read_context for the FOCUS_CONTEXT strategy and search_transcript for every other
        // strategy.
        JsonNode receipt=prepared.path("receipt"); ObjectNode policy=first.addObject().put("step",focus==null?1:2).put("origin","EVIDENCE_POLICY").put("tool_name","FOCUS_CONTEXT".equals(receipt.path("strategy").asText())?"read_context":"search_transcript"); policy.set("arguments",prepared.path("arguments").deepCopy()); policy.set("result_utterance_ids",receipt.path("returned_utterance_ids").deepCopy()); policy.putArray("result_frame_ids");
        // Every ledger call must be a succeeded TEXT call of this turn, stage, job and model, with
        // origin and dispatch attempt 1. Both of its token hashes must equal the SHA of the run
        // token, and its operation key and request id must derive from its input hash. Its wrapped
        // response must be HTTP 200 with a JSON object body. Calls are indexed by canonical body,
        // and two calls with the same body are rejected.
        Map<String,JsonNode> sourceWrapperByBody=new HashMap<>(); Map<String,Map<String,Object>> callsByBody=new HashMap<>(); for(Map<String,Object> c:ledger){ if(!"SUCCEEDED".equals(c.get("status"))||!"TEXT".equals(c.get("kind"))||!String.valueOf(owner.get("id")).equals(c.get("owner_id"))||!"AGENT_TURN".equals(c.get("owner_type"))||!stageId.equals(c.get("stage_id"))||!job.equals(c.get("job_id"))||!owner.get("text_model_id").equals(c.get("model_id"))||((Number)c.get("origin_attempt")).intValue()!=1||!(c.get("dispatch_attempt") instanceof Number d)||(d.intValue()!=1||!ClipRequestService.sha(token).equals(c.get("origin_token_hash"))||!ClipRequestService.sha(token).equals(c.get("dispatch_token_hash"))))throw unavailable("CALLS_NOT_REPLAYABLE"); if(!("text-"+c.get("input_hash")).equals(c.get("operation_key"))||!ClipRequestService.sha(stageId+":"+c.get("operation_key")).equals(c.get("request_id")))throw unavailable("CALLS_NOT_REPLAYABLE"); String key=String.valueOf(c.get("response_key")); if(!key.startsWith(prefix+"provider-responses/"))throw unavailable("CALLS_NOT_REPLAYABLE"); byte[] bytes=r.bytes("provider_response",key,prefix,MAX_FILE); if(!digest(bytes).equals(c.get("response_hash")))throw unavailable("CACHE_UNAVAILABLE"); JsonNode wrapper=STRICT.readTree(bytes); if(AgentAnswerValidator.number(wrapper,"http_status")!=200||!wrapper.path("body_is_json").isBoolean()||!wrapper.path("body_is_json").booleanValue()||!wrapper.path("body").isObject()) throw unavailable("CALLS_NOT_REPLAYABLE"); String body=ClipRequestService.canonicalJson(wrapper.path("body")); if(sourceWrapperByBody.put(body,wrapper)!=null)throw unavailable("CALLS_NOT_REPLAYABLE"); callsByBody.put(body,c);} Set<String> matchedBodies=new HashSet<>();
        // firstContent, firstPlan and firstCall come from attempt 0 only; the attempts set stops a
        // repeated attempt number.
        List<Map<String,Object>> ordered=new ArrayList<>(); JsonNode firstContent=null, firstPlan=null; Map<String,Object> firstCall=null; Set<Integer> attempts=new HashSet<>();
        // Each state call is attempt 0 or 1 and names window-0000-attempt-N.json. That window's
        // canonical JSON must equal exactly one ledger body, and a plan with the same window and
        // attempt must exist. The descriptor copy takes ledger fields but sets repair_attempt to
        // the state attempt. Attempt 0's message content is parsed strictly as the answer JSON.
        for(JsonNode c:calls){int attempt=(int)AgentAnswerValidator.number(c,"attempt"); if(AgentAnswerValidator.number(c,"window_index")!=0||attempt<0||attempt>1||!attempts.add(attempt)||!"received".equals(c.path("status").asText())||c.path("provider_failed").asBoolean(true)||AgentAnswerValidator.number(c,"http_status")!=200)throw unavailable("CALLS_NOT_REPLAYABLE"); String name="window-0000-attempt-"+attempt+".json"; if(!name.equals(c.path("response_file").asText()))throw unavailable("CACHE_UNAVAILABLE"); byte[] bytes=r.bytes("window",dir+name,prefix,8<<20); if(!digest(bytes).equals(c.path("response_sha256").asText()))throw unavailable("CACHE_UNAVAILABLE"); JsonNode window=STRICT.readTree(bytes); String body=ClipRequestService.canonicalJson(window); Map<String,Object> source=callsByBody.get(body); if(source==null||!matchedBodies.add(body))throw unavailable("CALLS_NOT_REPLAYABLE"); boolean matched=false; for(JsonNode p:requests)if(AgentAnswerValidator.number(p,"window_index")==0&&AgentAnswerValidator.number(p,"attempt")==attempt){hash(p,"payload_sha256");matched=true;if(attempt==0)firstPlan=p;} if(!matched)throw unavailable("CACHE_UNAVAILABLE"); TreeMap<String,Object> copy=new TreeMap<>(); for(String f:CALL_FIELDS)if(!Set.of("window_index","repair_attempt").contains(f))copy.put(f,source.get(f)); copy.put("window_index",0); copy.put("repair_attempt",attempt); ordered.add(copy); if(attempt==0){JsonNode content=window.path("choices").path(0).path("message").path("content");if(!content.isString())throw unavailable("FIRST_ANSWER_UNSUPPORTED");firstContent=STRICT.readTree(content.stringValue());firstCall=source;}}
        // Every ledger body must have been matched by a window. Request binding is checked next,
        // then the answer may carry only type, answer_scope, answer_blocks and an optional
        // suggested_clip_instruction. The answer is rebuilt from the turn, the evidence and that
        // content, then validated. Files are sorted by key and calls by repair_attempt so the same
        // inputs always give the same descriptor.
        if(firstContent==null||!matchedBodies.equals(callsByBody.keySet()))throw unavailable("FIRST_ANSWER_UNSUPPORTED"); AgentReplayRequestBinding.verify(owner,frozenSource,prepared,frames,firstJpeg,firstPlan,firstCall,hash,endpoint,requestBudget); Set<String> allowed=Set.of("type","answer_scope","answer_blocks","suggested_clip_instruction"),actual=new HashSet<>(firstContent.propertyNames());if(!firstContent.isObject()||!"answer".equals(firstContent.path("type").asText())||!allowed.containsAll(actual)||!actual.containsAll(Set.of("type","answer_scope","answer_blocks")))throw unavailable("FIRST_ANSWER_UNSUPPORTED"); ObjectNode answer=AgentAnswerValidator.JSON.createObjectNode().put("schema_version","1.4").put("evidence_mode","structured").put("evidence_policy","speech_lookup_v1").put("turn_id",String.valueOf(owner.get("id"))); for(String f:List.of("session_id","job_id","video_id","source_hash","transcript_hash","question"))answer.put(f,String.valueOf(owner.get(f))); if(focus!=null)answer.put("focus_timestamp_ms",focus); answer.set("speech_lookup",receipt.deepCopy()); answer.set("tool_calls",first); answer.set("visual_evidence",frames); answer.put("answer_scope",firstContent.path("answer_scope").asText()); answer.set("answer_blocks",firstContent.path("answer_blocks").deepCopy()); answer.set("suggested_clip_instruction",firstContent.has("suggested_clip_instruction")?firstContent.path("suggested_clip_instruction").deepCopy():AgentAnswerValidator.JSON.getNodeFactory().nullNode()); answer.putObject("provenance").put("text_model_id",String.valueOf(owner.get("text_model_id"))).put("prompt_version","video-agent-evidence-speech-v1").put("retrieval_mode",policy.path("tool_name").asText().equals("search_transcript")?"bm25":"none"); assemble(answer,AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json"))).path("utterances")); try{AgentAnswerValidator.validate(answer,owner);}catch(RuntimeException e){throw unavailable("FIRST_ANSWER_UNSUPPORTED");} r.files.sort(Comparator.comparing(f->String.valueOf(f.get("key")))); ordered.sort(Comparator.comparingInt(c->((Number)c.get("repair_attempt")).intValue()));
        // A TreeMap keeps descriptor keys sorted, and the recorded request budget is the one
        // shared by the retry policies.
        TreeMap<String,Object> descriptor=new TreeMap<>(); descriptor.put("schema_version",1); descriptor.put("decoder_profile","speech-optional-hint-v1"); descriptor.put("source_turn_id",owner.get("id")); descriptor.put("source_session_id",owner.get("session_id")); descriptor.put("source_stage_id",stageId); descriptor.put("source_attempt",1); descriptor.put("source_run_token",token); descriptor.put("source_request_hash",owner.get("request_hash")); descriptor.put("source_input_hash",stage.get("input_hash")); descriptor.put("source_config_hash",hash); descriptor.put("original_max_text_calls",owner.get("max_text_calls")); descriptor.put("original_max_request_attempts",requestBudget); descriptor.put("endpoint",endpoint); descriptor.put("files",r.files); descriptor.put("calls",ordered); return new Prepared(AgentAnswerValidator.JSON.valueToTree(descriptor),answer);
    }
    /**
     * Builds the replay record from the descriptor's first call, attempt 0 after sorting, and its
     * attempt-0 window file. Only turn_id is taken from the new turn; provider_requests is always
     * 0.
     */
    static JsonNode proof(Map<String,Object> child,JsonNode descriptor){JsonNode call=descriptor.path("calls").get(0),window=null;String suffix="/agent-evidence-speech/window-0000-attempt-0.json";for(JsonNode f:descriptor.path("files"))if("window".equals(f.path("kind").asText())&&f.path("key").asText().endsWith(suffix))window=f;if(window==null)throw unavailable("CACHE_UNAVAILABLE");return AgentAnswerValidator.JSON.valueToTree(Map.ofEntries(Map.entry("schema_version",1),Map.entry("data_kind","cached_agent_answer_replay"),Map.entry("turn_id",child.get("id")),Map.entry("source_turn_id",descriptor.path("source_turn_id").asText()),Map.entry("source_stage_id",descriptor.path("source_stage_id").asText()),Map.entry("source_attempt",1),Map.entry("snapshot_hash",child.get("replay_snapshot_hash")),Map.entry("source_request_id",call.path("request_id").asText()),Map.entry("source_response_hash",call.path("response_hash").asText()),Map.entry("source_window_sha256",window.path("sha256").asText()),Map.entry("decoder_profile","speech-optional-hint-v1"),Map.entry("rebound_fields",List.of("turn_id")),Map.entry("provider_requests",0)));}
    /**
     * Joins the answer blocks into text, each headed by a localized label and its block id, with a
     * caveat line added for SAMPLED_CHANGE and INFERENCE blocks. Citations follow source utterance
     * order. Visual citations go in frame-id order and list every block that cites the frame; two
     * blocks citing one frame yield a single entry.
     */
    private static void assemble(ObjectNode answer,JsonNode utterances){Map<String,String> labels=Map.of("SPEECH","原句依据","FRAME","画面观察","SAMPLED_CHANGE","前后采样","INFERENCE","推断","GENERAL","通用解释","INSUFFICIENT","证据不足");List<String> sections=new ArrayList<>();Set<String> utteranceIds=new HashSet<>();TreeMap<String,List<String>> frameLinks=new TreeMap<>();for(JsonNode b:answer.path("answer_blocks")){String kind=b.path("kind").asText(),id=b.path("block_id").asText(),text="【"+labels.get(kind)+" "+id+"】\n"+b.path("text").asText();if(kind.equals("SAMPLED_CHANGE"))text+="\n（仅比较已取样画面，不证明采样间隙或因果。）";if(kind.equals("INFERENCE"))text+="\n（属于推断，不能当作讲者原话或已观察事实。）";sections.add(text);b.path("utterance_ids").forEach(v->utteranceIds.add(v.asText()));b.path("frame_ids").forEach(v->frameLinks.computeIfAbsent(v.asText(),ignored->new ArrayList<>()).add(id));}answer.put("answer",String.join("\n\n",sections));ArrayNode citations=answer.putArray("citations");for(JsonNode row:utterances)if(utteranceIds.contains(row.path("utterance_id").asText())){ObjectNode c=citations.addObject();for(String field:List.of("utterance_id","start_ms","end_ms","text"))c.set(field,row.path(field).deepCopy());}ArrayNode visual=answer.putArray("visual_citations");frameLinks.forEach((frameId,blocks)->visual.addObject().put("frame_id",frameId).put("explanation","关联分项："+String.join("、",blocks)));}
    /**
     * Lowercase hex SHA-256, the form every stored hash here is compared in.
     */
    private static String digest(byte[] value){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    // Canonical JSON with a space after every ':' and ',' outside strings, matching Python's default json.dumps separators.
    static String pythonJson(JsonNode value){String compact=ClipRequestService.canonicalJson(value);StringBuilder out=new StringBuilder();boolean string=false,escape=false;for(int i=0;i<compact.length();i++){char c=compact.charAt(i);out.append(c);if(string){if(escape)escape=false;else if(c=='\\')escape=true;else if(c=='"')string=false;}else if(c=='"')string=true;else if(c==':'||c==',')out.append(' ');}return out.toString();}
    /**
     * Reads a field that must be exactly 64 lowercase hex characters, otherwise CACHE_UNAVAILABLE.
     */
    private static String hash(JsonNode n,String f){String v=AgentAnswerValidator.text(n,f,64);if(!v.matches("[a-f0-9]{64}"))throw unavailable("CACHE_UNAVAILABLE");return v;}
    /**
     * Returns the named field only if it is an array with a size between min and max inclusive; an
     * absent field fails.
     */
    private static JsonNode array(JsonNode n,String f,int min,int max){JsonNode v=n.path(f);if(!v.isArray()||v.size()<min||v.size()>max)throw unavailable("CACHE_UNAVAILABLE");return v;}
    /**
     * Every rejection is HTTP 409 with one error code; only the reason string differs.
     */
    static JobException unavailable(String reason){return new JobException(HttpStatus.CONFLICT,"AGENT_RESPONSE_REPLAY_UNAVAILABLE",reason);}
}
