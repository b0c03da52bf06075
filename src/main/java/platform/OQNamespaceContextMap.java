package platform;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context with a single prefix bound to a URI, plus the two prefixes XML always
 * binds.
 */
public class OQNamespaceContextMap implements NamespaceContext {

	private final String prefix;
	private final String uri;

	public OQNamespaceContextMap(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	@Override
	public String getNamespaceURI(String p) {
		if (p == null) {
			throw new IllegalArgumentException("null prefix");
		}
		if (p.equals(prefix)) {
			return uri;
		}
		if (p.equals(XMLConstants.XML_NS_PREFIX)) {
			return XMLConstants.XML_NS_URI;
		}
		if (p.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		return XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String u) {
		Iterator<String> it = getPrefixes(u);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String u) {
		if (u == null) {
			throw new IllegalArgumentException("null namespace URI");
		}
		if (u.equals(uri)) {
			return Collections.singletonList(prefix).iterator();
		}
		if (u.equals(XMLConstants.XML_NS_URI)) {
			return Collections.singletonList(XMLConstants.XML_NS_PREFIX).iterator();
		}
		if (u.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
			return Collections.singletonList(XMLConstants.XMLNS_ATTRIBUTE).iterator();
		}
		return Collections.<String>emptyIterator();
	}
}
