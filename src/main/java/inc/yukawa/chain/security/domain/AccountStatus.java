/*
 * Holds four account flags. Lombok generates the accessors, equals and both constructors, and the
 * no-argument constructor leaves every flag false.
 */
package inc.yukawa.chain.security.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccountStatus {

    private boolean enabled;
    private boolean accountNonExpired;
    private boolean accountNonLocked;
    private boolean credentialsNonExpired;
}
