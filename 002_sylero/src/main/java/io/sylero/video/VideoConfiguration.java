/*
 * Binds the sylero.storage properties and builds the single VideoStorage from the storage root,
 * the size limit and OssObjects.
 */
package io.sylero.video;

import io.sylero.storage.OssObjects;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(VideoConfiguration.StorageProperties.class)
public class VideoConfiguration {
  /**
   * @param root source-video storage root
   * @param maxVideoBytes maximum accepted source video size
   */
  @ConfigurationProperties(prefix = "sylero.storage")
  public record StorageProperties(Path root, long maxVideoBytes) {}

  /**
   * Spring Boot relaxed binding maps sylero.storage.root and sylero.storage.max-video-bytes onto
   * the record, and both are handed to VideoStorage unchanged.
   */
  @Bean
  VideoStorage videoStorage(StorageProperties properties, OssObjects oss) {
    return new VideoStorage(properties.root(), properties.maxVideoBytes(), oss);
  }
}
