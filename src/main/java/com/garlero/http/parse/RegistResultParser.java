/*
 * Parses the register or login reply; only its result code is read.
 */
package com.garlero.http.parse;

import com.garlero.http.result.RegistResult;

public class RegistResultParser extends XmlResultParser<RegistResult> {

	@Override
	protected RegistResult newResult() {
		return new RegistResult();
	}
}
