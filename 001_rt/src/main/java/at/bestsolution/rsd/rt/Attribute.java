package at.bestsolution.rsd.rt;

/**
 * This interface is implemented by all Attributes of all Attribute
 * Structs. It can be used to determine the type of the struct at
 * runtime. e.g.
 * <p>
 * <code>
 * List&lt;Attribute&gt; list = ...;<br>
 * for (Attribute item : list) {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;if (item instanceof StringAttribute) {
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;...<br>
 * }<br>
 * }<br>
 * </code>
 */
public interface Attribute {
}
