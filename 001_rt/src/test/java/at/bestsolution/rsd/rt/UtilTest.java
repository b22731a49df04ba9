/*
 * Checks the LDAP filter parser on one nested filter and on four malformed ones, and checks two
 * text helpers. Parse errors arrive as an IllegalStateException that wraps an
 * InvalidSyntaxException, whose message names the problem and quotes the rest of the input.
 */
package at.bestsolution.rsd.rt;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.util.IOHelper;
import at.bestsolution.rsd.rt.util.LdapFilterSupport;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.BranchNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.FilterNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNode;
import at.bestsolution.rsd.rt.util.LdapFilterSupport.LeafNodeSubstring;
import at.bestsolution.rsd.rt.util.StringUtil;
import at.bestsolution.rsd.rt.util.internal.InvalidSyntaxException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UtilTest {
	/**
	 * Prints a branch as its type followed by its children in brackets, a substring leaf as its
	 * type, attribute and segment list, and any other leaf as its type, attribute and value.
	 */
	private static String describe(FilterNode node) {
		if (node instanceof BranchNode) {
			return node.type() + ((BranchNode) node).children().stream().map(UtilTest::describe).collect(Collectors.joining(", ", "[", "]"));
		} else if (node instanceof LeafNodeSubstring) {
			return node.type() + " " + ((LeafNode) node).attribute() + " " + ((LeafNodeSubstring) node).segments();
		}
		return node.type() + " " + ((LeafNode) node).attribute() + " " + ((LeafNode) node).value();
	}

	@Test
	void ldapFilters() {
		// ab*cd* splits into the segments ab, null, cd, null, with null standing for each star; >=
		// and <= map to GREATER and LESS, ~= maps to APPROX, a lone * gives PRESENT, and the
		// escaped \) stays in the value as a)b.
		assertEquals("AND[SUBSTRING name [ab, null, cd, null], OR[GREATER age 3, LESS age 9], NOT[APPROX x y], PRESENT z *, EQUAL e a)b]",
				describe(LdapFilterSupport.parse("(&(name=ab*cd*)(|(age>=3)(age<=9))(!(x~=y))(z=*)(e=a\\)b))")));

		// NOT takes one operand, so the second one fails at the point where ')' was expected.
		IllegalStateException missing = assertThrows(IllegalStateException.class, () -> LdapFilterSupport.parse("(!(a=b)(c=d))"));
		assertInstanceOf(InvalidSyntaxException.class, missing.getCause());
		assertEquals("Missing '')'' at \"(c=d))\"", missing.getCause().getMessage());
		IllegalStateException trailing = assertThrows(IllegalStateException.class, () -> LdapFilterSupport.parse("(a=b)x"));
		assertEquals("Extraneous trailing characters at \"x\"", trailing.getCause().getMessage());
		assertEquals("Filter ended abruptly", assertThrows(IllegalStateException.class, () -> LdapFilterSupport.parse("(a=b")).getCause().getMessage());
		// A lone > is not an operator here; >= is.
		assertEquals("Invalid operator at \">b)\"", assertThrows(IllegalStateException.class, () -> LdapFilterSupport.parse("(a>b)")).getCause().getMessage());
	}

	@Test
	void textHelpers() {
		// identAllLines puts four spaces before each line after the first and ends the text with a
		// newline; null gives the empty string.
		assertEquals("a\n    b\n", StringUtil.identAllLines("a\nb"));
		assertEquals("", StringUtil.identAllLines(null));
		assertEquals("äö", IOHelper.newString(new ByteArrayInputStream("äö".getBytes(StandardCharsets.UTF_8))));
	}
}
