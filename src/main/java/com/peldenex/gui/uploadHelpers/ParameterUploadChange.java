/*
 * Pairs the parameter currently on a drive with its imported counterpart and the string to write,
 * plus a selection flag that a checkbox can bind to. The display getters read the drive name,
 * location, description and current value from the current parameter, and the imported value from
 * the imported parameter.
 */
package com.peldenex.gui.uploadHelpers;

import com.peldenex.data.samcan.Parameter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ParameterUploadChange {
    /**
     * Starts unselected; the property is exposed so a table checkbox cell can bind to it.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final Parameter currentParameter;
    private final Parameter importedParameter;
    /**
     * Held apart from importedParameter: getImportedValue reads the imported parameter's current
     * value, not this field.
     */
    private final String importedValueForWrite;

    public ParameterUploadChange( Parameter currentParameter, Parameter importedParameter, String importedValueForWrite ) {
        this.currentParameter = currentParameter;
        this.importedParameter = importedParameter;
        this.importedValueForWrite = importedValueForWrite;
    }

    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected( boolean value ) { selected.set( value ); }

    public Parameter getCurrentParameter() { return currentParameter; }
    public Parameter getImportedParameter() { return importedParameter; }

    public String getImportedValueForWrite() { return importedValueForWrite; }

    /**
     * These getters delegate on every call, so currentParameter, and importedParameter for
     * getImportedValue, must be non-null. The constructor does not check them.
     */
    public String getDriveName() { return currentParameter.getDriveName(); }
    public String getParameterLocation() { return currentParameter.getParameterLocation(); }
    public String getDescription() { return currentParameter.getDescription(); }
    public String getCurrentValue() { return currentParameter.getCurrentValue(); }
    public String getImportedValue() { return importedParameter.getCurrentValue(); }
}
