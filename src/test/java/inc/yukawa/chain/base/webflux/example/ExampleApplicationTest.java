/*
 * Starts the example on a random port and drives it with WebTestClient. It checks content
 * negotiation on the module endpoint, the plain-text registration, the Swagger UI redirect, ping
 * round trips, error bodies, the CORS preflight and the logged RestEvent. The expected values
 * assume the name and version properties resolve to chain-example and 1.0.0. The last test depends
 * on the consumer in ExampleApplication writing to standard output, which OutputCaptureExtension
 * captures.
 */
package inc.yukawa.chain.base.webflux.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Tests the jobs of the library through the example application.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    /**
     * A JSON string literal with its quotes included, so it can be sent as a body and compared
     * with the echoed response character for character.
     */
    private static final String DATE = "\"2020-01-02T03:04:05.000+00:00\"";

    @Autowired
    private WebTestClient client;

    @Test
    void moduleAnswersInfoAsJson() {
        client.get().uri("/module").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isOk()
                .expectBody().json("{\"name\":\"chain-example\",\"version\":\"1.0.0\"}");
    }

    @Test
    void moduleAnswersInfoAsXml() {
        // The root element name moduleInfo is JAXB's default for @XmlRootElement: the class name
        // with its first letter in lower case.
        client.get().uri("/module").accept(MediaType.TEXT_XML).exchange()
                .expectStatus().isOk()
                .expectBody(String.class).value(xml -> assertThat(xml)
                        .contains("<moduleInfo><name>chain-example</name><version>1.0.0</version></moduleInfo>"));
    }

    @Test
    void moduleRegAnswersText() {
        client.get().uri("/module/reg").exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo("chain-example:1.0.0");
    }

    @Test
    void swaggerUiRedirects() {
        // Expects a 308 status whose Location is relative and points into the webjars path.
        client.get().uri("/swagger-ui/index.html").exchange()
                .expectStatus().isPermanentRedirect()
                .expectHeader().location("../webjars/swagger-ui/index.html");
    }

    @Test
    void pingAnswersNowOrTheDateSent() {
        // Taken before the call, so a server date equal to or later than it shows that GET answers
        // the current time.
        Date before = new Date();
        client.get().uri("/ping").exchange()
                .expectStatus().isOk()
                .expectBody(Date.class).value(d -> assertThat(d).isAfterOrEqualTo(before));
        // POST must echo the date it was sent, serialized to exactly the same text.
        client.post().uri("/ping").contentType(MediaType.APPLICATION_JSON).bodyValue(DATE).exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo(DATE);
    }

    @Test
    void malformedPingAnswersResultDetailOfTheRootCause() {
        // The unterminated object makes decoding fail. The body must name the root cause,
        // DecodingException, and use the status text as its code.
        client.post().uri("/ping").contentType(MediaType.APPLICATION_JSON).bodyValue("{oops").exchange()
                .expectStatus().isBadRequest()
                .expectBody()
                .jsonPath("$.details").value(d -> assertThat((String) d).startsWith("JSON decoding error"))
                .jsonPath("$.code").isEqualTo("400 BAD_REQUEST")
                .jsonPath("$.type").isEqualTo("org.springframework.core.codec.DecodingException");
    }

    @Test
    void corsPreflightAllowsAllOrigins() {
        // A preflight from any origin must get the wildcard allow-origin header from the CORS
        // filter in ExampleWebFluxConfig.
        client.options().uri("/module").header("Origin", "http://example.com")
                .header("Access-Control-Request-Method", "GET").exchange()
                .expectStatus().isOk()
                .expectHeader().valueEquals("Access-Control-Allow-Origin", "*");
    }

    @Test
    void restEventOfPostPingIsHandedToTheConsumer(CapturedOutput output) throws InterruptedException {
        client.post().uri("/ping").contentType(MediaType.APPLICATION_JSON)
                .header("X-Test", "event").header("Authorization", "Bearer secret")
                .header("Proxy-Authorization", "Basic secret").header("Cookie", "SESSION=secret")
                .bodyValue(DATE).exchange()
                .expectStatus().isOk();
        // The event can be logged after the client already has its response, so the test polls up
        // to 50 times at 100 ms, about five seconds, for the line that holds the custom header.
        String event = "";
        for (int i = 0; i < 50 && event.isEmpty(); i++) {
            Thread.sleep(100);
            event = output.getOut().lines().filter(l -> l.contains("\"X-Test\":\"event\"")).findFirst().orElse("");
        }
        // The event JSON holds the body as a string, so the date literal's own quotes are escaped
        // inside outer quotes.
        String body = "\"" + DATE.replace("\"", "\\\"") + "\"";
        // The credential headers and their values must be removed before the event reaches the
        // consumer.
        assertThat(event).contains("\"path\":\"/ping\"", "\"method\":\"POST\"", "\"responseStatusCode\":200",
                        "\"requestBody\":" + body, "\"responseBody\":" + body)
                .doesNotContain("Authorization", "Cookie", "secret");
    }
}
