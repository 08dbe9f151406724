// Stand-in for com.jokoin.client.protocol.Body (the vendor client library): one element of a cloud
// message: name, attributes, text and child bodies.
package com.jokoin.client.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Body {

	private String name;
	private String text = "";
	final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Body> children = new ArrayList<Body>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * Null when the attribute is absent.
	 */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public List<Body> getChildren() {
		return children;
	}

	/**
	 * NAME{Attr=value, ...}, then ":text" when there is text and " [child, ...]" when there are
	 * children.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append('{');
		boolean first = true;
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (!first)
				sb.append(", ");
			sb.append(e.getKey()).append('=').append(e.getValue());
			first = false;
		}
		sb.append('}');
		if (text != null && text.length() > 0)
			sb.append(':').append(text);
		if (!children.isEmpty())
			sb.append(' ').append(children);
		return sb.toString();
	}
}
