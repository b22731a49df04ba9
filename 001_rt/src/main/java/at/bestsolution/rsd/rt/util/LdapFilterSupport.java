/*
 * Parses a filter expression into a tree of typed nodes that callers walk by checking each node's
 * kind.
 */
package at.bestsolution.rsd.rt.util;

import at.bestsolution.rsd.rt.util.internal.InvalidSyntaxException;
import at.bestsolution.rsd.rt.util.internal.Parser;

import java.util.List;

@Deprecated
public class LdapFilterSupport {
    /**
     * Delegates to Parser; a syntax error reaches the caller as an IllegalStateException wrapping
     * the InvalidSyntaxException.
     */
    public static FilterNode parse(String filterExpression) {
        try {
            return new Parser(filterExpression).parse();
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every node reports its kind through type(); branch nodes add children, leaf nodes an
     * attribute and value, substring leaves also their segments.
     */
    public interface FilterNode {
        NodeType type();
    }

    public interface BranchNode extends FilterNode {
        List<FilterNode> children();
    }

    public interface LeafNode extends FilterNode {
        String attribute();
        String value();
    }

    public interface LeafNodeSubstring extends LeafNode {
        List<String> segments();
    }

    public enum NodeType {
        EQUAL,
        GREATER,
        LESS,
        APPROX,
        PRESENT,
        SUBSTRING,

        AND,
        OR,
        NOT
    }
}
