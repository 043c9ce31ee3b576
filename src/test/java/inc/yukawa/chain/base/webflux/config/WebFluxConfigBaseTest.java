/*
 * Checks two rules of WebFluxConfigBase through an empty anonymous subclass. The first is which
 * HTTP status each exception type maps to. The second is whether errorDetails reveals an exception
 * message, depending on the active profiles. The status cases come from a method source and the
 * profile cases from CSV rows.
 */
package inc.yukawa.chain.base.webflux.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.PersistenceException;
import jakarta.validation.ValidationException;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

/**
 * Tests the error rules of {@link WebFluxConfigBase}.
 */
class WebFluxConfigBaseTest {

    /**
     * The empty body makes an anonymous subclass, so the test can create an instance whether or
     * not the base class is abstract.
     */
    private final WebFluxConfigBase config = new WebFluxConfigBase() {
    };

    /**
     * The validation, bad-input and JPA lookup exceptions expect 400. NoResultException and the
     * other JPA lookup exceptions extend PersistenceException, yet a plain PersistenceException
     * must give 500, so the mapping has to check the subclasses before the parent.
     * WebClientResponseException and ResponseStatusException keep their own status, 503 and 409.
     * An unmapped exception gives 500.
     */
    static List<Object[]> statusCodes() {
        return List.of(
                new Object[]{new ValidationException("v"), 400},
                new Object[]{new IllegalArgumentException("i"), 400},
                new Object[]{new ServerWebInputException("s"), 400},
                new Object[]{new EntityNotFoundException("n"), 400},
                new Object[]{new EntityExistsException("e"), 400},
                new Object[]{new NonUniqueResultException("u"), 400},
                new Object[]{new NoResultException("r"), 400},
                new Object[]{new PersistenceException("p"), 500},
                new Object[]{WebClientResponseException.create(503, "w", null, null, null), 503},
                new Object[]{new ResponseStatusException(HttpStatus.CONFLICT), 409},
                new Object[]{new IllegalStateException("o"), 500});
    }

    @ParameterizedTest
    @MethodSource("statusCodes")
    void statusCodeFor(Throwable t, int status) {
        // value() turns the returned status into its int code for comparison.
        assertEquals(status, config.statusCodeFor(t).value());
    }

    @ParameterizedTest
    @CsvSource({"prod,", "noErrorDetails,", "dev,detail"})
    void errorDetailsHiddenUnderProdAndNoErrorDetails(String profile, String details) {
        config.activeProfiles = List.of(profile);
        assertEquals(details, config.errorDetails(new IllegalStateException("detail")));
    }
}
