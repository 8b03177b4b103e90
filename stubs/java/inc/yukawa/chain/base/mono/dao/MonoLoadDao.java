// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoLoadDao<K, V> {

    /** The value under the key, or an empty Mono when there is none. */
    Mono<V> load(K key);
}
