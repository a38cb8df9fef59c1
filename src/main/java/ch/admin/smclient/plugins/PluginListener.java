/*
 * Handles a change in a watched plug-in directory by scanning its files and passing each jar to
 * the plug-in registry. It keeps the last-modified time of every jar by absolute path, seeded from
 * the plug-ins the registry already knows. A jar with no recorded time is registered, and one
 * whose time differs is updated. Files that are not jars are only reported in the log.
 */
package ch.admin.smclient.plugins;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name ("pluginListener")
@Scope (ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class PluginListener implements IFileListener
{
    @Logger
    Log                                     log;

    private final transient List<SoftReference<File>> files = new ArrayList<SoftReference<File>> ();
    
    @In
    PluginRegistry pluginRegistry;
    
    // Maps an absolute jar path to the last-modified time seen; this decides between register and
    // update.
    private final Map<String, Long> modifiedDateMap = new HashMap<String, Long>();
    
    @Create
    public void init(){
      
        // Seeds the map so that jars the registry already knows are not registered again on the
        // first scan.
        Map<String, IPlugin> plugins = this.pluginRegistry.getPlugins();
        for(Map.Entry<String, IPlugin> plugin : plugins.entrySet()){
            File pluginFile = plugin.getValue().getFile();
            modifiedDateMap.put(pluginFile.getAbsolutePath(), Long.valueOf(pluginFile.lastModified()));
        }
        
    }


    /** {@inheritDoc} */
    @Override
    public void fileChanged (final File _file)
    {
        this.log.info ("Registering recently added plugins...");
        // The file passed in is a watched directory; one that vanished has nothing to register.
        File[] fileList = _file.listFiles ();
        if (fileList == null)
        {
            return;
        }

        for (int i = 0; i < fileList.length; i++)
        {
            // Subdirectories are ignored; only files directly in the directory are considered.
            if (fileList[i].isFile ())
            {
                SoftReference<File> deployable = new SoftReference<File> (fileList[i]);
                if (this.files.indexOf (deployable) < 0)
                {
                    if (deployable.get ().getName ().endsWith (".jar"))
                    {
                        try
                        {
                            File deployableFile = deployable.get();
                            // Example: a new path has no entry and is registered; a known path
                            // recorded at 1000 whose file now reports 2000 is updated; one still
                            // at 1000 is left alone.
                            if(modifiedDateMap.get (deployableFile.getAbsolutePath()) == null){
                                this.pluginRegistry.registerPlugin (deployableFile);
                            }
                            else if(modifiedDateMap.get (deployableFile.getAbsolutePath ()).longValue () != deployableFile.lastModified ()){
                                this.pluginRegistry.updatePlugin (deployableFile.getAbsolutePath());
                            }
                            // Recorded only after register or update returns, so a jar whose
                            // loading throws keeps its old entry and is tried again on the next
                            // change.
                            modifiedDateMap.put (deployableFile.getAbsolutePath(), deployableFile.lastModified());
                        } catch (Exception e)
                        {
                            this.log.error ("Error loading jar " + deployable.get ().getName ());
                            // The exception itself is logged only at debug level.
                            if (this.log.isDebugEnabled ())
                            {
                                this.log.debug (e);
                            }
                        }
                    }
                    else
                    {
                        // Logged again on every change for each non-jar file still in the
                        // directory.
                        this.log.warn ("deployed file " + deployable.get ().getName () + " is no jar file");
                    }
                }
            }
        }
    }
}
