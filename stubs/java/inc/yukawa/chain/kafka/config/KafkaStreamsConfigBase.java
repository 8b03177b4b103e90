// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.StreamsConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

import reactor.kafka.sender.SenderOptions;

public class KafkaStreamsConfigBase {

    @Value("${spring.kafka.streams.application-id}") protected String appId;
    @Value("${spring.kafka.bootstrap-servers}") protected String bootstrapServers;

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    protected Map<String, Object> producerConfig() {
        return Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    }

    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(Serializer<K> keySerializer, Serializer<V> valueSerializer, String defaultTopic) {
        KafkaTemplate<K, V> template = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(producerConfig(), keySerializer, valueSerializer));
        template.setDefaultTopic(defaultTopic);
        return template;
    }

    protected <K, V> ReactiveKafkaProducerTemplate<K, V> reactiveKafkaTemplate(KafkaProperties properties, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
        return new ReactiveKafkaProducerTemplate<>(SenderOptions.<K, V>create(properties.buildProducerProperties(null))
                .withKeySerializer(keySerializer)
                .withValueSerializer(valueSerializer));
    }

    protected Properties baseStreamsProps() {
        Properties props = new Properties();
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, appId);
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return props;
    }
}
