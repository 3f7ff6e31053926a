/*
 * Registers executors, tracks their heartbeats and decides whether each one may take another
 * stage, keeping all state in database tables. register, heartbeat and unregister each run in
 * their own read-committed transaction. admit instead joins the caller's transaction, and all of
 * them first lock the single executor_capacity_lock row, so capacity decisions happen one at a
 * time. Occupancy comes from RUNNING job_stage rows whose lease and hard deadline are still in the
 * future. Each stage type uses the shared FFMPEG, ASR or TEXT pools, whose limits come from
 * configuration, and snapshot and queuedStageReason report the same counts to explain why work is
 * waiting.
 */
package io.sylero.jobs;

import io.sylero.video.VideoApiException;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Tracks executor sessions and their shared capacity. Liveness is read from the database
 * clock; a missing, expired, or replaced session fails closed and requires full registration
 * before more work is claimed.
 */
@Service
public class WorkerCapacityService {
    /**
     * Bounds both the highest protocol value a worker may declare and the length of its declared
     * protocol list.
     */
    static final int MAX_WORKER_PROTOCOL = 33;
    /**
     * The order here is canonical: register rewrites requested stage types into this order, so
     * stored lists compare equal however the request ordered them, and snapshot reports stages in
     * this order.
     */
    static final List<String> TYPES = List.of("MEDIA", "ASR", "SEGMENT", "TIMELINE", "EXPORT_CLIP",
            "CAPTION_PROOFREAD", "ANCHOR_CLIP", "AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE",
            "VISUAL_ROUGH_CUT");
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One worker_instance row; seen is last_seen_at, written from the database clock, and session
     * is the only session the worker may act under.
     */
    private record Instance(String id, String session, List<String> types, List<Integer> protocols,
                            WorkerModels.AnalysisReadiness readiness, int slots, String target,
                            boolean accepting, Instant seen) {}
    /**
     * types is empty when the worker's own slots are full; otherwise it lists only the stage types
     * whose shared pools are not saturated.
     */
    record ReadyCapabilities(List<String> types, List<Integer> protocols, String target) {}
    private record Occupancy(String worker, String type) {}
    /**
     * Parses the stored stage_types JSON array and passes the protocol column through
     * readProtocols, so malformed stored protocols surface as a WORKER_PROTOCOL_INVALID conflict
     * while reading rows.
     */
    private static final RowMapper<Instance> ROW = (ResultSet row, int ignored) -> new Instance(
            row.getString("worker_id"), row.getString("session_id"),
            Arrays.asList(JSON.readValue(row.getString("stage_types"), String[].class)),
            readProtocols(row.getString("supported_protocol_versions")),
            WorkerAnalysisReadiness.stored(row.getString("analysis_readiness")), row.getInt("slots"),
            row.getString("target_job_id"), row.getBoolean("accepting"), row.getTimestamp("last_seen_at").toInstant());

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;
    private final int timeout;
    private final boolean required;
    /**
     * Shared pool sizes keyed FFMPEG, ASR and TEXT; these are global across all workers, unlike
     * the per-worker slots.
     */
    private final Map<String, Integer> limits;

