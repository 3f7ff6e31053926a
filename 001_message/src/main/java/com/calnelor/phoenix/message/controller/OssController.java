/*
 * Stores an uploaded multipart file through OssService under a newly generated key and returns
 * that key to the caller as oss_key. An IOException from reading the name or uploading is logged
 * and turned into a failed Response, while other exceptions are not caught here.
 */
package com.calnelor.phoenix.message.controller;

import com.calnelor.phoenix.message.client.api.OssApi;
import com.calnelor.phoenix.message.client.config.BasePath;
import com.calnelor.phoenix.message.service.OssService;
import com.calnelor.xplatframework.model.Response;

import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@BasePath
public class OssController implements OssApi {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private OssService ossService;

    @Override
    public Response ossSavePost(@ApiParam("file detail") @Valid @RequestPart("file") MultipartFile file) {
        try {
            String filename = file.getOriginalFilename();
            // Only the extension of the client's file name is kept, joined to a random UUID, so
            // two uploads of report.pdf get distinct keys such as a1b2….pdf and c3d4….pdf instead
            // of sharing one name.
            String key = UUID.randomUUID().toString() + "." + StringUtils.getFilenameExtension(filename);

            ossService.uploadMultipartFile(key, file);

            // The caller gets the generated key in a map under oss_key, because it has no other
            // way to learn the name the file was stored under.
            Map<String, String> result = new HashMap<>();
            result.put("oss_key", key);

            return Response.ok("OK",result);
        } catch (IOException e) {
            logger.error("{}", e);
            return Response.failed("io exception error");
        }
    }
}
