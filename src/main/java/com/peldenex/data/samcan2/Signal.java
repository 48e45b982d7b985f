package com.peldenex.data.samcan2;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

/**
 * Object class used to hold signal information.
 */
public class Signal {

    /**
     * These are the signal's definition properties, set once in the constructor; the UI controls
     * follow below.
     */
    private final StringProperty signalName;
    private final IntegerProperty mostSignificantBit;
    private final IntegerProperty length;
    private final BooleanProperty isMotorola;
    private final BooleanProperty isSigned;
    private final DoubleProperty factor;
    private final BooleanProperty sendAsHex;
    private final DoubleProperty offset;
    private final StringProperty minVal;
    private final StringProperty maxVal;
    private final StringProperty multiplex;

    private final StringProperty units;
    private final StringProperty currentValue;
    private final StringProperty currentHexValue;
    private final JFXButton decrementButton;
    private final JFXTextField valueTextField;
    private final JFXButton incrementButton;
    private final JFXTextField stepValueTextField;
    private final JFXButton listValuesButton;
    private final JFXCheckBox sendAsHexCheckBox;

    /**
     * Not final: setValueDescriptionMap swaps the whole map instead of copying entries into it.
     */
    private HashMap<Integer, String> valueDescriptionMap;

    /**
     * Constructor for Signal.
     * @param signalName - name of the signal.
     * @param mostSignificantBit - most significant bit of the signal inside the data frame.
     * @param length - length of the signal.
     * @param isMotorola - whether the signal uses Motorola byte order.
     * @param isSigned - whether the signal is signed or not.
     * @param factor - the factor multiplied to the signal.
     * @param offset - the offset added to the signal.
     * @param minVal - the min allowed value of the signal (after factor and offset is applied).
     * @param maxVal - the max allowed value of the signal (after factor and offset is applied).
     * @param multiplex - whether the signal is a multiplexer for other signals.
     * @param units - the signal's associated units.
     */
    public Signal(String signalName, int mostSignificantBit, int length, boolean isMotorola, boolean isSigned, double factor, double offset, String minVal, String maxVal, String multiplex, String units) {

        this.signalName = new SimpleStringProperty(signalName);
        this.mostSignificantBit = new SimpleIntegerProperty(mostSignificantBit);
        this.length = new SimpleIntegerProperty(length);
        this.isMotorola = new SimpleBooleanProperty(isMotorola);
        this.isSigned = new SimpleBooleanProperty(isSigned);
        this.factor = new SimpleDoubleProperty(factor);
        this.offset = new SimpleDoubleProperty(offset);
        this.minVal = new SimpleStringProperty(minVal);
        this.maxVal = new SimpleStringProperty(maxVal);
        this.multiplex = new SimpleStringProperty(multiplex);
        this.units = new SimpleStringProperty(units);

        // The value field starts at "0" and the step field at "1"; currentValue shows "N/A" until
        // data arrives.
        this.valueTextField = new JFXTextField("0");
        this.valueTextField.setAlignment(Pos.CENTER);
        this.valueTextField.setPrefWidth(100);
        this.valueTextField.setFocusTraversable(false);

        Region listIconRegion =  new Region();
        // setPickOnBounds lets clicks on the icon region's empty area still register on the
        // button.
        listIconRegion.setPickOnBounds(true);
        listIconRegion.getStyleClass().add("can2-list-icon");

        this.listValuesButton = new JFXButton();
        this.listValuesButton.setGraphic(listIconRegion);
        this.listValuesButton.setFocusTraversable(false);

        Region decrementIconRegion =  new Region();
        decrementIconRegion.setPickOnBounds(true);
        decrementIconRegion.getStyleClass().add("minus-icon-black-16px");

        this.decrementButton = new JFXButton();
        this.decrementButton.setGraphic(decrementIconRegion);
        this.decrementButton.setFocusTraversable(false);

        Region incrementIconRegion =  new Region();
        incrementIconRegion.setPickOnBounds(true);
        incrementIconRegion.getStyleClass().add("can2-add-icon");

        this.incrementButton =  new JFXButton();
        this.incrementButton.setGraphic(incrementIconRegion);
        this.incrementButton.setFocusTraversable(false);

        this.stepValueTextField = new JFXTextField("1");
        this.stepValueTextField.setAlignment(Pos.CENTER);
        this.stepValueTextField.setPrefWidth(50);
        this.stepValueTextField.setFocusTraversable(false);

        // "N/A" marks a signal that has not received a value yet.
        this.currentValue = new SimpleStringProperty("N/A");
        this.currentHexValue = new SimpleStringProperty("N/A");
        // Starts empty instead of null, so lookups before setValueDescriptionMap are safe to call.
        this.valueDescriptionMap =  new HashMap<>();

        //Raw byte signals (byte0 to byte7) are sent as hex by default.
        this.sendAsHex =  new SimpleBooleanProperty(signalName.matches("(?i)^byte[0-7]$"));
        this.sendAsHexCheckBox = new JFXCheckBox();
        // Bidirectional binding keeps the checkbox and sendAsHex in step; changing either one
        // updates the other.
        this.sendAsHexCheckBox.selectedProperty().bindBidirectional(sendAsHex);
        this.sendAsHexCheckBox.setFocusTraversable(false);

    }

