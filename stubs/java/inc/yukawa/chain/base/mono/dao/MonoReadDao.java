// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Flux;

public interface MonoReadDao<K, V, F> {

    Flux<V> find(F filter);
}
