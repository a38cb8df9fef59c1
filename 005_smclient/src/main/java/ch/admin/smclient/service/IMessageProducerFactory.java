/*
 * Declares how callers obtain the MessageProducer that handles a given process name.
 */
package ch.admin.smclient.service;

public interface IMessageProducerFactory {

  /**
   * Returns a MessageProducer instance that can handle the given process name.
   *
   * @param processName a process name to be handled
   * @return a MessageProducer that can handle the given process name.
   */
  MessageProducer getInstance(String processName);
}
