/*
 * Builds an HTTP POST from the shared parameter list, either as a UTF-8 form or as a hand-built
 * JSON object. In JSON mode the registered TypeInfo of each name decides two things: whether its
 * values are gathered into an array, and whether each value is quoted and escaped or inserted raw.
 * Subclasses reuse the JSON path and change only the HTTP method by overriding newRequest.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.rest.Request;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

public class ApachePostRequest extends BaseApacheRequest implements Request {
	private final boolean useJSON;

	public ApachePostRequest(HttpExecutor httpExecutor,String endpoint,boolean useJSON) {
		super(httpExecutor,endpoint);
		this.useJSON = useJSON;
	}

	@Override
	protected org.apache.http.client.fluent.Request createRequest() throws URISyntaxException {
		if( useJSON ) {
			final URIBuilder builder = new URIBuilder(endpoint);
			Map<String,String> singleData = new HashMap<>();
			Map<String,List<String>> multiData = new HashMap<>();
			// info.multi is read without a null check, so every added parameter name needs a
			// registered type. A repeated single-valued name keeps only its last value, while a
			// multi-valued name keeps all its values in the order they were added.
			for( int i = 0; i < parameters.size(); i++) {
				final Consumer<BiConsumer<String, String>> param = parameters.get(i);
				param.accept((name,value)-> {
					TypeInfo info = typeInfo.get(name);
					if( info.multi ) {
						multiData.computeIfAbsent(name, k->new ArrayList<>()).add(value);
					} else {
						singleData.put(name, value);
					}
				});
			}

			StringBuilder b = new StringBuilder();
			b.append("{\n");
			// Fields come out in the HashMap iteration order of typeInfo, not in the order the
			// parameters were added. Registered names that have no value are left out.
			Iterator<Map.Entry<String, TypeInfo>> it = typeInfo.entrySet().iterator();
			while( it.hasNext() ) {
				Map.Entry<String, TypeInfo> entry = it.next();
				String parameter = entry.getKey();
				TypeInfo info = entry.getValue();

				if( info.multi ) {
					if( multiData.containsKey(parameter)) {
						b.append("\t\"" + parameter + "\": [\n");
						List<String> items = multiData.get(parameter);
						Iterator<String> itemIt = items.iterator();
						while( itemIt.hasNext() ) {
							String data = itemIt.next();
							// Primitives are written raw. java.* types such as String or Integer,
							// and enums, are quoted and escaped. Any other class is inserted as-is
							// and must already be JSON. For example, int 5 gives 5, but Integer 5
							// gives "5".
							if( info.clazz.isPrimitive() ) {
								b.append("\t\t" + data);
							} else if( info.clazz.getPackageName().startsWith("java")) {
								b.append("\t\t\"" + escapeJSON(data) + "\"");
							} else if( info.clazz.isEnum() ) {
								b.append("\t\t\"" + escapeJSON(data) + "\"");
							} else {
								b.append("\t\t"+ data);
							}

							if( itemIt.hasNext() ) {
								b.append(",");
							}
							b.append("\n");
						}
						b.append("\t]");
						if( it.hasNext() ) {
							b.append(",");
						}
						b.append("\n");
					}
				} else {
					if( singleData.containsKey(parameter)) {
						String data = singleData.get(parameter);
						// Single values follow the same quoting rules as the array items above.
						if( data == null ) {
							b.append("\t\"" + parameter + "\": " + "null");
						} else if( info.clazz.isPrimitive() ) {
							b.append("\t\"" + parameter + "\": " + data);
						} else if( info.clazz.getPackageName().startsWith("java")) {
							b.append("\t\"" + parameter + "\": \"" + escapeJSON(data) + "\"");
						} else if( info.clazz.isEnum() ) {
							b.append("\t\"" + parameter + "\": \"" + escapeJSON(data) + "\"");
						} else {
							b.append("\t\"" + parameter + "\": " + data);
						}

						if( it.hasNext() ) {
							b.append(",");
						}
						b.append("\n");
					}
				}

			}
			// drop a trailing comma left when the last registered parameters had no value
			if( b.charAt(b.length() - 2) == ',' ) {
				// At most one comma can be left over, because entries without data write nothing.
				// The index stays in range because even an empty object holds the two characters
				// "{" and a newline.
				b.deleteCharAt(b.length() - 2);
			}
			b.append("}\n");

			return newRequest(builder.build()).bodyString(b.toString(), ContentType.APPLICATION_JSON);
		} else {
			final URIBuilder builder = new URIBuilder(endpoint);
			Form form = Form.form();
			for( Consumer<BiConsumer<String, String>> param : parameters ) {
				param.accept(form::add);
			}
			return org.apache.http.client.fluent.Request.Post(builder.build()).bodyForm(form.build(), StandardCharsets.UTF_8);
		}
	}

	/** The request the JSON body is sent with */
	protected org.apache.http.client.fluent.Request newRequest(URI uri) {
		return org.apache.http.client.fluent.Request.Post(uri);
	}

	private static String escapeJSON(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			switch( c ) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if( c < 0x20 || c == '\u2028' || c == '\u2029' ) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
