/*
 * A SAX handler that turns an XML document into nested PAHashMaps. Each element start pushes an
 * empty map and each end pops it. The root's map becomes the result. Any other element contributes
 * its trimmed text if it has no children, or its map if it has, stored in the parent under the
 * element's qualified name. Attributes are ignored. parseData resets state so one handler can be
 * reused, but the shared fields allow only one parse at a time.
 */
package com.pingan.frame.datahandle;

import com.pingan.frame.util.PAHashMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 把 XML 解析成 PAHashMap：根节点下的每个子节点按名字放入，只有文字的节点取文字，
 * 有子节点的取一个 PAHashMap，同名的多个节点放进一个 ArrayList
 */
public class PADataHandler extends DefaultHandler {
	private PAHashMap<String, Object> mObjectMap;
	private LinkedList<PAHashMap<String, Object>> mStack = new LinkedList<PAHashMap<String, Object>>();
	private StringBuilder mText = new StringBuilder();

	public void parseData(byte[] data) throws Exception {
		mObjectMap = null;
		mStack.clear();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(data), this);
	}

	public PAHashMap<String, Object> getObjectMap() {
		return mObjectMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mStack.push(new PAHashMap<String, Object>());
		// Restarting the buffer here makes a leaf's value only the text inside that leaf.
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String uri, String localName, String qName) {
		PAHashMap<String, Object> node = mStack.pop();
		if (mStack.isEmpty()) {
			mObjectMap = node;
			return;
		}
		// Repeated names collect into an ArrayList, so for <r><a>1</a><a>2</a></r> the result maps
		// a to [1, 2].
		Object value = node.isEmpty() ? mText.toString().trim() : node;
		mText.setLength(0);
		PAHashMap<String, Object> parent = mStack.peek();
		Object old = parent.get(qName);
		if (old == null) {
			parent.put(qName, value);
		} else if (old instanceof ArrayList) {
			((List<Object>) old).add(value);
		} else {
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			parent.put(qName, list);
		}
	}
}
