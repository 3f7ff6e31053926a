/*
 * Starts the Spring Boot application, whose component scan covers io.sylero and its subpackages.
 */
package io.sylero;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SyleroBackendApplication {
    public static void main(String[] args) {
        SpringApplication.run(SyleroBackendApplication.class, args);
    }
}
