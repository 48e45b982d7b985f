package com.peldenex.data.enums;

/*
 * Static passwords that allow various levels of access to the software
 */
public enum PasswordEnum {
    /**
     * These are fixed strings built into the application and compared as they stand.
     */
    FACTORY("FACTORY_PASSWORD"),
    ADVANCED("ADVANCED_PASSWORD"),
    BASIC("BASIC_PASSWORD");

    private final String password;

    PasswordEnum(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
