/*
 * Records matching WebFlux exchanges as RestEvent objects and hands them to an injected consumer
 * function. afterPropertiesSet builds three PathPatternMatchers: one gates the whole filter, and
 * one each gates request and response body capture. For a matching request, filter wraps the
 * exchange in CaptureExchange. Its request and response decorators copy body bytes, up to a cap
 * for each direction, while downstream code reads and writes them. When the chain ends, asEvent
 * assembles path, method, headers, bodies, status, user and elapsed time into one event, which is
 * published without holding up the response.
 */
package inc.yukawa.chain.base.webflux.filter;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.event.RestEvent;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * WebFilter that captures request and response data of matching exchanges
 * and passes it as a {@link RestEvent} to the event consumer.
 */
public class RestEventWebFilter implements WebFilter, InitializingBean {

    /**
     * Maps each event to a Mono; filter subscribes to the result but never waits for it or
     * inspects what it emits.
     */
    protected final Function<RestEvent, Mono<RestEvent>> eventConsumer;
    /**
     * Built in afterPropertiesSet and consulted on every request while enabled, so it must exist
     * before the first request arrives.
     */
    protected PathPatternMatcher pathPatternMatcher;

    // General properties
    @Value("${chain.filter.restEvent.enabled:true}")
    protected boolean enabled;
    /**
     * With no include patterns every path counts as included, and only the exclude list can drop a
     * path (see PathPatternMatcher.matches).
     */
    @Value("${chain.filter.restEvent.includePathPatterns:}")
    protected List<String> includePathPatterns;
    @Value("${chain.filter.restEvent.excludePathPatterns:}")
    protected List<String> excludePathPatterns;

    // Event/log properties
    @Value("${chain.filter.restEvent.requestBody.include:false}")
    protected boolean includeRequestBody;
    @Value("${chain.filter.restEvent.requestBody.includePathPatterns:}")
    protected List<String> includeRequestBodyPathPatterns;
    @Value("${chain.filter.restEvent.requestBody.excludePathPatterns:}")
    protected List<String> excludeRequestBodyPathPatterns;
    /**
     * Request body capture needs both includeRequestBody and a match from this matcher; the path
     * lists alone enable nothing.
     */
    protected PathPatternMatcher includeRequestBodyPatternMatcher;

    @Value("${chain.filter.restEvent.responseBody.include:false}")
    protected boolean includeResponseBody;
    @Value("${chain.filter.restEvent.responseBody.includePathPatterns:}")
    protected List<String> includeResponseBodyPathPatterns;
    @Value("${chain.filter.restEvent.responseBody.excludePathPatterns:}")
    protected List<String> excludeResponseBodyPathPatterns;
    protected PathPatternMatcher includeResponseBodyPatternMatcher;

    /**
     * Spring injects the property value after construction, replacing the initializer; the setter
     * below can change it again.
     */
    @Value("${chain.filter.restEvent.includeRequestBody.maxByteCount:102400}")
    protected int requestMaxByteCount = 100 * 1024; // 100k

    @Value("${chain.filter.restEvent.includeResponseBody.maxByteCount:102400}")
    protected int responseMaxByteCount = 100 * 1024; // 100k

    @Value("${chain.filter.restEvent.requestHeaders.include:false}")
    protected boolean includeRequestHeaders;

    /**
     * Header names are tested with find, so the pattern may match any part of a name; the default
     * .* keeps every header before the auth and cookie removal runs.
     */
    @Value("${chain.filter.restEvent.requestHeaders.includeNamesRegExp:.*}")
    protected Pattern includeRequestHeaderNamesRegExpPattern;

