/*
 * Binds three servlet routes: api-docs returns a fixed JSON list of paths, access_token returns a
 * fixed acceptance text, and client replies with the client name found for the access_token
 * header.
 */
package io.drabetro.example;

import io.drabetro.common.camel.DrabetroErrorBuilder;
import io.drabetro.common.util.AuthUtil;

import org.apache.camel.builder.RouteBuilder;

public class ExampleRoutes extends RouteBuilder {

    @Override
    public void configure() {
        from("servlet:api-docs")
            .setBody(constant("{\"paths\":[\"/api/access_token\",\"/api/client\"]}"));

        // SecureResourceFilter has checked the client, its secret and its tenant before this route
        from("servlet:access_token")
            .setBody(constant("token request accepted"));

        from("servlet:client")
            .process(exchange -> exchange.getIn().setBody(
                AuthUtil.getClientName(exchange.getIn().getHeader("access_token", String.class))))
            .filter(body().isEqualTo(""))
                .bean(DrabetroErrorBuilder.class, "buildError(${header.access_token}, *, 404, 'No client name for this token')");
    }
}
