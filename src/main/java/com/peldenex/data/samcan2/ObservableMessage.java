package com.peldenex.data.samcan2;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Object class used to hold the displayed information of a received CAN message.
 */
public class ObservableMessage {

    /**
     * Every field is a display string, so the table binds to the strings without formatting them.
     */
    private final StringProperty displayId;
    private final StringProperty displayName;
    private final StringProperty displayDiffTime;
    private final StringProperty displayData;
    private final StringProperty displayRunningTime;

    /**
     * Constructor for ObservableMessage.
     * @param displayId - CAN id of received message.
     * @param displayName - name of received message .
     */
    public ObservableMessage(String displayId, String displayName){

        this.displayId = new SimpleStringProperty(displayId);
        this.displayName = new SimpleStringProperty(displayName);
        // With the two-argument constructor these properties start out null until the setters are
        // called.
        this.displayDiffTime = new SimpleStringProperty();
        this.displayData = new SimpleStringProperty();
        this.displayRunningTime = new SimpleStringProperty();

    }

    /**
     * Constructor for ObservableMessage.
     * @param displayId - CAN id of received message.
     * @param displayName - name of received message .
     * @param displayDiffTime - the time difference between current and previous instance of the message.
     * @param displayData - the current data received in the message.
     * @param displayRunningTime - the total running time of the message.
     */
    public ObservableMessage(String displayId, String displayName, String displayDiffTime, String displayData, String displayRunningTime){

        this.displayId = new SimpleStringProperty(displayId);
        this.displayName = new SimpleStringProperty(displayName);
        this.displayDiffTime =  new SimpleStringProperty(displayDiffTime);
        this.displayData = new SimpleStringProperty(displayData);
        this.displayRunningTime = new SimpleStringProperty(displayRunningTime);

    }

    /**
     * Returns the CAN id of the observable message.
     * @return - returns the CAN id of the observable message.
     */
    public String getDisplayId() {
        // The id is kept as the text that was supplied; parseDisplayIdAsInt reads it as hex.
        return displayId.get();
    }

    /**
     * Returns the name of the observable message.
     * @return - returns the name of the observable message.
     */
    public String getDisplayName() {
        return displayName.get();
    }

    /**
     * Returns the current time difference between instances of the observable message.
     * @return - returns the time difference between instances of the observable message.
     */
    public String getDisplayDiffTime() {
        return displayDiffTime.get();
    }

    /**
     * Returns the current data of received message.
     * @return - returns the current data of received message.
     */
    public String getDisplayData() {
        return displayData.get();
    }

    /**
     * Returns the total running time of the observable message.
     * @return - returns the total running time of the observable message.
     */
    public String getDisplayRunningTime() {
        return displayRunningTime.get();
    }

    /**
     * Returns the object property of the display Id string value.
     * @return - returns the property of the display Id string value.
     */
    public StringProperty displayIdProperty() {
        return displayId;
    }

    /**
     * Returns the object property of the display name string value.
     * @return - returns the property of the display name string value.
     */
    public StringProperty displayNameProperty() {
        return displayName;
    }

    /**
     * Returns the object property of the time difference string value.
     * @return - returns the property of the time difference string value.
     */
    public StringProperty displayDiffTimeProperty() {
        return displayDiffTime;
    }

    /**
     * Returns the object property of the message data string value.
     * @return - returns the property of the message data string value.
     */
    public StringProperty displayDataProperty() {
        return displayData;
    }

    /**
     * Returns the object property of the running time string value.
     * @return - returns the property of the running time string value.
     */
    public StringProperty displayRunningTimeProperty() {
        return displayRunningTime;
    }

    /**
     * Updates the observable message's time difference.
     * @param diffTime - updated time difference.
     */
    public void setDisplayDiffTime(String diffTime) {
        this.displayDiffTime.setValue(diffTime);
    }

    /**
     * Updates the observable messages data.
     * @param displayData - updated message data.
     */
    public void setDisplayData(String displayData) {
        this.displayData.setValue(displayData);
    }

    /**
     * Updates the observable message's total running time.
     * @param displayRunningTime - updated running.
     */
    public void setDisplayRunningTime(String displayRunningTime) {
        this.displayRunningTime.setValue(displayRunningTime);
    }

    /**
     * Returns the CAN id associated with the observable message, parsed from hex.
     * @return - the CAN id associated with the observable message.
     */
    public int parseDisplayIdAsInt() {
        // For example, "7FF" gives 2047. Non-hex text throws NumberFormatException, and a value
        // above 0x7FFFFFFF overflows int parsing.
        return Integer.parseInt(this.displayId.getValue(), 16);
    }

}
