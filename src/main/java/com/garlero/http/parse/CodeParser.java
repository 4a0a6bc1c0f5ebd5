/*
 * Parses the verification-code reply; only its result code is read.
 */
package com.garlero.http.parse;

import com.garlero.http.result.CodeResult;

public class CodeParser extends XmlResultParser<CodeResult> {

	@Override
	protected CodeResult newResult() {
		return new CodeResult();
	}
}
