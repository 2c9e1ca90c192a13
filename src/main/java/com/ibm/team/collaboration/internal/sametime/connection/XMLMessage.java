/*
 * Converts messages between a type name with named arguments and indented XML text carried as
 * UTF-16LE bytes. The byte constructor parses: the root element's first child element gives the
 * type and its typeVersion, and its non-text children become arguments holding a string, a string
 * array or an array of string maps. The other constructor takes a type and arguments directly, and
 * toBytes writes them under a messageSet root. Both constructors first fill a parser and DOM
 * implementation held in static fields shared by all instances. decode and encode URL-escape
 * strings with the same encoding.
 */
package com.ibm.team.collaboration.internal.sametime.connection;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLMessage {

	private static final String ATTRIBUTE_LENGTH = "length"; //$NON-NLS-1$

	private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

	private static final String ATTRIBUTE_SIGNED = "signed"; //$NON-NLS-1$

	private static final String ATTRIBUTE_TYPE_VERSION = "typeVersion"; //$NON-NLS-1$

	private static final String ATTRIBUTE_VALUE = "value"; //$NON-NLS-1$

	private static final String ATTRIBUTE_VALUE_TYPE = "valueType"; //$NON-NLS-1$

	private static final String ATTRIBUTE_VERSION = "version"; //$NON-NLS-1$

	private static final String ELEMENT_DATA = "data"; //$NON-NLS-1$

	private static final String ELEMENT_ENTRY = "entry"; //$NON-NLS-1$

	private static final String ELEMENT_MAP = "map"; //$NON-NLS-1$

	private static final String ELEMENT_MESSAGE_SET = "messageSet"; //$NON-NLS-1$

	private static final String ELEMENT_STRING_ARRAY = "stringArray"; //$NON-NLS-1$

	private static DocumentBuilder fgDocumentBuilder;

	private static DOMImplementation fgDOMImplementation;

	public static final String MESSAGE_ENCODING = "UTF-16LE"; //$NON-NLS-1$

	private static final String MESSAGE_VERSION = "1.0"; //$NON-NLS-1$

	private static final String VALUE_FALSE = "false"; //$NON-NLS-1$

	private static final String VALUE_MAP_ARRAY = "mapArray"; //$NON-NLS-1$

	private static final String VALUE_STRING_ARRAY = "stringArray"; //$NON-NLS-1$

	private static final String VALUE_YES = "yes"; //$NON-NLS-1$

	/**
	 * Reverses encode: percent escapes are read as UTF-16LE byte pairs and plus signs turn back
	 * into spaces.
	 */
	public static String decode(String string) throws UnsupportedEncodingException {
		Assert.isNotNull(string);

		return URLDecoder.decode(string, MESSAGE_ENCODING);
	}

	/**
	 * Serializes the whole document through an indenting transformer into an in-memory string,
	 * where 512 is only the writer's starting capacity, then turns that text into UTF-16LE bytes.
	 */
	private static byte[] documentToBytes(Document document) throws TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
		Assert.isNotNull(document);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, VALUE_YES);

		StreamResult result = new StreamResult(new StringWriter(512));
		transformer.transform(new DOMSource(document), result);

		return result.getWriter().toString().getBytes(MESSAGE_ENCODING);
	}

	/**
	 * Escapes every byte of the UTF-16LE form of characters outside letters, digits and a few
	 * marks, so "a/b" becomes "a%2F%00b" and a space becomes a plus sign.
	 */
	public static String encode(String string) throws UnsupportedEncodingException {
		Assert.isNotNull(string);

		return URLEncoder.encode(string, MESSAGE_ENCODING);
	}

	/**
	 * Skips text, comment and other non-element children and returns the first element child, or
	 * null when there is none; parseBytes uses it to find the message-type element.
	 */
	private static Element getFirstElement(Element element) {
		Assert.isNotNull(element);

		Node node;
		for (node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}

		}
		return null;
	}

	/**
	 * Sizes the arrays in parseBytes before a second pass fills them, so both passes must test the
	 * same name for the counts to line up.
	 */
	private static int countChildren(Node node, String name) {
		int count = 0;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals(name)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Joins only direct text children, so text inside nested elements or CDATA sections is left
	 * out and a node without text children yields an empty string.
	 */
	private static String getText(Node node) {
		Assert.isNotNull(node);

		String text = ""; //$NON-NLS-1$
		for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if (childNode.getNodeType() == Node.TEXT_NODE) {
				text += childNode.getNodeValue();
			}

		}
		return text;
	}

	/**
	 * Argument values by name: String, String[] or Map[] after parsing, or whatever the caller
	 * supplied; toBytes writes only String and String[] values.
	 */
	private final Map fArguments;

	/**
	 * Stays null when parsed bytes have no element under the root.
	 */
	private String fType;

	private String fVersion = MESSAGE_VERSION;

	/**
	 * Starts from a copy of the given arguments, null meaning none, so a parsed argument replaces
	 * a supplied one of the same name.
	 */
	public XMLMessage(byte[] bytes, Map arguments) {
		Assert.isNotNull(bytes);

		initializeComponents();
		fArguments = new HashMap(4);
		if (arguments != null)
			fArguments.putAll(arguments);
		// Must follow the map's creation, because parsing stores arguments straight into it.
		parseBytes(bytes);
	}

	/**
	 * Copies the map, so later changes to the caller's map do not reach this message.
	 */
	public XMLMessage(String type, Map arguments) {
		Assert.isNotNull(type);
		Assert.isNotNull(arguments);

		initializeComponents();
		fType = type;
		fArguments = new HashMap(arguments);
	}

	/**
	 * Returns a shallow copy; the String[] and Map[] values inside are the same objects.
	 */
	public Map getArguments() {
		return new HashMap(fArguments);
	}

	public String getType() {
		return fType;
	}

	public String getVersion() {
		return fVersion;
	}

	/**
	 * Builds the shared parser only on the first call; if the factory throws
	 * ParserConfigurationException both static fields stay null and the next construction tries
	 * again.
	 */
	private void initializeComponents() {
		if (fgDOMImplementation != null && fgDocumentBuilder != null) {
			return;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// incoming messages must not pull in external entities or DTDs
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			// Leaves entity references as nodes instead of replacing them with their text.
			factory.setExpandEntityReferences(false);
			fgDocumentBuilder = factory.newDocumentBuilder();
			fgDOMImplementation = fgDocumentBuilder.getDOMImplementation();
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Decodes the bytes as UTF-16LE, parses them, then fills type, version and arguments; a parse
	 * failure leaves whatever was read before it.
	 */
	private void parseBytes(byte[] bytes) {
		Assert.isNotNull(bytes);

		String string = null;
		try {
			string = new String(bytes, MESSAGE_ENCODING);
		} catch (UnsupportedEncodingException e) {
			string = new String(bytes);
		}

		// Text shorter than five characters fails the match and gets the declaration too.
		if (!string.regionMatches(true, 0, "<?xml", 0, 5)) { //$NON-NLS-1$
			// Parsing reads characters from a StringReader, so the encoding named in this
			// declaration does not change how the text is decoded.
			string = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + string; //$NON-NLS-1$
		}

		try {
			Document document;
			// A DocumentBuilder is not thread-safe and this one is shared by every instance, so
			// parses are serialized on it.
			synchronized (fgDocumentBuilder) {
				document = fgDocumentBuilder.parse(new InputSource(new StringReader(string)));
			}
			// The root is only an envelope, messageSet when written by toBytes; its first child
			// element names the message type.
			Element messageElement = getFirstElement(document.getDocumentElement());
			// A root without a child element leaves the message without a type.
			if (messageElement == null)
				return;
			fType = messageElement.getNodeName();
			// getAttribute returns an empty string for a missing attribute, so the check below
			// falls back to 1.0 in that case.
			fVersion = messageElement.getAttribute(ATTRIBUTE_TYPE_VERSION);
			if (fVersion == null || fVersion.equals("")) { //$NON-NLS-1$
				fVersion = MESSAGE_VERSION;
			}

			// Each child that is not a text node, comments included, is stored under its node
			// name, and a later child with the same name replaces an earlier one.
			for (Node node = messageElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.TEXT_NODE) {
					String argumentName = node.getNodeName();

					NamedNodeMap attributes = node.getAttributes();
					// Only element nodes carry attributes; for other nodes getAttributes returns
					// null and the value is read as plain text.
					Node valueNode = attributes != null ? attributes.getNamedItem(ATTRIBUTE_VALUE_TYPE) : null;
					if (valueNode != null && VALUE_STRING_ARRAY.equals(valueNode.getNodeValue())) {
						Node arrayNode = node.getFirstChild();
						// The length attribute is not read: <stringArray
						// length="3"><data>a</data><data>b</data></stringArray> yields the
						// two-element array {"a", "b"}.
						while (arrayNode != null && !arrayNode.getNodeName().equals(VALUE_STRING_ARRAY))
							arrayNode = arrayNode.getNextSibling();

						// Without a stringArray child the argument is not stored at all.
						if (arrayNode != null && arrayNode.getAttributes() != null) {
							int length = countChildren(arrayNode, ELEMENT_DATA);
							String[] strings = new String[length];
							int count = 0;
							for (Node dataNode = arrayNode.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {
								if (dataNode.getNodeName().equals(ELEMENT_DATA)) {
									strings[count] = getText(dataNode);
									count++;
								}

							}
							fArguments.put(argumentName, strings);
						}
					} else if (valueNode != null && VALUE_MAP_ARRAY.equals(valueNode.getNodeValue())) {
						Node arrayNode = node.getFirstChild();
						while (arrayNode != null && !arrayNode.getNodeName().equals(VALUE_MAP_ARRAY))
							arrayNode = arrayNode.getNextSibling();

						if (arrayNode != null && arrayNode.getAttributes() != null) {
							int length = countChildren(arrayNode, ELEMENT_MAP);
							Map[] maps = new Map[length];
							int count = 0;
							for (Node dataNode = arrayNode.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {
								if (dataNode.getNodeName().equals(ELEMENT_MAP)) {
									Map map = new HashMap(4);
									// Each entry contributes its name and value texts; entries
									// missing either are dropped, and a repeated key keeps the
									// later value.
									for (Node entryNode = dataNode.getFirstChild(); entryNode != null; entryNode = entryNode.getNextSibling()) {
										if (entryNode.getNodeName().equals(ELEMENT_ENTRY)) {
											String key = null;
											String value = null;
											for (Node mapNode = entryNode.getFirstChild(); mapNode != null; mapNode = mapNode.getNextSibling()) {
												if (mapNode.getNodeName().equals(ATTRIBUTE_NAME))
													key = getText(mapNode);
												else if (mapNode.getNodeName().equals(ATTRIBUTE_VALUE))
													value = getText(mapNode);
											}
											if (key != null && value != null)
												map.put(key, value);
										}
									}
									maps[count++] = map;
								}
							}

							fArguments.put(argumentName, maps);
						}
					} else {
						// An argument without a known valueType keeps only its direct text.
						fArguments.put(argumentName, getText(node));
					}
				}
			}
		} catch (SAXException e) {
			// an unparseable message keeps what was read so far
		} catch (IOException e) {
			// an unreadable message keeps what was read so far
		}
	}

	/**
	 * Builds a fresh document on each call; argument elements follow the HashMap's iteration
	 * order, so their order is not fixed, and the version goes on both root and type element.
	 */
	public byte[] toBytes() {
		Document document = fgDOMImplementation.createDocument(null, ELEMENT_MESSAGE_SET, null);
		Element rootElement = document.getDocumentElement();
		rootElement.setAttribute(ATTRIBUTE_SIGNED, VALUE_FALSE);
		rootElement.setAttribute(ATTRIBUTE_VERSION, fVersion);

		Element typeElement = document.createElement(fType);
		typeElement.setAttribute(ATTRIBUTE_TYPE_VERSION, fVersion);
		rootElement.appendChild(typeElement);

		for (Iterator i = fArguments.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			Object value = entry.getValue();
			Element argumentElement = null;
			if (value instanceof String) {
				argumentElement = document.createElement(name);
				argumentElement.appendChild(document.createTextNode((String) value));
			} else if (value instanceof String[]) {
				String[] strings = (String[]) value;
				argumentElement = document.createElement(name);
				argumentElement.setAttribute(ATTRIBUTE_VALUE_TYPE, VALUE_STRING_ARRAY);
				Element arrayElement = document.createElement(VALUE_STRING_ARRAY);
				arrayElement.setAttribute(ATTRIBUTE_LENGTH, String.valueOf(strings.length));
				for (int j = 0; j < strings.length; j++) {
					Element dataElement = document.createElement(ELEMENT_DATA);
					dataElement.appendChild(document.createTextNode(strings[j]));
					arrayElement.appendChild(dataElement);
				}
				argumentElement.appendChild(arrayElement);
			}
			// Any other value type, including Map[] from parsing, gets no element and is left out
			// of the bytes.
			if (argumentElement != null)
				typeElement.appendChild(argumentElement);
		}

		try {
			return documentToBytes(document);
		} catch (TransformerFactoryConfigurationError e) {
			// serialization failed, no bytes are returned
		} catch (TransformerException e) {
			// serialization failed, no bytes are returned
		} catch (UnsupportedEncodingException e) {
			// UTF-16LE is a charset every Java platform must support, so reaching this branch is
			// treated as an illegal state and Assert throws.
			Assert.isLegal(false);
		}
		// Reached only when the transformer could not be created or failed.
		return null;
	}
}
