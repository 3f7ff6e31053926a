package io.sylero.web;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Reports whether the workbench runs in demo mode. */
@RestController
class WorkbenchModeController {
    private final boolean demo;

    /**
     * Demo mode is on only when the property is exactly `true`, so `TRUE`, `1` or an unset value
     * all give false.
     */
    WorkbenchModeController(@Value("${SYLERO_WORKBENCH_DEMO:false}") String demo) {
        this.demo = "true".equals(demo);
    }

    @GetMapping("/api/workbench-mode")
    ResponseEntity<Map<String, Boolean>> mode() {
        // Sent with no-store so clients do not reuse a stale mode after a restart with different
        // settings.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore())
                .body(Map.of("demo", demo));
    }
}
