/*
 * Wraps one OSS client for a single configured bucket. It stores uploaded files, looks up their
 * original file names, deletes them and builds object links. init builds the client after Spring
 * has injected the endpoint, key pair and bucket settings, so every method that uses the client
 * needs init to have run first. Uploads store the caller's original file name as user metadata
 * under "filename", and getOriginalFilename reads it back.
 */
package com.calnelor.phoenix.message.service;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OssService {

    private static final String ORIGINAL_FILENAME = "filename";

    @Value("${imsc.oss.access-id}")
    private String accessId;

    @Value("${imsc.oss.access-key}")
    private String accessKey;

    /**
     * The empty default is replaced by the injected property before init reads it.
     */
    @Value("${imsc.oss.oss-endpoint}")
    private String ossEndpoint = "";

    @Value("${imsc.oss.bucket-name}")
    private String bucketName;

    @Value("${imsc.oss.domain-name}")
    private String domainName;

    private OSSClient client;

    @PostConstruct
    public void init() {
        this.client = new OSSClient(ossEndpoint, accessId, accessKey);
    }

    /**
     * Each call builds a fresh single-entry map, so a caller can change it without affecting other
     * uploads.
     */
    public Map<String, String> getUserMetadata(String originalFilename) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(ORIGINAL_FILENAME, originalFilename);
        return metadata;
    }

    public String getOriginalFilename(String key) {
        // getObject opens the object's content stream even though only its metadata is read here,
        // so the finally block closes it.
        OSSObject ossObject = client.getObject(new GetObjectRequest(bucketName, key));
        String name;
        try {
            name = ossObject.getObjectMetadata().getUserMetadata().get(ORIGINAL_FILENAME);
        } finally {
            try {
                ossObject.getObjectContent().close();
            } catch (IOException e) {
                // the content is not needed here
            }
        }
        // When no name was stored, the last segment of the key is used: key "docs/a/report.pdf"
        // gives "report.pdf".
        if (StringUtils.isEmpty(name)) {
            name = new File(key).getName();
        }
        return name;
    }

    public void uploadMultipartFile(String key, MultipartFile file)
            throws IOException {
        ObjectMetadata metadata = new ObjectMetadata();
        // The metadata carries both the original name and the size taken from the multipart file.
        metadata.setUserMetadata(getUserMetadata(file.getOriginalFilename()));
        metadata.setContentLength(file.getSize());
        client.putObject(bucketName, key, file.getInputStream(), metadata);
    }

    public void delete(String key) {
        client.deleteObject(bucketName, key);
    }

    public String getUrl(String key) {
        // The signature expires 24 hours after the call: 24 × 60 × 60 × 1000 = 86,400,000 ms added
        // to the current time.
        Date expiration = new Date(new Date().getTime() + 24 * 60 * 60 * 1000);
        URL url = client.generatePresignedUrl(bucketName, key, expiration);
        // Only the object's address (protocol, host and port, path) is kept, so the signed query
        // string and its expiry are not part of the returned link. The path also carries the
        // bucket when the endpoint is addressed path-style (an IP endpoint).
        return url.getProtocol() + "://" + url.getAuthority() + url.getPath();
    }
}
