/*
 * Starts the library's configurations in one Spring Boot context against an embedded KRaft broker
 * and exercises the injected beans: account writes and merges, store metadata, token revocation
 * and the one-time-password stream. Reads lag behind writes, so each check first polls with
 * Awaitility before it asserts. The account and revocation topics and the server host and port
 * come from the test properties, and the metadata test checks them.
 */
package inc.yukawa.chain.security.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.event.ChainEvent;
import inc.yukawa.chain.base.core.event.EventProducer;
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.filter.AccountFilter;
import inc.yukawa.chain.security.kafka.config.DaoConfig;
import inc.yukawa.chain.security.kafka.config.KafkaConfig;
import inc.yukawa.chain.security.kafka.config.SecurityAspectsConfig;
import inc.yukawa.chain.security.kafka.dao.AccountLoadDao;
import inc.yukawa.chain.security.kafka.dao.AccountRepository2;
import inc.yukawa.chain.security.kafka.stream.OneTimePasswordSupportStream;
import inc.yukawa.chain.security.service.RevocationAspect;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.streams.StreamsConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.ActiveProfiles;

/**
 * The jobs of the library through one Spring context, as a host application joins it, against an
 * embedded Kafka broker.
 */
@SpringBootTest(classes = SecurityKafkaTest.Host.class, properties = {
        "spring.kafka.streams.application-id=security-test",
        "server.host=localhost",
        "server.port=9999",
        "chain.security.account.topic=accounts",
        "chain.security.revocation.topic=revocations",
        "chain.security.access-event.topic=access-events",
        "logging.level.org.apache.kafka=warn",
        "logging.level.kafka=warn"})