    public WorkerCapacityService(JdbcTemplate jdbc, PlatformTransactionManager manager,
            @Value("${sylero.workers.heartbeat-timeout-seconds:35}") int timeout,
            @Value("${sylero.workers.require-registration:true}") boolean required,
            @Value("${sylero.workers.ffmpeg-slots:1}") int ffmpeg,
            @Value("${sylero.workers.asr-slots:2}") int asr,
            @Value("${sylero.workers.text-slots:2}") int text) {
        // Startup fails unless the heartbeat timeout is 5 to 3600 seconds and every pool holds 1
        // to 1024 slots.
        if (timeout < 5 || timeout > 3600 || ffmpeg < 1 || ffmpeg > 1024
                || asr < 1 || asr > 1024 || text < 1 || text > 1024) {
            throw new IllegalArgumentException("Invalid executor heartbeat timeout or capacity");
        }
        this.jdbc = jdbc;
        this.timeout = timeout;
        this.required = required;
        this.limits = Map.of("FFMPEG", ffmpeg, "ASR", asr, "TEXT", text);
        this.transaction = new TransactionTemplate(manager);
        // Read committed, together with the capacity lock row, means each transaction reads the
        // latest committed worker and stage rows once it holds the lock.
        transaction.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    public WorkerModels.Receipt register(WorkerModels.Registration request) {
        if (request == null) throw bad("INVALID_WORKER", "Worker registration is required");
        String id = identifier(request.workerId());
        String session = uuid(request.sessionId());
        String target = request.targetJobId() == null ? null : uuid(request.targetJobId());
        // Slots must be 1 to 32, and stage types must be non-empty, free of duplicates and all
        // known; any failure is a 400 INVALID_WORKER.
        if (request.slots() == null || request.slots() < 1 || request.slots() > 32
                || request.stageTypes() == null || request.stageTypes().isEmpty()
                || request.stageTypes().size() > TYPES.size()
                || new HashSet<>(request.stageTypes()).size() != request.stageTypes().size()
                || request.stageTypes().stream().anyMatch(type -> type == null || !TYPES.contains(type))) {
            throw bad("INVALID_WORKER", "Worker capabilities and slots are invalid");
        }
        // For example, a request of ["ASR","MEDIA"] is stored as ["MEDIA","ASR"], so a later
        // re-registration in either order matches.
        List<String> types = TYPES.stream().filter(request.stageTypes()::contains).toList();
        // Protocols are validated and sorted, so [33,1] becomes [1,33] and compares equal to the
        // stored list on re-registration.
        List<Integer> protocols = protocols(request.supportedProtocolVersions());
        WorkerModels.AnalysisReadiness readiness = WorkerAnalysisReadiness.normalize(request.analysisReadiness());
        return transaction.execute(ignored -> {
            // Locking before reading the worker row stops two concurrent registrations of the same
            // identity from both seeing it offline.
            lockCapacity();
            Instant now = now();
            Instance old = instance(id);
            // Re-registering the same session is accepted only while that session is still online
            // and every capability is unchanged; the upsert below then just refreshes
            // last_seen_at.
            if (old != null && old.session().equals(session)) {
                if (!online(old, now)) throw expired();
                if (!old.types().equals(types) || !old.protocols().equals(protocols)
                        || !old.readiness().equals(readiness) || old.slots() != request.slots()
                        || !Objects.equals(old.target(), target)) {
                    throw conflict("WORKER_REGISTRATION_CONFLICT", "A session's capabilities are immutable");
                }
            } else if (old != null) {
                if (online(old, now)) throw conflict("WORKER_SESSION_CONFLICT",
                        "This worker identity already has an online session");
                Integer used = jdbc.queryForObject("SELECT COUNT(*) FROM worker_session_history WHERE worker_id=? "
                        + "AND session_id=?", Integer.class, id, session);
                // A count above zero means this worker already used this session id, so an old
                // session cannot be revived after it lapses.
                if (used != 0) throw expired();
            }
            // On a duplicate key the existing row is overwritten with the new session and
            // capabilities, and accepting is reset to TRUE with last_seen_at set to the database
            // time.
            jdbc.update("INSERT INTO worker_instance (worker_id,session_id,stage_types,supported_protocol_versions,"
                    + "analysis_readiness,slots,target_job_id,accepting,last_seen_at) VALUES (?,?,?,?,?,?,?,TRUE,?) "
                    + "ON DUPLICATE KEY UPDATE session_id=VALUES(session_id),stage_types=VALUES(stage_types),"
                    + "supported_protocol_versions=VALUES(supported_protocol_versions),"
                    + "analysis_readiness=VALUES(analysis_readiness),slots=VALUES(slots),"
                    + "target_job_id=VALUES(target_job_id),accepting=TRUE,last_seen_at=VALUES(last_seen_at)",
                    id, session, JSON.writeValueAsString(types), JSON.writeValueAsString(protocols),
                    WorkerAnalysisReadiness.encode(readiness), request.slots(), target, Timestamp.from(now));
            // INSERT IGNORE makes repeated registration of the same session a no-op while still
            // recording first use for the reuse check above.
            jdbc.update("INSERT IGNORE INTO worker_session_history (worker_id,session_id) VALUES (?,?)", id, session);
            return receipt("REGISTERED", id, session, now);
        });
    }

    public WorkerModels.Receipt heartbeat(WorkerModels.Session request) {
        return sessionAction(request, false);
    }

    public WorkerModels.Receipt unregister(WorkerModels.Session request) {
        return sessionAction(request, true);
    }

    /**
     * Both actions require the presented session to equal the stored one; a replaced session gets
     * WORKER_SESSION_EXPIRED.
     */
    private WorkerModels.Receipt sessionAction(WorkerModels.Session request, boolean unregister) {
        if (request == null) throw bad("INVALID_WORKER", "Worker session is required");
        String id = identifier(request.workerId());
        String session = uuid(request.sessionId());
        return transaction.execute(ignored -> {
            lockCapacity();
            Instant now = now();
            Instance worker = instance(id);
            if (worker == null) throw conflict("WORKER_NOT_REGISTERED", "Worker is not registered");
            if (!worker.session().equals(session)) throw expired();
            // Unregistering does not require the session to be online and only clears accepting,
            // so repeating it succeeds; the receipt carries the stored last-seen time, not the
            // current time.
            if (unregister) {
                if (worker.accepting()) {
                    jdbc.update("UPDATE worker_instance SET accepting=FALSE WHERE worker_id=?", id);
                }
                return receipt("UNREGISTERED", id, session, worker.seen());
            }
            // An expired session cannot be revived by heartbeat or by re-registering the same id,
            // so the worker must register again with a fresh session id.
            if (!online(worker, now)) throw expired();
            jdbc.update("UPDATE worker_instance SET last_seen_at=? WHERE worker_id=?", Timestamp.from(now), id);
            return receipt("ACCEPTED", id, session, now);
        });
    }

    /**
     * Defaults the frozen stage protocol to 1.
     */
    boolean admit(String workerId, String sessionId, String type, String jobId, boolean additionalSlot) {
        return admit(workerId, sessionId, type, jobId, additionalSlot, 1);
    }

    boolean admit(String workerId, String sessionId, String type, String jobId, boolean additionalSlot,
            int requiredProtocol) {
        requiredProtocol(requiredProtocol);
        // The capacity lock and worker row lock must stay held until the caller's stage claim
        // commits, so a standalone call is refused.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("Capacity admission requires the stage transaction");
        }
        // Without a session, protocol 1 work is admitted with no checks only when registration is
        // not required; every other sessionless claim is rejected.
        if (sessionId == null && !required && requiredProtocol == 1) return true;
        if (sessionId == null) throw conflict("WORKER_NOT_REGISTERED", "Register the worker before claiming work");
        String session = uuid(sessionId);
        lockCapacity();
        Instant now = now();
        Instance worker = instance(workerId);
        if (worker == null) throw conflict("WORKER_NOT_REGISTERED", "Worker is not registered");
        if (!worker.session().equals(session) || !online(worker, now)) throw expired();
        if (!worker.types().contains(type)) {
            throw conflict("WORKER_CAPABILITY_MISMATCH", "Worker cannot execute this stage");
        }
        if (!worker.protocols().contains(requiredProtocol)) {
            throw conflict("WORKER_PROTOCOL_MISMATCH", "Worker cannot execute the frozen stage protocol");
        }
        if (worker.target() != null && !worker.target().equals(jobId)) {
            throw conflict("WORKER_TARGET_MISMATCH", "Worker is scoped to another analysis job");
        }
        // When the caller takes no additional slot, only identity, liveness, capability, protocol
        // and target are checked.
        if (!additionalSlot) return true;
        List<Occupancy> occupancy = occupancy(now);
        // For example, a worker with 2 slots and two live RUNNING stages has busy 2 >= 2 and is
        // refused; otherwise every shared pool of the stage type must still have room.
        if (busy(workerId, occupancy) >= worker.slots()) return false;
        return hasSharedCapacity(type, occupancy);
    }

