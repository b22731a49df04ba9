/*
 * Reads an LDAP filter string into a tree of FilterNode records by recursive descent. All methods
 * share one cursor, pos: each looks at the character at pos through peek and moves past what it
 * consumes, so the calls must run strictly in reading order. parseFilter reads one parenthesised
 * filter, parseFiltercomp chooses AND, OR, NOT or a single item, and parseItem with parseValue
 * reads the attribute, operator and value.
 */
package at.bestsolution.rsd.rt.util.internal;

import at.bestsolution.rsd.rt.util.LdapFilterSupport.BranchNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.FilterNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNodeSubstring;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.NodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads an LDAP filter (RFC 1960, as OSGi filters are written) into
 * {@link FilterNode}s
 */
public class Parser {
	record Branch(NodeType type, List<FilterNode> children) implements BranchNode {
	}

	/**
	 * A PRESENT leaf holds "*"; every other leaf holds the value with its escape backslashes
	 * removed.
	 */
	record Leaf(NodeType type, String attribute, String value) implements LeafNode {
	}

	record Substring(String attribute, List<String> segments) implements LeafNodeSubstring {
		@Override
		public NodeType type() {
			return NodeType.SUBSTRING;
		}

		@Override
		public String value() {
			// For example, segments ["a", null, "b"] give "a*b", and escape backslashes are not
			// put back.
			return segments.stream().map(s -> s == null ? "*" : s).collect(Collectors.joining());
		}
	}

	private final String filter;
	/**
	 * Index of the next unread character. It only moves forward, except when parseItem resets it
	 * for an error message.
	 */
	private int pos;

	public Parser(String filter) {
		this.filter = filter;
	}

	public FilterNode parse() throws InvalidSyntaxException {
		FilterNode node = parseFilter();
		// parseFilter has already skipped trailing whitespace, so any text left, such as the
		// second filter in "(a=1)(b=2)", is an error.
		if (pos < filter.length()) {
			throw error(Msg.FILTER_TRAILING_CHARACTERS);
		}
		return node;
	}

	private InvalidSyntaxException error(String message) {
		// Each message format receives the unread rest of the filter; Math.min keeps substring
		// within range.
		return new InvalidSyntaxException(String.format(message, filter.substring(Math.min(pos, filter.length()))));
	}

	/**
	 * Every caller still needs a character here, so reaching the end of the text is always an
	 * error.
	 */
	private char peek() throws InvalidSyntaxException {
		if (pos >= filter.length()) {
			throw error(Msg.FILTER_TERMINATED_ABRUBTLY);
		}
		return filter.charAt(pos);
	}

	private void skipWhitespace() {
		while (pos < filter.length() && Character.isWhitespace(filter.charAt(pos))) {
			pos++;
		}
	}

	private FilterNode parseFilter() throws InvalidSyntaxException {
		skipWhitespace();
		if (peek() != '(') {
			throw error(Msg.FILTER_MISSING_LEFTPAREN);
		}
		pos++;
		FilterNode node = parseFiltercomp();
		skipWhitespace();
		if (peek() != ')') {
			throw error(Msg.FILTER_MISSING_RIGHTPAREN);
		}
		pos++;
		skipWhitespace();
		return node;
	}

	private FilterNode parseFiltercomp() throws InvalidSyntaxException {
		skipWhitespace();
		switch (peek()) {
		case '&':
			pos++;
			return new Branch(NodeType.AND, parseFilterList());
		case '|':
			pos++;
			return new Branch(NodeType.OR, parseFilterList());
		case '!':
			pos++;
			// NOT takes exactly one parenthesised filter, as in "(!(a=1))".
			return new Branch(NodeType.NOT, List.of(parseFilter()));
		default:
			return parseItem();
		}
	}

	private List<FilterNode> parseFilterList() throws InvalidSyntaxException {
		List<FilterNode> children = new ArrayList<>();
		do {
			children.add(parseFilter());
		} while (peek() == '(');
		return children;
	}

	private FilterNode parseItem() throws InvalidSyntaxException {
		int start = pos;
		// The attribute runs up to the first operator or parenthesis character.
		while ("=<>~()".indexOf(peek()) < 0) {
			pos++;
		}
		String attribute = filter.substring(start, pos).trim();
		if (attribute.isEmpty()) {
			// The cursor goes back so that the message shows the text from where the attribute
			// should start.
			pos = start;
			throw error(Msg.FILTER_MISSING_ATTR);
		}

		char operator = peek();
		if (operator == '=') {
			pos++;
			List<String> segments = parseValue(true);
			// "(cn=Bob)" has no null and gives EQUAL "Bob". "(cn=*)" gives a single null and so
			// PRESENT. "(cn=B*b)" gives ["B", null, "b"] and so a SUBSTRING.
			if (!segments.contains(null)) {
				return new Leaf(NodeType.EQUAL, attribute, segments.get(0));
			} else if (segments.size() == 1) {
				return new Leaf(NodeType.PRESENT, attribute, "*");
			}
			return new Substring(attribute, segments);
		} else if ("~<>".indexOf(operator) >= 0 && pos + 1 < filter.length() && filter.charAt(pos + 1) == '=') {
			pos += 2;
			NodeType type = operator == '~' ? NodeType.APPROX : operator == '<' ? NodeType.LESS : NodeType.GREATER;
			// Without wildcards a '*' stays literal, so there is exactly one segment.
			return new Leaf(type, attribute, parseValue(false).get(0));
		}
		throw error(Msg.FILTER_INVALID_OPERATOR);
	}

	/**
	 * @return the literal parts of the value in order, with <code>null</code>
	 *         for each <code>*</code> when wildcards are allowed
	 */
	private List<String> parseValue(boolean wildcards) throws InvalidSyntaxException {
		List<String> segments = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		// The value ends at the first unescaped ')'. An unescaped '(' is rejected, and reaching
		// the end of the text throws.
		while (peek() != ')') {
			char c = filter.charAt(pos);
			if (c == '(') {
				throw error(Msg.FILTER_INVALID_VALUE);
			}
			pos++;
			// "\*" gives a literal '*', and "\)" does not end the value. A trailing backslash
			// throws through peek.
			if (c == '\\') {
				b.append(peek());
				pos++;
			} else if (c == '*' && wildcards) {
				if (b.length() > 0) {
					segments.add(b.toString());
					b.setLength(0);
				}
				segments.add(null);
			} else {
				b.append(c);
			}
		}
		if (b.length() > 0) {
			segments.add(b.toString());
		}
		// An empty value, as in "(a=)", is an error.
		if (segments.isEmpty()) {
			throw error(Msg.FILTER_MISSING_VALUE);
		}
		return segments;
	}
}
