/*
 * Tests two pieces of OneTimePasswordSupportStream without a broker: the predicate that selects
 * accounts for a password reset, and the random password generator.
 */
package inc.yukawa.chain.security.kafka.stream;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiPredicate;

import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.Test;

class OneTimePasswordSupportStreamTest {

    private static Account withDetails(Map<String, Object> details) {
        // Only the details vary between cases, so each assertion isolates one rule of the
        // predicate.
        return new Account(new Credentials("user", "pass"), details);
    }

    @Test
    void scopeIsNotExcludedAccountsFlaggedWithBooleanTrue() {
        // An account qualifies only if its name is not excluded and its details map the key to
        // Boolean true. The string "true", a missing key and null details all fail.
        BiPredicate<String, Account> scope = OneTimePasswordSupportStream.notExcludedAndHeavingOneTimePassword(List.of("admin"), "otp");
        assertThat(scope.test("user", withDetails(Map.of("otp", true)))).isTrue();
        assertThat(scope.test("admin", withDetails(Map.of("otp", true)))).isFalse();
        assertThat(scope.test("user", withDetails(null))).isFalse();
        assertThat(scope.test("user", withDetails(Map.of("other", true)))).isFalse();
        assertThat(scope.test("user", withDetails(Map.of("otp", "true")))).isFalse();

        // A null exclusion list excludes nobody.
        BiPredicate<String, Account> nobodyExcluded = OneTimePasswordSupportStream.notExcludedAndHeavingOneTimePassword(null, "otp");
        assertThat(nobodyExcluded.test("admin", withDetails(Map.of("otp", true)))).isTrue();
    }

    @Test
    void randomPasswordHasTheLengthAndCodePointsAsked() {
        // Empty properties, dummy topics, an identity encoder and an accept-all scope are enough,
        // because the stream is never started here.
        OneTimePasswordSupportStream stream = new OneTimePasswordSupportStream(new Properties(),
                new NewTopic("events", 1, (short) 1), new NewTopic("accounts", 1, (short) 1),
                p -> p, (u, a) -> true, new ObjectMapper());
        String password = stream.randomAlphanumericString(500);
        assertThat(password).hasSize(500);
        // Checks only that each char lies between 48 and 122 inclusive, not which characters in
        // that range appear.
        assertThat(password.chars()).allMatch(c -> c >= 48 && c <= 122);
    }
}
