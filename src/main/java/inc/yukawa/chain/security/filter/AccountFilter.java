package inc.yukawa.chain.security.filter;

/**
 * Filter of account queries; it has no criteria yet.
 */
public class AccountFilter {
}
