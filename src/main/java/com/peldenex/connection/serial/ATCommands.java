package com.peldenex.connection.serial;

import java.util.regex.Pattern;

/**
 * Contains the builders for various AT Commands
 *
 *
 */

public class ATCommands {

    /**
     * Sets the parameter values of the microprocessor
     */
    public static byte[] setParameterValue(int id, float val) {
        // Produces "ATV<id>=<val>\r" using Java float text, e.g. id 12, val 3.5 gives
        // "ATV12=3.5\r". Bytes use the platform default charset.
        StringBuilder command = new StringBuilder();
        return command.append("ATV")
                .append(id)
                .append("=")
                .append(val)
                .append("\r")
                .toString().getBytes();
    }

    /**
     * Get the parameter value of the microprocessor
     */
    public static byte[] getParameterValue(int id) {
        // Produces the query form "ATV<id>?\r", e.g. id 7 gives "ATV7?\r".
        StringBuilder command = new StringBuilder();
        return command.append("ATV")
                .append(id)
                .append("?\r")
                .toString().getBytes();
    }

    /**
     * Get the parameter description of the microprocessor
     */
    public static byte[] getParameterDescription(int id) {
        StringBuilder command = new StringBuilder();
        return command.append("ATD")
                .append(id)
                .append("\r")
                .toString().getBytes();
    }

    /**
     * Get the parameter units of the microprocessor
     */
    public static byte[] getParameterUnits(int id) {
        StringBuilder command = new StringBuilder();
        return command.append("ATU")
                .append(id)
                .append("\r")
                .toString().getBytes();
    }


    /**
     * Set the password of the microprocessor
     */
    public static byte[] setPassword(int password) {
        StringBuilder command = new StringBuilder();
        return command.append("ATPW=")
                .append(password)
                .append("\r")
                .toString().getBytes();
    }

    /**
     * Get the password of the microprocessor
     * Will return the user level of password
     */
    public static byte[] getPassword() {
        StringBuilder command = new StringBuilder();
        return command.append("ATPW?\r")
                .toString().getBytes();
    }
    
    /**
     * Begin Outputting All Available Parameters
     */
    public static byte[] outputParameterList() {
        StringBuilder command = new StringBuilder();
        return command.append("ATPL\r")
                .toString().getBytes();
    }

    /**
     * Begin Dumping Diagnostic Data
     */
    public static byte[] outputDebugData() {
        StringBuilder command = new StringBuilder();
        return command.append("ATDD\r")
                .toString().getBytes();
    }

    /**
     * End Dumping Diagnostic Data
     */
    public static byte[] endDebugData() {
        StringBuilder command = new StringBuilder();
        return command.append("ATEND\r")
                .toString().getBytes();
    }

    /**
     * Iterate through the received string and return integer values found
     */
    public static int readValues(String input, int i) {
        //matches integer values
        boolean isDigit = Pattern.matches("[0-9]", input.substring(i,i+1));
        
        // When the character at i is not a digit, the index i itself is returned.
        int number = i;
        if(isDigit) {
            // The digits from i on are read as one decimal number, up to the next non-digit or the
            // end of input.
            int end = i;
            while (end < input.length() && Character.isDigit(input.charAt(end))) {
                end++;
            }
            number = Integer.parseInt(input.substring(i, end));
        }
        return number;
    }
}
