/*
 * Maintains an in-memory Kafka Streams key-value store of accounts, folded per username from the
 * account topic, and serves lookups from it. buildStreams defines the topology, start() runs the
 * streams and then creates the metadata service, and load, find and meta query the running
 * instance. load and find block until the store becomes queryable or the base class timeout
 * expires. meta needs start() to have run first.
 */
package inc.yukawa.chain.security.kafka.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.kafka.util.MetadataService;
import inc.yukawa.chain.kafka.util.StreamUtil;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.AccountStatus;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.serializer.JsonSerializer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Kafka implementation of userdetails repository
 */
@Slf4j
public class AccountLoadDao extends KafkaStreamsDao implements MonoLoadDao<String, Account>, MonoReadDao<String, Account, AccountFilter> {

    /**
     * Used to build the Account serde in buildStreams.
     */
    private final ObjectMapper mapper;

    /**
     * These fields are set by field injection after construction, so they are still null inside
     * the constructor.
     */
    @Value("${chain.security.account.topic}") private String accountTopic;
    @Value("${chain.security.account.store:accounts}") private String accountsStoreName;

    /**
     * Stays null until start() runs, so meta() called earlier fails.
     */
    private MetadataService metadataService;

    public AccountLoadDao(Properties streamProps, ObjectMapper mapper) {
        super(streamProps);
        this.mapper = mapper;
    }

    @Override
    public void start() {
        super.start();
        // Created after super.start() so that it wraps the streams instance the base class holds
        // at that point.
        metadataService = new MetadataService(streams);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountLoadDao{");
        sb.append("accountTopic='").append(accountTopic).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder builder = new StreamsBuilder();

        Serde<String> keySerDes = Serdes.String();
        Serde<Account> accountSer = KafkaUtil.getSerDes(Account.class, false, mapper);
        Map<String, Object> cfg = new HashMap<>();
        // Maps type ids from another package onto the local Credentials and Account classes, so
        // records carrying those ids deserialize into this module's types.
        cfg.put(JsonSerializer.TYPE_MAPPINGS,
                "inc.accentro.integration.auth.core.domain.Credentials:inc.yukawa.chain.security.domain.Credentials," +
                        "inc.accentro.integration.auth.core.domain.Account:inc.yukawa.chain.security.domain.Account");
        // The false flag configures the serde for record values, not keys.
        accountSer.configure(cfg, false); //TODO:set is key property

        //User store - account store
        Materialized<String, Account, KeyValueStore<Bytes, byte[]>> accountStore = Materialized.<String, Account>as(Stores.inMemoryKeyValueStore(accountsStoreName))
                .withKeySerde(keySerDes)
                .withValueSerde(accountSer);

        //build account store
        builder.stream(accountTopic, Consumed.with(Serdes.String(), accountSer))
                .mapValues((readOnlyKey, value) -> value != null ? value : new Account(new Credentials(readOnlyKey, null),
                        null, new AccountStatus(false, true, true, true)))
                .groupByKey()
                .reduce((ov, nv) -> {
                    // A null record value reaches this point as an account holding only the
                    // username and the status (false, true, true, true). The merge only replaces
                    // its status, because its password, roles and details are null. An ordinary
                    // update overwrites each non-null part: credentials only when a password is
                    // present, so an update without a password keeps the stored one.
                    log.debug("buildStreams: reduce\n\tov: {}\n\tnv: {}", ov, nv);
                    if (ov == null) return nv;
                    //CREDENTIALS
                    if (nv.getCredentials() != null && nv.getCredentials().getPassword() != null)
                        ov.setCredentials(nv.getCredentials());
                    // Roles and role contexts are replaced as whole values, not merged entry by
                    // entry.
                    if (nv.getRoles() != null)
                        ov.setRoles(nv.getRoles());
                    if (nv.getRoleContexts() != null)
                        ov.setRoleContexts(nv.getRoleContexts());
                    //STATUS
                    if (nv.getStatus() != null)
                        ov.setStatus(nv.getStatus());
                    //DETAILS
                    if (nv.getDetails() != null)
                        ov.setDetails(nv.getDetails());
                    // The mutated previous aggregate becomes the new stored value for the key.
                    return ov;
                }, accountStore);

        return builder;
    }

    @Override
    public Mono<Account> load(String key) {
        log.debug("Load: {} from {} of {}", key, accountsStoreName, accountTopic);
        // The wait happens on subscription, not when load is called. A key absent from the store
        // yields an empty Mono, and a present key is read from the store twice.
        return Mono.fromSupplier(this::waitForAccountsStore)
                .filter(s -> s.get(key) != null)
                .map(s -> s.get(key));
    }

    @Override
    public Flux<Account> find(AccountFilter filter) {
        // On subscribe, walks the entire local store synchronously, emitting each value. The
        // try-with-resources closes the iterator before complete. An exception from the wait or
        // the iteration ends the Flux with that error.
        return Flux.create(fluxSink -> {
            //TODO: query start by and or etc
            try (KeyValueIterator<String, Account> all = waitForAccountsStore().all()) {
                all.forEachRemaining(kv -> fluxSink.next(kv.value));
            }
            fluxSink.complete();
        });
    }


    protected ReadOnlyKeyValueStore<String,Account> waitForAccountsStore() {
        QueryableStoreType<ReadOnlyKeyValueStore<String,Account>> storeType = QueryableStoreTypes.keyValueStore();
        // Blocks until the store named by accountsStoreName is queryable, bounded by the inherited
        // timeout.
        return StreamUtil.waitUntilStoreIsQueryable(accountsStoreName, storeType, streams, timeout);
    }

    public Flux<HostStoreInfo> meta() {
        // Reports the Streams metadata for the hosts serving this application, using the service
        // created in start().
        return Flux.fromStream(metadataService.streamsMetadata().stream());
    }
}
