/*
 * Builds a model of the drives on the CAN bus and reads their parameters through the shared
 * connection in SplashViewController. A background Task calls createDriveBus to rebuild the drive
 * list from CanConnection.driveBusMap. For each drive it then asks for ids 0 to 255 through
 * getNewParameterBytes. That method sends requests and polls the four reply frames that
 * CanConnection.handheldIndexMap stores for that drive index under keys "8", "9", "a" and "b".
 * parseParameterFromMsg decodes the four frames into a Parameter. Depending on the config flags,
 * the result goes into the drive's list, the master list and the monitor-only list. Writes go
 * through setParameter, and verifyDriveParameterWrite checks them by reading the value back.
 */
package com.peldenex.data.samcan;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.data.enums.AccessLevelEnum;
import com.peldenex.data.enums.ResetToDefaultEnum;
import com.peldenex.data.enums.UnitEnum;
import com.peldenex.filehandling.ConfigFileHandling;
import com.peldenex.gui.SplashViewController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DriveBus {

    /**
     * One Drive per entry of CanConnection.driveBusMap; createDriveBus rebuilds it at the start of
     * every scan.
     */
    private final ArrayList<Drive> drives = new ArrayList<>();
    /**
     * Filled from inside the scan Task's call() with every parameter that passes the Not Used /
     * invalid filters, across all drives.
     */
    private final ObservableList<Parameter> masterParameterList = FXCollections.observableArrayList();
    /**
     * Holds the same objects as masterParameterList whose access level text is "Monitor Only";
     * they are in both lists.
     */
    private final ArrayList<Parameter> monitorOnlyParameters = new ArrayList<>();


    public boolean isConnectionEstablished(){
        return SplashViewController.canConnection.getConnectionEstablished();
    }

    public void resetCanConnection(){
        SplashViewController.canConnection.resetConnection();
    }

    /**
     * The scan loop and getNewParameterBytes check this before each request; a false result ends
     * the current drive's scan or the retrieval.
     */
    public boolean verifyCanConnection(){
        return SplashViewController.canConnection.verifyCanConnectionStatus();
    }


    /**
     * Contains all displayed parameters from all drives on the CAN bus.
     * @return ObservableList.
     * */
    public ObservableList<Parameter> getMasterParameterList() {
        return masterParameterList;
    }

    /**
     * Contains parameters that are monitor only.
     * @return ArrayList monitorOnlyParameters.
     * */
    public ArrayList<Parameter> getMonitorOnlyParameters() {
        return monitorOnlyParameters;
    }

    /**
     * An array list of all drives on the CAN bus.
     * @return ArrayList drives.
     * */
    public ArrayList<Drive> getDrives() {
        return drives;
    }


    /**
     * All three collections are cleared first so that a repeated scan does not add drives or
     * parameters twice. Every drive gets the id "0". The order of drives follows the entrySet
     * order of driveBusMap. An empty map leaves no drives, so the scan loop does nothing.
     */
    private void createDriveBus(){
        drives.clear();
        masterParameterList.clear();
        monitorOnlyParameters.clear();

        String driveId;
        int driveIndex;

        driveId = "0";

        ObservableMap<Integer, String> driveBusIndexIdMap = CanConnection.driveBusMap;

        if (!driveBusIndexIdMap.isEmpty()){
            String driveName = "";
            for (Map.Entry<Integer, String> selectedDrive : driveBusIndexIdMap.entrySet()){
                driveIndex = selectedDrive.getKey();
                driveName = selectedDrive.getValue();

                Drive drive = new Drive(driveName, driveIndex, driveId);
                drives.add(drive);
            }
        }

    }

    /**
     * Sends a fresh request and waits up to four seconds. Returns null if getNewParameterBytes
     * gives up through timeout, lost connection or interrupt.
     */
    public String getNewParameterValue(Parameter parameter){
        Parameter newParameter = getNewParameterBytes(parameter.getDriveName(), parameter.getDriveIndex(), parameter.getIdNumber());
        if (newParameter == null){
            System.out.println("Drive Parameter Was Null.");
            return null;
        }else{
            return newParameter.getCurrentValue();
        }
    }

    /**
     * Sends no request; it decodes whatever four frames are currently stored for the drive index.
     * Only the drive name and index of the argument are used, so the result describes whichever
     * parameter those frames hold.
     */
    public String getUpdatedParameterValue(Parameter parameter){
        Parameter updatedParameter = getUpdateParameterBytes(parameter.getDriveName(), parameter.getDriveIndex());
        if(updatedParameter != null) {
            return updatedParameter.getCurrentValue();
        }else{
            return null;
        }
    }

    /**
     * The pause gives the drive time to apply a write sent through setParameter before the value
     * is read back. If the pause is interrupted, the exception is printed and the check goes on.
     */
    public boolean verifyDriveParameterWrite(Parameter parameter, String expectedValue) {
        try {
            Thread.sleep(100); // short pause before reading the value back
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println("Error at DriveBus.verifyDriveParameterWrite()");
        }

        String driveName = parameter.getDriveName();
        int driveIndex = parameter.getDriveIndex();
        int idNumber = parameter.getIdNumber();

        // fresh request instead of trusting cached value
        Parameter returnedParameter = getNewParameterBytes(driveName, driveIndex, idNumber);

        if (returnedParameter == null) {
            System.out.println("Parameter write verification failed. Readback was null. Drive: "
                    + driveIndex + ", Parameter: " + idNumber);
            return false;
        }

        // The readback is the display text built by parseParameterFromMsg: a decimal number, a
        // spaced binary string, or an enum text for Reset To Default.
        String actualValueStr = returnedParameter.getCurrentValue();
        if (actualValueStr == null) {
            System.out.println("Parameter write verification failed. Readback value was null. Drive: "
                    + driveIndex + ", Parameter: " + idNumber);
            return false;
        }

        // Numeric values are compared by numeric value; other values fall back
        // to a binary-string comparison and then to a string match.
        if (NumberUtils.isCreatable(actualValueStr)) {
            // Comparing as floats makes "12.5" and "12.50" equal. A spaced 16-bit binary string
            // contains spaces, so it never passes isCreatable and reaches the binary branch below.
            float actualVal = Float.parseFloat(actualValueStr);
            float expectedVal = Float.parseFloat(expectedValue);
            return actualVal == expectedVal;
        } else {
            try {
                // Binary parameters come back as a binary string like "0000 0000 0000 0111".
                // Strip the spaces and parse as binary, then compare with the decimal
                // expected value (e.g. "7").
                int actualInt = Integer.parseInt(actualValueStr.replace(" ", ""), 2);
                int expectedInt = Integer.parseInt(expectedValue);
                return actualInt == expectedInt;
            } catch (NumberFormatException e) {
                // Not binary either — compare as plain strings, case-insensitive
                return actualValueStr.equalsIgnoreCase(expectedValue);
            }
        }
    }

    /**
     * Returns a new Task each call; a JavaFX Task can run only once. call() checks isCancelled
     * before and after each pause and after each fetch, so a cancel takes effect within one
     * parameter request.
     */
    public Task<Void> getAllDriveParametersTask(){
        return new Task<Void>() {
            @Override
            protected Void call() throws InterruptedException {

                createDriveBus();

                ConfigFileHandling configFileHandling = new ConfigFileHandling();
                // Both flags are read once per scan, so changing the config during a scan has no
                // effect until the next one.
                boolean showNotUsedParameters = configFileHandling.getShowNotUsedParameters();
                boolean showInvalidParameters = configFileHandling.getShowInvalidParameters();
                String driveName;
                int driveIndex;

                Parameter parameter;

                // Ids per drive: the inner loop covers 0 to 255.
                double totalParameters = 256.0;
                // Not reset between drives; the division by drives.size() below turns this running
                // count into progress over the whole bus.
                double parameterCounter = 0.0;
                double progressCalculation;

                System.out.println("\nNumber of Drives on the Bus: " + drives.size());

                for (Drive drive : drives){

                    if(isCancelled()) {
                        return null;
                    }

                    driveName = drive.getDriveName();
                    driveIndex = drive.getDriveIndex();
                    System.out.println("\nDrive Name: " + driveName
                            + "\nDrive Index: " + driveIndex);

                    // A lost connection breaks out of this loop only. The next drive then runs the
                    // check again, and breaks at its first id if the link is still down.
                    for(int idNumber = 0; idNumber <= 255; idNumber++) {

                        if(isCancelled()) return null;

                        Thread.sleep(20); // give drive time to respond

                        if(isCancelled()) return null;

                        if (!verifyCanConnection()) {
                            break;
                        }

                        parameter = getNewParameterBytes(driveName, driveIndex, idNumber);

                        if(parameter == null) {
                            System.out.println("Parameter skipped after timeout. Drive: " + driveIndex + ", Parameter: " + idNumber);
                            // The count still advances so later progress messages include this id,
                            // even though no message is sent for it.
                            parameterCounter++;
                            continue; // skipped parameters don't update the progress message
                        }

                        if(isCancelled()) return null;

                        if (parameter != null) {
                            // The password is stored on the drive before filtering, so it is kept
                            // even when the parameter itself is hidden.
                            if (parameter.getDescription().trim().equalsIgnoreCase("Password")) {
                                drive.setPassword(parameter.getCurrentValue());
                            }

                            // Not Used is tested first: a parameter that is both Not Used and
                            // invalid follows only showNotUsedParameters.
                            boolean isNotUsed = parameter.getDescription().trim().equalsIgnoreCase("Not Used");
                            boolean isInvalid = parameter.getIsValid() != 1;

                            boolean includeParameter = true;
                            if(isNotUsed) {
                                includeParameter = showNotUsedParameters;
                            }
                            else if(isInvalid) {
                                includeParameter = showInvalidParameters;
                            }

                            if(includeParameter) {
                                if (parameter.getAccessLevel().equalsIgnoreCase("Monitor Only")) {
                                    monitorOnlyParameters.add(parameter);
                                }
                                drive.getParameters().add(parameter);
                                masterParameterList.add(parameter);
                            }
                        }

                        parameterCounter++;
                        // Example with two drives: after 128 ids of the first drive, 128 / 256 *
                        // 100 / 2 = 25. After all 512, the result is 100. If the connection
                        // breaks, the count stops early and the message never reaches 100.
                        progressCalculation = (parameterCounter / totalParameters) * 100 / drives.size();
                        // Root-locale "#.#" keeps a decimal point that Double.parseDouble accepts.
                        // 33.333 becomes "33.3", then "33.3%". A value of 25 becomes "25", parses
                        // to 25.0 and is shown as "25.0%".
                        String truncatedProgressCalculation = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(progressCalculation);
                        updateMessage(Double.parseDouble(truncatedProgressCalculation) + "%");

                    }
                }
                return null;
            }
        };
    }


    /**
     * Only sends the write; use verifyDriveParameterWrite to confirm it.
     */
    public void setParameter(int driveIndex, int idNumber, float value) {
        SplashViewController.canConnection.setParameterMessage(driveIndex, idNumber, value);
    }


    /**
     * Polling loop. The first request goes out at once, and a new one every 500 ms while no
     * matching reply has arrived. That makes about eight requests within the 4000 ms limit. The
     * slots are checked every 10 ms. A slot map must already exist in handheldIndexMap for
     * driveIndex. Matching frames are not cleared, so a later call for another id may first see
     * these old frames; the id check below catches that.
     */
    private Parameter getNewParameterBytes(String driveName, int driveIndex, int idNumber) {

        long REQUEST_INTERVAL_MS = 500;
        long TIMEOUT_MS = 4000;

        long nextRequestTime = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;

        while (System.currentTimeMillis() < deadline) {

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            if (System.currentTimeMillis() >= nextRequestTime) {
                if (!verifyCanConnection()) {
                    return null;
                }
                SplashViewController.canConnection
                        .getParameterMessage(driveIndex, idNumber);
                nextRequestTime = System.currentTimeMillis() + REQUEST_INTERVAL_MS;
            }

            // All four frames must be present; the map may hold a partial reply while the frames
            // are still arriving.
            byte[] msg1Bytes = CanConnection.handheldIndexMap.get(driveIndex).get("8");
            byte[] msg2Bytes = CanConnection.handheldIndexMap.get(driveIndex).get("9");
            byte[] msg3Bytes = CanConnection.handheldIndexMap.get(driveIndex).get("a");
            byte[] msg4Bytes = CanConnection.handheldIndexMap.get(driveIndex).get("b");

            if (msg1Bytes != null &&
                    msg2Bytes != null &&
                    msg3Bytes != null &&
                    msg4Bytes != null) {

                Parameter parsed = parseParameterFromMsg(
                        msg1Bytes, msg2Bytes, msg3Bytes, msg4Bytes, driveName, driveIndex);

                // A reply for another id is dropped, and the drive's slot map is emptied so those
                // frames are not decoded again.
                if (parsed.getIdNumber() == idNumber) {
                    return parsed;
                } else {
                    System.out.println("Stale parameter response ignored. Requested: "
                            + idNumber + ", Received: " + parsed.getIdNumber());
                    // clear all stale slots so we don't keep seeing the old message
                    CanConnection.handheldIndexMap.get(driveIndex).clear();
                    // send a new request immediately
                    nextRequestTime = System.currentTimeMillis();
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the scan Task's next sleep or cancel check
                // then sees.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        System.out.println("Parameter retrieval timed out. Drive: "
                + driveIndex + ", Parameter: " + idNumber);

        return null;
    }

    private Parameter getUpdateParameterBytes(String driveName, int driveIndex){

        ObservableMap<String, byte[]> indexIdByteMap = CanConnection.handheldIndexMap.get(driveIndex);
        byte[] msg1Bytes = indexIdByteMap.get("8");
        byte[] msg2Bytes = indexIdByteMap.get("9");
        byte[] msg3Bytes = indexIdByteMap.get("a");
        byte[] msg4Bytes = indexIdByteMap.get("b");

        if(msg1Bytes != null &&
                msg2Bytes != null &&
                msg3Bytes != null &&
                msg4Bytes != null) {
            return parseParameterFromMsg(msg1Bytes, msg2Bytes, msg3Bytes, msg4Bytes, driveName, driveIndex);
        }else{
            return null;
        }
    }

    /**
     * Frame layout as read here. Frame 1: byte 0 is the id, bytes 1-2 the minimum, 3-4 the
     * maximum, 5-6 a 16-bit flag word and 7 a code. Frames 2 and 3 hold the description text.
     * Frame 4: bytes 2-3 are the value. Each array needs at least eight bytes for the indices
     * used.
     */
    public Parameter parseParameterFromMsg(byte[] msg1Bytes, byte[] msg2Bytes,
                                           byte[] msg3Bytes, byte[] msg4Bytes,
                                           String driveName, int driveIndex) {

        //Combine bytes into 16 bit word for parameter information flags
        byte[] parameterFlags = {msg1Bytes[5], msg1Bytes[6]};

        // The word is padded to 16 characters, so character 0 is its most significant bit. The
        // fields below are contiguous bit groups read from the left. Example: bytes 0x12 0x34 give
        // "0001001000110100": access 1, unit 4, scale 1, sign bit 1, data type 2, bit 0 clear.
        StringBuilder parameterFlagsBinary = new StringBuilder(StringUtils.leftPad(Integer.toBinaryString(((parameterFlags[0] & 0xff) << 8) | (parameterFlags[1] & 0xff)), 16, "0"));

        //get highest bit
        int bit15 = Integer.parseInt(parameterFlagsBinary.substring(1,2));
        int bit14 = Integer.parseInt(parameterFlagsBinary.substring(0,1));
        // parseTwoBitNum weights its first argument 1 and its second 2. Passing character 1 then
        // character 0 gives the top two bits as a number from 0 to 3.
        String highestBit = parseTwoBitNum(bit15, bit14);

        //get access level
        int bit13 = Integer.parseInt(parameterFlagsBinary.substring(3,4));
        int bit12 = Integer.parseInt(parameterFlagsBinary.substring(2,3));
        // Characters 2 and 3 form a number from 0 to 3, mapped to an access level text near the
        // end.
        String accessLevel = parseTwoBitNum(bit13, bit12);

        //get unit
        int bit11 = Integer.parseInt(parameterFlagsBinary.substring(8,9));
        int bit10 = Integer.parseInt(parameterFlagsBinary.substring(7,8));
        int bit9 = Integer.parseInt(parameterFlagsBinary.substring(6,7));
        int bit8 = Integer.parseInt(parameterFlagsBinary.substring(5,6));
        int bit7 = Integer.parseInt(parameterFlagsBinary.substring(4,5));
        // Characters 4 to 8 form a five-bit unit code from 0 to 31; character 4 carries weight 16.
        String unit = parseFiveBitNum(bit11, bit10, bit9, bit8, bit7);

        //get scale
        int bit6 = Integer.parseInt(parameterFlagsBinary.substring(10,11));
        int bit5 = Integer.parseInt(parameterFlagsBinary.substring(9,10));
        // Characters 9 and 10 select the scale code from 0 to 3.
        String scale = parseTwoBitNum(bit6, bit5);

        //get sign
        int bit4 = Integer.parseInt(parameterFlagsBinary.substring(11,12));
        // Character 11: 1 means the 16-bit values below are read as signed.
        String isNegative = parseOneBitNum(bit4);

        //get data type
        int bit3 = Integer.parseInt(parameterFlagsBinary.substring(14,15));
        int bit2 = Integer.parseInt(parameterFlagsBinary.substring(13,14));
        int bit1 = Integer.parseInt(parameterFlagsBinary.substring(12,13));
        // Characters 12 to 14 form the data type; 1 means binary display.
        String dataType = parseThreeBitNum(bit3, bit2, bit1);

        //get lowest bit
        int bit0 = Integer.parseInt(parameterFlagsBinary.substring(15));
        String lowestBit = parseOneBitNum(bit0);

        //Extract the parameter id byte
        byte[] idBytes = {msg1Bytes[0]};

        // Masking keeps the id between 0 and 255, which the group letters below depend on.
        int idByteInt = idBytes[0] & 0xff;
        String id = String.valueOf(idByteInt);

        //Combine bytes into single binary values
        byte[] valueMinBytes = {msg1Bytes[1], msg1Bytes[2]};
        int valueMinInt = 0;
        if(Integer.parseInt(isNegative) == 0) {
            valueMinInt = ((valueMinBytes[0] & 0xff) << 8) | (valueMinBytes[1] & 0xff);
        }
        else if(Integer.parseInt(isNegative) == 1) {
            // Without a mask on the high byte, Java sign-extends it. Bytes 0xFF 0x9C give -100
            // here, but 65436 in the unsigned branch.
            valueMinInt = ((valueMinBytes[0]) << 8) | (valueMinBytes[1] & 0xff);
        }
        String valueMin = String.valueOf(valueMinInt);

        //Combine bytes into single binary values
        byte[] valueMaxBytes = {msg1Bytes[3], msg1Bytes[4]};
        int valueMaxInt = 0;
        if(Integer.parseInt(isNegative) == 0) {
            valueMaxInt = ((valueMaxBytes[0] & 0xff) << 8) | (valueMaxBytes[1] & 0xff);
        }
        else if(Integer.parseInt(isNegative) == 1) {
            valueMaxInt = ((valueMaxBytes[0]) << 8) | (valueMaxBytes[1] & 0xff);
        }
        String valueMax = String.valueOf(valueMaxInt);

        //Extract single binary value
        byte[] paramCodeBytes = {msg1Bytes[7]};

        String paramCode = String.valueOf((paramCodeBytes[0] & 0xff));

        //Extract ASCII values from byte[] to string
        String descPart1 = new String(msg2Bytes);
        String descPart2 = new String(msg3Bytes);
        String description = descPart1 + descPart2;

        //Combine bytes into single binary value
        byte[] valueActualBytes = {msg4Bytes[0], msg4Bytes[1]};

        int valueActualInt = ((valueActualBytes[0] & 0xff) << 8) | (valueActualBytes[1] & 0xff);
        String valueActualStr = String.valueOf(valueActualInt);

        //Combine bytes into single binary value
        byte[] valueBytes = {msg4Bytes[2], msg4Bytes[3]};

        int valueInt = 0;
        if(Integer.parseInt(isNegative) == 0) {
            valueInt = ((valueBytes[0] & 0xff) << 8) | (valueBytes[1] & 0xff);
        }
        else if(Integer.parseInt(isNegative) == 1) {
            valueInt = ((valueBytes[0]) << 8) | (valueBytes[1] & 0xff);
        }
        String value = String.valueOf(valueInt);

        //Extract single binary value
        byte[] defaultValueBytes = {msg4Bytes[7]};

        String defaultValueByte = String.valueOf((defaultValueBytes[0] & 0xff));


        int paramGroup;
        String paramGroupStr = "";

        //Identify the parameter group (A, B, C, D, E, F, G, H)
        paramGroup = idByteInt;
        // Each letter covers 32 ids and the number restarts at 0. For example, id 70 falls in
        // 64-95 and becomes "C6", and id 255 becomes "H31".
        if (paramGroup <= 31) {
            paramGroupStr = "A" + id;
        } else if (paramGroup <= 63) {
            paramGroup -= 32;
            paramGroupStr = "B" + paramGroup;
        } else if (paramGroup <= 95) {
            paramGroup -= 64;
            paramGroupStr = "C" + paramGroup;
        } else if (paramGroup <= 127) {
            paramGroup -= 96;
            paramGroupStr = "D" + paramGroup;
        } else if (paramGroup <= 159) {
            paramGroup -= 128;
            paramGroupStr = "E" + paramGroup;
        } else if (paramGroup <= 191) {
            paramGroup -= 160;
            paramGroupStr = "F" + paramGroup;
        } else if (paramGroup <= 223) {
            paramGroup -= 192;
            paramGroupStr = "G" + paramGroup;
        } else {
            paramGroup -= 224;
            paramGroupStr = "H" + paramGroup;
        }

        //Apply scale to value, valueMin and valueMax
        double scaleFactor = 0;
        // Values are formatted with a decimal point whatever the system's locale, as they are parsed
        // back as numbers.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        DecimalFormat df3 = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Scale code 0 leaves the value, minimum and maximum as plain integer text; only codes 1
        // to 3 are reformatted below.
        if(Integer.parseInt(scale) == 0){
            scaleFactor = 1.0;
        }
        else if (Integer.parseInt(scale) == 1){
            scaleFactor = 0.1;
        }
        else if (Integer.parseInt(scale) == 2){
            scaleFactor = 0.01;
        }
        else if(Integer.parseInt(scale) == 3){
            scaleFactor = 0.001;
        }
        // The exact == tests work because scaleFactor holds one of the same literals assigned
        // above. Example: signed -100 with scale code 1 gives "-10.0".
        if(scaleFactor < 1.0){
            double scaledValue = valueInt * scaleFactor;
            double scaledMax = valueMaxInt * scaleFactor;
            double scaledMin = valueMinInt * scaleFactor;

            if (scaleFactor == 0.1){
                value = df.format(scaledValue);
                valueMax = df.format(scaledMax);
                valueMin = df.format(scaledMin);
            }
            else if (scaleFactor == 0.01){
                value = df2.format(scaledValue);
                valueMax = df2.format(scaledMax);
                valueMin = df2.format(scaledMin);
            }
            else if (scaleFactor == 0.001){
                value = df3.format(scaledValue);
                valueMax = df3.format(scaledMax);
                valueMin = df3.format(scaledMin);
            }
        }

        // Parameters with a data type of Binary (0x01) are represented as a binary string.
        // A value with a decimal point has the point removed before the conversion.
        if ((Integer.parseInt(dataType) == 1) && !value.contains(".")){
            value = stringToBinaryString(value);
        }
        else if ((Integer.parseInt(dataType) == 1) && value.contains(".")){
            // A scaled binary value loses its point before conversion, so "-10.0" is converted as
            // -100.
            value = stringDecimalToBinaryString(value);
        }

        if(description.trim().equalsIgnoreCase("Reset To Default")){
            // Uses the raw valueInt, so these texts replace any scaled or binary form. Values
            // outside 0 to 6 keep their numeric text.
            switch (valueInt) {
                case 0 -> value = ResetToDefaultEnum.NO_ACTION.getDefaultString();
                case 1 -> value = ResetToDefaultEnum.STORE_SETUP.getDefaultString();
                case 2 -> value = ResetToDefaultEnum.RESTORE_SETUP.getDefaultString();
                case 3 -> value = ResetToDefaultEnum.FACTORY_SETUP.getDefaultString();
                case 4 -> value = ResetToDefaultEnum.DATA_DOWNLOAD.getDefaultString();
                case 5 -> value = ResetToDefaultEnum.PARAM_DOWNLOAD.getDefaultString();
                case 6 -> value = ResetToDefaultEnum.PARAM_UPLOAD.getDefaultString();
            }
        }

        // A five-bit code can be 31, which has no case; unit then stays as the text "31".
        switch (Integer.parseInt(unit)){
            case 0 -> unit = UnitEnum.NO_UNIT.getUnitString();
            case 1 -> unit = UnitEnum.HERTZ.getUnitString();
            case 2 -> unit = UnitEnum.REV_PER_MIN.getUnitString();
            case 3 -> unit = UnitEnum.PERCENT.getUnitString();
            case 4 -> unit = UnitEnum.VOLT_AC.getUnitString();
            case 5 -> unit = UnitEnum.VOLT_DC.getUnitString();
            case 6 -> unit = UnitEnum.AMP.getUnitString();
            case 7 -> unit = UnitEnum.SECOND.getUnitString();
            case 8 -> unit = UnitEnum.PPR.getUnitString();
            case 9 -> unit = UnitEnum.KILOWATT.getUnitString();
            case 10 -> unit = UnitEnum.OHM.getUnitString();
            case 11 -> unit = UnitEnum.MILLISECOND.getUnitString();
            case 12 -> unit = UnitEnum.KILOHERTZ.getUnitString();
            case 13 -> unit = UnitEnum.POUND_SQUARE_INCH.getUnitString();
            case 14 -> unit = UnitEnum.MILE_PER_MIN.getUnitString();
            case 15 -> unit = UnitEnum.FEET_PER_MIN.getUnitString();
            case 16 -> unit = UnitEnum.HENRY.getUnitString();
            case 17 -> unit = UnitEnum.VOLT.getUnitString();
            case 18 -> unit = UnitEnum.MS.getUnitString();
            case 19 -> unit = UnitEnum.MINUTE.getUnitString();
            case 20 -> unit = UnitEnum.DEGREE.getUnitString();
            case 21 -> unit = UnitEnum.WATT.getUnitString();
            case 22 -> unit = UnitEnum.MILLIHENRY.getUnitString();
            case 23 -> unit = UnitEnum.KILOGRAM.getUnitString();
            case 24 -> unit = UnitEnum.POUND.getUnitString();
            case 25 -> unit = UnitEnum.TON.getUnitString();
            case 26 -> unit = UnitEnum.CELSIUS.getUnitString();
            case 27 -> unit = UnitEnum.KILOWATT_HOUR.getUnitString();
            case 28 -> unit = UnitEnum.PERCENT_S.getUnitString();
            case 29 -> unit = UnitEnum.AMP_HOUR.getUnitString();
            case 30 -> unit = UnitEnum.METER_HOUR.getUnitString();
        };

        // Two bits give only 0 to 3, all listed, so accessLevel always becomes an enum text.
        switch (Integer.parseInt(accessLevel)){
            case 0 -> accessLevel = AccessLevelEnum.MONITOR_ONLY.getAccessLevelString();
            case 1 -> accessLevel = AccessLevelEnum.PLANT_USER.getAccessLevelString();
            case 2 -> accessLevel = AccessLevelEnum.ENGINEER.getAccessLevelString();
            case 3 -> accessLevel = AccessLevelEnum.FACTORY.getAccessLevelString();
        };

        // The scale factor is passed as a float, and the last argument is bit 0 of the flag word
        // as 0 or 1.
        return new Parameter(driveName, driveIndex, idByteInt, paramGroupStr,
                description, value, valueMax, valueMin, unit, accessLevel, dataType,
                paramCode, (float) scaleFactor,  Integer.parseInt(lowestBit));

    }


    /**
     * Returns "1" when the bit is 1 and "0" for anything else.
     */
    private String parseOneBitNum(int bit0){

        double base2bit0 = 0.0;

        if(bit0 == 1){
            base2bit0 = Math.pow(2,0);
        };

        return String.valueOf((int)(base2bit0));
    }

    /**
     * The first argument has weight 1 and the second weight 2; any value other than 1 counts as 0.
     * parseTwoBitNum(1, 1) gives "3". The result is text, which callers turn back into a number
     * with Integer.parseInt.
     */
    private String parseTwoBitNum(int bit0, int bit1){
        double base2bit0 = 0.0;
        double base2bit1 = 0.0;

        if(bit0 == 1){
            base2bit0 = Math.pow(2,0);
        };
        if(bit1 == 1){
            base2bit1 = Math.pow(2,1);
        };

        double sum = base2bit0 + base2bit1;
        return String.valueOf((int)(sum));
    }

    /**
     * Weights are 1, 2 and 4 in argument order; parseThreeBitNum(0, 1, 0) gives "2".
     */
    private String parseThreeBitNum(int bit0, int bit1, int bit2){
        double base2bit0 = 0.0;
        double base2bit1 = 0.0;
        double base2bit2 = 0.0;

        if(bit0 == 1){
            base2bit0 = Math.pow(2,0);
        };
        if(bit1 == 1){
            base2bit1 = Math.pow(2,1);
        };
        if(bit2 == 1){
            base2bit2 = Math.pow(2,2);
        };

        double sum = base2bit0 + base2bit1 + base2bit2;
        return String.valueOf((int)(sum));
    }

    /**
     * Weights are 1, 2, 4, 8 and 16 in argument order, so the last argument is the most
     * significant bit.
     */
    private String parseFiveBitNum(int bit0, int bit1, int bit2, int bit3, int bit4){
        double base2bit0 = 0.0;
        double base2bit1 = 0.0;
        double base2bit2 = 0.0;
        double base2bit3 = 0.0;
        double base2bit4 = 0.0;

        if(bit0 == 1){
            base2bit0 = Math.pow(2,0);
        };
        if(bit1 == 1){
            base2bit1 = Math.pow(2,1);
        };
        if(bit2 == 1){
            base2bit2 = Math.pow(2,2);
        };
        if(bit3 == 1){
            base2bit3 = Math.pow(2,3);
        };
        if(bit4 == 1){
            base2bit4 = Math.pow(2,4);
        };

        double sum = base2bit0 + base2bit1 + base2bit2 + base2bit3 + base2bit4;
        return String.valueOf((int)(sum));
    }


    /**
     * Converts an integer value to a 16 bit binary string, grouped in blocks of four bits
     * separated by spaces. Used for parameters with a data type of Binary (0x01).
     * @return <strong>String</strong>
     * @param input is the String to the value of the parameter
     * */
    public String stringToBinaryString(String input) {
        boolean isNegative = false;

        // Throws NumberFormatException for text that is not an integer, for example a value that
        // still has a decimal point; such values go through stringDecimalToBinaryString instead.
        int inputValue = Integer.parseInt(input);

        // For a negative value, ~ gives -value-1, which is non-negative. After padding, flipping
        // every bit yields the 16-bit two's complement. Example: -3 becomes 2, "0000000000000010",
        // then "1111111111111101".
        if (inputValue < 0) {
            isNegative = true;
            inputValue = ~inputValue;
        }

        int bit = 16;
        String binaryString = StringUtils.leftPad(Integer.toBinaryString(inputValue), bit, "0");

        if (isNegative) {
            binaryString = binaryString.replace('0', '2').replace('1', '0').replace('2', '1');
        }

        int partNum = 4;
        List<String> parts = new ArrayList<>();
        // Splits the 16 characters into four groups: "7" becomes "0000 0000 0000 0111". This
        // spaced form is what verifyDriveParameterWrite parses back.
        for (int i = 0; i < binaryString.length(); i += partNum) {
            int endIndex = Math.min(i + partNum, binaryString.length());
            parts.add(binaryString.substring(i, endIndex));
        }

        return String.join(" ", parts);
    }

    /**
     * Removes the decimal point from a value and converts it to a 16 bit binary string,
     * grouped in blocks of four bits separated by spaces. Used for parameters with a data
     * type of Binary (0x01).
     * @return <strong>String</strong>
     * @param input is the String to the value of the parameter
     * */
    public String stringDecimalToBinaryString(String input) {
        boolean isNegative = false;

        // Dropping the point turns the scaled text back into the raw integer. "-10.0" becomes
        // -100, which ends as "1111 1111 1001 1100", and "0.5" becomes 5.
        int inputValue = Integer.parseInt(input.replace(".", ""));

        if (inputValue < 0) {
            isNegative = true;
            inputValue = ~inputValue;
        }

        int bit = 16;
        String binaryString = StringUtils.leftPad(Integer.toBinaryString(inputValue), bit, "0");

        // Same bit flip as in stringToBinaryString, giving the 16-bit two's complement of the
        // negative value.
        if (isNegative) {
            binaryString = binaryString.replace('0', '2').replace('1', '0').replace('2', '1');
        }

        // Groups of four bits separated by spaces, matching the format of stringToBinaryString.
        int partNum = 4;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < binaryString.length(); i += partNum) {
            int endIndex = Math.min(i + partNum, binaryString.length());
            parts.add(binaryString.substring(i, endIndex));
        }

        return String.join(" ", parts);
    }

}
