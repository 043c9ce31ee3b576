/*
 * Provides a shared Spring WebFlux setup for subclasses to extend: JSON codecs built on the
 * injected ObjectMapper, one CORS configuration for every path, a redirect for the Swagger UI
 * path, and a global error handler. The error handler gets an HTTP status from statusCodeFor and a
 * message from errorDetails, then writes a ResultDetail error as JSON. Because the beans call
 * corsConfiguration, errorDetails and statusCodeFor, a subclass can override those methods to
 * change CORS rules, hide messages or remap exceptions.
 */
package inc.yukawa.chain.base.webflux.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.PersistenceException;
import jakarta.validation.ValidationException;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsConfigurationSource;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;
import org.springframework.web.reactive.config.CorsRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

/**
 * Base configuration for spring webflux.
 */
public abstract class WebFluxConfigBase implements WebFluxConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(WebFluxConfigBase.class);

    /**
     * Used by the JSON encoder and decoder; baseExceptionHandler serializes with its own injected
     * ObjectMapper parameter, which hides this field inside that method.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * The expression gives the active profile names as a list, which errorDetails checks each time
     * an error is handled.
     */
    @Value("#{environment.getActiveProfiles()}")
    protected List<String> activeProfiles;

    @Bean
    public RouterFunction<ServerResponse> swaggerRouterFunction() {
        // The relative target resolves against the request path, so a GET on
        // /swagger-ui/index.html is sent to /webjars/swagger-ui/index.html with a permanent (308)
        // redirect.
        return RouterFunctions
                .route(RequestPredicates.GET("/swagger-ui/index.html"), req -> ServerResponse
                        .permanentRedirect(
                                URI.create("../webjars/swagger-ui/index.html")).build());
    }

    /**
     * Registers no mappings, so in this class cross-origin rules are set only through the
     * corsConfigurationSource bean.
     */
    public void addCorsMappings(CorsRegistry registry) {
    }

    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        // Keeps the built-in codecs, and the next two calls replace only the JSON encoder and
        // decoder so request and response bodies go through the same mapper.
        configurer.registerDefaults(true);
        configurer.defaultCodecs()
                .jackson2JsonEncoder(
                        new Jackson2JsonEncoder(objectMapper));
        configurer.defaultCodecs()
                .jackson2JsonDecoder(
                        new Jackson2JsonDecoder(objectMapper));
    }

    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // The pattern matches every path, so one configuration covers all requests.
        source.registerCorsConfiguration("/**", corsConfiguration());
        return source;
    }

    /**
     * Allows any origin, method and header; a subclass overrides this to narrow them.
     */
    protected CorsConfiguration corsConfiguration() {
        final CorsConfiguration config = new CorsConfiguration();
        config.setAllowedOrigins(Collections.singletonList("*"));
        config.setAllowedMethods(Collections.singletonList("*"));
        config.setAllowedHeaders(Collections.singletonList("*"));
        return config;
    }

    /**
     * Order -2 runs this handler before Spring Boot's default error handler at -1, so errors are
     * rendered here.
     */
    @Bean
    @Order(-2)
    public ErrorWebExceptionHandler baseExceptionHandler(final ObjectMapper objectMapper) {
        return (exchange, t) -> {
            HttpStatusCode status = statusCodeFor(t);
            final ServerHttpResponse rsp = exchange.getResponse();
            final DataBufferFactory bufferFactory = rsp.bufferFactory();
            // The buffer is allocated when the handler is called, but the map that fills it runs
            // only when writeWith subscribes.
            final Mono<DataBuffer> dataBuffer = Mono.just(bufferFactory.allocateBuffer(1024))
                    .map(b -> {
                        try {
                            Throwable e = t;
                            // bad requests report their root cause when one is present
                            if (status == HttpStatus.BAD_REQUEST && t.getCause() != null) {
                                e = t.getCause();
                            }
                            String errorDetails = errorDetails(e);
                            return b.write(objectMapper.writeValueAsBytes(ResultDetail.error(errorDetails,
                                    status.toString(),
                                    e.getClass())));
                        } catch (final JsonProcessingException e) {
                            // When the ResultDetail cannot be serialized, the body holds the bytes
                            // of the serialization exception's message instead of the JSON error.
                            LOG.error("Error during error handling", e);
                            return b.write(e.getMessage().getBytes());
                        }
                    });
            // Status and content type must be set before writeWith, since headers are sent once
            // the body starts.
            rsp.setStatusCode(status);
            rsp.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            return rsp.writeWith(dataBuffer);
        };
    }

    protected String errorDetails(Throwable t) {
        // Example: with profiles [dev] the exception message is returned; with [prod, eu] the
        // result is null and the error carries no details.
        if (!activeProfiles.contains("prod") && !activeProfiles.contains("noErrorDetails")) {
            return t.getMessage();
        }
        return null;
    }

    protected HttpStatusCode statusCodeFor(Throwable t) {
        final HttpStatusCode status;
        // Order matters: the four JPA exceptions in the second branch extend PersistenceException,
        // so testing the general PersistenceException first would turn them into 500 instead of
        // 400.
        if (t instanceof ValidationException
                || t instanceof IllegalArgumentException
                || t instanceof ServerWebInputException) {
            status = HttpStatus.BAD_REQUEST;
            // The first stack frame is the point where the exception was created, logged only at
            // debug level for client errors.
            LOG.debug("Handling bad request error {} {} from {}", t.getClass(), t.getMessage(),
                    t.getStackTrace()[0]);
        } else if (t instanceof EntityNotFoundException
                || t instanceof EntityExistsException
                || t instanceof NonUniqueResultException
                || t instanceof NoResultException) {
            status = HttpStatus.BAD_REQUEST;
            LOG.debug("Handling user persistence exception {} {} from {}", t.getClass(), t.getMessage(),
                    t.getStackTrace()[0]);
        } else if (t instanceof PersistenceException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            LOG.debug("Handling server persistence exception {} {} from {}", t.getClass(), t.getMessage(),
                    t.getStackTrace()[0]);
        } else if (t instanceof WebClientResponseException) {
            // Passes on the status of the called service, so a 404 from a downstream call is
            // returned as 404 here.
            status = ((WebClientResponseException) t).getStatusCode();
            LOG.warn("Handling external service error {} {} from {}", t.getClass(), t.getMessage(),
                    t.getStackTrace()[0]);
        } else if (t instanceof ResponseStatusException) {
            // Uses the status the exception was created with, so code can choose the response
            // status by throwing ResponseStatusException.
            status = ((ResponseStatusException) t).getStatusCode();
            LOG.warn("Handling external response service error {} {} from {}", t.getClass(), t.getMessage(),
                    t.getStackTrace()[0]);
        } else {
            // Any exception not matched above becomes 500 and is logged at error level with its
            // full stack trace.
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            LOG.error("Internal server error", t);
        }
        return status;
    }
}
