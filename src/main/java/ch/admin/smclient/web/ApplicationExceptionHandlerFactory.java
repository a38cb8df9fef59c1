package ch.admin.smclient.web;

import ch.admin.smclient.service.exceptions.SmClientApplicationException;

import javax.faces.FacesException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;

/**
 * The exception handler of the pages (faces-config): an SmClientApplicationException thrown by an action, as by the
 * page action of compose-partial, reaches the servlet container as the cause of the request's failure, so that its
 * error page (web.xml, error.xhtml) shows the text of the exception's bundle key with its parameters.
 */
public class ApplicationExceptionHandlerFactory extends ExceptionHandlerFactory {

	/** the request variable of the exception, read by error.xhtml */
	public static final String ERROR = "applicationException";

	private final ExceptionHandlerFactory parent;

	public ApplicationExceptionHandlerFactory(ExceptionHandlerFactory parent) {
		this.parent = parent;
	}

	@Override
	public ExceptionHandler getExceptionHandler() {
		final ExceptionHandler handler = parent.getExceptionHandler();
		return new ExceptionHandlerWrapper() {
			@Override
			public ExceptionHandler getWrapped() {
				return handler;
			}

			@Override
			public void handle() {
				for (ExceptionQueuedEvent event : getUnhandledExceptionQueuedEvents()) {
					for (Throwable t = event.getContext().getException(); t != null; t = t.getCause()) {
						if (t instanceof SmClientApplicationException) {
							FacesContext.getCurrentInstance().getExternalContext().getRequestMap().put(ERROR, t);
							throw new FacesException(t);
						}
					}
				}
				super.handle();
			}
		};
	}
}
