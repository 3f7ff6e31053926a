/*
 * Defines a dedicated scheduler for deferred rough-cut work. defaultCandidate = false keeps it out
 * of injection that does not explicitly qualify it.
 */
package io.sylero.clips;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration(proxyBeanMethods = false)
class DeferredRoughCutScheduling {
    @Bean(defaultCandidate = false)
    ThreadPoolTaskScheduler deferredRoughCutScheduler() {
        var scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("sylero-deferred-cut-");
        // Shutdown waits up to three seconds for running tasks.
        scheduler.setAwaitTerminationSeconds(3);
        return scheduler;
    }
}
