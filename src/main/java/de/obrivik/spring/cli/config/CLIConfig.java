/*
 * Scans de.obrivik.servlet for components and publishes the injected syncJobLauncher as the bean
 * named jobLauncher.
 */
package de.obrivik.spring.cli.config;

import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = { "de.obrivik.servlet" })
public class CLIConfig {

    @Autowired
    private JobLauncher syncJobLauncher;

    // The bean name comes from the method, so a request for jobLauncher yields the very instance
    // injected as syncJobLauncher.
    @Bean
    public JobLauncher jobLauncher() throws Exception {
        return syncJobLauncher;
    }
}
