/*
 * Starts a subscriber's event connection only after the servlet request has entered async mode on
 * the two event paths. Until Connection.start runs, schedule sends nothing, so no snapshot is
 * written before the container owns the emitter.
 */
package io.sylero.events;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.AsyncHandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class EventAsyncConfiguration implements WebMvcConfigurer {

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry
        .addInterceptor(new AsyncHandlerInterceptor() {
          @Override
          public void afterConcurrentHandlingStarted(HttpServletRequest request,
              HttpServletResponse response, Object handler) {
            var value = request.getAttribute(TaskEventsController.CONNECTION_ATTRIBUTE);
            // Requests that never reached subscription carry no connection attribute and are
            // skipped.
            if (value instanceof TaskEventsService.Connection connection) {
              connection.start();
            }
          }
        })
        .addPathPatterns("/api/jobs/*/events", "/api/exports/*/events");
  }
}
