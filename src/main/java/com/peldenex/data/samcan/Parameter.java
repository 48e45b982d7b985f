package com.peldenex.data.samcan;

import com.peldenex.filehandling.CsvHandling;
import com.jfoenix.controls.JFXButton;

import java.io.IOException;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

/**
 * Object class used to hold parameter information for each CANOpen parameter.
 */
public class Parameter {

    /**
     * Every value is held in a JavaFX property so table columns can bind to it directly through
     * the *Property() accessors.
     */
    private final StringProperty driveName;
    private final IntegerProperty driveIndex;
    private final StringProperty currentValue;
    private final StringProperty maxValue;
    private final StringProperty minValue;
    private final IntegerProperty idNumber;
    private final StringProperty parameterLocation;
    private final StringProperty description;
    private final StringProperty unit;
    private final StringProperty accessLevel;
    private final StringProperty type;
    private final StringProperty text;
    private final FloatProperty decimalPosition;
    /**
     * Validity is an int flag rather than a boolean; the shown code only stores and returns it.
     */
    private final IntegerProperty isValid;

    /**
     * Each parameter owns its own edit button and region, so one table row holds one button
     * instance.
     */
    private final JFXButton editButton = new JFXButton();
    private final Region editButtonRegion =  new Region();

    /**
     * Plain field, not a property, so UI bindings are not notified when it changes.
     */
    private boolean isRefreshing;

    /**
     * Constructor for Parameter Object.
     * @param driveName - name of the drive which the parameter belongs to.
     * @param driveIndex - index of the drive that the parameter belongs to.
     * @param idNumber - CANOpen Id that is assigned to the parameter.
     * @param parameterLocation - expand ID referred to as parameter location by the PC application.
     * @param description - description of the parameter function.
     * @param currentValue - current value of the parameter (if an associative array, value will be converted by from Id to text based on original value).
     * @param maxValue - maximum value that parameter can hold.
     * @param minValue - minimum value that parameter can hold.
     * @param unit - unit of parameter.
     * @param accessLevel - access level of parameter.
     * @param type - parameter data type.
     * @param text - value associated with parameter represented as text.
     * @param decimalPosition - show where the decimal point needs to be dropped.
     * @param isValid - mark whether the parameter is valid or not.
     */
    public Parameter(String driveName, int driveIndex, int idNumber, String parameterLocation, String description, String currentValue, String maxValue, String minValue, String unit, String accessLevel, String type, String text, float decimalPosition, int isValid){
        this.driveName = new SimpleStringProperty(driveName);
        this.driveIndex = new SimpleIntegerProperty(driveIndex);
        this.idNumber = new SimpleIntegerProperty(idNumber);
        this.parameterLocation =  new SimpleStringProperty(parameterLocation);
        // The description is normalized once here, so getDescription() never returns null; a null
        // argument becomes an empty string.
        this.description = new SimpleStringProperty(ParameterDescriptionNormalizer.normalize(description));
        this.currentValue =  new SimpleStringProperty(currentValue);
        this.maxValue = new SimpleStringProperty(maxValue);
        this.minValue = new SimpleStringProperty(minValue);
        this.unit = new SimpleStringProperty(unit);
        this.accessLevel = new SimpleStringProperty(accessLevel);
        this.type = new SimpleStringProperty(type);
        this.text = new SimpleStringProperty(text);
        this.decimalPosition = new SimpleFloatProperty(decimalPosition);
        this.isValid = new SimpleIntegerProperty(isValid);
        // mapCurrentValueToText must run last, because it reads type, text and currentValue, which are
        // assigned above.
        this.isRefreshing = false;
        // For type "3" this replaces the raw currentValue with its mapped text, so after
        // construction currentValue may no longer hold the value that was passed in.
        mapCurrentValueToText(getType());
    }

    /**
     * Gets the CANOpen ID of the parameter.
     * @return - returns  the CANOpen ID of the parameter.
     */
    public Integer getIdNumber() {
        // The int is boxed to Integer on return; it is never null.
        return idNumber.get();
    }

