// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.dao.mono;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.springframework.context.SmartLifecycle;

/**
 * Runs the topology of {@link #buildStreams()} as a Kafka Streams instance. As a Spring bean it starts
 * once the context is refreshed (after injection and topic creation) and closes on shutdown.
 */
public abstract class KafkaStreamsDao implements SmartLifecycle {

    private final Properties streamProps;

    protected KafkaStreams streams;

    /** How long store reads wait for the store to become queryable. */
    protected Duration timeout = Duration.ofSeconds(60);

    protected KafkaStreamsDao(Properties streamProps) {
        this.streamProps = streamProps;
    }

    protected abstract StreamsBuilder buildStreams();

    @Override
    public void start() {
        streams = new KafkaStreams(buildStreams().build(), streamProps);
        streams.start();
    }

    @Override
    public void stop() {
        streams.close();
    }

    @Override
    public boolean isRunning() {
        return streams != null && !streams.state().hasCompletedShutdown();
    }
}