    public WorkerModels.Snapshot snapshot(String requestedJob) {
        return snapshot(requestedJob, null);
    }

    /**
     * A null protocol means the report is for protocol 1 workers.
     */
    public WorkerModels.Snapshot snapshot(String requestedJob, Integer requestedProtocol) {
        if (requestedProtocol != null) requiredProtocol(requestedProtocol);
        int protocol = requestedProtocol == null ? 1 : requestedProtocol;
        String job = requestedJob == null ? null : uuid(requestedJob);
        return transaction.execute(ignored -> {
            lockCapacity();
            Instant now = now();
            // Every worker row, online or not, in worker_id order; job scoping and protocol
            // filtering happen in memory.
            List<Instance> all = jdbc.query("SELECT * FROM worker_instance ORDER BY worker_id", ROW);
            List<Occupancy> occupancy = occupancy(now);
            List<WorkerModels.WorkerView> workers = all.stream()
                    .filter(worker -> applies(worker, job) && worker.protocols().contains(protocol))
                    .map(worker -> new WorkerModels.WorkerView(worker.id(), online(worker, now) ? "ONLINE" : "OFFLINE",
                            worker.types(), worker.slots(), busy(worker.id(), occupancy), worker.seen(), worker.target()))
                    .toList();
            // busy includes offline workers because their stage leases can outlive their
            // heartbeat, while total and available count online workers only.
            int online = 0;
            int total = 0;
            int busy = 0;
            int available = 0;
            for (WorkerModels.WorkerView worker : workers) {
                busy += worker.busySlots();
                if (worker.status().equals("ONLINE")) {
                    online++;
                    total += worker.slots();
                    available += Math.max(0, worker.slots() - worker.busySlots());
                }
            }
            List<WorkerModels.StageView> stages = new ArrayList<>();
            for (String type : TYPES) {
                int stageOnline = 0;
                int stageTotal = 0;
                int stageBusy = 0;
                int stageAvailable = 0;
                for (WorkerModels.WorkerView worker : workers) {
                    if (!worker.stageTypes().contains(type)) continue;
                    stageBusy += worker.busySlots();
                    if (worker.status().equals("ONLINE")) {
                        stageOnline++;
                        stageTotal += worker.slots();
                        stageAvailable += Math.max(0, worker.slots() - worker.busySlots());
                    }
                }
                // Remaining room in the tightest pool the stage uses; a type with no pools yields
                // Integer.MAX_VALUE, so only stageAvailable limits it. For example, TEXT 2 with 1
                // busy and FFMPEG 1 with 1 busy gives min(1, 0) = 0 for AGENT_VISUAL.
                int resourceRemaining = resources(type).stream()
                        .mapToInt(resource -> Math.max(0, limits.get(resource) - resourceBusy(resource, occupancy)))
                        .min().orElse(Integer.MAX_VALUE);
                // Causes are checked in order: no online executor, then no free worker slot, then
                // an exhausted shared pool.
                String reason = stageOnline == 0 ? "NO_EXECUTOR" : stageAvailable == 0 ? "BUSY"
                        : resourceRemaining == 0 ? "RESOURCE_BUSY" : "AVAILABLE";
                stages.add(new WorkerModels.StageView(type, stageOnline, stageTotal, stageBusy,
                        Math.min(stageAvailable, resourceRemaining), reason));
            }
            // Pool usage counts every live running stage, whichever worker holds it and whether or
            // not that worker is in the filtered view.
            List<WorkerModels.ResourceView> resources = List.of("FFMPEG", "ASR", "TEXT").stream()
                    .map(name -> new WorkerModels.ResourceView(name, limits.get(name), resourceBusy(name, occupancy)))
                    .toList();
            // Analysis readiness is aggregated over online, unscoped workers speaking protocol 1.
            List<Instance> analysisWorkers = all.stream()
                    .filter(worker -> online(worker, now) && worker.target() == null && worker.protocols().contains(1))
                    .toList();
            // ASR readiness comes from workers that declare ASR, while text and OCR readiness
            // below come from workers that declare SEGMENT.
            List<WorkerModels.AnalysisReadiness> asrReports = analysisWorkers.stream()
                    .filter(worker -> worker.types().contains("ASR")).map(Instance::readiness).toList();
            List<WorkerModels.AnalysisReadiness> segmentReports = analysisWorkers.stream()
                    .filter(worker -> worker.types().contains("SEGMENT")).map(Instance::readiness).toList();
            WorkerModels.AnalysisReadiness readiness = new WorkerModels.AnalysisReadiness(
                    WorkerAnalysisReadiness.aggregate(asrReports.stream()
                            .map(WorkerModels.AnalysisReadiness::asr).toList()),
                    WorkerAnalysisReadiness.aggregate(segmentReports.stream()
                            .map(WorkerModels.AnalysisReadiness::text).toList()),
                    WorkerAnalysisReadiness.aggregate(segmentReports.stream()
                            .map(WorkerAnalysisReadiness::ocr).toList()));
            return new WorkerModels.Snapshot(now, timeout, online, total, busy, available,
                    workers, stages, resources, readiness);
        });
    }

