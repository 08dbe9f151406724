// Stand-in for com.jokoin.client.protocol.ProtocolXmlTool (the vendor client library): renders a
// Message as one XML document of the cloud wire format and parses one back (javax.xml SAX parser).
package com.jokoin.client.protocol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ProtocolXmlTool {

	/**
	 * One whole message, without the "\r\n\r\n" that ends it on a TCP stream.
	 */
	public static String renderToXml(Message message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><MESSAGE Version=\"1.0\"><HEADER");
		Head head = message.getHead();
		appendAttribute(sb, "MsgType", head.getMsgType());
		appendAttribute(sb, "MsgSeq", head.getMsgSeq());
		appendAttribute(sb, "From", head.getFrom());
		appendAttribute(sb, "To", head.getTo());
		appendAttribute(sb, "Keep", head.getKeep());
		sb.append("/>");
		for (Body body : message.getBodies()) {
			appendBody(sb, body);
		}
		sb.append("</MESSAGE>");
		return sb.toString();
	}

	public static Message parseToMessage(InputStream in) throws SAXException, IOException {
		SAXParser parser;
		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		final Message message = new Message();
		parser.parse(in, new DefaultHandler() {
			private final LinkedList<Body> open = new LinkedList<Body>();
			private final LinkedList<StringBuilder> texts = new LinkedList<StringBuilder>();
			private int depth = 0;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				depth++;
				if (depth == 1)
					return;
				Body body = new Body();
				body.setName(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					body.setAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				if (open.isEmpty())
					message.getBodies().add(body);
				else
					open.peek().getChildren().add(body);
				open.push(body);
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (!texts.isEmpty())
					texts.peek().append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (depth-- == 1)
					return;
				open.pop().setText(texts.pop().toString().trim());
			}
		});
		// The first HEADER element is the head, every other element a body.
		Body header = message.getBody("HEADER");
		if (header != null) {
			message.getBodies().remove(header);
			Head head = message.getHead();
			head.setMsgType(header.getAttribute("MsgType"));
			head.setMsgSeq(header.getAttribute("MsgSeq"));
			head.setFrom(header.getAttribute("From"));
			head.setTo(header.getAttribute("To"));
			head.setKeep(header.getAttribute("Keep"));
		}
		return message;
	}

	private static void appendBody(StringBuilder sb, Body body) {
		sb.append('<').append(body.getName());
		for (Map.Entry<String, String> e : body.attributes.entrySet()) {
			appendAttribute(sb, e.getKey(), e.getValue());
		}
		String text = body.getText();
		if ((text == null || text.length() == 0) && body.getChildren().isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (text != null)
			sb.append(escape(text, false));
		for (Body child : body.getChildren()) {
			appendBody(sb, child);
		}
		sb.append("</").append(body.getName()).append('>');
	}

	private static void appendAttribute(StringBuilder sb, String name, String value) {
		if (value == null)
			return;
		sb.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append(attribute ? "&quot;" : "\"");
					break;
				case '\r':
					sb.append("&#13;");
					break;
				case '\n':
				case '\t':
					if (attribute)
						sb.append("&#").append((int) c).append(';');
					else
						sb.append(c);
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
