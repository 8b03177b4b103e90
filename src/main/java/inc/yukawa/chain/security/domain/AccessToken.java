package inc.yukawa.chain.security.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The token issued to a user at an authentication.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessToken {

    private String username;
    private String token;
}