    /**
     * Liveness needs accepting and a heartbeat strictly within the timeout: with 35 seconds, a
     * worker seen at 10:00:00 is offline at exactly 10:00:35.
     */
    private boolean online(Instance worker, Instant now) {
        return worker.accepting() && worker.seen().plusSeconds(timeout).isAfter(now);
    }

    /** Highest local Whisper protocol (33, else 32) offered by an online unscoped ASR worker, or 0. */
    int availableLocalWhisperProtocol() {
        // Each qualifying row scores 33 if it lists protocol 33, else 32 if it lists 32, else 0;
        // the maximum is taken and COALESCE gives 0 when no row qualifies. The negated timeout
        // moves the database clock back to the start of the liveness window.
        return jdbc.queryForObject("SELECT COALESCE(MAX(CASE "
                + "WHEN JSON_CONTAINS(supported_protocol_versions, ?) THEN ? "
                + "WHEN JSON_CONTAINS(supported_protocol_versions, ?) THEN ? "
                + "ELSE 0 END), 0) "
                + "FROM worker_instance "
                + "WHERE accepting=TRUE AND target_job_id IS NULL "
                + "AND last_seen_at > TIMESTAMPADD(SECOND, ?, CURRENT_TIMESTAMP(6)) "
                + "AND JSON_CONTAINS(stage_types, JSON_QUOTE('ASR'))",
                Integer.class, LocalWhisperAsr.CHECKPOINT_PROTOCOL, LocalWhisperAsr.CHECKPOINT_PROTOCOL, LocalWhisperAsr.PROTOCOL, LocalWhisperAsr.PROTOCOL, -timeout);
    }

