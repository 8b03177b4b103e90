/*
 * Puts the MonoRepository interface over three DAOs. load and find pass straight through. edit and
 * removeKey write keyed by username and turn the emitted key into an EditResult that names the
 * action. Callers in this document poll load after an edit before they expect to see it.
 */
package inc.yukawa.chain.security.kafka.dao;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.MonoRepository;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Account repository over separate load, read and write DAOs.
 */
@RequiredArgsConstructor
public class AccountRepository2 implements MonoRepository<String, Account, AccountFilter> {

    private final MonoLoadDao<String, Account> loadDao;
    private final MonoReadDao<String, Account, AccountFilter> readDao;
    private final MonoWriteDao<String, Account> writeDao;

    @Override
    public Mono<Account> load(String key) {
        return loadDao.load(key);
    }

    @Override
    public Flux<Account> find(AccountFilter filter) {
        return readDao.find(filter);
    }

    @Override
    public Mono<EditResult> edit(Account value) {
        // The username is the record key. An account with null credentials throws
        // NullPointerException before anything is written.
        String username = value.getCredentials().getUsername();
        // map runs only if put emits. If put completes empty, edit also completes empty with no
        // EditResult.
        return writeDao.put(username, value)
                .map(i -> new EditResult("editAccount", Account.class, username));
    }

    @Override
    public Mono<EditResult> removeKey(String key) {
        // The test shows that a removed account still loads afterwards, with a status whose
        // enabled flag is false.
        return writeDao.deleteKey(key)
                .map(i -> new EditResult("deleteAccount", Account.class, key));
    }
}
