/*
 * Runs each message kind end to end through the HTTP API on a random port. Sends are asynchronous,
 * so every success test first checks the immediate "OK", then polls the matching send log DAO with
 * await until its row appears. It then checks the row and, for email, the delivered message over
 * IMAP. Each test keys its row by a fresh UUID subject, openid or random mobile, so runs and tests
 * don't read each other's rows. The refusal tests check only the immediate message.
 */
package com.calnelor.phoenix.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.phoenix.message.repository.dao.TEmailSendLogDao;
import com.calnelor.phoenix.message.repository.dao.TSmsSendLogDao;
import com.calnelor.phoenix.message.repository.dao.TWeixinSendLogDao;
import com.calnelor.phoenix.message.repository.model.TEmailSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TEmailSendLogExample;
import com.calnelor.phoenix.message.repository.model.TSmsSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TSmsSendLogExample;
import com.calnelor.phoenix.message.repository.model.TWeixinSendLogEntity;
import com.calnelor.phoenix.message.repository.model.TWeixinSendLogExample;
import com.calnelor.phoenix.message.service.OssService;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.SubjectTerm;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Email, SMS and WeChat sends through the running service, against MariaDB, Redis, GreenMail and the
 * OSS/SMS/WeChat stand-ins that .ci/run starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MessageJobsTest {

    @Resource
    private TestRestTemplate http;

    @Resource
    private TEmailSendLogDao emailLog;

    @Resource
    private TSmsSendLogDao smsLog;

    @Resource
    private TWeixinSendLogDao weixinLog;

    @Resource
    private StringRedisTemplate redis;

    @Resource
    private OssService ossService;

    /**
     * Prefixes "/api" to match BasePath.VALUE. The raw Map.class reply is why the unchecked
     * warning is suppressed; tests read its "message" entry.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, String json) {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        return http.postForObject("/api" + path, new org.springframework.http.HttpEntity<>(json, h), Map.class);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds). It returns the first non-null value,
     * so a probe must return null while its row is not yet written.
     */
    static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * nextInt(90000000) plus 10000000 always has 8 digits (10000000 to 99999999), giving 11 digits
     * that match the mobile pattern; e.g. 5 gives "13910000005".
     */
    static String mobile() {
        return "139" + (10000000 + ThreadLocalRandom.current().nextInt(90000000));
    }

    @Test
    void emailArrivesAndIsLogged() throws Exception {
        String subject = "email " + UUID.randomUUID();
        String key = UUID.randomUUID() + ".txt";
        // Stored under a random key with original name notes.txt, which the mail must show as the
        // attachment's file name.
        ossService.uploadMultipartFile(key, new MockMultipartFile("file", "notes.txt", "text/plain", "n1".getBytes()));
        Map<String, Object> r = post("/email/async_send", "{\"to\":[{\"address\":\"ann@example.com\",\"name\":\"Ann\"}],"
                + "\"cc\":[{\"address\":\"cy@example.com\"}],\"bcc\":[{\"address\":\"bo@example.com\"}],"
                + "\"reply\":[{\"address\":\"help@message.local\"}],\"subject\":\"" + subject + "\",\"text\":\"hello ann\","
                + "\"attachments\":[\"" + key + "\"]}");
        assertEquals("OK", r.get("message"));
        TEmailSendLogExample ex = new TEmailSendLogExample();
        ex.createCriteria().andSubjectEqualTo(subject);
        TEmailSendLogEntity row = await(() -> emailLog.selectOneByExample(ex));
        assertTrue(row.getSuccess());

        // Logs in as the Bcc recipient: finding the mail in that inbox proves Bcc delivery, which
        // no header shows.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 18143, "bo@example.com", "bo@example.com");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message m = inbox.search(new SubjectTerm(subject))[0];
        // The name given for ann appears in the To header, while the nameless cc shows the bare
        // address.
        assertEquals("Ann <ann@example.com>", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("cy@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("help@message.local", m.getReplyTo()[0].toString());
        // The request has no from, so the sender falls back to message.email.default-from.
        assertEquals("noreply@message.local", m.getFrom()[0].toString());
        // The attachment makes the message multipart: part 0 is the text, part 1 the file.
        Multipart parts = (Multipart) m.getContent();
        assertEquals("hello ann", parts.getBodyPart(0).getContent().toString());
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("n1", parts.getBodyPart(1).getContent().toString());
        store.close();
    }

    @Test
    void emailWithBadAddressIsRefused() {
        // The address has no '@', and the refusal message echoes the rejected address after "to
        // error: ".
        assertEquals("to error: ann.example.com",
                post("/email/async_send", "{\"to\":[{\"address\":\"ann.example.com\"}],\"subject\":\"s\",\"text\":\"t\"}").get("message"));
    }

    @Test
    void smsReachesProviderAndIsLogged() throws Exception {
        String mobile = mobile();
        assertEquals("OK", post("/sms/async_send", "{\"mobile\":\"" + mobile
                + "\",\"templateCode\":\"SMS_LOGIN_CODE\",\"templateParam\":{\"code\":\"4321\"}}").get("message"));
        TSmsSendLogExample ex = new TSmsSendLogExample();
        ex.createCriteria().andMobileEqualTo(mobile);
        TSmsSendLogEntity row = await(() -> smsLog.selectOneByExample(ex));
        assertTrue(row.getSuccess());
        // No sender was named, so SmsSenderFactory picked HttpSmsSender, whose name "http" is
        // logged.
        assertEquals("http", row.getSender());
        assertTrue(row.getResponse().contains("\"bizId\""), row.getResponse());
    }

    @Test
    void smsThatProviderRefusesIsLoggedAsFailed() throws Exception {
        String mobile = mobile();
        // "pin" in place of the template's "code" parameter makes the provider answer a code other
        // than OK. HttpSmsSender throws with that reply, and the row records it as a failure.
        post("/sms/async_send", "{\"mobile\":\"" + mobile + "\",\"templateCode\":\"SMS_LOGIN_CODE\",\"templateParam\":{\"pin\":\"1\"}}");
        TSmsSendLogExample ex = new TSmsSendLogExample();
        ex.createCriteria().andMobileEqualTo(mobile);
        TSmsSendLogEntity row = await(() -> smsLog.selectOneByExample(ex));
        assertEquals(false, row.getSuccess());
        assertTrue(row.getResponse().contains("PARAM_MISMATCH"), row.getResponse());
    }

    @Test
    void smsWithBadMobileIsRefused() {
        // "12345" has 5 digits, so it can't match the 11-digit mobile pattern.
        assertEquals("mobile error", post("/sms/async_send",
                "{\"mobile\":\"12345\",\"templateCode\":\"SMS_LOGIN_CODE\",\"templateParam\":{\"code\":\"1\"}}").get("message"));
    }

    @Test
    void accessTokenRefreshIsCachedForTwoHours() {
        // Deleting the key first means only this refresh can have written the value checked next.
        redis.delete("weixin_access_token");
        assertEquals("OK", post("/weixin/access_token/refresh", "").get("message"));
        assertNotNull(redis.opsForValue().get("weixin_access_token"));
        long ttl = redis.getExpire("weixin_access_token");
        // getExpire returns seconds; a two-hour (7200 s) expiry read back at once lies in (7100,
        // 7200], which leaves up to 100 s of slack.
        assertTrue(ttl > 7100 && ttl <= 7200, "ttl " + ttl);
    }

    @Test
    void templateSendReusesTokenAndIsLogged() throws Exception {
        // Makes sure a token is cached before the send, so the final equality shows the send
        // reused it rather than fetching a new one.
        post("/weixin/access_token/refresh", "");
        String token = redis.opsForValue().get("weixin_access_token");
        String touser = "openid-" + UUID.randomUUID();
        assertEquals("OK", post("/weixin/template/async_send", "{\"touser\":\"" + touser
                + "\",\"templateId\":\"tmpl-1\",\"data\":{\"first\":{\"value\":\"hi\"}}}").get("message"));
        TWeixinSendLogExample ex = new TWeixinSendLogExample();
        ex.createCriteria().andTouserEqualTo(touser);
        TWeixinSendLogEntity row = await(() -> weixinLog.selectOneByExample(ex));
        assertTrue(row.getSuccess(), row.getResponse());
        assertEquals(token, redis.opsForValue().get("weixin_access_token"));
    }

    @Test
    void templateWithoutDataIsRefused() {
        // A body with no data field is refused right away with "data error".
        assertEquals("data error",
                post("/weixin/template/async_send", "{\"touser\":\"o\",\"templateId\":\"t\"}").get("message"));
    }
}
