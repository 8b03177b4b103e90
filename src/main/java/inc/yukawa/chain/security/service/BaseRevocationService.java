/*
 * Marks tokens as revoked by writing them as keys through one DAO and answers lookups through
 * another. The value is the ISO-8601 revocation instant, and isRevoked never reads it.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Mono;

/**
 * Revokes a token by storing it with the time of its revocation.
 */
@RequiredArgsConstructor
public class BaseRevocationService implements RevocationAspect {

    private final MonoWriteDao<String, String> writeDao;
    private final MonoLoadDao<String, String> loadDao;

    @Override
    public Mono<String> revoke(String token) {
        return writeDao.put(token, Instant.now().toString());
    }

    @Override
    public Mono<Boolean> isRevoked(String token) {
        // hasElement is true if any value is stored under the token and false if load completes
        // empty, so a revocation counts only once the load side has it.
        return loadDao.load(token).hasElement();
    }
}
