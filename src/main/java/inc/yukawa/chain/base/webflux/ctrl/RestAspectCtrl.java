package inc.yukawa.chain.base.webflux.ctrl;

/**
 * Abstract base class for REST controllers of aspect services.
 *
 * @param <AS> type of the service/aspect for which this REST controller is for
 */
public abstract class RestAspectCtrl<AS> extends RestControllerFlux {

    private final AS service;

    /**
     * Subclasses pass their service here, and getService() returns it unchanged afterwards.
     */
    public RestAspectCtrl(AS service) {
        this.service = service;
    }

    protected AS getService() {
        return service;
    }
}
