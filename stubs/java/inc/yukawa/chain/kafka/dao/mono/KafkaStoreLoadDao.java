// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.util.Properties;

import org.apache.kafka.streams.state.QueryableStoreTypes;

import reactor.core.publisher.Mono;

/** Loads values from the key-value store (local or global) that the subclass's topology materializes. */
public abstract class KafkaStoreLoadDao<K, V> extends KafkaStreamsDao implements MonoLoadDao<K, V> {

    protected final String storeName;

    public KafkaStoreLoadDao(String storeName, Properties streamProps) {
        super(streamProps);
        this.storeName = storeName;
    }

    @Override
    public Mono<V> load(K key) {
        return Mono.fromSupplier(() -> StreamUtil.waitUntilStoreIsQueryable(storeName,
                QueryableStoreTypes.<K, V>keyValueStore(), streams, timeout).get(key));
    }
}