    public RestEventWebFilter(Function<RestEvent, Mono<RestEvent>> eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Disabled or non-matching requests go straight down the chain, with no decoration and no
        // event.
        if (enabled && this.matches(exchange)) {
            long startTime = System.currentTimeMillis();
            var captureExchange = new CaptureExchange(exchange);
            // The principal is resolved only after the chain completes. doFinally fires on
            // completion, error or cancellation, then builds the event and publishes it on
            // boundedElastic through a detached subscribe, so a slow or failing consumer neither
            // delays nor fails the response. If the chain errors, capturePrincipal is skipped and
            // the event's user stays null.
            return chain
                    .filter(captureExchange)
                    .then(captureExchange.capturePrincipal())
                    .doFinally(signalType ->
                            asEvent(startTime, captureExchange)
                                    .flatMap(eventConsumer)
                                    .subscribeOn(Schedulers.boundedElastic())
                                    .subscribe()
                    );
        }
        return chain.filter(exchange);
    }

    protected boolean matches(ServerWebExchange exchange) {
        return pathPatternMatcher.matches(exchange);
    }

    private Mono<RestEvent> asEvent(long startTime, CaptureExchange exchange) {
        // Measured when doFinally runs; for example, a start of 1000 and a current time of 1250
        // give took = 250 milliseconds.
        var took = (int) (System.currentTimeMillis() - startTime);
        var req = exchange.getRequest();
        var e = new RestEvent();
        e.setEventId(req.getId());
        e.setCreated(new Change(null, new Date(startTime)));
        e.setTook(took);
        // Null when capturePrincipal never ran; otherwise it holds the principal's name or
        // anonymous.
        e.getCreated().setUser(exchange.getPrincipalName());
        e.setPath(req.getPath().value());
        e.setMethod(req.getMethod().name());
        // toSingleValueMap keeps only the first value of a repeated parameter, so ?a=1&a=2 records
        // a=1.
        e.setQueryParams(req.getQueryParams().toSingleValueMap());
        e.setRemoteAddress(Objects.toString(req.getRemoteAddress()));

        // headersMap stays null unless something called getHeaders on the capturing request while
        // includeRequestHeaders was on.
        e.setRequestHeaders(exchange.getRequest().getHeadersMap());
        e.setRequestBody(exchange.getRequest().getFullBody());
        e.setResponseBody(exchange.getResponse().getFullBody());
        // When no status has been set the code is absent, and the event then carries null.
        e.setResponseStatusCode(exchange.getResponse().getStatusCode() != null ?
                exchange.getResponse().getStatusCode().value() : null);

        return Mono.just(e);
    }

    /**
     * These setters let code outside property injection override the capture flags and byte caps
     * after construction.
     */
    public void setIncludeRequestBody(boolean includeRequestBody) {
        this.includeRequestBody = includeRequestBody;
    }

    public void setIncludeResponseBody(boolean includeResponseBody) {
        this.includeResponseBody = includeResponseBody;
    }

    public void setRequestMaxByteCount(int requestMaxByteCount) {
        this.requestMaxByteCount = requestMaxByteCount;
    }

    public void setResponseMaxByteCount(int responseMaxByteCount) {
        this.responseMaxByteCount = responseMaxByteCount;
    }

    @Override
    public void afterPropertiesSet() {
        // The two body matchers only narrow capture for requests the top-level matcher has already
        // accepted.
        pathPatternMatcher = new PathPatternMatcher(includePathPatterns, excludePathPatterns);
        includeRequestBodyPatternMatcher = new PathPatternMatcher(includeRequestBodyPathPatterns, excludeRequestBodyPathPatterns);
        includeResponseBodyPatternMatcher = new PathPatternMatcher(includeResponseBodyPathPatterns, excludeResponseBodyPathPatterns);
    }

    // -------- BODY HANDLERS ----

    public class CaptureExchange extends ServerWebExchangeDecorator {

        private String principalName;

        private BodyCaptureRequest bodyCaptureRequest;
        private BodyCaptureResponse bodyCaptureResponse;

        /**
         * Each decorator is created once per exchange and returned by every getRequest and
         * getResponse call, so all downstream reads and writes go through the same capture state.
         */
        public CaptureExchange(ServerWebExchange exchange) {
            super(exchange);
            PathContainer path = exchange.getRequest().getPath().pathWithinApplication();
            this.bodyCaptureRequest = new BodyCaptureRequest(exchange.getRequest(), path);
            this.bodyCaptureResponse = new BodyCaptureResponse(exchange.getResponse(), path);
        }

