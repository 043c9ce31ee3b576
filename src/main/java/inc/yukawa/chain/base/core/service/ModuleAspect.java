package inc.yukawa.chain.base.core.service;

import inc.yukawa.chain.base.core.domain.module.ModuleInfo;

/**
 * Aspect of a service that tells about its module.
 */
public interface ModuleAspect {

    /**
     * Module name and version, as /module answers them in the example application.
     */
    ModuleInfo getInfo();

    /**
     * @return module registration as plain text
     */
    String getReg();
}
