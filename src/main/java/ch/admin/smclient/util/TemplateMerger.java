/*
 * Merges a named Velocity template with a map of values into a string. It uses the singleton
 * Velocity engine, which is configured from /velocity.properties on the classpath when the class
 * first loads.
 */
package ch.admin.smclient.util;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class TemplateMerger {
    
    

    static {
        init();
    }
    
    private static void init() {
        try {
            Properties props = new Properties();                
            // A missing resource makes getResourceAsStream return null and load fail. That failure
            // is only logged, so Velocity stays uninitialised.
            try (InputStream in = TemplateMerger.class.getResourceAsStream("/velocity.properties")) {
                props.load(in);
            }
            Velocity.init(props);
        } catch (final Exception ex) {
            Logger.getLogger(TemplateMerger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static String merge(Map<String, Object> context, String templateName) {

        // initialise Velocity again when the template cannot be found
        if (!Velocity.resourceExists(templateName)) {
            init();
        }
        
        VelocityContext velocityContext = convert(context);
        // If the template is still absent after reinitialising, getTemplate throws instead of
        // returning null.
        Template template = Velocity.getTemplate(templateName);
        StringWriter sw = new StringWriter();
        template.merge(velocityContext, sw);
        return sw.toString();
    }

    /**
     * Every entry is copied, so map keys become template variable names; a null map fails with
     * NullPointerException.
     */
    private static VelocityContext convert(Map<String, Object> context) {
        VelocityContext result = new VelocityContext();
        final Set<Entry<String, Object>> entrySet = context.entrySet();
        for (Entry<String, Object> entry : entrySet) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
    
    
    
}
