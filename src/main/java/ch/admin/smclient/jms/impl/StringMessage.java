package ch.admin.smclient.jms.impl;

import ch.admin.smclient.jms.Message;
import ch.admin.smclient.jms.SMClientJMSException;

/**
 * Implementation of a Message model using a String.
 * The String as the pattern follow:
 * id;type;executorName;transitionResult;expectedToken;tokenPath
 * 
 */
public class StringMessage implements Message{

    /**
     * The id the message is pointing to
     */
    private String id;
    
    /**
     * The path of the token. by default it point to the root token.
     */
    private String tokenPath = "/";
    
    /**
     * The type of the message
     */
    private String type;

    /**
     * The executor's name which will execute the message
     */
    private String executorName;

    /**
     * The transition
     */
    private String transition;

    /**
     * The expected node's name
     */
    private String expectedNodeName;
    
    /**
     * Leaves every field null except tokenPath, which stays "/".
     */
    public StringMessage() {
        super();
    }

    /**
     * Builds from a single String.
     * The String as the pattern follow:
     * id;type;executorName;transitionResult;expectedToken;tokenPath
     * @param messageReceived 
     * @throws SMClientJMSException 
     */
    public StringMessage(String messageReceived) throws SMClientJMSException {
        // The input must be non-null. String.split drops trailing empty fields, so "a;b;c;d;e;"
        // yields 5 parts and is rejected, while "a;b;c;d;e;/" yields 6. No field may contain ";",
        // or the count exceeds 6.
        String[] messageParts = messageReceived.split(";");
        if (messageParts.length != 6) {
            throw new SMClientJMSException("JMS message is not correctly formatted. found " + messageParts.length + " parts instead of 6");
        }
        id = messageParts[0];
        type = messageParts[1];
        executorName = messageParts[2];
        transition = messageParts[3];
        expectedNodeName = messageParts[4];
        // The parsed value replaces the "/" default, so tokenPath must be non-empty in the text.
        tokenPath = messageParts[5];
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#getId()
     */
    @Override
    public String getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#setId(java.lang.String)
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#getType()
     */
    @Override
    public String getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#setType(java.lang.String)
     */
    @Override
    public void setType(String type) {
        this.type = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#getExecutorName()
     */
    @Override
    public String getExecutorName() {
        return executorName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#setExecutorName(java.lang.String)
     */
    @Override
    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#getTransition()
     */
    @Override
    public String getTransition() {
        return transition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.admin.smclient.jms.Message#setTransition(java.lang.String)
     */
    @Override
    public void setTransition(String decision) {
        transition = decision;
    }

    /**
     * @return the expectedNodeName
     */
    public String getExpectedNodeName() {
        return expectedNodeName;
    }

    /**
     * @param expectedNodeName
     *            the expectedNodeName to set
     */
    public void setExpectedNodeName(String expectedNodeName) {
        this.expectedNodeName = expectedNodeName;
    }

    /**
     * @return the tokenPath
     */
    public String getTokenPath() {
        return tokenPath;
    }

    /**
     * @param tokenPath
     *            the tokenPath to set
     */
    public void setTokenPath(String tokenPath) {
        this.tokenPath = tokenPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output uses the same field order as the parsing constructor. Null fields are written
        // as "null".
        return id + ";" + type + ";" + executorName + ";" + transition + ";" + expectedNodeName + ";" + tokenPath;
    }
}