    /**
     * Gets the drive name that the parameter belongs to.
     * @return - returns the drive name that the parameter belongs to.
     */
    public String getDriveName() {
        return driveName.get();
    }

    /**
     * Gets the parameter location of the parameter.
     * @return - returns  the parameter location of the parameter.
     */
    public String getParameterLocation() {
        return parameterLocation.get();
    }

    /**
     * Gets the description/name of the parameter. Describes the main function of use of the parameter.
     * @return - returns the description/name of the parameter.
     */
    public String getDescription() {
        return description.get();
    }

    /**
     * Gets the current value of the parameter.
     * @return - returns the current value of the parameter.
     */
    public String getCurrentValue() {
        return currentValue.get();
    }

    /**
     * Gets the flag that represents whether the parameter is valid or not.
     * @return - returns the flag that represents whether the parameter is valid or not.
     */
    public int getIsValid() { return isValid.get(); }

    /**
     * Sets the current value of the parameter.
     * @param currentValue - new current value of the parameter.
     */
    public void setCurrentValue(String currentValue) {
        // The value is stored as given; the id-to-text mapping from the constructor is not applied
        // again here.
        this.currentValue.set(currentValue);
    }


    /**
     * Gets the drive index of the drive the parameter belongs to.
     * @return - returns  the drive index of the drive the parameter belongs to.
     */
    public int getDriveIndex() {
        return driveIndex.get();
    }

    /**
     * Gets the maximum value the parameter can hold.
     * @return - returns  the maximum value the parameter can hold.
     */
    public String getMaxValue() { return maxValue.get(); }

    /**
     * Gets the minimum value the parameter can hold.
     * @return - returns  the minimum value the parameter can hold.
     */
    public String getMinValue() {
        return minValue.get();
    }

    /**
     * Gets the unit of the parameter.
     * @return - returns the unit of the parameter.
     */
    public String getUnit() { return unit.get(); }

    /**
     * Gets the access level of the parameter.
     * @return - returns the access level of the parameter.
     */
    public String getAccessLevel() {
        return accessLevel.get();
    }

    /**
     * Gets the parameter data type.
     * @return - returns the parameter data type.
     */
    public String getType() {
        return type.get();
    }

    /**
     * For associative array parameters, returns the encoded string of associated values and ids.
     * @return - returns the encoded string of associated values and ids.
     */
    public String getText() {
        return text.get();
    }

    /**
     * Gets the Float Property value of the decimalPosition variable .
     * @return - returns the Float Property value of the decimalPosition variable .
     */
    public Float getDecimalPosition() {
        // The float is boxed to Float on return; it is never null.
        return decimalPosition.get();
    }

    /**
     * Gets the StringProperty of the driveName variable.
     * @return - returns the StringProperty of the driveName variable.
     */
    public StringProperty driveNameProperty() {
        return driveName;
    }

    /**
     * Gets the IntegerProperty of the idNumber variable.
     * @return - returns the IntegerProperty of the idNumber variable.
     */
    public IntegerProperty idNumberProperty() {
        return idNumber;
    }

    /**
     * Gets the StringProperty of the parameterLocation variable.
     * @return - returns the StringProperty of the parameterLocation variable.
     */
    public StringProperty parameterLocationProperty() {
        return parameterLocation;
    }

    /**
     * Gets the StringProperty of the description variable.
     * @return - returns the StringProperty of the description variable.
     */
    public StringProperty descriptionProperty() {
        return description;
    }

    /**
     * Gets the StringProperty of the currentValue variable.
     * @return - returns the StringProperty of the currentValue variable.
     */
    public StringProperty currentValueProperty() {
        return currentValue;
    }

    /**
     * Gets the StringProperty of the unit variable.
     * @return - returns the StringProperty of the unit variable.
     */
    public StringProperty unitProperty() {
        return unit;
    }

    /**
     * Gets the StringProperty of the type variable.
     * @return - returns the StringProperty of the type variable.
     */
    public StringProperty typeProperty() {
        return type;
    }

