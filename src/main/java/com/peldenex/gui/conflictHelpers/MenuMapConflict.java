/*
 * Immutable holder for one menu map conflict from a parameter upload: the current value, the
 * imported value and a text describing how they differ, all set once in the constructor.
 */
package com.peldenex.gui.conflictHelpers;

public class MenuMapConflict {
    private final String currentParameter;
    private final String importedParameter;
    private final String differences;

    public MenuMapConflict(String currentParameter, String importedParameter, String differences) {
        this.currentParameter = currentParameter;
        this.importedParameter = importedParameter;
        this.differences = differences;
    }

    public String getCurrentParameter() {
        return currentParameter;
    }

    public String getImportedParameter() {
        return importedParameter;
    }

    public String getDifferences() {
        return differences;
    }
}