        /**
         * A missing principal is recorded as anonymous; the returned Mono completes empty once
         * principalName has been set.
         */
        public Mono<Void> capturePrincipal() {
            return super
                    .getPrincipal()
                    .map(Principal::getName)
                    .defaultIfEmpty("anonymous")
                    .doOnNext(pn -> principalName = pn)
                    .then();
        }

        @Override
        public BodyCaptureRequest getRequest() {
            return bodyCaptureRequest;
        }

        @Override
        public BodyCaptureResponse getResponse() {
            return bodyCaptureResponse;
        }

        public String getPrincipalName() {
            return principalName;
        }
    }

    protected class BodyCaptureRequest extends ServerHttpRequestDecorator {

        private final StringBuilder body = new StringBuilder();
        private int byteCount;
        private Map<String, String> headersMap;
        private PathContainer path;

        public BodyCaptureRequest(ServerHttpRequest delegate, PathContainer path) {
            super(delegate);
            this.path = path;
        }

        @Override
        public Flux<DataBuffer> getBody() {
            // Bytes are copied as the downstream consumer reads each buffer, so only body content
            // that is actually read is recorded.
            return super.getBody().doOnNext(this::capture);
        }

        @Override
        public HttpHeaders getHeaders() {
            // headersMap is rebuilt on every call, and the delegate's headers are returned
            // unchanged; only the copy is filtered. For example, Authorization, X-Auth-Token and
            // Cookie are dropped, while Content-Type is kept.
            if (includeRequestHeaders) {
                headersMap = new HashMap<>();
                this.getDelegate().getHeaders().toSingleValueMap().entrySet().stream()
                        .filter(e -> includeRequestHeaderNamesRegExpPattern.matcher(e.getKey()).find())
                        .forEach(e -> headersMap.put(e.getKey(), e.getValue()));
                // make sure we don't log any auth info or session cookies
                headersMap.keySet().removeIf(name -> name.toLowerCase().contains("auth") || name.equalsIgnoreCase("cookie"));
            }
            return super.getHeaders();
        }

        private void capture(DataBuffer buffer) {
            // The remaining budget limits how much of this buffer is kept. With a cap of 102400,
            // buffers of 80000 and then 50000 bytes keep 80000 and then 22400; any later buffer
            // gives length 0 and is skipped.
            int length = Math.min(buffer.readableByteCount(), requestMaxByteCount - byteCount);
            if (includeRequestBody && includeRequestBodyPatternMatcher.matches(path) && length > 0) {
                byteCount += length;
                // asByteBuffer exposes the bytes without moving the DataBuffer's read position, so
                // the downstream consumer still receives the full buffer.
                this.body.append(
                        StandardCharsets.UTF_8.decode(
                                buffer.asByteBuffer(0, length)
                        )
                );
            }
        }

        public String getFullBody() {
            return body.toString();
        }

        public Map<String, String> getHeadersMap() {
            return headersMap;
        }
    }

    protected class BodyCaptureResponse extends ServerHttpResponseDecorator {

        private final StringBuilder body = new StringBuilder();
        private int byteCount;

        private PathContainer path;

        public BodyCaptureResponse(ServerHttpResponse delegate, PathContainer path) {
            super(delegate);
            this.path = path;
        }

        @Override
        public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
            // Every buffer still reaches the underlying response in full; only the recorded copy
            // is capped, using the same budget rule as the request side.
            return super.writeWith(Flux.from(body).doOnNext(this::capture));
        }

        private void capture(DataBuffer buffer) {
            int length = Math.min(buffer.readableByteCount(), responseMaxByteCount - byteCount);
            if (includeResponseBody && includeResponseBodyPatternMatcher.matches(path) && length > 0) {
                byteCount += length;
                this.body.append(StandardCharsets.UTF_8.decode(
                        buffer.asByteBuffer(0, length)
                ));
            }
        }

        /**
         * Empty when capture is off, when the path does not match, or when nothing was written
         * through writeWith.
         */
        public String getFullBody() {
            return body.toString();
        }
    }

}