    /**
     * Gets the StringProperty of the text variable.
     * @return - returns the StringProperty of the text variable.
     */
    public StringProperty textProperty() {
        return text;
    }

    /**
     * Gets the FloatProperty of the decimalPosition variable.
     * @return - returns the FloatProperty of the decimalPosition variable.
     */
    public FloatProperty decimalPositionProperty() {
        return decimalPosition;
    }

    /**
     * Gets the boolean flag indicating if the current parameter is the one being refreshed.
     * @return - returns the boolean flag indicating if the current parameter is the one being refreshed.
     */
    public boolean getIsRefreshing () {
        return isRefreshing;
    }

    /**
     * Sets the boolean flag indicating if the current parameter is the one being refreshed.
     * @param isRefreshing -  new state of the boolean flag indicating if the current parameter is the one being refreshed.
     */
    public void setIsRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }

    /**
     * Gets the edit button used in the parameter table.
     * @return - returns the edit button that opens the parameter edit window.
     */
    public JFXButton getEditButton() {
        return editButton;
    }

    /**
     * Gets the edit button region used in the parameter table.
     * @return - returns the edit button region that opens the parameter edit window.
     */
    public Region getEditButtonRegion() {
        return editButtonRegion;
    }

    /**
     * Returns all data within the parameter in a single string.
     * @return - returns all data with the parameter in a string format.
     */
    @Override
    public String toString() {

        // Concatenating the property objects uses their toString(), which includes property
        // metadata as well as the value.
        return driveName + " " + driveIndex + " " + idNumber + " " + parameterLocation + " " + description + " " + currentValue+ " " + unit + " " + type + " " + text + " " + decimalPosition;

    }

    /**
     * Handles the use of supplied text value/text by modifying parameter value to show the mapped text of the ID.
     * @param paramType - type of parameter.
     */
    private void mapCurrentValueToText(String paramType) {

        //Only check text value of associative arrays.
        if (paramType.equalsIgnoreCase("3")) {

            //Create object to handle all CSV operations.
            CsvHandling csvHandling = new CsvHandling();

            //Attempt to set the parameter text value.
            try {

                //Get text associated with current parameter.
                String mappedParamText = csvHandling.getModifiedParamText(getText(), getCurrentValue());

                //Update text of parameter object to mapped parameter text.
                currentValue.set(mappedParamText);

            } catch (IOException e) {

                // An IOException is printed and swallowed, and currentValue keeps its raw value.
                e.printStackTrace();

            }

        }
    }

    /**
     * Gets the Id associated with a paramText for an associative array parameter.
     * @param paramText - text of specific option of parameter contained within the parameter.
     * @return - returns the Id associated with the supplied text found in the parameter.
     */
    public String getTextIdValue(String paramText) {

        // This string is returned unchanged if the lookup throws IOException.
        String mappedParamId = "Error!";

        //Create object to handle all CSV operations.
        CsvHandling csvHandling = new CsvHandling();

        //Attempt to get the text mapped to the supplied Id.
        try {

            //Get text associated with current parameter.
            mappedParamId = csvHandling.getModifiedParamId(getText(), paramText);

        } catch (IOException e) {

            e.printStackTrace();

        }

        return mappedParamId;

    }

    /**
     * Gets a list of all the associated values and their titles mapped to the parameter's text. Used for associative array parameters.
     * @return - returns a list of all the values and their titles mapped to the parameter's text.
     */
    public ObservableList<String> getAllScrollTextValues() {

        // Callers can receive null if the CSV lookup throws IOException.
        ObservableList<String> textValues = null;

        //Create object to handle all CSV operations.
        CsvHandling csvHandling = new CsvHandling();

        //Attempt to get all text values of the parameter.
        try {

            //Get text associated with current parameter.
            textValues = csvHandling.getAllParamTextValues(getText());

        } catch (IOException e) {

            // The exception is swallowed here, so the method returns null instead of an empty
            // list.
            e.printStackTrace();

        }

        //Return observable list of the mapped Ids
        return textValues;

    }

}
