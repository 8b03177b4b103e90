// Stand-in for the chain framework (not this product): a small working replacement written from its callers.
package inc.yukawa.chain.base.core.event;

import lombok.AllArgsConstructor;
import lombok.Data;

/** An event of a type such as {@code auth:authenticated} carrying its data. */
@Data
@AllArgsConstructor
public class ChainEvent<T> {

    private String type;
    private T data;
}
