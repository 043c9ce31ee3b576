/*
 * An immutable triple of message, code and exception class that can only be built through the
 * error factory, because the constructor is private.
 */
package inc.yukawa.chain.base.core.domain.result;

/**
 * Detail of a result, such as an error answered by a REST call.
 */
public class ResultDetail {

    private final String details;
    private final String code;
    private final Class<?> type;

    private ResultDetail(String details, String code, Class<?> type) {
        this.details = details;
        this.code = code;
        this.type = type;
    }

    /**
     * Stores the arguments as given; it does not check any of them for null.
     */
    public static ResultDetail error(String details, String code, Class<?> type) {
        return new ResultDetail(details, code, type);
    }

    public String getDetails() {
        return details;
    }

    public String getCode() {
        return code;
    }

    public Class<?> getType() {
        return type;
    }
}
