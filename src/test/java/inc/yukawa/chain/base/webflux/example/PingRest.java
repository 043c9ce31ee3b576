/*
 * Exposes GET and POST on ping, and both delegate to the inherited ping method. GET passes null,
 * which the example test shows yields the current date. POST passes the decoded body date, which
 * comes back unchanged.
 */
package inc.yukawa.chain.base.webflux.example;

import inc.yukawa.chain.base.webflux.ctrl.RestControllerFlux;

import java.util.Date;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Example REST controller answering ping with a date.
 */
@RestController
public class PingRest extends RestControllerFlux {

    @GetMapping("ping")
    public Mono<Date> getPing() {
        return ping(null);
    }

    @PostMapping("ping")
    public Mono<Date> postPing(@RequestBody Date date) {
        return ping(date);
    }
}
