/*
 * Sends WeChat template messages through the HTTP API, either on the caller's thread or through a
 * queue drained by three worker threads, and logs each attempt that reaches the POST. Every send
 * needs an access token. getAccessToken reads the token from a Redis key; when the key is missing
 * or empty, it fetches a new token from the token endpoint and caches it with a two-hour expiry,
 * so everything sharing that Redis key reuses one token. refreshAccessToken forces a new fetch and
 * overwrites the cached token. init starts the workers and destroy interrupts them.
 */
package com.calnelor.phoenix.message.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.phoenix.message.client.model.WeixinTemplate;
import com.calnelor.phoenix.message.repository.dao.TWeixinSendLogDao;
import com.calnelor.phoenix.message.repository.model.TWeixinSendLogEntity;
import com.calnelor.phoenix.message.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class WeixinService implements Runnable {

    private static final String ACCESS_TOKEN_KEY_IN_REDIS = "weixin_access_token";

    private static final int POOL_SIZE = 3;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private ExecutorService service = Executors.newFixedThreadPool(POOL_SIZE);

    private BlockingQueue<WeixinTemplate> queue = new LinkedBlockingQueue<>();

    @Value("${weixin.app_id}")
    private String appId;

    @Value("${weixin.app_secret}")
    private String appSecret;

    /**
     * When the property is not set, the base falls back to the public WeChat host, so another base
     * can be configured without changing code.
     */
    @Value("${weixin.api-base:https://api.weixin.qq.com}")
    private String apiBase;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private TWeixinSendLogDao weixinSendLogDao;
    
    @PostConstruct
    private void init() {
        logger.info("Weixin sender thread executor service startup");
        for (int i = 0; i < POOL_SIZE; i++) {
            service.execute(this);
        }
    }

    @PreDestroy
    private void destroy() {
        logger.info("Weixin sender thread executor service shutdown");
        service.shutdownNow();
    }

    @Override
    public void run() {
        while (true) {
            try {
                WeixinTemplate template = queue.take();
                syncSend(template);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("{}", e);
            }
        }
    }

    private String getAccessTokenFromWeixin() throws IOException {
        String url = apiBase + "/cgi-bin/token";
        Map<String, String> param = new HashMap<>();
        // The client_credential grant asks for a token for the app itself, built only from appId
        // and appSecret sent as request parameters.
        param.put("grant_type", "client_credential");
        param.put("appid", appId);
        param.put("secret", appSecret);
        String response = HttpUtils.doGet(url, param, "UTF-8");
        // A reply without access_token (an errcode, e.g. for a wrong secret) throws, so no null
        // token reaches the cache.
        String accessToken = JSON.parseObject(response).getString("access_token");
        if (accessToken == null) {
            throw new IOException("weixin access_token refused: " + response);
        }
        return accessToken;
    }

    /**
     * 把 access_token 缓存到 redis，有效期 7200 秒，在整个应用中共享。
     */
    private void cacheAccessToken(String accessToken) {
        logger.info("微信 access_token 已缓存");
        // The key is overwritten, so the latest fetched token replaces any older one along with
        // its expiry.
        stringRedisTemplate.opsForValue().set(ACCESS_TOKEN_KEY_IN_REDIS, accessToken,
                7200000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The method is synchronized on this service, so concurrent refresh calls on one instance
     * fetch one after another. getAccessToken does not take this lock.
     */
    public synchronized void refreshAccessToken() throws IOException {
        String accessToken = getAccessTokenFromWeixin();
        cacheAccessToken(accessToken);
    }

    private String getAccessToken() throws IOException {
        String accessToken = stringRedisTemplate.opsForValue().get(ACCESS_TOKEN_KEY_IN_REDIS);
        // isEmpty covers both a missing key (null) and an empty value, so either case triggers a
        // fetch.
        if (StringUtils.isEmpty(accessToken)) {
            accessToken = getAccessTokenFromWeixin();
            cacheAccessToken(accessToken);
        }
        return accessToken;
    }

    public void syncSend(WeixinTemplate body) throws IOException {
        // A token failure throws here, before the try, so no log row is written for that message.
        String accessToken = getAccessToken();

        // The token is sent as a query parameter on the send URL.
        String url = apiBase + "/cgi-bin/message/template/send?access_token=" + accessToken;

        Map<String, Object> param = new HashMap<>();
        param.put("touser", body.getTouser());
        param.put("template_id", body.getTemplateId());
        param.put("url", body.getUrl());
        // Null fields are put into the map too. fastjson leaves null map entries out by default,
        // so an absent url or miniprogram is simply missing from the request body.
        param.put("miniprogram", body.getMiniprogram());
        param.put("data", body.getData());

        String json = JSON.toJSONString(param);
        String response = "";
        Boolean success = false;
        try {
            response = HttpUtils.doPost(url, json, "UTF-8");
            // getIntValue yields 0 when errcode is absent, so a reply without errcode also counts
            // as success.
            success = JSON.parseObject(response).getIntValue("errcode") == 0;
        } catch (Exception e) {
            logger.error("{}", e);
            return;
        } finally {
            TWeixinSendLogEntity entity = new TWeixinSendLogEntity();
            entity.setTouser(body.getTouser());
            entity.setTemplateId(body.getTemplateId());
            entity.setUrl(body.getUrl());
            entity.setMiniprogram(JSON.toJSONString(body.getMiniprogram()));
            entity.setData(JSON.toJSONString(body.getData()));
            entity.setResponse(response);
            entity.setSuccess(success);
            weixinSendLogDao.insert(entity);
        }
    }

    public void asyncSend(WeixinTemplate body) {
        // The queue is unbounded. The caller neither waits nor learns the result, and send errors
        // show up only in the worker's log.
        queue.add(body);
    }
}
