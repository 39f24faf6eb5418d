/*
 * Checks requests passing through this filter with OAuth rules backed by Redis. API docs paths
 * pass straight through. Paths containing access_token are token requests: the client id and
 * secret must match a Redis hash, and the client must belong to the Redis set for the tenant_id
 * header. All other paths must carry an access token whose Redis hash records the same tenant as
 * the header. Failures are written as OAuth error responses and the chain is skipped.
 */
package io.drabetro.common.security;

import com.lambdaworks.redis.api.StatefulRedisConnection;
import com.lambdaworks.redis.api.sync.RedisCommands;

import io.drabetro.common.db.RedisConnectionFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.as.request.OAuthTokenRequest;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;

public class SecureResourceFilter implements Filter {
    /**
     * Used as the description both for bad client credentials and for invalid access tokens.
     */
    public static final String INVALID_CLIENT_DESCRIPTION = "Client authentication failed (e.g., unknown client, no client authentication included, or "
            + "unsupported authentication method).";
    
    public static final String INVALID_TENANT_DESCRIPTION = "Client does not have access to Tenant";
    
    /**
     * Sent as the realm in every error response built by buildErrorMessage.
     */
    public static final String RESOURCE_SERVER_NAME = "AcmeMarket";
    private FilterConfig config;

    public void setFilterConfig(FilterConfig config) {
        this.config = config;
    }

    public FilterConfig getFilterConfig() {
        return config;
    }

    public void init(FilterConfig config) throws ServletException {
        setFilterConfig(config);
    }

    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
                         FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // Concatenating with an empty string turns a null path info into the text "null", so the
        // access_token test below still runs on requests without extra path.
        String path = "" + request.getServletPath() + request.getPathInfo();
        // The connection is fetched before the path is examined. getConnection returns null when
        // Redis is unreachable, and the two OAuth branches check for that only after parsing the
        // OAuth request.
        StatefulRedisConnection<String, String> redisConnection  = ((RedisConnectionFactory) getFilterConfig().getServletContext().getAttribute("REDIS_SENTINEL_CONNECTION")).getConnection();
       
      //safe to pass swagger documentation
      if (request.getServletPath().equals("/api-docs") || String.valueOf(request.getPathInfo()).matches("/api-docs(/.*)?")) {
    	  chain.doFilter(req, res);
      } else if (path.contains("access_token")) {
      	try {
      	  try {
      		// The header may be absent; the permission check then looks up a set whose name ends
      		// in null.
      		String tenantId = request.getHeader("tenant_id");
      		// dealing with an access token request, need to get client id and secret for validation
      		OAuthRequestWrapper wrapperRequest = new OAuthRequestWrapper(request);
      		// OAuthTokenRequest validates the grant parameters and throws OAuthProblemException
      		// when they are missing or malformed, which the catch below turns into a 400.
      		OAuthTokenRequest oauthRequest = new OAuthTokenRequest(wrapperRequest);
      		String clientId = oauthRequest.getClientId();
      		String clientSecret = oauthRequest.getClientSecret();
      		
      		//the connection to token server is not open to submit auth request
      		if (redisConnection == null) {
      		    // Answers 400 rather than a server error, with an empty error code and a fixed
      		    // description.
      		    buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "","Token Server Not Available");
      		    return;
      		}
      		
      		//validate client credentials and send auth response or error
      		if (!validateClientAndSecret(redisConnection, clientId, clientSecret)) {
      			buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_request", 
      					INVALID_CLIENT_DESCRIPTION);
      			return;
  	    }
      		
      		//validate client's permission for requested tenant
      		if (!validateTenantPermission(redisConnection, clientId, tenantId)) {
      			buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, 
      					"invalid_request", INVALID_TENANT_DESCRIPTION);
      			return;
  		  }
      		
