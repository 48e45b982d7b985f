/*
 * Jackson-mapped bean holding a DBC file name under the single JSON key dbcName, filled either
 * through the annotated constructor or through the setter.
 */
package com.peldenex.filehandling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class DbcConfigFile {

    private String dbcName;

    public DbcConfigFile(){
    }

    @JsonCreator
    public DbcConfigFile(
            @JsonProperty("dbcName")
            String dbcName){
        this.dbcName = dbcName;
    }
    @JsonSetter("dbcName")
    public void setDbcName(String dbcName){
        this.dbcName = dbcName;
    }

    @JsonGetter("dbcName")
    public String getDbcName(){
        return dbcName;
    }

    /**
     * Returns the bare name, or null when none has been set.
     */
    @Override
    public String toString() {
        return dbcName;
    }
}
