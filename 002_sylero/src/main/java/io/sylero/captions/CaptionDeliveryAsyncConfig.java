/*
 * Registers an interceptor on the three package-download paths to manage a prepared bundle
 * attached to the request. Once the request goes async, it raises the async timeout; when the
 * request completes, it closes the bundle. The bundle is found under the PREPARED attribute that
 * the delivery controller sets before returning a streaming body.
 */
package io.sylero.captions;

import io.sylero.downloads.DeliveryBundleWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.AsyncHandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class CaptionDeliveryAsyncConfig
        implements WebMvcConfigurer {
    /**
     * Prefixed with the class name so the attribute key cannot clash with other request
     * attributes.
     */
    public static final String PREPARED =
            CaptionDeliveryAsyncConfig.class.getName() + ".prepared";

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AsyncHandlerInterceptor() {
            @Override
            public void afterConcurrentHandlingStarted(
                    HttpServletRequest request,
                    HttpServletResponse response,
                    Object handler) {
                if (request.getAttribute(PREPARED)
                        instanceof DeliveryBundleWriter.Prepared
                        && request.isAsyncStarted()) {
                    // 600_000 ms is ten minutes, giving large archives time to stream.
                    request.getAsyncContext().setTimeout(600_000L);
                }
            }

            @Override
            public void afterCompletion(
                    HttpServletRequest request,
                    HttpServletResponse response,
                    Object handler,
                    Exception exception) {
                // Closing on completion also releases the bundle when the streaming body never
                // ran.
                if (request.getAttribute(PREPARED)
                        instanceof DeliveryBundleWriter.Prepared prepared) {
                    prepared.close();
                }
            }
        }).addPathPatterns(
                "/api/exports/*/package",
                "/api/exports/*/clips/*/captions/package",
                "/api/exports/*/video-package");
    }
}
