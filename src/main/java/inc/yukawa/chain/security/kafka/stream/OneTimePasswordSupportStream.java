/*
 * Resets the password of an account after that user authenticates, as a Kafka Streams topology.
 * The account topic is read into an in-memory table named "accounts", and string auth events whose
 * value contains "auth:authenticated" are joined to it by key. Matches that pass the injected
 * predicate get a new Account with a random, encoded password, written back to the same account
 * topic. The static factory builds the usual predicate: the user is not in an exclusion list and
 * carries a one-time-password flag.
 */
package inc.yukawa.chain.security.kafka.stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;

import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Joined;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneTimePasswordSupportStream extends KafkaStreamsDao {

    private static final Logger log = LoggerFactory.getLogger(OneTimePasswordSupportStream.class);
    /**
     * SecureRandom supplies the characters of every generated password.
     */
    private final Random random = new SecureRandom();

    private final String authEventTopic;
    private final String accountTopic;
    private final Serde<Account> accountSerde;
    private final BiPredicate<String, Account> filter;
    protected final Function<String, String> passwordEncodeFunction;

    /**
     * Read on each reset, so a setter call affects later events only; the default gives
     * 32-character passwords.
     */
    private int randomPassSize = 32;

    public OneTimePasswordSupportStream(Properties streamProps,
                                        NewTopic authEventTopic,
                                        NewTopic accountTopic,
                                        Function<String, String> passwordEncodeFunction,
                                        BiPredicate<String, Account> filter,
                                        ObjectMapper mapper) {
        super(streamProps);
        this.authEventTopic = authEventTopic.name();
        this.accountTopic = accountTopic.name();
        // The same serde reads the table and writes results, so both sides share one Account
        // format.
        this.accountSerde = KafkaUtil.getSerDes(Account.class, false, mapper);
        this.filter = filter;
        this.passwordEncodeFunction = passwordEncodeFunction;
    }


    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder builder = new StreamsBuilder();

        Materialized<String, Account, KeyValueStore<Bytes, byte[]>> accountStore =
                Materialized.<String, Account>as(Stores.inMemoryKeyValueStore("accounts"))
                        .withKeySerde(Serdes.String())
                        .withValueSerde(accountSerde);

        // Table keys must equal the event keys; this stream-table join drops events whose key has
        // no account yet.
        KTable<String, Account> accountKTable = builder.table(accountTopic, accountStore);

        // Results go to the topic that feeds the table, so a reset also replaces the cached
        // account.
        builder
                .stream(authEventTopic, Consumed.with(Serdes.String(), Serdes.String()))
                .filter((k, evt) -> k != null && evt != null)
                .peek((k, v) -> log.debug("[{}@{}] Received authEvent", k, authEventTopic))
                .filter((k, evt) -> evt.contains("auth:authenticated"))
                .join(accountKTable, (e, a) -> a, Joined.with(Serdes.String(), Serdes.String(), accountSerde))
                .filter(this::inInvalidateScope)
                .peek((k, v) -> log.info("[{}@{}] Invalidating pass for user: {}", k, authEventTopic, k))
                .mapValues(this::asResetPassAccount)
                .peek((k, v) -> log.debug("[{}@{}] PUT account: {}", k, accountTopic, v))
                .to(accountTopic, Produced.with(Serdes.String(), accountSerde));

        return builder;
    }

    private Account asResetPassAccount(String username, Account account) {
        // The organisation id carries over from the old credentials, or stays null when the
        // account has none.
        String orgId = account.getCredentials() != null ? account.getCredentials().getOrgId() : null;
        String pass = randomAlphanumericString(randomPassSize);
        String encodedPass = passwordEncodeFunction.apply(pass);
        Credentials credentials = new Credentials(username, encodedPass, orgId);
        // The rebuilt account keeps only username, encoded password and orgId; its second
        // constructor argument is always null.
        return new Account(credentials, null);
    }

    private boolean inInvalidateScope(String username, Account account) {
        boolean inScope = filter.test(username, account);
        if (!inScope) {
            log.debug("Skipping not in scope account: {} {}", username, account);
        }
        return inScope;
    }

    public String randomAlphanumericString(int len) {
        int leftLimit = 48; // numeral '0'
        // ints() treats its upper bound as exclusive, hence the +1 below so 'z' can appear.
        int rightLimit = 122; // letter 'z'

        // Each of the len code points lies in 48..122 inclusive; len 32 gives 32 characters, len 0
        // an empty string, and a negative len makes limit throw IllegalArgumentException.
        return random.ints(leftLimit, rightLimit + 1)
                .limit(len)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    public int getRandomPassSize() {
        return randomPassSize;
    }

    public void setRandomPassSize(int randomPassSize) {
        this.randomPassSize = randomPassSize;
    }

    public static BiPredicate<String, Account> notExcludedAndHeavingOneTimePassword(List<String> excludedUsers,
                                                                                    String oneTimePasswordDetailsKey) {
        // A null list excludes nobody.
        Predicate<String> excludedByList = excludedUsers != null ? excludedUsers::contains : s -> false;
        // True only when the details map holds the key mapped to Boolean.TRUE; a null account,
        // null details, a missing key or the string "true" all yield false.
        Predicate<Account> hasOneTimePassword = acc -> Optional.ofNullable(acc)
                .map(Account::getDetails)
                .map(m -> m.get(oneTimePasswordDetailsKey))
                .filter(Boolean.TRUE::equals)
                .isPresent();

        Predicate<String> notExcluded = excludedByList.negate();

        // Both conditions must hold; e.g. an excluded user is skipped even with the flag set.
        return (username, account) -> notExcluded.test(username) && hasOneTimePassword.test(account);
    }
}
