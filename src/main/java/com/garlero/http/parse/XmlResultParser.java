/*
 * Base for the reply parsers: parseXml walks the XML once, stores the result element itself and
 * hands every other start and end tag to the subclass hooks, with newResult supplying the object
 * to fill.
 */
package com.garlero.http.parse;

import android.util.Xml;

import com.garlero.http.result.BaseResult;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 接口返回 XML 的解析基类：&lt;response&gt;&lt;result&gt;1&lt;/result&gt;...&lt;/response&gt;。
 * 无法解析（空串、非 XML、无 result）时返回 null。
 */
public abstract class XmlResultParser<T extends BaseResult> {

	protected abstract T newResult();

	/** 读取 result 以外的节点 */
	protected void readTag(T result, String tag, XmlPullParser parser) throws Exception {
	}

	protected void endTag(T result, String tag) {
	}

	public T parseXml(String xml) {
		if (xml == null || xml.length() == 0) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			T result = newResult();
			boolean hasResult = false;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					if ("result".equals(parser.getName())) {
						// nextText leaves the parser on this element's end tag and the loop's
						// next() steps past it, so endTag never sees elements read this way, here
						// or in readTag.
						result.setResult(Integer.parseInt(parser.nextText().trim()));
						hasResult = true;
					} else {
						readTag(result, parser.getName(), parser);
					}
				} else if (type == XmlPullParser.END_TAG) {
					endTag(result, parser.getName());
				}
			}
			return hasResult ? result : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
