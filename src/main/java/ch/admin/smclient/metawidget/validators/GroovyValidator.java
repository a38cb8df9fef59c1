/*
 * Validates a JSF input value by running a Groovy script file. The value is bound as the string
 * variable value, the script's result decides whether the input passes, and a script variable
 * named message supplies the text shown on failure. The script file is the only state, and
 * saveState and restoreState carry it through the JSF view state.
 */
package ch.admin.smclient.metawidget.validators;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public class GroovyValidator implements Validator, StateHolder
{

    private static final LogProvider log          = Logging.getLogProvider(GroovyValidator.class);
    private static final String      NOT_VALID    = "ch.admin.smclient.schema.metawidget.validators.GroovyValidator.NOT_VALID";

    /**
     * Script evaluated on every validate call; only the one-argument constructor and restoreState
     * assign it.
     */
    private File                  groovyScript;

    public GroovyValidator()
    {

    }

    public GroovyValidator (final File _groovyScript)
    {
        groovyScript = _groovyScript;
    }

    /**
     * {@inheritDoc}
     * @see javax.faces.validator.Validator#validate(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.lang.Object)
     */
    @Override
    public void validate (final FacesContext _context, final UIComponent _component, final Object _value) throws ValidatorException
    {
        Binding binding = new Binding ();
        // String.valueOf turns a null input into the text "null", so the script always receives a
        // string.
        binding.setVariable ( "value", String.valueOf ( _value ) );

        GroovyShell shell = new GroovyShell (binding);
        // Starts as FALSE so that a script that throws before returning leaves the field invalid.
        Boolean valid = Boolean.FALSE;

        String message;
        try
        {
            // The script's last value must be a Boolean; any other type fails the cast, the catch
            // runs and valid stays FALSE.
            valid = (Boolean) shell.evaluate (groovyScript);
            message = shell.getVariable ("message").toString ();
        } catch (Exception ex)
        {
            // Also reached when the message lookup fails, in which case valid keeps the result the
            // script already returned.
            message = ex.getMessage ();
            log.error ("problem in executing groovy script " + groovyScript + " could not validate field with value "+_value);
        }

        if (Boolean.FALSE.equals (valid))
        {
            // The same bundle key serves as summary and detail, with the script's message or the
            // exception text as its one parameter.
            throw new ValidatorException (FacesMessages.createFacesMessage (FacesMessage.SEVERITY_ERROR, NOT_VALID, NOT_VALID, new Object[] { message }));
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object saveState (final FacesContext _context)
    {
        Object[] values = new Object[1];
        values[0] = this.groovyScript;

        return (values);
    }

    /** {@inheritDoc} */
    @Override
    public void restoreState (final FacesContext _context, final Object _state)
    {
        Object[] values = (Object[]) _state;
        this.groovyScript = (File) values[0];
    }

    /** {@inheritDoc} */
    @Override
    public boolean isTransient ()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void setTransient (final boolean _newTransientValue)
    {
        // state is not transient
    }
}
