package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * MessageParserFactory.getInstance picks an implementation by asking canHandle with the process
 * name.
 */
public interface MessageProducer {

  /**
   * @param zip the message to send
   * @throws IOException
   */
  Map<String, Message> parseMessageToSend(File zip) throws IOException;

  Message parseReceivedMessage(File r) throws IOException;

  boolean canHandle(String processName);

  /**
   * @return true when the message is a protocol receipt that continues a send process
   */
  boolean isProtocolReceipt(Message message);

}
