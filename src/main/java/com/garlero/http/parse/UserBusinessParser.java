/*
 * Fills a UserBusinessResult from the package reply: readTag opens a list on freewares or paywares
 * and a new ware inside it, later child tags fill that ware, and endTag closes each scope again.
 * The two fields carry that scope between calls.
 */
package com.garlero.http.parse;

import com.garlero.http.result.UserBusinessResult;
import com.garlero.http.result.UserWare;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户可用套餐：freeduration、payduration，freewares/paywares 下的 ware（name、duration、expiredate）
 */
public class UserBusinessParser extends XmlResultParser<UserBusinessResult> {

	/**
	 * The freewares or paywares list being read; null outside both, so a stray ware tag is
	 * ignored.
	 */
	private List<UserWare> wares;
	/**
	 * Ware being filled; name, duration and expiredate outside a ware are ignored.
	 */
	private UserWare ware;

	@Override
	protected UserBusinessResult newResult() {
		return new UserBusinessResult();
	}

	@Override
	protected void readTag(UserBusinessResult result, String tag, XmlPullParser parser) throws Exception {
		if ("freeduration".equals(tag)) {
			// A non-numeric value throws here, and parseXml then returns null for the whole reply.
			result.setFreeDuation(Integer.parseInt(parser.nextText().trim()));
		} else if ("payduration".equals(tag)) {
			result.setPayDuation(Integer.parseInt(parser.nextText().trim()));
		} else if ("freewares".equals(tag)) {
			wares = result.getFreeWares();
		} else if ("paywares".equals(tag)) {
			wares = result.getPayWares();
		} else if ("ware".equals(tag) && wares != null) {
			ware = new UserWare();
			wares.add(ware);
		} else if (ware != null && "name".equals(tag)) {
			ware.setName(parser.nextText().trim());
		} else if (ware != null && "duration".equals(tag)) {
			ware.setDuration(Integer.parseInt(parser.nextText().trim()));
		} else if (ware != null && "expiredate".equals(tag)) {
			ware.setExpiredate(parser.nextText().trim());
		}
	}

	@Override
	protected void endTag(UserBusinessResult result, String tag) {
		if ("ware".equals(tag)) {
			ware = null;
		} else if ("freewares".equals(tag) || "paywares".equals(tag)) {
			wares = null;
		}
	}
}
