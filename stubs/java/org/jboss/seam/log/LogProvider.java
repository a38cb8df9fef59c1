/* Stand-in for JBoss Seam 2 (not served by any registry): the logging back end, here log4j 1.2. */
package org.jboss.seam.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Unlike Seam, where LogProvider is an interface with separate log4j and JDK implementations, this
 * stub is a single class tied to log4j 1.2.
 */
public class LogProvider {

    private final Logger logger;

    LogProvider(String category) {
        this.logger = Logger.getLogger(category);
    }

    public void trace(Object object) { logger.trace(object); }
    public void trace(Object object, Throwable t) { logger.trace(object, t); }
    public void debug(Object object) { logger.debug(object); }
    public void debug(Object object, Throwable t) { logger.debug(object, t); }
    public void info(Object object) { logger.info(object); }
    public void info(Object object, Throwable t) { logger.info(object, t); }
    public void warn(Object object) { logger.warn(object); }
    public void warn(Object object, Throwable t) { logger.warn(object, t); }
    public void error(Object object) { logger.error(object); }
    public void error(Object object, Throwable t) { logger.error(object, t); }
    public void fatal(Object object) { logger.fatal(object); }
    public void fatal(Object object, Throwable t) { logger.fatal(object, t); }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    public boolean isWarnEnabled() { return logger.isEnabledFor(Level.WARN); }
    public boolean isErrorEnabled() { return logger.isEnabledFor(Level.ERROR); }
    public boolean isFatalEnabled() { return logger.isEnabledFor(Level.FATAL); }
}
