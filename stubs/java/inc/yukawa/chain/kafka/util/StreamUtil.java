// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.QueryableStoreType;

public final class StreamUtil {

    private StreamUtil() {
    }

    /** {@code auto} gives this machine's address; any other host is returned as it is. */
    public static String initHostAddress(String host) {
        if (!"auto".equals(host)) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("No address for this host", e);
        }
    }

    /** Retries until the streams run and the store is queryable; rethrows the last failure once the timeout has passed. */
    public static <T> T waitUntilStoreIsQueryable(String storeName, QueryableStoreType<T> storeType, KafkaStreams streams, Duration timeout) {
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            try {
                // A store handed out before the streams run fails on its first read, so wait for RUNNING.
                if (streams.state() != KafkaStreams.State.RUNNING) {
                    throw new InvalidStateStoreException("Streams are " + streams.state() + ", not RUNNING");
                }
                return streams.store(StoreQueryParameters.fromNameAndType(storeName, storeType));
            } catch (InvalidStateStoreException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
