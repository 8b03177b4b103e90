/*
 * Wires the account and revocation data-access beans by qualifier names that KafkaConfig defines.
 * Load DAOs are built from Kafka Streams properties, and write DAOs pair a reactive producer
 * template with a topic. The account repository then combines the primary account load DAO with
 * the account write DAO.
 */
package inc.yukawa.chain.security.kafka.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaAsyncWriteDao;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.kafka.dao.AccountLoadDao;
import inc.yukawa.chain.security.kafka.dao.AccountRepository2;
import inc.yukawa.chain.security.kafka.dao.RevocationLoadDao;

import java.util.Properties;

import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

@Configuration
public class DaoConfig {

    /**
     * Takes the revocation-specific properties, whose application id ends in "-Revocation", rather
     * than the account streams properties.
     */
    @Bean("security.RevocationLoadDao")
    public MonoLoadDao<String, String> revocationLoadDao(@Qualifier("security.RevocationStreamsProps") Properties props) {
        return new RevocationLoadDao(props);
    }

    /**
     * Revocation writes use the plain String producer, so each entry is stored as a String key and
     * String value on the revocation topic.
     */
    @Bean("security.RevocationWriteDao")
    public MonoWriteDao<String, String> revocationWriteDao(@Qualifier("security.RevokedTokensProducer") ReactiveKafkaProducerTemplate<String, String> template,
                                                           @Qualifier("auth.RevocationTopic") NewTopic topic) {
        return new KafkaAsyncWriteDao<>(template, topic);
    }

    /**
     * Primary makes this the MonoWriteDao<String, Account> injected wherever no qualifier is
     * given.
     */
    @Primary
    @Bean("security.AccountWriteDao")
    public MonoWriteDao<String, Account> accountWriteDao(@Qualifier("security.AccountTemplate") ReactiveKafkaProducerTemplate<String, Account> template,
                                                         @Qualifier("security.AccountTopic") NewTopic topic) {
        return new KafkaAsyncWriteDao<>(template, topic);
    }

    /**
     * Primary makes this the default AccountLoadDao wherever a bean of that type is injected
     * without a qualifier.
     */
    @Primary
    @Bean("security.AccountLoadDao")
    public AccountLoadDao accountLoadDao(@Qualifier("security.StreamsProps") Properties props, ObjectMapper mapper) {
        return new AccountLoadDao(props, mapper);
    }

    /**
     * The AccountLoadDao parameter has no qualifier, so Spring resolves it to the primary
     * "security.AccountLoadDao" bean.
     */
    @Bean("security.AccountRepository")
    public AccountRepository2 accountRepository(AccountLoadDao accountLoadDao, @Qualifier("security.AccountWriteDao") MonoWriteDao<String, Account> writeDao) {
        // The same AccountLoadDao instance is passed twice, filling both the load and the read
        // role of the repository.
        return new AccountRepository2(accountLoadDao, accountLoadDao, writeDao);
    }
}
