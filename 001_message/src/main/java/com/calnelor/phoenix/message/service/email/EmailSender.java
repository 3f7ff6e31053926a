package com.calnelor.phoenix.message.service.email;

import com.calnelor.phoenix.message.client.model.Email;
import com.calnelor.phoenix.message.client.model.Mailbox;
import com.calnelor.phoenix.message.service.OssService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends one email over SMTP from a fixed from address. Attachments are OSS keys: each file is
 * read from OSS and attached under its original file name. Throws when the server refuses it.
 */
public class EmailSender {

    private final JavaMailSender mailSender;

    private final OssService ossService;

    private final String from;

    EmailSender(JavaMailSender mailSender, OssService ossService, String from) {
        this.mailSender = mailSender;
        this.ossService = ossService;
        this.from = from;
    }

    public void send(Email email) throws MessagingException, IOException {
        MimeMessage message = mailSender.createMimeMessage();
        boolean multipart = email.getAttachments() != null && !email.getAttachments().isEmpty();
        MimeMessageHelper helper = new MimeMessageHelper(message,
                multipart ? MimeMessageHelper.MULTIPART_MODE_MIXED : MimeMessageHelper.MULTIPART_MODE_NO, "UTF-8");
        helper.setFrom(from);
        helper.setTo(addresses(email.getTo()));
        if (email.getCc() != null) {
            helper.setCc(addresses(email.getCc()));
        }
        if (email.getBcc() != null) {
            helper.setBcc(addresses(email.getBcc()));
        }
        if (email.getReply() != null && !email.getReply().isEmpty()) {
            message.setReplyTo(addresses(email.getReply()));
        }
        helper.setSubject(email.getSubject());
        helper.setText(email.getText());
        if (multipart) {
            for (String key : email.getAttachments()) {
                helper.addAttachment(ossService.getOriginalFilename(key),
                        new ByteArrayResource(ossService.getBytes(key)));
            }
        }
        mailSender.send(message);
    }

    private static InternetAddress[] addresses(List<Mailbox> mailboxes) throws UnsupportedEncodingException {
        InternetAddress[] result = new InternetAddress[mailboxes.size()];
        for (int i = 0; i < result.length; i++) {
            Mailbox m = mailboxes.get(i);
            result[i] = new InternetAddress(m.getAddress(), m.getName(), "UTF-8");
        }
        return result;
    }
}
