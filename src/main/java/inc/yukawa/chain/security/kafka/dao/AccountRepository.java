/*
 * Extends the account load DAO with writes, forming a full repository over the same Kafka-backed
 * account store. Reads and find come from the inherited streams store. edit and removeKey delegate
 * to a MonoWriteDao keyed by username and turn each write acknowledgement into an EditResult.
 */
package inc.yukawa.chain.security.kafka.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.MonoRepository;
import inc.yukawa.chain.kafka.util.MetadataService;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.Properties;

import org.apache.kafka.streams.state.KeyValueIterator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Kafka implementation of userdetails repository
 */
@Deprecated
public class AccountRepository extends AccountLoadDao implements MonoRepository<String, Account, AccountFilter> {

    private final MonoWriteDao<String, Account> writeDao;

    /**
     * Shadows the parent's private field of the same name; start() fills both, and meta() here
     * reads this one.
     */
    private MetadataService metadataService;

    public AccountRepository(Properties streamProps, ObjectMapper mapper, MonoWriteDao<String, Account> writeDao) {
        super(streamProps, mapper);
        this.writeDao = writeDao;
    }

    @Override
    public void start() {
        super.start();
        metadataService = new MetadataService(streams);
    }

    @Override
    public Flux<Account> find(AccountFilter filter) {
        return Flux.create(fluxSink -> {
            //TODO: query start by and or etc
            try (KeyValueIterator<String, Account> all = waitForAccountsStore().all()) {
                all.forEachRemaining(kv -> fluxSink.next(kv.value));
            }
            fluxSink.complete();
        });
    }


    @Override
    public Mono<EditResult> edit(Account value) {
        // The record key is the credentials' username, so an account without credentials throws
        // NullPointerException before any write.
        String username =  value.getCredentials().getUsername();
        // An EditResult is produced only if put emits a value. If it completes empty, edit
        // completes empty too.
        return writeDao.put(username, value)
                .map(i -> new EditResult("editAccount", Account.class, username));
    }

    @Override
    public Mono<EditResult> removeKey(String key) {
        // The result is tagged "deleteAccount" and carries the removed key.
        return writeDao.deleteKey(key)
                .map(i -> new EditResult("deleteAccount", Account.class, key));
    }
    
    /**
     * Depends on start() having run, since metadataService stays null until then.
     */
    public Flux<HostStoreInfo> meta() {
        return Flux.fromStream(metadataService.streamsMetadata().stream());
    }
}
