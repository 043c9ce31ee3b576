/*
 * Configures a RestEventWebFilter by hand, runs one POST through it on a mock exchange, and checks
 * which bodies end up in the emitted event. The consumer completes a future, so the test waits for
 * the event with a timeout instead of assuming it arrives synchronously.
 */
package inc.yukawa.chain.base.webflux.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inc.yukawa.chain.base.core.event.RestEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Tests the body capture rules of {@link RestEventWebFilter}.
 */
class RestEventWebFilterTest {

    @Test
    void capturesBodiesOfIncludedPathsUpToTheByteCap() throws Exception {
        CompletableFuture<RestEvent> event = new CompletableFuture<>();
        RestEventWebFilter filter = new RestEventWebFilter(e -> {
            event.complete(e);
            return Mono.just(e);
        });
        // All settings are assigned first and afterPropertiesSet is called last, in the order
        // Spring follows after injection.
        filter.enabled = true;
        filter.includePathPatterns = List.of();
        filter.excludePathPatterns = List.of();
        // Only /ping is eligible for request body capture, and only /module paths for response
        // capture, so this POST gets a request body but an empty response body.
        filter.includeRequestBodyPathPatterns = List.of("/ping");
        filter.excludeRequestBodyPathPatterns = List.of();
        filter.includeResponseBodyPathPatterns = List.of("/module/**");
        filter.excludeResponseBodyPathPatterns = List.of();
        filter.setIncludeRequestBody(true);
        filter.setIncludeResponseBody(true);
        // A cap of 4 bytes. The body arrives as "re" and then "quest", so capture must span both
        // chunks and stop at "requ".
        filter.setRequestMaxByteCount(4);
        filter.afterPropertiesSet();

        var exchange = MockServerWebExchange.from(MockServerHttpRequest.post("/ping").body(Flux.just("re", "quest")
                .map(part -> DefaultDataBufferFactory.sharedInstance.wrap(part.getBytes(StandardCharsets.UTF_8)))));
        // The chain reads the request body before it writes "response", so the filter sees the
        // request bytes as they flow. The response is not captured because /ping is outside the
        // response pattern.
        filter.filter(exchange, ex -> ex.getRequest().getBody().then(ex.getResponse().writeWith(Mono.just(
                ex.getResponse().bufferFactory().wrap("response".getBytes(StandardCharsets.UTF_8)))))).block();

        RestEvent e = event.get(5, TimeUnit.SECONDS);
        assertEquals("requ", e.getRequestBody());
        assertEquals("", e.getResponseBody());
    }
}
