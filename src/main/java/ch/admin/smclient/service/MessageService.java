package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("messageService")
@AutoCreate
public class MessageService {

  @Logger
  Log log;

  @In
  MessageHandler messageHandler;
  @In
  MessageRepository messageRepository;
  @In
  ProcessMappingRepository processMappingRepository;

  /**
   * Pickup of a received message (adapter inbox) of the standard domain.
   */
  public boolean shouldPickupMessage(File message, String sedexId) {
    return shouldPickupMessage(message, sedexId, DomainParameters.STANDARD.getReceiveProcessName());
  }

  /**
   * Pickup message if it exists and is not yet known in the given process.
   *
   * @param message (zip or xml)
   * @param sedexId
   * @param processName
   * @return whether the message should be picked up
   */
  public boolean shouldPickupMessage(File message, String sedexId, String processName) {
    // Looks back five days from now. A call at noon on the 10th uses noon on the 5th.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, -5);
    Date daysBack = cal.getTime();

    List<String> messageIds = messageRepository.getMessageIdsFromDate(daysBack, sedexId);
    log.debug("messageRepository instance: {0}", messageRepository);
    // With no recent ids in the database, only the file's existence decides.
    if (messageIds.isEmpty()) {
      // no messageIds found -> message is new and can be picked up if it exists
      return checkMessageExists(message);
    }
    // A null result here means the envelope file is used to find the message id.
    Message messageObject = messageHandler.parseMessage(message);

    if(messageObject == null){
      File envelopeFileLocation = MessageHandler.createEnvelopeFileLocation(message);
      try {
        messageObject = messageHandler.parseEnvelope(envelopeFileLocation);
      }
      catch (IOException e) {
        log.warn("i-0116 | could not parse the envelope file {0}", envelopeFileLocation);
        // A message whose envelope cannot be parsed is never picked up.
        return false;
      }
    }

    String id = messageObject.getMessageId();

    boolean existsInProcess = false;
    // The process table is only queried for ids seen in the last five days whose file exists.
    if (messageIds.contains(id) && checkMessageExists(message)) {
      existsInProcess = checkMessageExistsInProcess(id, sedexId, processName);
    }

    // Picked up only when the file exists and the message is not already mapped in this process.
    return checkMessageExists(message) && !existsInProcess;
  }

  // check whether the given message exists in the file system (true if message is null)
  private boolean checkMessageExists(File message) {
    return message == null ? true : message.exists();
  }

  // check whether the given message is already in the process database table
  private boolean checkMessageExistsInProcess(String messageId, String sedexId, String processName) {
    List<ProcessMapping> mappings = processMappingRepository.findMessageInProcess(messageId, sedexId, processName);
    return mappings.size() > 0;
  }
}