    /**
     * Returns the signal's name.
     * @return - returns the signal's name.
     */
    public String getSignalName() {
        return signalName.get();
    }

    /**
     * Returns the most significant bit of the signal within the message data field.
     * @return - returns the most significant bit of the signal within the message data field.
     */
    public int getMostSignificantBit() {
        return mostSignificantBit.get();
    }

    /**
     * Returns the length of the signal within the message field.
     * @return - returns the length of the signal within the message field.
     */
    public int getLength() {
        return length.get();
    }

    /**
     * Returns whether the signal is set as a Motorola sequence or not.
     * @return - returns whether the signal is set as a Motorola sequence or not.
     */
    public boolean getIsMotorola() {
        return isMotorola.get();
    }

    /**
     * Returns whether the signal is set as signed or not.
     * @return - returns whether the signal is set as signed or not.
     */
    public boolean getIsSigned() {
        return isSigned.get();
    }

    /**
     * Returns the factor that the signal value is multiplied by..
     * @return - returns the factor that the signal value is multiplied by.
     */
    public double getFactor() {
        return factor.get();
    }

    /**
     * Returns the offset that the signal is increased by.
     * @return - returns the offset that the signal is increased by.
     */
    public double getOffset() {
        return offset.get();
    }

    /**
     * Returns the button used to decrement the signal's value.
     * @return - returns the button used to decrement the signal's value.
     */
    public JFXButton getDecrementButton() {
        return decrementButton;
    }

    /**
     * Returns the button used to increment the signal's value.
     * @return - returns the button used to increment the signal's value.
     */
    public JFXButton getIncrementButton() {
        return incrementButton;
    }

    /**
     * Returns the button used to view the enumerated values associated with the keys of the signal if available.
     * @return - returns the button used to view the enumerated values associated with the keys of the signal if available.
     */
    public JFXButton getListValuesButton() {
        return listValuesButton;
    }

    /**
     * Returns the text field used to input the signals CAN message value.
     * @return - returns the text field used to input the signals CAN message value.
     */
    public JFXTextField getValueTextField() {
        return valueTextField;
    }

    /**
     * Returns the text field that denotes how much the signals value will be incremented or deceremented by when the increment or decrement button is clicked, respectfully.
     * @return - returns the text field that denotes how much the signals value will be incremented or deceremented by when the increment or decrement button is clicked, respectfully.
     */
    public JFXTextField getStepValueTextField() {
        return stepValueTextField;
    }

    /**
     * Returns the minimum allowed value of the signal after the factor and offset are applied.
     * @return - returns the minimum allowed value of the signal after the factor and offset are applied.
     */
    public String getMinVal() {
        return minVal.get();
    }

    /**
     * Returns the maximum allowed value of the signal after the factor and offset are applied.
     * @return - the maximum allowed value of the signal after the factor and offset are applied.
     */
    public String getMaxVal() {
        return maxVal.get();
    }

    /**
     * Returns the multiplex value of the signal if signal is a multiplexer signal.
     * @return - returns the multiplex value of the signal if signal is a multiplexer signal.
     */
    public String getMultiplex() {
        return multiplex.get();
    }

