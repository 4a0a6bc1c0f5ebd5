/*
 * Reads uid and number from the user info reply into a UserInfoResult.
 */
package com.garlero.http.parse;

import com.garlero.http.result.UserInfoResult;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户信息：uid、number
 */
public class UserinfoResultParser extends XmlResultParser<UserInfoResult> {

	@Override
	protected UserInfoResult newResult() {
		return new UserInfoResult();
	}

	@Override
	protected void readTag(UserInfoResult result, String tag, XmlPullParser parser) throws Exception {
		// Either field stays null when its tag is absent; all other tags are skipped.
		if ("uid".equals(tag)) {
			result.setUid(parser.nextText().trim());
		} else if ("number".equals(tag)) {
			result.setNumber(parser.nextText().trim());
		}
	}
}
