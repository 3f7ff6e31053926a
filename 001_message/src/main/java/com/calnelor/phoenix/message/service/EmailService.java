/*
 * Queues outgoing emails and sends them on a fixed pool of worker threads, recording each send
 * attempt as a send-log row. asyncSend only enqueues. Each of the ten workers that init starts
 * runs the same run loop on this shared instance, taking emails from the one queue and passing
 * them to syncSend. Callers may also call syncSend directly on their own thread. destroy
 * interrupts the workers, which ends their loops.
 */
package com.calnelor.phoenix.message.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.phoenix.message.client.model.Email;
import com.calnelor.phoenix.message.repository.dao.TEmailSendLogDao;
import com.calnelor.phoenix.message.repository.model.TEmailSendLogEntity;
import com.calnelor.phoenix.message.service.email.EmailSenderFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EmailService implements Runnable {

    private static final int POOL_SIZE = 10;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private ExecutorService service = Executors.newFixedThreadPool(POOL_SIZE);

    private BlockingQueue<Email> queue = new LinkedBlockingQueue<>();

    @Resource
    private EmailSenderFactory emailSenderFactory;

    @Resource
    private TEmailSendLogDao emailSendLogDao;

    @PostConstruct
    private void init() {
        logger.info("Email sender thread executor service startup");
        for (int i = 0; i < POOL_SIZE; i++) {
            // The same Runnable is submitted ten times, so all workers share the queue, the sender
            // factory and the DAO.
            service.execute(this);
        }
    }

    @PreDestroy
    private void destroy() {
        logger.info("Email sender thread executor service shutdown");
        service.shutdownNow();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Email email = queue.take();
                syncSend(email);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("{}", e);
            }
        }
    }

    public void syncSend(Email email) {
        boolean success = true;
        try {
            // The sender is picked by the email's from address.
            emailSenderFactory.getSender(email.getFrom()).send(email);
        } catch (Exception e) {
            logger.error("EmailService's send exception: {}", e);
            success = false;
            return;
        } finally {
            TEmailSendLogEntity log = new TEmailSendLogEntity();
            log.setFroms(email.getFrom());
            log.setTos(JSON.toJSONString(email.getTo()));
            log.setCcs(JSON.toJSONString(email.getCc()));
            log.setBccs(JSON.toJSONString(email.getBcc()));
            log.setReplies(JSON.toJSONString(email.getReply()));
            log.setSubject(email.getSubject());
            log.setTexts(email.getText());
            // Attachment keys are recorded only when the email has attachments.
            if (email.getAttachments() != null) {
                log.setOssKeys(JSON.toJSONString(email.getAttachments()));
            }
            log.setSuccess(success);
            emailSendLogDao.insert(log);
        }
    }

    public void asyncSend(Email email) {
        // The queue is unbounded, so the caller returns at once without waiting for the send or
        // learning its result.
        queue.add(email);
    }
}
