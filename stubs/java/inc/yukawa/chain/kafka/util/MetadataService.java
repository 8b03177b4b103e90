// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.util;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;

import java.util.List;

import org.apache.kafka.streams.KafkaStreams;

public class MetadataService {

    private final KafkaStreams streams;

    public MetadataService(KafkaStreams streams) {
        this.streams = streams;
    }

    /** Each running instance of the application: the host and port it advertises and its stores. */
    public List<HostStoreInfo> streamsMetadata() {
        return streams.metadataForAllStreamsClients().stream()
                .map(m -> new HostStoreInfo(m.host(), m.port(), m.stateStoreNames()))
                .toList();
    }
}