    /** Names why a queued stage is waiting; null when registration is not enforced for protocol 1. */
    public String queuedStageReason(String jobId, String type, int protocol, Instant observedAt) {
        // Runs without the capacity lock and measures liveness against the caller's observedAt
        // rather than the database clock, so the answer is only advisory.
        requiredProtocol(protocol);
        if (!required && protocol == 1) return null;
        // Workers scoped to another job are excluded in SQL; stage type and protocol are matched
        // in memory because both columns are JSON.
        List<Instance> compatible = jdbc.query("SELECT * FROM worker_instance "
                + "WHERE accepting=TRUE AND last_seen_at>? AND (target_job_id IS NULL OR target_job_id=?)",
                ROW, Timestamp.from(observedAt.minusSeconds(timeout)), jobId).stream()
                .filter(worker -> worker.types().contains(type) && worker.protocols().contains(protocol)).toList();
        if (compatible.isEmpty()) return "NO_EXECUTOR";
        List<Occupancy> occupancy = occupancy(observedAt);
        // BUSY is reported only when every compatible worker is full; a single free slot moves the
        // check on to the shared pools.
        if (compatible.stream().allMatch(worker -> busy(worker.id(), occupancy) >= worker.slots())) return "BUSY";
        return hasSharedCapacity(type, occupancy) ? "AVAILABLE" : "RESOURCE_BUSY";
    }

