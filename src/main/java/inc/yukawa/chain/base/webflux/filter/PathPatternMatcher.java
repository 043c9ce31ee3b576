package inc.yukawa.chain.base.webflux.filter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.server.PathContainer;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

/**
 * PathPatternMatcher is a utility class for checking if a request path
 * matches a set of inclusion and exclusion path patterns.
 */
public class PathPatternMatcher {

    private final List<PathPattern> includePatterns;
    private final List<PathPattern> excludePatterns;
    private PathPatternParser parser = new PathPatternParser();

    /**
     * Constructs a new PathPatternMatcher instance with the specified
     * include and exclude path patterns.
     *
     * @param includePathPatterns The list of path patterns to include.
     * @param excludePathPatterns The list of path patterns to exclude.
     */
    public PathPatternMatcher(List<String> includePathPatterns, List<String> excludePathPatterns) {
        // Patterns are parsed once here rather than on every request. An invalid pattern makes
        // construction throw.
        this.includePatterns = includePathPatterns.stream().map(parser::parse).collect(Collectors.toList());
        this.excludePatterns = excludePathPatterns.stream().map(parser::parse).collect(Collectors.toList());
    }

    /**
     * Checks if the specified ServerWebExchange matches the include and exclude
     * path patterns.
     *
     * @param e The ServerWebExchange to check.
     * @return true if the request matches the include and exclude patterns, false otherwise.
     */
    public boolean matches(ServerWebExchange e) {
        // Matches the path within the application, so patterns must not contain the context path.
        return this.matches(e.getRequest().getPath().pathWithinApplication());
    }

    /**
     * Checks if the specified path matches the include and exclude
     * path patterns.
     *
     * @param path The PathContainer to check.
     * @return true if the request matches the include and exclude patterns, false otherwise.
     */
    public boolean matches(PathContainer path) {
        boolean included = includePatterns.stream().anyMatch(p -> p.matches(path));
        boolean excluded = excludePatterns.stream().anyMatch(p -> p.matches(path));
        return (includePatterns.isEmpty() || included) && !excluded;
    }
}
