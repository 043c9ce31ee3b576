/*
 * Checks that PathPatternMatcher accepts a path when the include list is empty or when an include
 * pattern matches. It also checks that the path is rejected when any exclude pattern matches, even
 * if an include pattern matches too.
 */
package inc.yukawa.chain.base.webflux.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.server.PathContainer;

/**
 * Tests the include and exclude rules of {@link PathPatternMatcher}.
 */
class PathPatternMatcherTest {

    private final PathContainer ping = PathContainer.parsePath("/ping");

    @Test
    void noIncludePatternsMatchesAllButAnExcludeWins() {
        assertTrue(new PathPatternMatcher(List.of(), List.of()).matches(ping));
        assertTrue(new PathPatternMatcher(List.of("/p*"), List.of("/module/**")).matches(ping));
        assertFalse(new PathPatternMatcher(List.of("/module/**"), List.of()).matches(ping));
        // The catch-all include and the exact exclude both match /ping, and the exclude decides.
        assertFalse(new PathPatternMatcher(List.of("/**"), List.of("/ping")).matches(ping));
    }
}
