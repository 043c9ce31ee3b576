package inc.yukawa.chain.base.webflux.example;

import inc.yukawa.chain.base.webflux.config.WebFluxConfigBase;

import org.springframework.context.annotation.Configuration;

/**
 * WebFlux configuration of the example application.
 */
@Configuration
public class ExampleWebFluxConfig extends WebFluxConfigBase {
}
