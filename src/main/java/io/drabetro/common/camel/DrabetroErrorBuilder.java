package io.drabetro.common.camel;

import org.apache.camel.Exchange;

public class DrabetroErrorBuilder {

	public String buildError(Object body, Exchange exchange, String code, String message) {
		exchange.getIn().setHeader("CamelHttpResponseCode", code);
		exchange.getOut().setHeader("CamelHttpResponseCode", code);
		String error = "{\"error\":\"" + message.replace("\"", "'") +"\",\"body\":\"" + body.toString() +"\"}";
		return error.replaceAll("\\/", "");
	}
	
	
}
