/*
 * Defines a Kafka Streams topology that mirrors the revocation topic into an in-memory
 * String-to-String store named "revocations". The loading and querying of that store are left to
 * KafkaStoreLoadDao.
 */
package inc.yukawa.chain.security.kafka.dao;

import inc.yukawa.chain.kafka.dao.mono.KafkaStoreLoadDao;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.springframework.beans.factory.annotation.Value;

public class RevocationLoadDao extends KafkaStoreLoadDao<String, String> {

    /**
     * Injected after construction, so it is read only when buildStreams runs.
     */
    @Value("${chain.security.revocation.topic}") private String revocationsTopic;

    public RevocationLoadDao(Properties streamProps) {
        // "revocations" is the store name, which buildStreams reads back as storeName.
        super("revocations", streamProps);
    }

    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder builder = new StreamsBuilder();

        Materialized<String, String, KeyValueStore<Bytes, byte[]>> materialized = Materialized.<String, String>as(Stores.inMemoryKeyValueStore(storeName))
                .withKeySerde(Serdes.String())
                .withValueSerde(Serdes.String());
        // A global table gives every instance a full copy of the revocation topic, regardless of
        // partition assignment.
        builder.globalTable(revocationsTopic, Consumed.with(Serdes.String(), Serdes.String()), materialized);

        //TODO fix hack: dummy stream so the topology has a non-global source
        builder.stream("chain-dummy", Consumed.with(Serdes.String(), Serdes.String()));

        return builder;
    }
}