    private boolean hasSharedCapacity(String type, List<Occupancy> occupancy) {
        // allMatch over an empty set is true, so a stage type that uses no pool is never held back
        // by shared capacity.
        return resources(type).stream().allMatch(resource -> resourceBusy(resource, occupancy) < limits.get(resource));
    }

    /** Stage types the worker could claim right now, given its own slots and saturated shared resources. */
    ReadyCapabilities readyCapabilities(String workerId, String sessionId, String requestedJob) {
        // Reads without the capacity lock or a row lock, so the result can be stale by the time
        // the worker claims work.
        String id = identifier(workerId);
        String session = uuid(sessionId);
        List<Instance> rows = jdbc.query("SELECT * FROM worker_instance WHERE worker_id=?", ROW, id);
        Instance worker = rows.isEmpty() ? null : rows.getFirst();
        if (worker == null) throw conflict("WORKER_NOT_REGISTERED", "Worker is not registered");
        Instant observedAt = now();
        if (!worker.session().equals(session) || !online(worker, observedAt)) throw expired();
        // A target mismatch applies only when both a job is requested and the worker is scoped;
        // requestedJob is compared exactly as given.
        if (requestedJob != null && worker.target() != null && !requestedJob.equals(worker.target())) {
            throw conflict("WORKER_TARGET_MISMATCH", "Worker is scoped to another analysis job");
        }
        List<Occupancy> occupancy = occupancy(observedAt);
        if (busy(id, occupancy) >= worker.slots()) {
            return new ReadyCapabilities(List.of(), worker.protocols(), worker.target());
        }
        // A pool is saturated when its live running stages reach its limit; a stage type remains
        // claimable only if none of its pools is saturated.
        Set<String> saturated = new HashSet<>();
        limits.forEach((resource, limit) -> {
            if (resourceBusy(resource, occupancy) >= limit) saturated.add(resource);
        });
        List<String> available = worker.types().stream()
                .filter(type -> Collections.disjoint(resources(type), saturated)).toList();
        return new ReadyCapabilities(available, worker.protocols(), worker.target());
    }

    /**
     * Accepts 1 to MAX_WORKER_PROTOCOL distinct values, each between 1 and MAX_WORKER_PROTOCOL,
     * and returns them sorted ascending.
     */
    private static List<Integer> protocols(List<Integer> values) {
        if (values == null || values.isEmpty() || values.size() > MAX_WORKER_PROTOCOL
                || new HashSet<>(values).size() != values.size()
                || values.stream().anyMatch(value -> value == null || value < 1 || value > MAX_WORKER_PROTOCOL)) {
            throw bad("INVALID_WORKER", "Worker protocol versions are invalid");
        }
        return values.stream().sorted().toList();
    }

    /**
     * Stored values must form a JSON array of integers that fit in an int, and must then pass the
     * same rules applied at registration.
     */
    private static List<Integer> readProtocols(String raw) {
        JsonNode values = JSON.readTree(raw);
        if (!values.isArray()) throw conflict("WORKER_PROTOCOL_INVALID", "Stored worker protocols are invalid");
        List<Integer> result = new ArrayList<>();
        for (JsonNode value : values) {
            if (!value.isIntegralNumber() || !value.canConvertToInt()) {
                throw conflict("WORKER_PROTOCOL_INVALID", "Stored worker protocols are invalid");
            }
            result.add(value.intValue());
        }
        // The 400 that protocols raises for bad input is rethrown as a 409, because here the bad
        // data is already stored, not sent in the request.
        try {
            return protocols(result);
        } catch (VideoApiException failure) {
            throw conflict("WORKER_PROTOCOL_INVALID", "Stored worker protocols are invalid");
        }
    }

    static void requiredProtocol(int value) {
        if (value < 1 || value > MAX_WORKER_PROTOCOL) {
            throw bad("INVALID_WORKER_PROTOCOL", "Worker protocol must be between 1 and 33");
        }
    }

