/*
 * Starts the context with a wrong mail password and a wrong app secret, so both outside servers
 * reject the service. The tests then check how each failure is recorded. A refused email must
 * leave a log row marked unsuccessful. A refused token refresh must report its error message and
 * leave no cached token.
 */
package com.calnelor.phoenix.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnelor.phoenix.message.client.model.Email;
import com.calnelor.phoenix.message.client.model.Mailbox;
import com.calnelor.phoenix.message.controller.WeixinController;
import com.calnelor.phoenix.message.repository.dao.TEmailSendLogDao;
import com.calnelor.phoenix.message.repository.model.TEmailSendLogExample;
import com.calnelor.phoenix.message.service.EmailService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/** The SMTP server and the WeChat API refuse this service's credentials. */
@SpringBootTest(properties = {"spring.mail.password=wrong", "weixin.app_secret=wrong"})
class RefusedByServersTest {

    @Resource
    private EmailService emailService;

    @Resource
    private TEmailSendLogDao emailLog;

    @Resource
    private WeixinController weixinController;

    @Resource
    private StringRedisTemplate redis;

    @Test
    void refusedEmailIsLoggedAsFailed() {
        Mailbox to = new Mailbox();
        to.setAddress("ann@example.com");
        Email email = new Email();
        email.setTo(List.of(to));
        // The random UUID makes the subject unique, so the log query by subject matches only this
        // run's row.
        email.setSubject("refused " + UUID.randomUUID());
        email.setText("x");
        // syncSend returns only after the attempt, so the log row can be read right away.
        emailService.syncSend(email);
        TEmailSendLogExample ex = new TEmailSendLogExample();
        ex.createCriteria().andSubjectEqualTo(email.getSubject());
        assertEquals(false, emailLog.selectOneByExample(ex).getSuccess());
    }

    @Test
    void refusedTokenIsReportedAndNotCached() {
        // Deleting the key first means any value found afterwards could only come from this
        // refresh.
        redis.delete("weixin_access_token");
        assertEquals("weixin throws IOException", weixinController.weixinAccessTokenRefreshPost().getMessage());
        assertNull(redis.opsForValue().get("weixin_access_token"));
    }
}
