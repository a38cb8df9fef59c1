package ch.admin.smclient.service;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.Component;

public class MessageParserFactory {

  private static boolean initialized = false;

  private static Set<MessageProducer> registeredProducer =
    Collections.newSetFromMap(new ConcurrentHashMap<MessageProducer, Boolean>());

  static {
    init();
  }

  public static MessageProducer getInstance(String processName) {
    // Iteration order is not fixed, so if several producers accept one process name, which one
    // is returned is unspecified.
    for (MessageProducer impl : registeredProducer) {
      if (impl.canHandle(processName)) {
        return impl;
      }
    }
    return getDefaultImpl();
  }

  /**
   * The messageHandler component, looked up on each use; the commands, which run without the Seam
   * container, get a handler of their own.
   */
  private static MessageProducer getDefaultImpl() {
    try {
      return (MessageProducer) Component.getInstance(MessageHandler.class);
    } catch (IllegalStateException e) {
      return new MessageHandler();
    }
  }

  public static synchronized boolean register(MessageProducer messageProducer) {
    return registeredProducer.add(messageProducer);
  }

  private static void init() {
    if (!initialized) {
      initialized = true;
      register(new EschkgMessageProducer());
      register(new Ech58v4MessageProducer());
      register(new ElmMessageProducer());
      register(new MonitorMessageProducer());
    }
  }
}
