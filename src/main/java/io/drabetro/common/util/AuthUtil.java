/*
 * Resolves an auth token to its client's name through two Redis hash lookups, token to CLIENT_ID
 * and client id to NAME. It returns an empty string when any step fails or finds nothing.
 */
package io.drabetro.common.util;

import com.lambdaworks.redis.api.sync.RedisCommands;

import io.drabetro.common.db.RedisConnectionFactory;
import io.drabetro.common.db.RedisContextListener;

public class AuthUtil {
	public static String getClientName(String authToken) {
		RedisConnectionFactory redisConnectionFactory = RedisContextListener.getFactoryInstance();
		String clientName = null;
		try {
			RedisCommands<String, String> syncCommands = redisConnectionFactory.getConnection().sync();
			String clientId = syncCommands.hmget(authToken, "CLIENT_ID").get(0);
			clientName = syncCommands.hmget(clientId, "NAME").get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (clientName != null) ? clientName : "";
	}
}
