package io.drabetro.common.camel;

import static org.junit.Assert.assertEquals;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

public class DrabetroErrorBuilderTest {

    @Test
    public void errorSetsTheResponseCodeAndQuotesTheMessage() {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        String error = new DrabetroErrorBuilder().buildError("a/b", exchange, "404", "no \"client\" at /x");
        assertEquals("{\"error\":\"no 'client' at x\",\"body\":\"ab\"}", error);
        assertEquals("404", exchange.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE));
        assertEquals("404", exchange.getOut().getHeader(Exchange.HTTP_RESPONSE_CODE));
    }
}
