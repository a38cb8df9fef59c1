/*
 * Periodic job that permanently deletes one sedex participant's messages once they are older than
 * the number of days in its keep.deleted.time property. Seam runs checkDeteled asynchronously from
 * start and then every interval, and it returns the injected trigger handle. For each old message
 * it deletes the file from disk first, then lets the mailbox service complete the deletion.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.postfach.MailboxService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

@Name("deletedMessageCheck")
@AutoCreate
public class DeletedMessageCheck {

    @Logger
    Log log;

    @In
    private QuartzTriggerHandle timer;
    
    @In
    private MailboxService mailboxService;
    
    @In
    private PropertyRepository propertyRepository;
    
    @Asynchronous
    public QuartzTriggerHandle checkDeteled(String sedexId, @Expiration Date start, @IntervalDuration Long interval) throws IOException {
        int daysOld = 0;
        
        // Any failure here, such as a missing property or a value that is not a number, is logged
        // and rethrown as IOException, so nothing is deleted in that run.
        try {
            Property keepTime = propertyRepository.findByName(sedexId, "keep.deleted.time");            
            daysOld = Integer.parseInt(keepTime.getValue());
        } catch (Exception ex) {
            log.error("e-0409 | Can't load property keep.deleted.time for {0}",ex,sedexId);
            throw new IOException("Can't load property keep.deleted.time ", ex);
        } 
        log.debug("Deleting message older than {0} days", daysOld);
        
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());
        // Example: a value of 30 run at noon gives a cutoff of noon thirty days earlier; a value
        // of 0 makes the cutoff the current time.
        cal.add(Calendar.DAY_OF_YEAR, -daysOld);
        
        List<Message> toDelete = mailboxService.getMessageOlderThan(sedexId, cal.getTime());
        for (Message message : toDelete) {
            File messageLocation = new File(message.getFolder(), message.getFileName());
            log.debug("Deleting message from FileSystem {0}",messageLocation.getAbsolutePath());
            // deleteQuietly does not throw if the file is missing or can't be deleted, so
            // completeDelete is still called for that message.
            FileUtils.deleteQuietly(messageLocation);
            mailboxService.completeDelete(message);
        }
        return timer;
    }

}
