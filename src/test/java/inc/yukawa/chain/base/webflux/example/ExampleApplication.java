/*
 * Boots a Spring application that uses the library. It imports the module controller, supplies a
 * ModuleAspect built from two properties, and registers a RestEventWebFilter whose consumer logs
 * each event as JSON. ExampleApplicationTest calls the endpoints of this context and scans the log
 * lines it writes.
 */
package inc.yukawa.chain.base.webflux.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.module.ModuleInfo;
import inc.yukawa.chain.base.core.service.ModuleAspect;
import inc.yukawa.chain.base.webflux.ctrl.ModuleAspectRest;
import inc.yukawa.chain.base.webflux.filter.RestEventWebFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import reactor.core.publisher.Mono;

/**
 * Example application: the caller of the library, started with {@code mvn -B spring-boot:test-run}.
 */
@SpringBootApplication
@Import(ModuleAspectRest.class)
public class ExampleApplication {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Both values are resolved at startup, and a missing property without a default fails the
     * context. With chain-example and 1.0.0, getInfo returns those two fields and getReg returns
     * "chain-example:1.0.0".
     */
    @Bean
    public ModuleAspect moduleAspect(@Value("${spring.application.name}") String name,
                                     @Value("${example.version}") String version) {
        return new ModuleAspect() {
            @Override
            public ModuleInfo getInfo() {
                return new ModuleInfo(name, version);
            }

            @Override
            public String getReg() {
                return name + ":" + version;
            }
        };
    }

    @Bean
    public RestEventWebFilter restEventWebFilter(ObjectMapper objectMapper) {
        // The consumer returns the same event in a Mono. A serialization error is logged instead
        // of propagated.
        return new RestEventWebFilter(event -> {
            try {
                // Writes one line per event; the example test searches standard output for this
                // line by its custom header.
                LOG.info("RestEvent {}", objectMapper.writeValueAsString(event));
            } catch (JsonProcessingException e) {
                LOG.error("Cannot write RestEvent", e);
            }
            return Mono.just(event);
        });
    }
}
