package ch.admin.smclient.plugins;

/**
 * A plug-in that cannot be created from its descriptor; the registry logs the message.
 */
public class PluginException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PluginException (final String _message)
    {
        super (_message);
    }
}
