package inc.yukawa.chain.base.webflux.ctrl;

import java.util.Date;

import reactor.core.publisher.Mono;

/**
 * Base class for webflux REST controllers. <br>
 * Contains some common REST controller functionality.
 */
public abstract class RestControllerFlux {

    protected Mono<Date> ping(Date input) {
        // Echoes the caller's date, or the current time when input is null.
        return Mono.just(input != null ? input : new Date());
    }

}
