/*
 * Queues SMS messages and sends them on ten worker threads, writing one send-log row per attempt
 * together with the provider's response. asyncSend only enqueues. init submits this instance ten
 * times, so the workers share one queue, and each one passes messages to syncSend. syncSend can
 * also be called directly, and it returns whether the send succeeded. destroy interrupts the
 * workers to end their loops.
 */
package com.calnelor.phoenix.message.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.phoenix.message.client.model.Sms;
import com.calnelor.phoenix.message.repository.dao.TSmsSendLogDao;
import com.calnelor.phoenix.message.repository.model.TSmsSendLogEntity;
import com.calnelor.phoenix.message.service.sms.AbstractSmsSender;
import com.calnelor.phoenix.message.service.sms.SmsSenderFactory;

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
public class SmsService implements Runnable {

    private static final int POOL_SIZE = 10;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private ExecutorService service = Executors.newFixedThreadPool(POOL_SIZE);

    private BlockingQueue<Sms> queue = new LinkedBlockingQueue<>();

    @Resource
    private SmsSenderFactory smsSenderFactory;

    @Resource
    private TSmsSendLogDao smsSendLogDao;

    @PostConstruct
    private void init() {
        logger.info("Sms sender thread executor service startup");
        for (int i = 0; i < POOL_SIZE; i++) {
            service.execute(this);
        }
    }

    @PreDestroy
    private void destroy() {
        logger.info("Sms sender thread executor service shutdown");
        service.shutdownNow();
    }

    @Override
    public void run() {
        // The loop also stops if a worker's interrupt flag is already set before it blocks on
        // take.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Sms sms = queue.take();
                syncSend(sms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("{}", e);
            }
        }
    }

    public boolean syncSend(Sms sms) {
        // The sender is requested with a null argument, so every message goes through whatever
        // sender the factory returns for null.
        AbstractSmsSender sender = smsSenderFactory.getSender(null);
        String response = "";
        boolean success = true;
        try {
            response = sender.send(sms);
        } catch (Exception e) {
            logger.error("", e);
            // On failure the exception message takes the place of the response, so the log row
            // shows why the send failed.
            response = e.getMessage();
            success = false;
            return success;
        } finally {
            TSmsSendLogEntity log = new TSmsSendLogEntity();
            log.setMobile(sms.getMobile());
            log.setTemplateCode(sms.getTemplateCode());
            log.setTemplateParam(JSON.toJSONString(sms.getTemplateParam()));
            log.setSender(sender.getName());
            log.setResponse(response);
            log.setSuccess(success);
            smsSendLogDao.insert(log);
        }
        return success;
    }

    public void asyncSend(Sms sms) {
        // The queue is unbounded, so the caller returns immediately and never sees the boolean
        // result that syncSend produces.
        queue.add(sms);
    }
}
