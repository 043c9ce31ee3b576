/*
 * Exposes the module aspect service over WebFlux. GET /module returns the service's ModuleInfo as
 * JSON or XML, and GET /module/reg returns its registration as plain text, each wrapped in an
 * already completed Mono.
 */
package inc.yukawa.chain.base.webflux.ctrl;

import inc.yukawa.chain.base.core.domain.module.ModuleInfo;
import inc.yukawa.chain.base.core.service.ModuleAspect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Webflux REST controller for ModuleAspect.
 */
@RestController
@RequestMapping(path = "module", produces = {"application/json", "text/xml"})
public class ModuleAspectRest extends RestAspectCtrl<ModuleAspect> {

    private static final Logger log = LoggerFactory.getLogger(ModuleAspectRest.class);

    @Autowired
    public ModuleAspectRest(ModuleAspect service) {
        super(service);
    }

    /**
     * GET /module
     *
     * @return ModuleInfo
     */
    @GetMapping
    public Mono<ModuleInfo> getInfo() {
        // The service is called when the handler method runs, not when the Mono is subscribed,
        // because Mono.just takes a value that has already been computed.
        return Mono.just(getService().getInfo());
    }

    /**
     * GET /module/reg
     *
     * @return module registration as plain text
     */
    @GetMapping(value = "reg", produces = "text/plain")
    public Mono<String> getReg() {
        return Mono.just(getService().getReg());
    }

}
