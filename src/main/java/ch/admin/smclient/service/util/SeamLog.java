/*
 * A Seam Log that prints every level alike to standard output when logToConsole is set, and drops
 * everything when it is not. All twelve level methods funnel into log, and every isXxxEnabled
 * check reports the same flag, so output is all or nothing. Messages are formatted by Seam's
 * Interpolator, which fills {0}-style placeholders from params.
 */
package ch.admin.smclient.service.util;

import org.jboss.seam.core.Interpolator;
import org.jboss.seam.log.Log;

public class SeamLog implements Log {

    /**
     * The one switch for all levels: true with the no-argument constructor, and changeable at any
     * time through setLogToConsole.
     */
    private boolean logToConsole;

    public SeamLog() {
        this(true);
    }

    public SeamLog(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

    /**
     * object is turned into a String through its toString method, so a message of any type can be
     * logged. The stack trace follows the message line on standard error.
     */
    protected void log(Object object, Throwable t, Object[] params) {
        if (logToConsole) {
            System.out.println(Interpolator.instance().interpolate(object == null ? null : object.toString(), params));
            printStackTrace(t);
        }
    }

    private void printStackTrace(Throwable t) {
        if (null != t) {
            t.printStackTrace();
        }
    }

    @Override
    public void debug(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void debug(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    @Override
    public void error(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void error(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    @Override
    public void fatal(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void fatal(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    @Override
    public void info(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void info(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    @Override
    public void trace(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void trace(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    @Override
    public void warn(Object object, Object... params) {
        log(object, null, params);
    }

    @Override
    public void warn(Object object, Throwable t, Object... params) {
        log(object, t, params);
    }

    /**
     * Every level reports the same flag, so code that checks a level before logging sees either
     * all levels or none.
     */
    @Override
    public boolean isDebugEnabled() {
        return logToConsole;
    }

    @Override
    public boolean isErrorEnabled() {
        return logToConsole;
    }

    @Override
    public boolean isFatalEnabled() {
        return logToConsole;
    }

    @Override
    public boolean isInfoEnabled() {
        return logToConsole;
    }

    @Override
    public boolean isTraceEnabled() {
        return logToConsole;
    }

    @Override
    public boolean isWarnEnabled() {
        return logToConsole;
    }

    /**
     * Reports the same flag as the level checks; no separate state exists.
     */
    public boolean isPrintMessage() {
        return logToConsole;
    }

    protected boolean isLogToConsole() {
        return logToConsole;
    }

    public void setLogToConsole(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

}
