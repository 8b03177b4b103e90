package inc.yukawa.chain.security.service;

import reactor.core.publisher.Mono;

public interface RevocationAspect {

    /** Emits the token once its revocation is written. */
    Mono<String> revoke(String token);

    Mono<Boolean> isRevoked(String token);
}
