/*
 * Parses a reply carrying only the result code into a BaseResult.
 */
package com.garlero.http.parse;

import com.garlero.http.result.BaseResult;

public class BaseResultParser extends XmlResultParser<BaseResult> {

	@Override
	protected BaseResult newResult() {
		return new BaseResult();
	}
}
