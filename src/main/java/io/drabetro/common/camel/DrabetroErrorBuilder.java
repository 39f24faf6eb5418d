/*
 * Builds a JSON error string for a Camel exchange after setting its HTTP response code header.
 */
package io.drabetro.common.camel;

import org.apache.camel.Exchange;
import org.apache.camel.json.simple.Jsoner;

public class DrabetroErrorBuilder {

	public String buildError(Object body, Exchange exchange, String code, String message) {
		exchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, code);
		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, code);
		String error = "{\"error\":\"" + Jsoner.escape(message.replace("\"", "'")) +"\",\"body\":\"" + Jsoner.escape(body.toString()) +"\"}";
		// Turns the escaped slashes produced by Jsoner back into plain slashes, so paths in the
		// message and body read normally.
		return error.replace("\\/", "/");
	}
	
	
}
