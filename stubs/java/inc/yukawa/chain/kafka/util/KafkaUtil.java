// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.serialization.Serde;
import org.springframework.kafka.support.serializer.JsonSerde;

public final class KafkaUtil {

    private KafkaUtil() {
    }

    /** A JSON serde for the type, through the given mapper. */
    public static <T> Serde<T> getSerDes(Class<T> type, boolean isKey, ObjectMapper mapper) {
        JsonSerde<T> serde = new JsonSerde<>(type, mapper);
        return isKey ? serde.forKeys() : serde;
    }
}
