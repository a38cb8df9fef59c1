/* Stand-in for JBoss Seam 2 (not served by any registry): the Log a component gets by @Logger; messages are
   interpolated ({0} placeholders, #{...} expressions) before they are written. */
package org.jboss.seam.log;

public interface Log {

    boolean isTraceEnabled();
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isWarnEnabled();
    boolean isErrorEnabled();
    boolean isFatalEnabled();

    void trace(Object object, Object... params);
    void trace(Object object, Throwable t, Object... params);
    void debug(Object object, Object... params);
    void debug(Object object, Throwable t, Object... params);
    void info(Object object, Object... params);
    void info(Object object, Throwable t, Object... params);
    void warn(Object object, Object... params);
    void warn(Object object, Throwable t, Object... params);
    void error(Object object, Object... params);
    void error(Object object, Throwable t, Object... params);
    void fatal(Object object, Object... params);
    void fatal(Object object, Throwable t, Object... params);
}
