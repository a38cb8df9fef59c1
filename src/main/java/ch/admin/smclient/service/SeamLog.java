/*
 * Implements Seam's Log by writing every message to standard output, whatever its level. Each of
 * the twelve level methods forwards to log, which interpolates the message with its parameters and
 * prints the stack trace of any throwable given. One flag switches all output on or off, and every
 * is...Enabled check reports that same flag.
 */
package ch.admin.smclient.service;

import org.jboss.seam.core.Interpolator;
import org.jboss.seam.log.Log;

public class SeamLog implements Log {

    /**
     * Single switch: when false, log prints nothing and every is...Enabled method returns false.
     */
    private boolean logToConsole;

    /**
     * Defaults to printing.
     */
    public SeamLog() {
        this(true);
    }

    public SeamLog(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

    /**
     * Protected so subclasses can route output elsewhere; params go to Seam's Interpolator, which
     * fills the message's placeholders from them.
     */
    protected void log(Object object, Throwable t, Object[] params) {
        if (logToConsole) {
            // Any message object is logged through its toString method.
            System.out.println(Interpolator.instance().interpolate(object == null ? null : object.toString(), params));
            // Printed after the message line, only when a throwable was passed;
            // Throwable.printStackTrace writes to standard error rather than standard output.
            printStackTrace(t);
        }
    }

    private void printStackTrace(Throwable t) {
        if (null != t) {
            t.printStackTrace();
        }
    }

    public void debug(Object object, Object[] params) {
        log(object, null, params);
    }

    public void debug(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    public void error(Object object, Object[] params) {
        log(object, null, params);
    }

    public void error(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    public void fatal(Object object, Object[] params) {
        log(object, null, params);
    }

    public void fatal(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    public void info(Object object, Object[] params) {
        log(object, null, params);
    }

    public void info(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    public void trace(Object object, Object[] params) {
        log(object, null, params);
    }

    public void trace(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    public void warn(Object object, Object[] params) {
        log(object, null, params);
    }

    public void warn(Object object, Throwable t, Object[] params) {
        log(object, t, params);
    }

    /**
     * All levels are enabled or disabled together, so a caller guarding with any of these checks
     * sees the same answer.
     */
    public boolean isDebugEnabled() {
        return logToConsole;
    }

    public boolean isErrorEnabled() {
        return logToConsole;
    }

    public boolean isFatalEnabled() {
        return logToConsole;
    }

    public boolean isInfoEnabled() {
        return logToConsole;
    }

    public boolean isTraceEnabled() {
        return logToConsole;
    }

    public boolean isWarnEnabled() {
        return logToConsole;
    }

    public boolean isPrintMessage() {
        return logToConsole;
    }

    protected boolean isLogToConsole() {
        return logToConsole;
    }

    /**
     * Lets subclasses turn output on or off after construction; the change applies from the next
     * log call.
     */
    protected void setLogToConsole(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }
}
