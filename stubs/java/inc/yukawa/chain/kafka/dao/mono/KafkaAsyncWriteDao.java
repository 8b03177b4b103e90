// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

import reactor.core.publisher.Mono;

/** Writes records to one topic; a delete is a tombstone (null value). */
public class KafkaAsyncWriteDao<K, V> implements MonoWriteDao<K, V> {

    private final ReactiveKafkaProducerTemplate<K, V> template;
    private final String topic;

    public KafkaAsyncWriteDao(ReactiveKafkaProducerTemplate<K, V> template, NewTopic topic) {
        this.template = template;
        this.topic = topic.name();
    }

    @Override
    public Mono<K> put(K key, V value) {
        return template.send(topic, key, value).thenReturn(key);
    }

    @Override
    public Mono<K> deleteKey(K key) {
        return put(key, null);
    }
}
