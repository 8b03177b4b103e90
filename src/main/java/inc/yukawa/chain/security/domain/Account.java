package inc.yukawa.chain.security.domain;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An account as the account topic holds it. A null part of a later record keeps the stored one.
 */
@Data
@NoArgsConstructor
public class Account {

    /**
     * The merge ignores credentials whose password is null. A record cannot change only the
     * username or orgId.
     */
    private Credentials credentials;
    private Set<String> roles;
    private Set<String> roleContexts;
    private AccountStatus status;
    private Map<String, Object> details;

    /**
     * Roles and role contexts start null here. When the record is merged, the stored roles are
     * kept.
     */
    public Account(Credentials credentials, Map<String, Object> details) {
        this(credentials, details, null);
    }

    public Account(Credentials credentials, Map<String, Object> details, AccountStatus status) {
        this.credentials = credentials;
        this.details = details;
        this.status = status;
    }
}
