/*
 * Creates the revocation aspect as a BaseRevocationService backed by a String-to-String load DAO
 * and write DAO, only when the "all-aspects" or "revocations-aspect" profile is active.
 */
package inc.yukawa.chain.security.kafka.config;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.service.BaseRevocationService;
import inc.yukawa.chain.security.service.RevocationAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class SecurityAspectsConfig {

    @Bean("security.RevocationAspect")
    @Profile({"all-aspects", "revocations-aspect"})
    public RevocationAspect revocationAspect(MonoLoadDao<String, String> loadDao, MonoWriteDao<String, String> writeDao) {
        return new BaseRevocationService(writeDao, loadDao);
    }
}
