/*
 * Turns version XML into a VersionInfo in one pass over pull-parser tokens. VersionCode,
 * VersionName and ForceUpdate are read from their value attributes at start tags. VersionAddress
 * and VersionLog take the text that follows the most recent start tag. Elements that are absent
 * leave their fields at the defaults.
 */
package com.pingan.pavoipphone.update;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionInfoParser {

	public static VersionInfo parse(String versionFileContent)
			throws XmlPullParserException, IOException {
		VersionInfo info = new VersionInfo();
		// Holds the name of the last start tag seen; it is not reset at end tags.
		String tag = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		if (parser == null) {
			return null;
		}
		parser.setInput(new StringReader(versionFileContent));
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				if ("VersionCode".equals(tag)) {
					String versionCode = parser.getAttributeValue(null, "value");
					if (versionCode != null) {
						// A non-numeric value throws NumberFormatException, which is unchecked and
						// leaves parse without a result.
						info.versionCode = Integer.parseInt(versionCode);
					}
				} else if ("VersionName".equals(tag)) {
					info.versionName = parser.getAttributeValue(null, "value");
				} else if ("ForceUpdate".equals(tag)) {
					String isForceUpdate = parser.getAttributeValue(null, "value");
					if (isForceUpdate != null) {
						// parseBoolean is true only for "true" in any case, so "yes" or "1" gives
						// false.
						info.isForceUpdate = Boolean.parseBoolean(isForceUpdate);
					}
				}
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				// Whitespace-only text between elements is skipped so it cannot overwrite a field.
				if (!text.trim().equals("")) {
					if ("VersionAddress".equals(tag)) {
						info.versionAddress = parser.getText();
					} else if ("VersionLog".equals(tag)) {
						info.versionLog = parser.getText();
					}
				}
				break;

			}
			// nextToken reports every token kind, including comments and whitespace; only
			// START_TAG and TEXT are acted on.
			type = parser.nextToken();
		}
		return info;
	}
}
