/*
 * Adds a CORS filter on top of the inherited WebFlux setup. It takes the CorsConfigurationSource
 * from the context, and the preflight test expects that source to allow any origin.
 */
package inc.yukawa.chain.base.webflux.example;

import inc.yukawa.chain.base.webflux.config.WebFluxConfigBase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.CorsWebFilter;

/**
 * WebFlux configuration of the example application.
 */
@Configuration
public class ExampleWebFluxConfig extends WebFluxConfigBase {

    @Bean
    public CorsWebFilter corsWebFilter(CorsConfigurationSource corsConfigurationSource) {
        return new CorsWebFilter(corsConfigurationSource);
    }
}
