package ch.admin.smclient.service;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.Component;

public class MessageParserFactory {

  private static boolean initialized = false;

  private static Set<MessageProducer> registeredProducer =
    Collections.newSetFromMap(new ConcurrentHashMap<MessageProducer, Boolean>());

  /**
   * Static initializers run in textual order, so this field must stay above the static block.
   * Otherwise init() would register null, which ConcurrentHashMap rejects.
   */
  private static MessageProducer defaultImpl =
    (MessageProducer) Component.getInstance(MessageHandler.class);

  static {
    init();
  }

  public static MessageProducer getInstance(String processName) {
    // The default producer is also in this set. Iteration order is not fixed, so if several
    // producers accept one process name, which one is returned is unspecified.
    for (MessageProducer impl : registeredProducer) {
      if (impl.canHandle(processName)) {
        return impl;
      }
    }
    return defaultImpl;
  }

  public static synchronized boolean register(MessageProducer messageProducer) {
    return registeredProducer.add(messageProducer);
  }

  private static void init() {
    if (!initialized) {
      initialized = true;
      register(defaultImpl);
      register(new EschkgMessageProducer());
    }
  }
}
