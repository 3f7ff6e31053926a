package com.calnelor.phoenix.message.service.email;

import com.calnelor.phoenix.message.service.OssService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Hands out the sender for an email's from address. All mail leaves through the SMTP account of
 * the spring.mail.* settings; an email without from goes out as message.email.default-from.
 */
@Component
public class EmailSenderFactory {

    @Resource
    private JavaMailSender mailSender;

    @Resource
    private OssService ossService;

    @Value("${message.email.default-from}")
    private String defaultFrom;

    public EmailSender getSender(String from) {
        return new EmailSender(mailSender, ossService, StringUtils.hasText(from) ? from : defaultFrom);
    }
}
