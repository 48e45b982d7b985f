package com.peldenex.data.samcan2;

import java.util.HashMap;

/**
 * Object class used to hold information of a specific CAN message.
 */
public class SamCan2Message {

    /**
     * The flag defaults to false until setIsExtendedFrame is called; it is not final, unlike the
     * other fields.
     */
    private boolean isExtendedFrame;
    private final String id, messageName, node;
    /**
     * Signals are keyed by String; a second put with the same key replaces the first signal.
     */
    private final HashMap<String, Signal> signalsHashMap;

    /**
     * Constructor for SamCan2Message.
     * @param id - CAN id of received message.
     * @param messageName - name of received message .
     * @param node - node associated with the message.
     */
    public SamCan2Message(String id, String messageName, String node) {

        this.id = id;
        this.messageName = messageName;
        this.node = node;
        this.signalsHashMap = new HashMap<>();

    }

    /**
     * Returns whether the message is an extended frame or not.
     * @return - true if the message is an extended frame.
     */
    public boolean getIsExtendedFrame() {
        return isExtendedFrame;
    }

    /**
     * Returns the ID of the message.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the message name as a string from the message.
     * @return - the message name as a string from the message.
     */
    public String getMessageName() {
        return messageName;
    }

    /**
     * Returns the name of the associated node.
     * @return - the name of the associated node.
     */
    public String getNode() {
        return node;
    }

    /**
     * Returns the map of all signals associated with the message.
     * @return - returns the map of all signals associated with the message.
     */
    public HashMap<String, Signal> getSignalsHashMap() {
        // The live mutable map is returned, and callers add signals to it directly.
        return signalsHashMap;
    }

    /**
     * Sets the flag representing if the message is an extended frame message.
     * @param isExtendedFrame - whether the message is an extended frame.
     */
    public void setIsExtendedFrame(boolean isExtendedFrame) {
        this.isExtendedFrame = isExtendedFrame;
    }

}
