// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoWriteDao<K, V> {

    /** Emits the key once the value is written. */
    Mono<K> put(K key, V value);

    /** Emits the key once its deletion is written. */
    Mono<K> deleteKey(K key);
}
