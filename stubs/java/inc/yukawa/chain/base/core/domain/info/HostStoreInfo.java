// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.core.domain.info;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A running instance of a streams application: the host and port it advertises and its stores. */
@Data
@AllArgsConstructor
public class HostStoreInfo {

    private String host;
    private int port;
    private Set<String> storeNames;
}
