/*
 * A mutable record of one HTTP exchange: its id, the Change that created it, its duration, path,
 * method, query parameters, remote address, request headers, both bodies and the status. Every
 * field starts as null and is set through a setter, so a consumer must allow for values that were
 * never filled. RestEventWebFilter fills the event and hands it to a consumer. The example
 * application serializes it with Jackson, and the getter names become JSON keys such as path,
 * method and responseStatusCode.
 */
package inc.yukawa.chain.base.core.event;

import inc.yukawa.chain.base.core.domain.change.Change;

import java.util.Map;

/**
 * Event of a REST call: its request and response data.
 */
public class RestEvent {

    private String eventId;
    private Change created;
    /**
     * Boxed, so null means the duration was never recorded.
     */
    private Integer took;
    private String path;
    private String method;
    /**
     * Keeps one value per name, so a repeated query parameter can carry only one of its values
     * here.
     */
    private Map<String, String> queryParams;
    private String remoteAddress;
    /**
     * The example test expects the Authorization, Proxy-Authorization and Cookie headers and their
     * values to be absent from what the consumer logs.
     */
    private Map<String, String> requestHeaders;
    /**
     * The filter test shows this body cut to the configured byte cap.
     */
    private String requestBody;
    /**
     * The filter test expects an empty string, not null, when the path is outside the
     * response-capture patterns.
     */
    private String responseBody;
    private Integer responseStatusCode;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Change getCreated() {
        return created;
    }

    public void setCreated(Change created) {
        this.created = created;
    }

    public Integer getTook() {
        return took;
    }

    public void setTook(Integer took) {
        this.took = took;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public Integer getResponseStatusCode() {
        return responseStatusCode;
    }

    public void setResponseStatusCode(Integer responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }
}
