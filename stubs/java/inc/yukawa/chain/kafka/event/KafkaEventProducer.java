// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.event.ChainEvent;
import inc.yukawa.chain.base.core.event.EventProducer;

import org.springframework.kafka.core.KafkaTemplate;

/** Sends events to the default topic of its template. */
public class KafkaEventProducer<K, T> implements EventProducer<K, T> {

    private final KafkaTemplate<K, ChainEvent<T>> template;

    public KafkaEventProducer(KafkaTemplate<K, ChainEvent<T>> template) {
        this.template = template;
    }

    @Override
    public void send(K key, ChainEvent<T> event) {
        template.sendDefault(key, event);
    }
}