    /**
     * Returns the units of the signal.
     */
    public String getUnits() {
        return units.get();
    }

    /**
     * Returns the current value of the signal.
     * @return - returns the current value of the signal.
     */
    public String getCurrentValue() {
        return currentValue.get();
    }

    /**
     * Returns whether the signal is set as a hex value.
     * @return - returns whether the signal is set as a hex value.
     */
    public boolean getSendAsHex() {
        return sendAsHex.get();
    }

    /**
     * Returns a mapping of values and strings that describe the encoded values.
     * @return - returns a mapping of values and strings that describe the encoded values.
     */
    public HashMap<Integer, String> getValueDescriptionMap() {
        return valueDescriptionMap;
    }

    /**
     * Sets the mapping of values and strings that describe the encoded values.
     * @param valueDescriptionMap - mapping of values and strings that describe the encoded values.
     */
    public void setValueDescriptionMap(HashMap<Integer, String> valueDescriptionMap) {
        // The map passed in is stored by reference, not copied.
        this.valueDescriptionMap = valueDescriptionMap;
    }

    /**
     * Returns the string property object of the signal name value.
     * @return - returns the string property object of the signal name value.
     */
    public StringProperty signalNameProperty() {
        return signalName;
    }

    /**
     * Returns the integer property object of the signal most significant bit value.
     * @return - returns the integer property object of the signal most significant bit value.
     */
    public IntegerProperty mostSignificantBitProperty() {
        return mostSignificantBit;
    }

    /**
     * Returns the integer property object of the length value.
     * @return - returns the integer property object of the length value.
     */
    public IntegerProperty lengthProperty() {
        return length;
    }

    /**
     * Returns the boolean property object of the signal isMotorola value.
     * @return - returns the boolean property object of the signal isMotorola value.
     */
    public BooleanProperty isMotorolaProperty() {
        return isMotorola;
    }

    /**
     * Returns the boolean property object of the signal isSigned value.
     * @return - returns the boolean property object of the signal isSigned value.
     */
    public BooleanProperty isSignedProperty() {
        return isSigned;
    }

    /**
     * Returns the double property object of the signal factor value.
     * @return - returns the double property object of the signal factor value.
     */
    public DoubleProperty factorProperty() {
        return factor;
    }

    /**
     * Returns the double property object of the offset value.
     * @return - returns the double property object of the offset value.
     */
    public DoubleProperty offsetProperty() {
        return offset;
    }

    /**
     * Returns the string property object of the signal minimum value.
     * @return - returns the string property object of the signal minimum value.
     */
    public StringProperty minValProperty() {
        return minVal;
    }

    /**
     * Returns the string property object of the signal maximum value.
     * @return - returns the string property object of the signal maximum value.
     */
    public StringProperty maxValProperty() {
        return maxVal;
    }

    /**
     * Returns the string property object of the signal units value.
     * @return - returns the string property object of the signal units value.
     */
    public StringProperty unitsProperty() {
        return units;
    }

    /**
     * Returns the string property object of the signal current value.
     * @return - returns the string property object of the signal current value.
     */
    public StringProperty currentValueProperty() {
        return currentValue;
    }

    /**
     * Returns the string property object of the signal current hex value.
     * @return - returns the string property object of the signal current hex value.
     */
    public StringProperty currentHexValueProperty() {
        return currentHexValue;
    }

    /**
     * Sets the current value of the signal.
     * @param currentValue - current value of the signal.
     */
    public void setCurrentValue(String currentValue) {
        this.currentValue.setValue(currentValue);
    }

    /**
     * Sets the current hex value of the signal.
     * @param currentHexValue - current hex value of the signal.
     */
    public void setCurrentHexValue(String currentHexValue) {
        this.currentHexValue.setValue(currentHexValue);
    }

    /**
     * Returns the boolean property object of the send as hex flag.
     * @return - returns the boolean property object of the send as hex flag.
     */
    public BooleanProperty sendAsHexProperty() {
        return sendAsHex;
    }

    /**
     * Returns the checkbox bound to the send as hex flag.
     * @return - returns the checkbox bound to the send as hex flag.
     */
    public JFXCheckBox getSendAsHexCheckBox() {
        return sendAsHexCheckBox;
    }

}
