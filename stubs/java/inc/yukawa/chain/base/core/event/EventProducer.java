// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.core.event;

public interface EventProducer<K, T> {

    void send(K key, ChainEvent<T> event);
}
