/*
 * Reads an XML mapping document from a URL and registers its queries as named queries on the
 * entity manager's factory. Each named-query element's text is compiled with createQuery, and each
 * named-native-query element's text with createNativeQuery, before it is added under its name
 * attribute. The text must therefore be valid for that entity manager's persistence unit. Native
 * queries also need a result class that can be loaded by name.
 */
package at.bestsolution.rsd.rt.jpa;

import java.io.InputStream;
import java.net.URL;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@Deprecated
public class NamedQueriesLoader {
	@Deprecated
	public static void initializedNamedQueries( EntityManager entityManager, URL namedQueries ) {
		// Native query result classes are resolved through the calling thread's context class
		// loader.
		initializedNamedQueries(Thread.currentThread().getContextClassLoader(), entityManager, namedQueries);
	}

	public static void initializedNamedQueries( ClassLoader classloader, EntityManager entityManager, URL namedQueries ) {
		// A null URL is a no-op, so nothing is read or registered.
		if( namedQueries != null ) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				try (InputStream in = namedQueries.openStream() ) {
					Document document = builder.parse(in);
					Element mappingElement = document.getDocumentElement();

					NodeList list = mappingElement.getElementsByTagName("named-query");
					for(int i = 0; i < list.getLength(); i++ ) {
						Element namedQuery = (Element) list.item(i);
						// Only the first query child is read, and its first child node is cast to
						// Text; for example, a named-query element named "a" that wraps a query
						// element holding "SELECT e FROM E e" is registered as "a".
						Element query = (Element) namedQuery.getElementsByTagName("query").item(0);
						Text queryText = (Text) query.getFirstChild();
						// The text is trimmed before it is compiled, and the name attribute
						// becomes the registration key.
						entityManager.getEntityManagerFactory().addNamedQuery(namedQuery.getAttribute("name"), entityManager.createQuery(queryText.getData().trim()));
					}

					list = mappingElement.getElementsByTagName("named-native-query");
					for(int i = 0; i < list.getLength(); i++ ) {
						Element namedQuery = (Element) list.item(i);
						Element query = (Element) namedQuery.getElementsByTagName("query").item(0);
						Text queryText = (Text) query.getFirstChild();
						// The result-class attribute is loaded and initialized through the
						// supplied class loader, so the class must be visible to it.
						entityManager.getEntityManagerFactory().addNamedQuery(namedQuery.getAttribute("name"), entityManager.createNativeQuery(queryText.getData().trim(), Class.forName(namedQuery.getAttribute("result-class"), true  , classloader)));
					}
				}
			} catch (Exception e) {
				// Every failure (parser setup, I/O, parsing, missing elements, invalid queries or
				// unknown classes) surfaces as an IllegalStateException wrapping the cause, and
				// queries registered before the failure stay registered.
				throw new IllegalStateException(e);
			}
		}
	}
}
