/*
 * Lombok's toString leaves the password out, so printed accounts never show it.
 */
package inc.yukawa.chain.security.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Credentials {

    private String username;
    @ToString.Exclude
    private String password;
    private String orgId;

    /**
     * Leaves orgId null.
     */
    public Credentials(String username, String password) {
        this(username, password, null);
    }
}
