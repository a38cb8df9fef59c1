package ch.admin.smclient.service;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a validation: a status code and the validator's error texts. A valid result is
 * always the one shared instance of noError(), so callers may compare with ==.
 */
public class ValidationResult {

    private static final ValidationResult NO_ERROR = new ValidationResult(StatusCode.NO_ERROR, Collections.<String>emptyList());

    private final StatusCode statusCode;
    private final List<String> errors;

    private ValidationResult(StatusCode statusCode, List<String> errors) {
        this.statusCode = statusCode;
        this.errors = errors;
    }

    public static ValidationResult noError() {
        return NO_ERROR;
    }

    public static ValidationResult error(StatusCode statusCode) {
        return new ValidationResult(statusCode, Collections.<String>emptyList());
    }

    public static ValidationResult error(StatusCode statusCode, String error) {
        return new ValidationResult(statusCode, Collections.singletonList(error));
    }

    public static ValidationResult error(StatusCode statusCode, List<String> errors) {
        return new ValidationResult(statusCode, errors);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public boolean isError() {
        return statusCode != StatusCode.NO_ERROR;
    }

    public List<String> getErrors() {
        return errors;
    }
}
