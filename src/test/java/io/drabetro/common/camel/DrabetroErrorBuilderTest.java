/*
 * Checks that buildError returns JSON with the message under error, its double quotes turned into
 * single quotes, and the given body under body, and that it sets the response code on both
 * messages of the exchange.
 */
package io.drabetro.common.camel;

import static org.junit.Assert.assertEquals;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.json.simple.JsonObject;
import org.apache.camel.json.simple.Jsoner;
import org.junit.Test;

public class DrabetroErrorBuilderTest {

    @Test
    public void errorSetsTheResponseCodeAndQuotesTheMessage() throws Exception {
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        String error = new DrabetroErrorBuilder().buildError("a/b", exchange, "404", "no \"client\" at /x");
        assertEquals("{\"error\":\"no 'client' at /x\",\"body\":\"a/b\"}", error);
        assertEquals("404", exchange.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE));
        assertEquals("404", exchange.getOut().getHeader(Exchange.HTTP_RESPONSE_CODE));

        // Quotes, a backslash and a newline must survive JSON escaping and parse back to the same
        // string.
        String body = "say \"hi\"\\\n";
        JsonObject json = (JsonObject) Jsoner.deserialize(new DrabetroErrorBuilder().buildError(body, exchange, "400", "bad"));
        assertEquals(body, json.get("body"));
    }
}
