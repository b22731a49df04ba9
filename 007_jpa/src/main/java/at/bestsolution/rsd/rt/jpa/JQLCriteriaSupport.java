/*
 * Translates an LDAP-style filter tree into a JPQL condition string with named parameters,
 * returning the text and the parameter values together as a Criteria. Leaves and branches recurse
 * through two append overloads that share one StringBuilder and one value map, so parameter names
 * stay unique across the whole tree. Column names and values pass through caller-supplied
 * converters.
 */
package at.bestsolution.rsd.rt.jpa;

import at.bestsolution.rsd.rt.util.LdapFilterSupport.BranchNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.FilterNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNodeSubstring;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.NodeType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

@Deprecated
public class JQLCriteriaSupport {
	public static class Criteria {
		public final String criteriaClause;
		public final Map<String,Object> values;
		public Criteria(String criteriaClause, Map<String, Object> values) {
			this.criteriaClause = criteriaClause;
			this.values = values;
		}
	}

	/**
	 * A non-leaf root is cast to BranchNode. If the column converter maps a to colA and b to colB,
	 * an AND of leaf a=1 and a PRESENT leaf b yields "(colA=:a AND colB IS NOT NULL)" with the
	 * single parameter a.
	 */
	public static Criteria fromLdapExpression( FilterNode filter, Function<String, String> columnConverter, BiFunction<String,String,Object> valueConverter ) {
		StringBuilder builder = new StringBuilder();
		Map<String, Object> values = new HashMap<String, Object>();
		if( filter instanceof LeafNode ) {
			append( (LeafNode) filter, columnConverter, valueConverter, builder, values, false );
		} else {
			append( (BranchNode) filter, columnConverter, valueConverter, builder, values );
		}
		return new Criteria(builder.toString(), values);
	}

	private static void append(LeafNode node, Function<String, String> columnConverter, BiFunction<String,String,Object> valueConverter, StringBuilder builder, Map<String, Object> values, boolean negate) {
		builder.append( columnConverter.apply(node.attribute()) );

		// The raw attribute is both the base of the parameter name and the first argument to the
		// value converter, even when the key gets a numeric suffix.
		String valueKey = node.attribute();

		// append a counter until the parameter name is unique, so it stays a valid name
		String currentKey = valueKey;
		int count = 1;
		// Three leaves on age get the keys age, age1 and age2.
		while( values.containsKey(currentKey) ) {
			currentKey = valueKey + count;
			count++;
		}
		if( node instanceof LeafNodeSubstring ) {
			// Null segments become % wildcards, so the segments null, "ab", null join to "%ab%".
			String value = ((LeafNodeSubstring)node).segments().stream().map( s -> s == null ? "%" : s ).collect(Collectors.joining());
			values.put(currentKey, valueConverter.apply(valueKey, value));
		} else if( node.type() != NodeType.PRESENT ) {
			values.put(currentKey, valueConverter.apply(valueKey, node.value()));
		}

		// Negation swaps each operator for its complement, so GREATER emits >= and its negation
		// emits <.
		switch( node.type() ) {
		case PRESENT:
			if( negate ) {
				builder.append(" IS NULL");
			} else {
				builder.append(" IS NOT NULL");
			}
			break;
		case EQUAL:
		case APPROX:
			if( negate ) {
				builder.append("!=");
			} else {
				builder.append("=");
			}
			builder.append(":");
			builder.append(currentKey);
			break;
		case GREATER:
			if( negate ) {
				builder.append("<");
			} else {
				builder.append(">=");
			}
			builder.append(":");
			builder.append(currentKey);
			break;
		case LESS:
			if( negate ) {
				builder.append(" > ");
			} else {
				builder.append(" <= ");
			}
			builder.append(":");
			builder.append(currentKey);
			break;
		case SUBSTRING:
			if( negate ) {
				builder.append(" NOT LIKE " );
			} else {
				builder.append(" LIKE ");
			}
			builder.append(":");
			builder.append(currentKey);
			break;
		// Any other leaf type appends only the column, although a value may already have been put
		// in the map.
		default:
			break;
		}
	}

	private static void append( BranchNode node, Function<String, String> columnConverter, BiFunction<String,String,Object> valueConverter, StringBuilder builder, Map<String, Object> values ) {
		// NOT is handled only around a single leaf, which is emitted negated and without
		// parentheses; any other NOT throws.
		if( node.type() == NodeType.NOT ) {
			if( node.children().size() == 1 && node.children().get(0) instanceof LeafNode ) {
				append( (LeafNode) node.children().get(0), columnConverter, valueConverter, builder, values, true );
				return;
			} else {
				throw new IllegalStateException("We do not support NOT for groups");
			}
		}
		builder.append( "(" );
		// Every type other than AND joins its children with OR.
		String conditionalOp = node.type() == NodeType.AND ? " AND " : " OR ";
		// Set after the first child, so the operator appears only between children; a branch with
		// no children emits "()".
		boolean flag = false;
		for( FilterNode filter : node.children() ) {
			if( flag ) {
				builder.append(conditionalOp);
			}

			if( filter instanceof LeafNode ) {
				append( (LeafNode) filter, columnConverter, valueConverter, builder, values, false );
			} else {
				append( (BranchNode) filter, columnConverter, valueConverter, builder, values );
			}

			flag = true;
		}
		builder.append(")");
	}
}
