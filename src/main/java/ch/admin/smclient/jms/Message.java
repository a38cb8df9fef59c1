package ch.admin.smclient.jms;

public interface Message {
	
	/**
	 * Returns the JMS Message ID. The ID can be the Process Execution Id
	 * depending on the executor that's responsible for this message.
	 * 
	 * @return id ID of JMS Message
	 */
	String getId();
	
	/**
	 * The id is a string, so numeric ids such as process instance ids are stored in their decimal
	 * text form.
	 */
	void setId(String id);
	
	/**
	 * The message type helps to identify the Message representation.
	 * 
	 * @return type message type
	 */
	String getType();
	
	/**
	 * The type is free text and is not interpreted by the queue processing shown here.
	 */
	void setType(String type);
	
	/**
	 * Returns the name of the Executor Component that will execute this message.
	 * 
	 * @return name of this message executor (JMS Executor)
	 */
	String getExecutorName();
	
	/**
	 * The executor name is resolved as a Seam component name by the text message processor, so it
	 * must match a registered component.
	 */
	void setExecutorName(String executorName);
	
	/**
	 * The name of the transition inside the JBPM Process definition
	 * representing this transition
	 * @return
	 */
	String getTransition();
	
	/**
	 * Sets the transition of this JMS message.
	 * The transition has to be in the jpdl file of this process
	 * 
	 * @param transition name of transition in JPDL file
	 */
	void setTransition(String transition);

}
