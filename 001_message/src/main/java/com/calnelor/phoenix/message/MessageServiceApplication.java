package com.calnelor.phoenix.message;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.ComponentScan;

/**
 * Scanning all of com.calnelor picks up beans from shared libraries outside this package; mapper
 * interfaces come only from the dao package.
 */
@SpringBootApplication
@EnableDiscoveryClient
@EnableApolloConfig
@ComponentScan("com.calnelor")
@MapperScan("com.calnelor.phoenix.message.repository.dao")
public class MessageServiceApplication implements CommandLineRunner {

    public static void main(String[] args) {
        SpringApplication.run(MessageServiceApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {}
}
