/* Stand-in for JBoss Seam 2 (not served by any registry): the factory of Log and LogProvider. */
package org.jboss.seam.log;

import org.jboss.seam.core.Interpolator;

public class Logging {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String category) {
        return new LogImpl(new LogProvider(category));
    }

    /**
     * Always backed by log4j here; Seam uses log4j only when it is on the class path and otherwise
     * falls back to java.util.logging.
     */
    public static LogProvider getLogProvider(Class<?> clazz) {
        return new LogProvider(clazz.getName());
    }

    private static class LogImpl implements Log {

        private final LogProvider p;

        LogImpl(LogProvider provider) {
            this.p = provider;
        }

        private static Object text(Object object, Object... params) {
            return object instanceof String ? Interpolator.instance().interpolate((String) object, params) : object;
        }

        public boolean isTraceEnabled() { return p.isTraceEnabled(); }
        public boolean isDebugEnabled() { return p.isDebugEnabled(); }
        public boolean isInfoEnabled() { return p.isInfoEnabled(); }
        public boolean isWarnEnabled() { return p.isWarnEnabled(); }
        public boolean isErrorEnabled() { return p.isErrorEnabled(); }
        public boolean isFatalEnabled() { return p.isFatalEnabled(); }

        public void trace(Object o, Object... params) { if (p.isTraceEnabled()) p.trace(text(o, params)); }
        public void trace(Object o, Throwable t, Object... params) { if (p.isTraceEnabled()) p.trace(text(o, params), t); }
        public void debug(Object o, Object... params) { if (p.isDebugEnabled()) p.debug(text(o, params)); }
        public void debug(Object o, Throwable t, Object... params) { if (p.isDebugEnabled()) p.debug(text(o, params), t); }
        public void info(Object o, Object... params) { if (p.isInfoEnabled()) p.info(text(o, params)); }
        public void info(Object o, Throwable t, Object... params) { if (p.isInfoEnabled()) p.info(text(o, params), t); }
        public void warn(Object o, Object... params) { if (p.isWarnEnabled()) p.warn(text(o, params)); }
        public void warn(Object o, Throwable t, Object... params) { if (p.isWarnEnabled()) p.warn(text(o, params), t); }
        public void error(Object o, Object... params) { if (p.isErrorEnabled()) p.error(text(o, params)); }
        public void error(Object o, Throwable t, Object... params) { if (p.isErrorEnabled()) p.error(text(o, params), t); }
        public void fatal(Object o, Object... params) { if (p.isFatalEnabled()) p.fatal(text(o, params)); }
        public void fatal(Object o, Throwable t, Object... params) { if (p.isFatalEnabled()) p.fatal(text(o, params), t); }
    }
}
