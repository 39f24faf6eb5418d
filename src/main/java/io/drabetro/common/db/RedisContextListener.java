/*
 * Creates the Redis connection factory when the web application starts and closes it on shutdown.
 * The factory is published both as a servlet context attribute and through a static accessor. The
 * filter reads the attribute and AuthUtil uses the accessor, so both see the same instance.
 */
package io.drabetro.common.db;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;

@WebListener
public class RedisContextListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(RedisContextListener.class);
    static RedisConnectionFactory redisConnectionFactory = null;

    public void contextInitialized(ServletContextEvent servletContextEvent) {

        ServletContext ctx = servletContextEvent.getServletContext();
        try {
            // No connection is opened here; the factory connects on its first getConnection call.
            redisConnectionFactory = new RedisConnectionFactory();
            ctx.setAttribute("REDIS_SENTINEL_CONNECTION", redisConnectionFactory);
        } catch (Exception e) {
            logger.error("Error getting Redis Connection", e);
        }
    }
    
    public static RedisConnectionFactory getFactoryInstance() {
		return redisConnectionFactory;
	}
        

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        redisConnectionFactory.close();
    }
}
