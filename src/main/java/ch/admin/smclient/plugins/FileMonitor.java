/*
 * Polls a set of files and directories every five seconds on a daemon timer and tells registered
 * listeners which of them changed. For each path it stores a checksum: a file's own CRC32, or for
 * a directory the sum of the CRC32 values of the regular files directly inside it. The timer task
 * compares new checksums with the stored ones under the monitor's lock and saves the new values.
 * It then calls the listeners outside the lock, on the timer thread.
 */
package ch.admin.smclient.plugins;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name ("fileMonitor")
@Scope (ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class FileMonitor
{
    @Logger
    Log                                  log;

    private Timer                        timer;
    // Maps each watched path to its last checksum; -1 marks a path that was missing or could not
    // be read.
    private Map<File, Long>              fileMap;
    // Soft references, so the monitor alone does not keep a listener alive; a notification removes
    // any cleared reference it finds.
    private Collection<SoftReference<IFileListener>> listeners;

    @Create
    public void init ()
    {
        this.fileMap = new HashMap<File, Long> ();
        this.listeners = new ArrayList<SoftReference<IFileListener>> ();

        // A daemon timer does not keep the JVM running; the first check runs at once and then
        // every 5000 ms.
        this.timer = new Timer (true);
        this.timer.schedule (new FileMonitorNotifier (), 0, 5000);
    }

    @Destroy
    public void stop ()
    {
        this.log.info ("Stopping file monitor...");
        this.timer.cancel ();
    }

    public synchronized void addFile (final File _file)
    {
        if (!this.fileMap.containsKey (_file))
        {
            this.log.info ("observing " + _file.getAbsolutePath ());
            // The baseline is taken here, so a later check reports the path only if it changes
            // after this call; adding a path that is already watched has no effect.
            this.fileMap.put (_file, getFileListChecksum (_file));
        }
    }

    public synchronized void removeFile (final File _file)
    {
        this.fileMap.remove (_file);
    }

    public synchronized void addListener (final IFileListener _fileListener)
    {
        Iterator<SoftReference<IFileListener>> i = this.listeners.iterator ();
        while (i.hasNext ())
        {
            SoftReference<IFileListener> reference = i.next ();
            IFileListener listener = reference.get ();
            // Compared by identity, so adding the same listener object twice registers it only
            // once.
            if (listener == _fileListener)
            {
                return;
            }
        }

        this.listeners.add (new SoftReference<IFileListener> (_fileListener));
    }

    public synchronized void removeListener (final IFileListener _fileListener)
    {
        Iterator<SoftReference<IFileListener>> i = this.listeners.iterator ();
        while (i.hasNext ())
        {
            SoftReference<IFileListener> reference = i.next ();
            IFileListener listener = reference.get ();
            if (listener == _fileListener)
            {
                i.remove ();
                break;
            }
        }
    }

    private Long getFileListChecksum (final File _dir)
    {
        try
        {
            File[] files;
            if (_dir.isDirectory ())
            {
                files = _dir.listFiles ();
                if (files == null)
                {
                    throw new IOException ("cannot list " + _dir.getAbsolutePath ());
                }
            }
            else
            {
                return FileUtils.checksumCRC32 (_dir);
            }

            Long checksum = 0L;

            for (File file : files)
            {
                // Subdirectories are skipped, so only direct children count. Example: files with
                // CRC32 values 100 and 250 give 350; if the second changes to 260, the sum becomes
                // 360 and the next check reports the directory.
                if (!file.isDirectory ())
                {
                    Long fileChecksum = FileUtils.checksumCRC32 (file);
                    checksum += fileChecksum;
                }
            }
            return (checksum);
        } catch (IOException e)
        {
            this.log.error ("error while getting checksum of plug-in directory");
            // A directory that cannot be listed and a read error both give -1, the same value a
            // missing path gets.
            return -1L;
        }
    }

    /**
     * A separate task to notify all listeners of a change.
     */
    private class FileMonitorNotifier extends TimerTask
    {
        @Override
        public void run ()
        {
            Collection<File> changedFiles = new ArrayList<File> ();
            synchronized (FileMonitor.this)
            {
                Collection<File> files = new ArrayList<File> (FileMonitor.this.fileMap.keySet ());
                Iterator<File> i = files.iterator ();
                while (i.hasNext ())
                {
                    File file = i.next ();
                    long lastChecksum = FileMonitor.this.fileMap.get (file).longValue ();
                    // A path that no longer exists gets -1, so its disappearance is reported once
                    // and its return is reported again.
                    long newChecksum = file.exists () ? getFileListChecksum (file).longValue () : -1;
                    if (newChecksum != lastChecksum)
                    {
                        FileMonitor.this.fileMap.put (file, newChecksum);
                        changedFiles.add (file);
                    }
                }
            }
            // Listeners run after the lock is released, so a slow listener does not hold up
            // callers of addFile or removeFile.
            for (File file : changedFiles)
            {
                notifyListeners (file);
            }
        }

        private void notifyListeners (final File _file)
        {
            Collection<SoftReference<IFileListener>> references;
            synchronized (FileMonitor.this)
            {
                // Calling listeners on a snapshot leaves the shared list free to lose cleared
                // references during the loop.
                references = new ArrayList<SoftReference<IFileListener>> (FileMonitor.this.listeners);
            }
            Iterator<SoftReference<IFileListener>> j = references.iterator ();
            while (j.hasNext ())
            {
                SoftReference<IFileListener> reference = j.next ();
                IFileListener listener = reference.get ();
                if (listener == null)
                {
                    synchronized (FileMonitor.this)
                    {
                        FileMonitor.this.listeners.remove (reference);
                    }
                }
                else
                {
                    listener.fileChanged (_file);
                }
            }
        }
    }
}
