/*
 * Defines the thread pools used for scheduled work when dispatch mode is kafka. The wakeup relay
 * gets a dedicated single-thread scheduler, so it does not share a thread with other scheduled
 * tasks.
 */
package io.sylero.dispatch;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "sylero.dispatch.mode", havingValue = "kafka")
public class StageWakeupScheduling {
  @Bean(name = "taskScheduler")
  @ConditionalOnMissingBean(name = "taskScheduler")
  public ThreadPoolTaskScheduler maintenanceScheduler() {
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(1);
    scheduler.setThreadNamePrefix("sylero-maintenance-");
    scheduler.setWaitForTasksToCompleteOnShutdown(false);
    scheduler.setAwaitTerminationSeconds(3);
    return scheduler;
  }

  /**
   * Looked up by name from StageWakeupPublisher. Shutdown does not wait for a running relay pass
   * and allows 3 seconds for termination.
   */
  @Bean(name = "stageWakeupScheduler")
  public ThreadPoolTaskScheduler stageWakeupScheduler() {
    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(1);
    scheduler.setThreadNamePrefix("stage-wakeup-relay-");
    scheduler.setWaitForTasksToCompleteOnShutdown(false);
    scheduler.setAwaitTerminationSeconds(3);
    return scheduler;
  }
}