    /**
     * A null job matches every worker, and an unscoped worker matches every job.
     */
    private static boolean applies(Instance worker, String job) {
        return job == null || worker.target() == null || job.equals(worker.target());
    }

    /**
     * Counts the live running stages held by this worker id.
     */
    private static int busy(String id, List<Occupancy> occupancy) {
        return (int) occupancy.stream().filter(o -> id.equals(o.worker())).count();
    }

    private static int resourceBusy(String name, List<Occupancy> occupancy) {
        // A stage counts against every pool its type uses, so one AGENT_VISUAL stage takes a slot
        // from both TEXT and FFMPEG.
        return (int) occupancy.stream().filter(o -> resources(o.type()).contains(name)).count();
    }

    /**
     * Unknown types map to no pools, so they are limited only by per-worker slots.
     */
    private static Set<String> resources(String type) {
        return switch (type) {
            case "MEDIA", "EXPORT_CLIP" -> Set.of("FFMPEG");
            case "ASR" -> Set.of("ASR");
            case "SEGMENT", "CAPTION_PROOFREAD", "ANCHOR_CLIP" -> Set.of("TEXT");
            case "AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE", "VISUAL_ROUGH_CUT" ->
                    Set.of("TEXT", "FFMPEG");
            default -> Set.of();
        };
    }

    /**
     * A stage occupies a slot only while both its lease and its hard deadline are in the future at
     * the given instant.
     */
    private List<Occupancy> occupancy(Instant now) {
        return jdbc.query("SELECT worker_id,stage_type FROM job_stage WHERE status='RUNNING' AND lease_until>? "
                        + "AND hard_deadline_at>?",
                (row, index) -> new Occupancy(row.getString("worker_id"), row.getString("stage_type")),
                Timestamp.from(now), Timestamp.from(now));
    }

    /**
     * FOR UPDATE holds the worker row until the surrounding transaction ends; an absent worker
     * yields null.
     */
    private Instance instance(String id) {
        return jdbc.query("SELECT * FROM worker_instance WHERE worker_id=? FOR UPDATE", ROW, id)
                .stream().findFirst().orElse(null);
    }

    /**
     * The single row with id 1 serializes every capacity decision; if that row is absent,
     * queryForObject throws instead of locking.
     */
    private void lockCapacity() {
        jdbc.queryForObject("SELECT id FROM executor_capacity_lock WHERE id=1 FOR UPDATE", Integer.class);
    }

    /**
     * Using the database clock keeps every comparison consistent with last_seen_at, lease_until
     * and hard_deadline_at, whatever the application host's clock says.
     */
    private Instant now() {
        return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP(6)", Timestamp.class).toInstant();
    }

    private WorkerModels.Receipt receipt(String outcome, String id, String session, Instant seen) {
        return new WorkerModels.Receipt(outcome, id, session, timeout, seen);
    }

    /**
     * Only the canonical form is accepted, so input that does not round-trip unchanged through
     * UUID parsing, such as uppercase hex, is rejected as INVALID_WORKER.
     */
    static String uuid(String value) {
        try {
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException invalid) {
            throw bad("INVALID_WORKER", "Worker session and target identifiers must be UUIDs");
        }
    }

    private static String identifier(String value) {
        // Worker ids are 1 to 100 ASCII letters, digits, underscores or hyphens.
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,100}")) {
            throw bad("INVALID_WORKER", "Worker identity is invalid");
        }
        return value;
    }

    /**
     * The same 409 covers both a lapsed heartbeat and a session that was replaced by a newer
     * registration.
     */
    private static VideoApiException expired() {
        return conflict("WORKER_SESSION_EXPIRED", "Worker session is expired or has been replaced");
    }

    private static VideoApiException bad(String code, String message) {
        return new VideoApiException(HttpStatus.BAD_REQUEST, code, message);
    }

    private static VideoApiException conflict(String code, String message) {
        return new VideoApiException(HttpStatus.CONFLICT, code, message);
    }
}
