// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import reactor.core.publisher.Mono;

public interface MonoRepository<K, V, F> extends MonoLoadDao<K, V>, MonoReadDao<K, V, F> {

    Mono<EditResult> edit(V value);

    Mono<EditResult> removeKey(K key);
}
