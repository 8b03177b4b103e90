/*
 * Boots a Spring context from example/application.properties with the library's Kafka, DAO and
 * security-aspect configurations, then drives the account repository bean in three steps: edit, a
 * polled load, and a find. The write and the read go through separate DAOs, so load can come back
 * empty for a while after edit has finished, and the polling loop covers that gap.
 */
package example;

import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.filter.AccountFilter;
import inc.yukawa.chain.security.kafka.config.DaoConfig;
import inc.yukawa.chain.security.kafka.config.KafkaConfig;
import inc.yukawa.chain.security.kafka.config.SecurityAspectsConfig;
import inc.yukawa.chain.security.kafka.dao.AccountRepository2;

import java.time.Duration;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Saves the account given as "username password" through the library's account repository, waits
 * until the account store has it, prints it and the accounts found, and exits.
 */
@EnableAutoConfiguration
@Import({KafkaConfig.class, DaoConfig.class, SecurityAspectsConfig.class})
public class AccountExample {

    public static void main(String[] args) {
        // The relative file: location resolves against the working directory, so the example must
        // be started from the directory that contains example/. Leaving the try closes the
        // context, which stops the beans it started.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(AccountExample.class)
                .properties("spring.config.location=file:example/application.properties").run(args)) {
            // Looked up by bean name; Spring throws if the bean under that name is not an
            // AccountRepository2.
            AccountRepository2 repository = context.getBean("security.AccountRepository", AccountRepository2.class);
            // args[0] is the username and args[1] the password, so fewer than two arguments throw.
            // block waits for the write's result only, not for the store.
            repository.edit(new Account(new Credentials(args[0], args[1]), null)).block();
            // An empty load is retried 200 ms after the previous attempt, so a 60 s limit allows
            // roughly 300 attempts. block(Duration) throws IllegalStateException once the limit
            // passes.
            Account account = repository.load(args[0])
                    .repeatWhenEmpty(repeat -> repeat.delayElements(Duration.ofMillis(200)))
                    .block(Duration.ofSeconds(60));
            System.out.println("Loaded: " + account);
            // This block has no timeout.
            System.out.println("Found: " + repository.find(new AccountFilter()).collectList().block());
        }
    }
}
