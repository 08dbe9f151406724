// Stand-in for com.jokoin.client.protocol.Message (the vendor client library): a cloud message, a
// Head and a list of bodies.
package com.jokoin.client.protocol;

import java.util.ArrayList;
import java.util.List;

public class Message {

	private final Head head = new Head();
	private final List<Body> bodies = new ArrayList<Body>();

	public Head getHead() {
		return head;
	}

	public List<Body> getBodies() {
		return bodies;
	}

	/**
	 * The first body with that name, or null.
	 */
	public Body getBody(String name) {
		for (Body body : bodies) {
			if (name.equals(body.getName()))
				return body;
		}
		return null;
	}

	/**
	 * MSGTYPE seq=.. from=.. to=.. keep=.. [NAME{Attr=value, ...}, ...]
	 */
	@Override
	public String toString() {
		return head + " " + bodies;
	}
}