      		// everything is good, this is a validated token request, call next filter (which will be processed
      		// by servlet))
      		chain.doFilter(req, res);
      	  } catch (OAuthProblemException e) {
      		// An empty error code yields a bare 400; otherwise the library's error code is sent
      		// with no description.
      		String errorCode = e.getError();
      		if (OAuthUtils.isEmpty(errorCode)) {
      		    buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "","");
      		    return;
      		}
          
      		buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, e.getError(),"");
      		return;
      	  }
      	} catch (OAuthSystemException e) {
      		// something bad happened, return error
      		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      		// Only the status and this header are set here; no JSON body is written, unlike the
      		// other error paths.
      		response.setHeader("WWW-Authenticate",
                  e.getMessage());
      		return;
      	}
      } else {
      	try {
      	  try {
      		String tenantId = request.getHeader("tenant_id");
          // we need to get the token and its associated resources/permissions
          OAuthAccessResourceRequest oauthRequest = new OAuthAccessResourceRequest(
                  request, ParameterStyle.QUERY);

          // The token comes from the access_token query parameter because the request was parsed
          // with ParameterStyle.QUERY; a missing token makes the constructor throw
          // OAuthProblemException.
          String accessToken = oauthRequest.getAccessToken();

          //the connection to token server is not open to submit auth request
          if (redisConnection == null) {
              buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "","Token Server Not Available");
              return;
          }
          
          //validate the token
          if (!validateToken(redisConnection, accessToken, tenantId)) {
        	  buildErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid Credentials",
                  		INVALID_CLIENT_DESCRIPTION);
        	  return;
          }
          
          // everything is good, this is a validated token request, call next filter (which will be processed by servlet)) 
          chain.doFilter(req, res);          
      	  } catch (OAuthProblemException e) {
    	    // Unlike the token branch, a non-empty error code here answers 401; an empty one still
    	    // answers 400.
    	    String errorCode = e.getError();
        	if (OAuthUtils.isEmpty(errorCode)) {
          	buildErrorMessage(response, HttpServletResponse.SC_BAD_REQUEST, "","");
          	return;
        	}
          
        	buildErrorMessage(response, HttpServletResponse.SC_UNAUTHORIZED, e.getError(),"");
        	return;
      	  }
      	} catch (OAuthSystemException e) {
    		  // something bad happened, return error
      		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      		response.setHeader("WWW-Authenticate",
         			 e.getMessage());
      		return;
      	}
      }
    }
    
    /**
     * Looks up the SECRET field in the Redis hash keyed by the client id; an unknown client yields
     * null and fails.
     */
    private boolean validateClientAndSecret(StatefulRedisConnection<String,String> redisConnection,
				    String clientId, String clientSecret) {
    	RedisCommands<String, String> syncCommands = redisConnection.sync();
    	String secret = syncCommands.hget(clientId, "SECRET");
    	if (secret != null && secret.equals(clientSecret)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Passes only when the client id is a member of the Redis set named TENANT_PERMISSIONS_
     * followed by the tenant id, e.g. TENANT_PERMISSIONS_t1.
     */
    private boolean validateTenantPermission(StatefulRedisConnection<String,String> redisConnection, 
				       String clientId, String tenantId) {
    	RedisCommands<String, String> syncCommands = redisConnection.sync();
    	if (syncCommands.sismember("TENANT_PERMISSIONS_" + tenantId, clientId)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * The access token itself is the Redis hash key, and its TENANT_ID field must equal the tenant
     * id exactly.
     */
    private boolean validateToken(StatefulRedisConnection<String,String> redisConnection, 
    		String accessToken, String tenantId) {
    	RedisCommands<String, String> syncCommands = redisConnection.sync();
    	String tenant = syncCommands.hget(accessToken, "TENANT_ID");
    	if (tenant != null && tenant.equals(tenantId)) {
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * Builds the same error twice with Oltu, once as a WWW-Authenticate header and once as a JSON
     * body, then sets the status and writes the body.
     */
    private void buildErrorMessage(HttpServletResponse response, 
    		int statusCode, String error, String errorDescription) throws IOException,OAuthSystemException {
    	OAuthResponse.OAuthResponseBuilder builder = OAuthASResponse

                .errorResponse(statusCode).setError(error)
                .setErrorDescription(errorDescription)
                .setRealm(RESOURCE_SERVER_NAME);

        OAuthResponse header = builder.buildHeaderMessage();
        OAuthResponse body = builder.buildJSONMessage();
        response.setContentType("application/json");
        response.setStatus(statusCode);
        response.setHeader("WWW-Authenticate",
        		header.getHeader("WWW-Authenticate"));
        // Flushing commits the response; every caller returns right after, leaving the chain
        // uncalled.
        PrintWriter out = response.getWriter();
        out.print(body.getBody());
        out.flush();
    }


}
