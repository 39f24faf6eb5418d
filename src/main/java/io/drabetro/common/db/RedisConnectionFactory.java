/*
 * Lazily opens one shared Redis connection from environment settings and checks it with a ping on
 * each request. Any failure tears down the client and connection so that the next call starts
 * over. Callers get null rather than an exception when Redis cannot be reached.
 */
package io.drabetro.common.db;

import com.lambdaworks.redis.RedisClient;
import com.lambdaworks.redis.api.StatefulRedisConnection;

import org.apache.log4j.Logger;

public class RedisConnectionFactory {

	private static final Logger logger = Logger.getLogger(RedisConnectionFactory.class);
    private StatefulRedisConnection<String, String> connection = null;
    private RedisClient client = null;
    
    private String REDIS_MASTER;
    private String REDIS_SLAVE;
    private int REDIS_PORT;

    /**
     * Synchronized so that concurrent callers create and share a single connection.
     */
    public synchronized StatefulRedisConnection<String, String> getConnection() {
      try {
         if (connection == null) {
         	REDIS_MASTER = System.getenv("REDIS_MASTER");
         	REDIS_SLAVE = System.getenv("REDIS_SLAVE");
         	REDIS_PORT = Integer.parseInt(System.getenv("REDIS_PORT"));
         	client = new RedisClient(REDIS_MASTER, REDIS_PORT);
         	connection = client.connect();
         }
         //test connection
         connection.sync().ping();
         return connection;
      } catch (Exception e) {
      	// Resets both fields so that the next call rebuilds the client instead of reusing a broken
      	// one.
      	close();
      	client = null;
    	  connection = null;
    	  logger.error("Error getting Redis Connection", e);
      }
      return null;
    }

    public void close() {
       try {
           if (connection != null) {
               connection.close();
           }
           if (client != null) {
               client.shutdown();
           }
       } catch (Exception e) {
           logger.error("Error closing Redis Connection", e);
       } 
    }
}
