/*
 * Declares the multipart POST /oss/save, whose single part named "file" carries the upload; a
 * controller under BasePath serves it at /api/oss/save and answers with a JSON Response.
 */
package com.calnelor.phoenix.message.client.api;

import com.calnelor.xplatframework.model.Response;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

public interface OssApi {

    @PostMapping(value = "/oss/save", consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    Response ossSavePost(@RequestPart("file") MultipartFile file);
}
