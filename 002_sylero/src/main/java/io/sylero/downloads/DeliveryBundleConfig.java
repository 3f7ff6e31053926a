/*
 * Builds the CaptionBundleWriter singleton from the storage root and caption-package properties,
 * defaulting to 2 GiB max bytes, 2 slots, a 4 GiB temporary quota and 180 build seconds; Spring
 * calls its close method when the context shuts down.
 */
package io.sylero.downloads;

import io.sylero.captions.CaptionBundleWriter;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeliveryBundleConfig {

  @Bean(destroyMethod = "close")
  public CaptionBundleWriter deliveryBundleWriter(@Value("${sylero.storage.root}") String root,
      @Value("${sylero.captions.package-max-bytes:2147483648}") long maxBytes,
      @Value("${sylero.captions.package-slots:2}") int slots,
      @Value("${sylero.captions.package-temporary-quota:4294967296}") long quota,
      @Value("${sylero.captions.package-build-seconds:180}") long seconds) {
    return new CaptionBundleWriter(Path.of(root), maxBytes, slots, quota, seconds, 900L);
  }
}
