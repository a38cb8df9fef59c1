/*
 * Checks a JSF input against a regular expression and, on a mismatch, raises an error whose
 * message key depends on whether an example value is set. The pattern and example are the only
 * state. The constructor or setters set them, and saveState and restoreState carry them through
 * the JSF view state, so both methods must agree on slot order.
 */
package ch.admin.smclient.metawidget.validators;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.jboss.seam.faces.FacesMessages;

public class PatternValidator implements Validator, StateHolder
{
    private static final String NOT_ACCORDING_TO_PATTERN              = "ch.admin.smclient.schema.metawidget.validators.PatternValidator.PATTERN";
    private static final String NOT_ACCORDING_TO_PATTERN_WITH_EXAMPLE = "ch.admin.smclient.schema.metawidget.validators.PatternValidator.PATTERN_WITHEXAMPLE";

    /**
     * Java regular expression that the whole value must match; while null, every value passes.
     */
    private String              pattern;
    /**
     * Optional sample of a valid value; setting it switches the message key and makes it the
     * message parameter.
     */
    private String              example;

    public PatternValidator ()
    {

    }

    public PatternValidator (final String _pattern)
    {
        pattern = _pattern;
    }

    @Override
    public void validate (  final FacesContext _context,
                            final UIComponent _component,
                            final Object _object) throws ValidatorException
    {
        // A null input passes without being checked.
        if (_object != null)
        {
            if (pattern != null)
            {
                String value = String.valueOf (_object);
                // String.matches needs the entire string to match, so the pattern "[0-9]{4}"
                // accepts "1234" but rejects "12345" and "a1234".
                if (!value.matches (pattern))
                {
                    String message = (example == null ? PatternValidator.NOT_ACCORDING_TO_PATTERN
                            : PatternValidator.NOT_ACCORDING_TO_PATTERN_WITH_EXAMPLE);
                    // Without an example, the array still has one element, which is null.
                    Object[] params = { example };

                    throw new ValidatorException (FacesMessages.createFacesMessage (FacesMessage.SEVERITY_ERROR, message, message, params));
                }
            }
        }
    }

    public String getPattern ()
    {
        return (pattern);
    }

    public void setPattern (final String _pattern)
    {
        pattern = _pattern;
    }

    public String getExample ()
    {
        return (example);
    }

    public void setExample (final String _example)
    {
        example = _example;
    }

    /** {@inheritDoc} */
    @Override
    public Object saveState (final FacesContext _context)
    {
        Object[] values = new Object[3];
        // Slot 0 holds the pattern and slot 1 the example; restoreState reads the same indexes.
        values[0] = this.pattern;
        values[1] = this.example;
        return (values);
    }

    /** {@inheritDoc} */
    @Override
    public void restoreState (final FacesContext _context, final Object _state)
    {
        Object[] values = (Object[]) _state;
        this.pattern = (String) values[0];
        this.example = (String) values[1];
    }

    /** {@inheritDoc} */
    @Override
    public boolean isTransient ()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void setTransient (final boolean _transientValue)
    {
        // state is not transient
    }
}
