/*
 * Remembers, for each pair of sedex id and domain parameters, which files have already been read,
 * so callers can ask whether a given file was seen before. put adds a file to the list for its
 * pair, and hasBeanRead looks it up. Two Seam event observers remove a file again, either from one
 * pair's list or from every list. Files are always stored and compared by absolute path, so a
 * relative and an absolute File for the same path match. One application-scoped instance is shared
 * by all threads, which is why both the map and each list are synchronized.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.DomainParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

@Name("cacheManager")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class CacheManager {
    
    
    @Logger
    Log log;
    
    public final static String REMOVE_FROM_ALL_CACHE_EVENT = "ch.admin.smclient.CacheManager.removeFileFromAllCache";
    public final static String REMOVE_FROM_CACHE_EVENT = "ch.admin.smclient.CacheManager.removeFileFromCache";
    /**
     * Keys are never removed from this map; removing files only empties the lists, which then stay
     * in place.
     */
    private final Map<Pair<String, DomainParameters>,List<File>> cache = Collections.synchronizedMap(new HashMap<Pair<String, DomainParameters>,List<File>>());

    public boolean hasBeanRead(String sedexId, DomainParameters params, File file) {
        Pair<String, DomainParameters> key = getKey(sedexId, params);
        List<File> files = cache.get(key);
        // A missing or empty list means the file was never put for this pair, or has since been
        // removed.
        if (files != null && !files.isEmpty()) {
            return files.contains(file.getAbsoluteFile());
        } else {
            return false;
        }
    }
    
    private Pair<String, DomainParameters> getKey(String sedexId, DomainParameters params) {
        return new Pair<String, DomainParameters>(sedexId, params);
    }

    public void put(String sedexId, DomainParameters params, File file) {
        Pair<String, DomainParameters> key = getKey(sedexId, params);
        List<File> files;
        // The lookup and the insert of a new list happen under the map lock, so two threads adding
        // the first file for the same pair share one list rather than one replacing the other's.
        synchronized (cache) {
            files = cache.get(key);
            if (files == null) {
                files = Collections.synchronizedList(new ArrayList<File>());
                cache.put(key, files);
            }
        }
        // The add runs outside the map lock because the list is synchronized itself. Putting the
        // same file twice stores it twice, and one remove call then drops only one copy.
        files.add(file.getAbsoluteFile());
        log.debug("put {0} in cache {1}",file,key);
    }

    @Observer(REMOVE_FROM_ALL_CACHE_EVENT)
    public void removeFromAllCache(File file) {
        Set<Entry<Pair<String, DomainParameters>, List<File>>> entries = cache.entrySet();
        // Iterating a synchronized map's entry set needs its lock held by hand, or a concurrent
        // put could break the iteration.
        synchronized (cache) {
            for (Entry<Pair<String, DomainParameters>, List<File>> entry : entries) {
                List<File> files = entry.getValue();
                boolean removed = files.remove(file.getAbsoluteFile());
                if (removed) {                    
                    log.debug("removed {0} from cache {1}",file,entry.getKey());
                }
            }
        }
    }
    
    @Observer(REMOVE_FROM_CACHE_EVENT)
    public void removeFromCache(File file, String sedexId, DomainParameters domainParameters) {
        List<File> currentCache = cache.get(getKey(sedexId, domainParameters));
        if (currentCache != null) {
            currentCache.remove(file.getAbsoluteFile());
        }
    }
    
}
