package inc.yukawa.chain.security.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The token issued to a user at an authentication.
 */
@Data
@AllArgsConstructor
public class AccessToken {

    private String username;
    private String token;
}
