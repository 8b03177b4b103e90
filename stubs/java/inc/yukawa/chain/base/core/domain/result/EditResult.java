// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.core.domain.result;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class EditResult {

    private final String action;
    private final Class<?> type;
    private final String key;
}
