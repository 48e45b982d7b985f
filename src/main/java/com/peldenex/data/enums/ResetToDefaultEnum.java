/*
 * Pairs seven reset actions with codes 0 to 6 and their display strings, and stringToIntVal maps a
 * display string back to its code.
 */
package com.peldenex.data.enums;

/**
 * Enum class for reset to default strings
 *
 *
 */

public enum ResetToDefaultEnum {
    NO_ACTION(0,"No Action"),
    STORE_SETUP(1,"Store Setup"),
    RESTORE_SETUP(2,"Restore Setup"),
    FACTORY_SETUP(3,"Factory Setup"),
    DATA_DOWNLOAD(4,"Data Download"),
    PARAM_DOWNLOAD(5,"Param Download"),
    PARAM_UPLOAD(6,"Param Upload");

    private final int defaultValue;
    private final String defaultString;

    ResetToDefaultEnum(int defaultValue, String defaultString) {
        this.defaultValue = defaultValue;
        this.defaultString = defaultString;
    }

    public int getDefaultValue() { return defaultValue;}

    public String getDefaultString() { return defaultString;}

    /**
     * Matching ignores case, so "store setup" gives 1, and unmatched text falls through to 0, the
     * same code as No Action. The strings are written out here instead of read from defaultString,
     * so both must change together; a null argument throws NullPointerException at the first
     * equalsIgnoreCase.
     */
    public static int stringToIntVal(String reset) {
        int num = 0;
        if(reset.equalsIgnoreCase("No Action")) {
            num = 0;
        } else if(reset.equalsIgnoreCase("Store Setup")) {
            num = 1;
        } else if(reset.equalsIgnoreCase("Restore Setup")) {
            num = 2;
        } else if(reset.equalsIgnoreCase("Factory Setup")) {
            num = 3;
        } else if(reset.equalsIgnoreCase("Data Download")) {
            num = 4;
        } else if(reset.equalsIgnoreCase("Param Download")) {
            num = 5;
        } else if(reset.equalsIgnoreCase("Param Upload")) {
            num = 6;
        }

        return num;
    }



}
