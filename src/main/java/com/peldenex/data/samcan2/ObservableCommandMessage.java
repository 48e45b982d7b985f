package com.peldenex.data.samcan2;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;

/**
 * Object used to hold information of general and error messages.
 */
public class ObservableCommandMessage {

    /**
     * These properties and controls are created once per message, so each table row carries its
     * own widgets.
     */
    private final StringProperty messageName;
    private final IntegerProperty broadcastInterval;

    private final JFXButton sendMessageButton;
    private final JFXCheckBox displayMessageCheckBox;
    private final JFXCheckBox repeatMessageCheckBox;
    private final JFXTextField broadcastIntervalTextField;
    private boolean isRepeating;

    /**
     * Constructor for ObservableCommandMessage.
     * @param messageName - name of the message.
     */
    public ObservableCommandMessage(String messageName) {

        this.messageName = new SimpleStringProperty(messageName);
        // The default interval is 50 until setBroadcastInterval() reads the text field.
        this.broadcastInterval =  new SimpleIntegerProperty(50);

        this.displayMessageCheckBox = new JFXCheckBox();
        this.displayMessageCheckBox.setSelected(false);

        this.repeatMessageCheckBox =  new JFXCheckBox();
        this.repeatMessageCheckBox.setSelected(false);

        // The text field starts empty, so it does not show the default interval of 50.
        this.broadcastIntervalTextField = new JFXTextField();
        this.broadcastIntervalTextField.setAlignment(Pos.CENTER);

        this.sendMessageButton =  new JFXButton();
        this.sendMessageButton.setText("Send");
        this.sendMessageButton.getStyleClass().add("button-raised");

        // None of the row controls take keyboard focus, so tabbing does not move through every
        // row's widgets.
        sendMessageButton.setFocusTraversable(false);
        displayMessageCheckBox.setFocusTraversable(false);
        displayMessageCheckBox.getStyleClass().add("filter-checkbox");
        repeatMessageCheckBox.setFocusTraversable(false);
        broadcastIntervalTextField.setFocusTraversable(false);

        // Plain field, not a property, so UI bindings are not notified when it changes.
        isRepeating = false;

    }

    /**
     * Returns whether message is being sent in a repeated interval.
     * @return - returns whether message is being sent in a repeated interval.
     */
    public boolean getIsRepeating() {
        return isRepeating;
    }

    /**
     * Sets whether message is being sent in a repeated interval.
     * @param repeating - whether message is being sent in a repeated interval.
     */
    public void setIsRepeating(boolean repeating) {
        isRepeating = repeating;
    }

    /**
     * Returns the name of the message.
     * @return - returns the name of the message.
     */
    public String getMessageName() {
        return messageName.getValue();
    }

    /**
     * Returns the length of the message name.
     * @return - returns the length of the message name.
     */
    public int getMessageNameLength() {
        // Throws NullPointerException if the message was built with a null name.
        return messageName.getValue().length();
    }

    /**
     * Returns the string property object of the message name.
     * @return - returns the string property object of the message name.
     */
    public StringProperty getMessageNameProperty() {
        return messageName;
    }

    /**
     * Gets the time interval between repeated message sends.
     * @return - returns the time interval between repeated message sends.
     */
    public int getBroadcastInterval() {
        return broadcastInterval.get();
    }

    /**
     * Sets the time interval between repeated message sends from the broadcast interval text field.
     */
    public void setBroadcastInterval() {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and the
        // interval is then left unchanged. No range check is done, so zero or negative values are
        // accepted.
        this.broadcastInterval.set(Integer.parseInt(broadcastIntervalTextField.getText()));
    }

    /**
     * Returns the button that is used to initiate message sending.
     * @return - returns the button that is used to initiate message sending.
     */
    public JFXButton getSendMessageButton() {
        return sendMessageButton;
    }

    /**
     * Returns the checkbox used to set display of associated message.
     * @return - returns the checkbox used to set display of associated message.
     */
    public JFXCheckBox getDisplayMessageCheckBox() {
        return displayMessageCheckBox;
    }

    /**
     * Returns the checkbox used to set repeated sending of associated message.
     * @return - returns the checkbox used to set repeated sending of associated message.
     */
    public JFXCheckBox getRepeatMessageCheckBox() {
        return repeatMessageCheckBox;
    }

    /**
     * Returns the text field used to set repeated sending tne time interval between message sends.
     * @return - returns the text field used to set repeated sending tne time interval between message sends.
     */
    public JFXTextField getBroadcastIntervalTextField() {
        return broadcastIntervalTextField;
    }
}
