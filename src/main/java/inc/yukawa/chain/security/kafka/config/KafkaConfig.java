/*
 * Declares the Kafka plumbing for the security module: a JSON ObjectMapper, producer templates,
 * topic definitions and Kafka Streams properties. Account and revocation DAOs consume these beans
 * by qualifier. The "security.StreamsProps" bean feeds the account store. The revocation
 * properties copy it and change only the application id, so the two Streams instances run side by
 * side. The access-event template and producer exist only under the "beta" profile.
 */
package inc.yukawa.chain.security.kafka.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import inc.yukawa.chain.base.core.event.ChainEvent;
import inc.yukawa.chain.base.core.event.EventProducer;
import inc.yukawa.chain.kafka.config.KafkaStreamsConfigBase;
import inc.yukawa.chain.kafka.event.KafkaEventProducer;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Account;

import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsConfig;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.config.TopicBuilder;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;
import org.springframework.kafka.support.serializer.JsonSerializer;

@Configuration
public class KafkaConfig extends KafkaStreamsConfigBase {

    @Value("${server.port}") private int port = 3080;
    /**
     * Defaults to "auto" when "server.host" is unset; the value is handed unchanged to
     * StreamUtil.initHostAddress in streamsProps().
     */
    @Value("${server.host:auto}") private String host = "auto";

    /**
     * Extends the base mapper so that null fields are left out of the JSON and java.time values
     * are handled by JavaTimeModule. Every JsonSerializer built here from objectMapper() or an
     * injected mapper writes with these settings.
     */
    @Override
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = super.objectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    @Bean
    public ProducerFactory<String, Object> producerFactory() {
        // Keys are written as plain strings and values as JSON through the customised mapper.
        return new DefaultKafkaProducerFactory<String, Object>(producerConfig(), Serdes.String().serializer(), new JsonSerializer<>(objectMapper()));
    }

    /**
     * Active only under the "beta" profile; accessEventProducer below has the same profile, so it
     * never lacks this template.
     */
    @Bean("security.AccessEventTemplate")
    @Profile("beta")
    protected KafkaTemplate<String, ChainEvent<AccessToken>> accessEventTemplate(@Qualifier("security.AccessEventTopic") NewTopic topic, ObjectMapper mapper) {
        return kafkaTemplate(Serdes.String().serializer(), new JsonSerializer<ChainEvent<AccessToken>>(mapper), topic.name());
    }

    @Bean("security.AccessEventProducer")
    @Profile("beta")
    public EventProducer<String, AccessToken> accessEventProducer(@Qualifier("security.AccessEventTemplate") KafkaTemplate<String, ChainEvent<AccessToken>> template) {
        return new KafkaEventProducer<String, AccessToken>(template);
    }

    @Bean("security.AccountTemplate")
    public ReactiveKafkaProducerTemplate<String, Account> accountTemplate(KafkaProperties properties, ObjectMapper mapper) {
        return reactiveKafkaTemplate(properties, Serdes.String().serializer(), new JsonSerializer<Account>(mapper));
    }

    /**
     * Both key and value are String serializers, matching the String/String revocation write DAO.
     */
    @Bean("security.RevokedTokensProducer")
    public ReactiveKafkaProducerTemplate<String, String> revokedTokensProducer(KafkaProperties properties) {
        return reactiveKafkaTemplate(properties, Serdes.String().serializer(), Serdes.String().serializer());
    }

    /**
     * Only the name is set, so partitions and replication come from whatever TopicBuilder and the
     * broker apply.
     */
    @Bean("security.AccountTopic")
    public NewTopic accountTopic(@Value("${chain.security.account.topic}") String name) {
        return TopicBuilder.name(name).build();
    }

    @Bean("auth.RevocationTopic")
    public NewTopic revocationTopic(@Value("${chain.security.revocation.topic}") String name) {
        return TopicBuilder.name(name).build();
    }

    @Bean("security.AccessEventTopic")
    public NewTopic accessEventTopic(@Value("${chain.security.access-event.topic}") String name) {
        return TopicBuilder.name(name).build();
    }

    /**
     * RevocationLoadDao's topology reads this topic; Kafka Streams stops when a source topic is missing.
     */
    @Bean("security.DummyTopic")
    public NewTopic dummyTopic() {
        // The literal name must stay equal to the topic that RevocationLoadDao's topology
        // subscribes to.
        return TopicBuilder.name("chain-dummy").build();
    }

    @Bean("security.StreamsProps")
    public Properties streamsProps() {
        Properties props = baseStreamsProps();
        // Advertises this instance's host and port to Kafka Streams for store metadata. For
        // example, host "auto" and port 3080 become the address StreamUtil resolves, followed by
        // ":3080".
        props.put(StreamsConfig.APPLICATION_SERVER_CONFIG, StreamUtil.initHostAddress(host) + ":" + port);
        return props;
    }

    @Bean("security.RevocationStreamsProps")
    public Properties revocationStreamsProps() {
        // Because @Configuration proxies @Bean calls, streamsProps() returns the shared
        // "security.StreamsProps" instance. Copying into a fresh Properties keeps the app id
        // change below from leaking into the account streams.
        Properties props = new Properties();
        props.putAll(streamsProps());
        // With an appId of "auth", for example, the revocation streams run as "auth-Revocation".
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, appId + "-" + "Revocation");
        return props;
    }
}
