/*
 * Reads every .dbc file in the repository folder during construction and builds one map from
 * uppercase hex CAN ID to SamCan2Message. Each file is read line by line: BO_ lines create
 * messages, SG_ lines add Signals to the current message, and VAL_ lines attach value-to-text maps
 * to a named signal of a message already in the map. The map is shared across files, so a message
 * ID seen again in a later file replaces the earlier message and its signals.
 */
package com.peldenex.filehandling;

import com.peldenex.data.samcan2.SamCan2Message;
import com.peldenex.data.samcan2.Signal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbcParser {

    private List<File> dbcFiles;
    /**
     * Keys are hex text with no prefix, as built by parseDbcMessageId (for example "7B").
     * getDriveTypeHashMap returns this map itself.
     */
    private final HashMap<String, SamCan2Message> driveTypeHashMap = new HashMap<>();

    /**
     * Bit 31 of a BO_ ID marks an extended frame, and the mask keeps the low 29 bits that form the
     * extended identifier.
     */
    private static final long DBC_EXTENDED_FLAG = 0x80000000L;
    private static final long EXTENDED_CAN_ID_MASK = 0x1FFFFFFFL;

    /**
     * All parsing happens here, so creating a DbcParser also runs DbcConfigFileHandling's
     * constructor and its folder changes. Read errors are printed and leave the map partly or
     * fully empty. Other parse failures, such as a malformed number, propagate out of the
     * constructor.
     */
    public DbcParser(){
        /* Creating DbcConfigFileHandling Object */
        DbcConfigFileHandling dbcConfigFileHandling = new DbcConfigFileHandling();
        /* Grabbing list of files from directory */
        try {
            dbcFiles = dbcConfigFileHandling.getDbcFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        /* Running parser on each dbc file*/
        try {
            parseAllDbcFiles();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, SamCan2Message> getDriveTypeHashMap() {
        return driveTypeHashMap;
    }

    /**
     * "123" has bit 31 clear and gives "7B". "2147483748" is 0x80000064: the flag is set, the mask
     * leaves 0x64, and the result is "64" with extended true. Non-numeric text throws
     * NumberFormatException.
     */
    private static ParsedDbcId parseDbcMessageId(String rawCanId) {
        long parsedCanId = Long.parseLong(rawCanId);
        boolean isExtendedFrame = (parsedCanId & DBC_EXTENDED_FLAG) != 0;
        long canId = isExtendedFrame ? parsedCanId & EXTENDED_CAN_ID_MASK : parsedCanId;
        String hexCanId = Long.toHexString(canId).toUpperCase();

        return new ParsedDbcId(hexCanId, isExtendedFrame);
    }

    /**
     * Lets parseDbcMessageId return the map key and the extended-frame flag together.
     */
    private static class ParsedDbcId {
        private final String hexId;
        private final boolean extended;

        private ParsedDbcId(String hexId, boolean extended) {
            this.hexId = hexId;
            this.extended = extended;
        }
    }

    /**
     * Tags are checked in a fixed order. Lines containing "CM_ " or the independent-signal marker
     * are ignored first, so a comment that mentions a signal is never parsed as one. Only BO_ has
     * to start the line; the other tags match anywhere, and their trailing space keeps tags such
     * as VAL_TABLE_ from matching VAL_.
     */
    private void parseAllDbcFiles() throws FileNotFoundException {
        String lineToParse;
        String commentIdentifier = "CM_ ";
        String messageRegex = "BO_ ";
        String signalRegex = "SG_ ";
        String skipIdentifier = "VECTOR__INDEPENDENT_SIG_MSG";
        String enumerationIdentifierRegex = "VAL_ ";

        String testingMessageID = "";

        for (File dbcFile : dbcFiles) {
            try (BufferedReader br = new BufferedReader(new FileReader(dbcFile))) {

                // Reset for every file, so a message ID from a previous file is never used here.
                // It stays null until a BO_ or VAL_ line sets it.
                String currentHexId = null;

                while ((lineToParse = br.readLine()) != null) {
                    /* Checking if line should be skipped*/
                    if (lineToParse.contains(commentIdentifier) || lineToParse.contains(skipIdentifier)) {
                        /* Skipping over this iteration of loop*/
                    }
                    else if (lineToParse.startsWith(messageRegex)) {
                        /*  This following section grabs a message and all I need within that message */
                        String[] messageArray = lineToParse.split("\\s+");
                        /*
                        // Whole BO_ line parsed by space
                        [0] = "BO_"
                        [1] = "CAN ID #"        e.g. "123456789" /OR/ "2685011456"
                        [2] = "NAME:"           e.g. "JusticeIsComing:"
                        [3] = "DLC"
                        [4] = "XXX"             e.g. "Vector__XXX"
                         */
                        ParsedDbcId parsedDbcId = parseDbcMessageId(messageArray[1]);
                        currentHexId = parsedDbcId.hexId;

                        /* Removing trailing ':' from message name */
                        StringBuilder messageName = new StringBuilder(messageArray[2]);
                        // Drops the trailing colon, so "Motor:" gives "Motor".
                        String namingMessageName = messageName.substring(0, messageName.length()-1);
                        String transmitterNode;

                        // The placeholder transmitter name is replaced by the message name.
                        if(messageArray[4].equalsIgnoreCase("Vector__XXX")){
                            transmitterNode = namingMessageName;
                        } else {
                            transmitterNode = messageArray[4];
                        }
                        SamCan2Message samCan2Message = new SamCan2Message(currentHexId, namingMessageName, transmitterNode);
                        samCan2Message.setIsExtendedFrame(parsedDbcId.extended);
                        /* Storing Message in HashMap*/
                        driveTypeHashMap.put(currentHexId, samCan2Message);
                    }
                    else if (lineToParse.contains(signalRegex)) {
                        /* Parsing out each signal into a signal object as well as system parameter object */
                        String[] signalArray = lineToParse.split("\\s+");

                        // These indexes assume the SG_ line is indented. Splitting on whitespace
                        // then gives an empty first element, then SG_, then the signal name, then
                        // ':' or a multiplexer token.
                        String signalName = signalArray[2];

                        /* Multiplex Checking */
                        String multiplexEntry;
                        // A multiplexer token loses its first character: "m3" gives "3", and "M"
                        // gives an empty string, the same value as a signal with no multiplexer.
                        if(!signalArray[3].trim().equalsIgnoreCase(":")){
                            StringBuilder multiplexBuilder = new StringBuilder(signalArray[3]);
                            multiplexEntry = multiplexBuilder.substring(1, multiplexBuilder.length());
                        } else {
                            multiplexEntry = "";
                        }

                        int bitSize; int startBit; boolean isMotorola; boolean isSigned;
                        double factor = 0d; double offset = 0d;
                        String minValue; String maxValue;
                        String unitValue;

                        /* Pattern to match and extract bit pattern from the string */
                        String patternStr = "([0-9]*\\|[0-9]*@[0-1][+-])";
                        // Matches start|size@order sign, for example "8|16@1-". When nothing
                        // matches, the signal is skipped without error.
                        Pattern pattern = Pattern.compile(patternStr);
                        Matcher matcher = pattern.matcher(lineToParse);

                        if (matcher.find()){
                            /* @ Position Checking */
                            startBit = Integer.parseInt(matcher.group(1).substring(0, matcher.group(1).indexOf("|")));
                            bitSize = Integer.parseInt(matcher.group(1)
                                    .substring(matcher.group(1).indexOf("|") + 1, matcher.group(1).indexOf("@")));

                            /* Parsing @0 vs @1 */
                            char alignString = matcher.group(1).charAt(matcher.group(1).indexOf("@") + 1);
                            if (alignString == '0'){
                                isMotorola = true; /* Motorola */
                            } else {
                                isMotorola = false; /* Intel */
                            }

                            /* Parsing @1+ vs @1- */
                            char sign = matcher.group(1).charAt(matcher.group(1).indexOf("@") + 2);
                            if (sign == '-'){
                                isSigned = true; /* Signed */
                            } else {
                                isSigned = false; /* Unsigned */
                            }

                            /* Factor and Offset Pattern matching */
                            String patternFormula = "(\\(.*,.*\\))";
                            // Greedy, from the first '(' to the last ')' on the line. "(0.1,-40)"
                            // gives factor 0.1 and offset -40. Without a match both stay 0.
                            Pattern patternFO = Pattern.compile(patternFormula);
                            Matcher matcherFO = patternFO.matcher(lineToParse);

                            if (matcherFO.find()){
                                factor = Double.parseDouble(matcherFO.group(1)
                                        .substring(matcherFO.group(1).indexOf("(") + 1, matcherFO.group(1).indexOf(",")));
                                offset = Double.parseDouble(matcherFO.group(1)
                                        .substring(matcherFO.group(1).indexOf(",") + 1, matcherFO.group(1).indexOf(")")));
                            }

                            /* Min/Max Pattern matching */
                            String patternFormulaMinMax = "(\\[.*\\|.*])";
                            // Min and max are kept as text, so "[-40|210]" gives "-40" and "210".
                            // Without brackets both stay null.
                            Pattern patternMinMax = Pattern.compile(patternFormulaMinMax);
                            Matcher matcherMinMax = patternMinMax.matcher(lineToParse);
                            minValue = null;
                            maxValue = null;

                            if (matcherMinMax.find()){
                                minValue = matcherMinMax.group(1)
                                        .substring(matcherMinMax.group(1).indexOf("[") + 1, matcherMinMax.group(1).indexOf("|"));
                                maxValue = matcherMinMax.group(1)
                                        .substring(matcherMinMax.group(1).indexOf("|") + 1, matcherMinMax.group(1).length() - 1);
                            }

                            /* Unit Pattern matching */
                            String patternFormulaU = "(\".*\")";
                            // Takes everything from the first to the last double quote with the
                            // quotes removed, so an empty unit "" gives an empty string.
                            Pattern patternU = Pattern.compile(patternFormulaU);
                            Matcher matcherU = patternU.matcher(lineToParse);

                            unitValue = null;
                            if (matcherU.find()){
                                /* This is because I need hardcoded degrees celsius sign*/
                                String unitString = matcherU.group(1)
                                        .replace("\"", "");
                                // getBytes and new String both use the platform default charset.
                                // One fixed four-byte sequence maps to "°C"; any other unit is
                                // rebuilt from its bytes.
                                byte[] unitBytes = unitString.getBytes();
                                if (Arrays.equals(unitBytes, new byte[]{(byte) 0xEF, (byte) 0xBF, (byte) 0xBD, 0x43})){
                                    unitValue = "\u00b0C";
                                } else {
                                    unitValue = new String(unitBytes);
                                }
                            }

                            /* Signal Creation */
                            Signal signal = new Signal(signalName, startBit, bitSize, isMotorola, isSigned, factor, offset, minValue, maxValue, multiplexEntry, unitValue);

                            /* Putting signal into HashMap */
                            if (currentHexId != null) {
                                // Stored by name, so a second signal with the same name in one
                                // message replaces the first.
                                driveTypeHashMap.get(currentHexId).getSignalsHashMap().put(signalName, signal);
                            }
                        }

                    } else if (lineToParse.contains(enumerationIdentifierRegex)) {
                        /* Parsing Out ENUMS */
                        String enumMessageID = null;
                        String enumName = null;

                        // For VAL_ 2147483748 Mode 0 "Off" 1 "On" ; the ID is the first run of
                        // digits after the tag is removed, "2147483748", and the name is the first
                        // token that starts with a letter, "Mode".
                        String enumMessageIdRegex = "([0-9]+)";
                        Pattern patternID = Pattern.compile(enumMessageIdRegex);
                        Matcher matcherID = patternID.matcher(lineToParse.replace(enumerationIdentifierRegex,""));
                        if (matcherID.find()){
                            enumMessageID = matcherID.group(0);
                        }

                        String enumNameRegex = "([A-Za-z][^ ]*)";
                        Pattern patternName = Pattern.compile(enumNameRegex);
                        Matcher matcherName = patternName.matcher(lineToParse.replace(enumerationIdentifierRegex,""));
                        if (matcherName.find()){
                            enumName = matcherName.group(0);
                        }

                        // Each match is a number, whitespace and a quoted text, such as 0 "Off".
                        // The value is the text before the first space and the description is the
                        // rest without quotes, giving 0 → "Off". A repeated value keeps its last
                        // description.
                        String enumDescriptionRegex = "([0-9]*\\s*?\".*?\")";
                        Pattern patternDescription = Pattern.compile(enumDescriptionRegex);
                        Matcher matcherDescription = patternDescription.matcher(lineToParse);

                        HashMap<Integer, String> valueDescriptionHashMap = new HashMap<>();
                        while(matcherDescription.find()) {
                            int value = Integer.parseInt(matcherDescription.group(1)
                                    .substring(0, matcherDescription.group(1).indexOf(" ")));
                            String description = (matcherDescription.group(1)
                                    .substring(matcherDescription.group(1).indexOf(" ") + 1))
                                    .replace("\"","");
                            if(!valueDescriptionHashMap.containsKey(value)) {
                                valueDescriptionHashMap.put(value, description);
                            } else {
                                valueDescriptionHashMap.replace(value, description);
                            }
                        }

                        /* Checking for null values to prevent errors */
                        if (enumMessageID != null){
                            // Uses the same conversion as BO_ lines so it finds the same key.
                            // currentHexId keeps this value for the lines that follow.
                            currentHexId = parseDbcMessageId(enumMessageID).hexId;
                            /* Putting into correct message signal.
                            If the enumMessageId does not match a message then do nothing. */
                            if(driveTypeHashMap.containsKey(currentHexId)){
                                for(Map.Entry<String, Signal> signalEntry: driveTypeHashMap.get(currentHexId).getSignalsHashMap().entrySet()){
                                    /* If the name of the enum matches with the key of the hashmap then
                                    set the value description hashmap */
                                    if(signalEntry.getValue().getSignalName().equalsIgnoreCase(enumName)){
                                        signalEntry.getValue().setValueDescriptionMap(valueDescriptionHashMap);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (IOException e) {
                // A read error is printed and parsing goes on with the next file, keeping whatever
                // was already added from this one.
                e.printStackTrace();
            }
        }
    }
}