@ActiveProfiles({"beta", "revocations-aspect"})
@EmbeddedKafka(kraft = true, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class SecurityKafkaTest {

    // Upper bound of every await in this class.
    private static final Duration WAIT = Duration.ofSeconds(60);

    // The minimal configuration the context boots, importing the same three configurations as the
    // example application.
    @EnableAutoConfiguration
    @Import({KafkaConfig.class, DaoConfig.class, SecurityAspectsConfig.class})
    static class Host {
    }

    // The qualifiers pick the library's beans by name, so renaming a bean in the configurations
    // makes this injection fail.
    @Autowired @Qualifier("security.AccountRepository") AccountRepository2 repository;
    @Autowired @Qualifier("security.AccountLoadDao") AccountLoadDao accountLoadDao;
    @Autowired @Qualifier("security.RevocationAspect") RevocationAspect revocationAspect;
    @Autowired @Qualifier("security.AccessEventProducer") EventProducer<String, AccessToken> accessEventProducer;
    // Copied at the start of the one-time-password test, so that test's own stream can take
    // another application id.
    @Autowired @Qualifier("security.StreamsProps") Properties streamsProps;
    @Autowired @Qualifier("security.AccessEventTopic") NewTopic accessEventTopic;
    @Autowired @Qualifier("security.AccountTopic") NewTopic accountTopic;
    @Autowired ObjectMapper mapper;

    @Test
    void accountsAreSavedMergedListedAndDisabledOnDelete() throws Exception {
        Account alice = new Account(new Credentials("alice", "secret", "org1"), Map.of("team", "a"));
        alice.setRoles(Set.of("USER"));
        // The EditResult key is the username.
        assertThat(repository.edit(alice).block().getKey()).isEqualTo("alice");
        await().atMost(WAIT).until(() -> repository.load("alice").blockOptional().isPresent());

        // The second record carries only the username and roles. Its null password, orgId and
        // details must leave alice's stored values in place.
        Account rolesOnly = new Account(new Credentials("alice", null), null);
        rolesOnly.setRoles(Set.of("ADMIN"));
        repository.edit(rolesOnly).block();
        await().atMost(WAIT).until(() -> repository.load("alice").block().getRoles().contains("ADMIN"));
        Account merged = repository.load("alice").block();
        // Lombok's equals compares every field, so this proves that password "secret" and orgId
        // "org1" survived the nulls in rolesOnly.
        assertThat(merged.getCredentials()).isEqualTo(alice.getCredentials());
        assertThat(merged.getDetails()).isEqualTo(Map.of("team", "a"));

        // An unknown key gives an empty Mono rather than an error.
        assertThat(repository.load("nobody").blockOptional()).isEmpty();
        assertThat(repository.find(new AccountFilter()).collectList().block())
                .extracting(a -> a.getCredentials().getUsername()).contains("alice");
        // After load and find, every Kafka Streams store must report 0 open iterators, so an
        // iterator that find leaves open fails here. The metric is a Long, which is why the
        // expected value is 0L and not 0.
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName store : jmx.queryNames(new ObjectName("kafka.streams:type=stream-state-metrics,*"), null))
            assertThat(jmx.getAttribute(store, "num-open-iterators")).as("open iterators of %s", store).isEqualTo(0L);

        repository.removeKey("alice").block();
        // load must keep finding alice after the delete. An empty result would make block() return
        // null, and the condition would then throw instead of polling.
        await().atMost(WAIT).until(() -> repository.load("alice").block().getStatus() != null);
        assertThat(repository.load("alice").block().getStatus().isEnabled()).isFalse();
    }

    @Test
    void metaAdvertisesTheConfiguredHostAndPort() {
        // meta can be empty until the streams instance has joined, hence the wait.
        await().atMost(WAIT).until(() -> !accountLoadDao.meta().collectList().block().isEmpty());
        HostStoreInfo info = accountLoadDao.meta().blockFirst();
        assertThat(info.getHost()).isEqualTo("localhost");
        assertThat(info.getPort()).isEqualTo(9999);
        // The store is named like the account topic set in the properties.
        assertThat(info.getStoreNames()).contains("accounts");
    }

    @Test
    void revokedTokenReadsAsRevoked() {
        revocationAspect.revoke("token-1").block();
        await().atMost(WAIT).until(() -> revocationAspect.isRevoked("token-1").block());
        // A token that was never written still reads as not revoked.
        assertThat(revocationAspect.isRevoked("token-2").block()).isFalse();
    }

    @Test
    void firstAuthenticationResetsAOneTimePassword() {
        repository.edit(new Account(new Credentials("carol", "once", "org2"), Map.of("otp", true))).block();
        repository.edit(new Account(new Credentials("root", "once"), Map.of("otp", true))).block();
        // Both accounts must be in the store before the stream starts and the events arrive.
        await().atMost(WAIT).until(() -> repository.load("root").blockOptional().isPresent()
                && repository.load("carol").blockOptional().isPresent());

        Properties props = new Properties();
        props.putAll(streamsProps);
        // Kafka Streams uses the application id as its consumer group and state prefix. A separate
        // id keeps this stream apart from the library's own "security-test" instance.
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, "security-test-otp");
        // The "encoded:" prefix marks passwords that the stream reset. The scope excludes root by
        // name and admits only accounts whose otp detail is true.
        OneTimePasswordSupportStream stream = new OneTimePasswordSupportStream(props, accessEventTopic, accountTopic,
                p -> "encoded:" + p, OneTimePasswordSupportStream.notExcludedAndHeavingOneTimePassword(List.of("root"), "otp"), mapper);
        stream.start();
        try {
            accessEventProducer.send("root", new ChainEvent<>("auth:authenticated", new AccessToken("root", "t-root")));
            accessEventProducer.send("carol", new ChainEvent<>("auth:authenticated", new AccessToken("carol", "t-carol")));
            // carol's password leaving "once" is the sign that her authenticated event caused a
            // reset.
            await().atMost(WAIT).until(() -> !"once".equals(repository.load("carol").block().getCredentials().getPassword()));
            Credentials reset = repository.load("carol").block().getCredentials();
            // 8 prefix characters plus 32 gives 40, so the generated password is 32 characters
            // long.
            assertThat(reset.getPassword()).startsWith("encoded:").hasSize("encoded:".length() + 32);
            assertThat(reset.getOrgId()).isEqualTo("org2");
            // root also has otp true but is excluded, so its password stays "once".
            assertThat(repository.load("root").block().getCredentials().getPassword()).isEqualTo("once");
        } finally {
            // Stopping in finally keeps a failed assertion from leaving this second streams
            // instance running.
            stream.stop();
        }
    }
}
