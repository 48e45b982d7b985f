package com.peldenex.connection.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import javafx.concurrent.Task;

/**
 * Serial Connection Controller for the microprocessor
 *
 * Uses jSerialComm as the primary system to communicate over serial
 *
 *
 */

public class SerialConnection{

    /**
     * May be null when the no-argument constructor finds no ports; every method that uses port
     * then throws NullPointerException.
     */
    private SerialPort port;

    /**
     * Open a serial connection given a new comm object created by jSerialCommunications
     */
    public SerialConnection(SerialPort serialPort) {
        this.port = serialPort;
    }

    /**
     * Open a serial connection given a port name
     */
    public SerialConnection(String comPort) {
        //Creates instance of device with one open port
        this.port = SerialPort.getCommPort(comPort);
    }

    /**
     * Open a serial connection on the first available port
     */
    public SerialConnection() {
        //Creates instance of device with one open port
        this.port = getFirstOpenPort();
    }

    /**
     * Grab the first available open port
     * If no open port will return null
     */
    public SerialPort getFirstOpenPort() {
        SerialPort[] availablePorts = SerialPort.getCommPorts();
        // Always picks the first port the OS lists, not one known to belong to the microprocessor.
        if(availablePorts.length == 0){
            return null;
        }
        else {
            System.out.println("Grabbed Port " + availablePorts[0].getSystemPortName());
            return availablePorts[0];
        }
    }

    /**
     * Sets the baudrate of the connection
     */
    public void setBaudrate(int baudrate){
        this.port.setBaudRate(baudrate);
    }

    /**
     * Currently does nothing
     */
    public void setDataListener(){
    }

    /**
     * Sends an Enter Record over the usb serial com port
     */
    public void sendEnter(){
        this.port.writeBytes("\r".getBytes(), "\r".getBytes().length);
    }

    /**
     * Attempts to open the port given in the object with a confirmation
     * @return: True if opened, False if not
     */
    public boolean openPort(){
        return this.port.openPort();
    }
    
    /**
     * Returns the port object that this class holds
     */
    public SerialPort getPort() {
        return this.port;
    }
    
    /**
     * Sets the port in the object to one given by a name
     */
    public void setPort(String portName) {
        this.port = SerialPort.getCommPort(portName);
    }

    /**
     * Sends an AT Command as a byte array
     * @param command: Byte array of AT command
     * @return: the number of bytes written
     */
    private int sendATCommand(byte[] command) {
        return this.port.writeBytes(command, command.length);
    }
    
    /**
     * Sends an ATEND Command
     */
    public void cancelDebugData() {
        sendATCommand(ATCommands.endDebugData());
    }

    /**
     * Sets the parameter values of the microprocessor
     *
     * @param id: ID of the parameter
     * @param val: Value of the parameter
     */
    public void setParameterValue(int id, float val) {
        sendATCommand(ATCommands.setParameterValue(id, val));
    }

    /**
     * Get the parameter value of the microprocessor
     * Clears the input and retries, up to three attempts in all, if the reply could not be parsed
     *
     * @param id: ID of the parameter
     * @return: the parameter value read from the microprocessor
     */
    public String getParameterValue(int id) throws IOException {
        return getParameterValue(id, 3);
    }

    private String getParameterValue(int id, int attempts) throws IOException {
        //Sets the microprocessor
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 20, 0);
        
        //Grab up to 16 bytes of data from the port
        byte[] readBuffer = new byte[16];
        
        //Sends command and reads data from microprocessor
        sendATCommand(ATCommands.getParameterValue(id));
        // The reply is expected to fit in 16 bytes and end with "OK". A longer reply is cut off at
        // the buffer size.
        port.readBytes(readBuffer, readBuffer.length);
        
        //Grabs only the parameter value of the microprocessor
        StringBuilder readStr = new StringBuilder( new String(readBuffer) );
        String finish = "";
        try {
            // The value is everything before the last "O". With no "O" present, lastIndexOf
            // returns -1 and substring throws.
            finish = readStr.substring(0, readStr.lastIndexOf("O"));
        } catch (StringIndexOutOfBoundsException e) {
            // On an unparseable reply, pending input is drained and the whole request is re-sent,
            // until the attempts are used up.
            if (attempts <= 1) {
                throw new IOException("No valid reply to the query of parameter " + id, e);
            }
            clearData();
            finish = getParameterValue(id, attempts - 1);
        }
        return finish;
    }
    
    /**
     * Reads all currently available data and prints it out
     */
    public void clearData() throws IOException {
        //Sets the microprocessor
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        InputStream readStream = this.port.getInputStream();
        //Finds the number of bytes available
        int avail = readStream.available();
        
        //Iterates through for loop and prints out byte data
        for(int i=0; i < avail; i++) {
            System.out.print((char)readStream.read());
        }
        // Closes the port's input stream after draining it.
        readStream.close();
    }
    
    /**
     * Reads all currently available data and returns the part from the first "O" to the last "K"
     */
    public String clearDataAndValidate() {
        // Starts as null, so concatenation prefixes the text "null". The substring from the first
        // "O" to the last "K" removes that prefix only when an "O" exists in the data.
        String finish = null;
        //Sets the microprocessor
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        InputStream readStream = this.port.getInputStream();
        try {
            //Finds the number of bytes available
            int avail = readStream.available();

            //Iterates through for loop and collects byte data
            for(int i=0; i < avail; i++) {
                finish += ((char) readStream.read());
            }
            // With no "O" in the data, indexOf returns -1 and substring throws. The exception is
            // printed, and the unparsed string with its "null" prefix is returned.
            finish = finish.substring(finish.indexOf("O"),finish.lastIndexOf("K")+1);
            readStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return finish;
    }

    /**
     * Get the password of the microprocessor
     *
     * @return: the String containing the incoming password
     */
    public String getPassword() {
        //Sets the microprocessor
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 20, 0);

        //Grab up to 16 bytes of data from the port
        byte[] readBuffer = new byte[16];

        //Sends command and reads data from microprocessor
        sendATCommand(ATCommands.getPassword());
        port.readBytes(readBuffer, readBuffer.length);

        //Grabs only the password value of the microprocessor
        StringBuilder readStr = new StringBuilder( new String(readBuffer) );
        // Like getParameterValue but with no retry: a reply without "O" throws
        // StringIndexOutOfBoundsException to the caller.
        readStr = new StringBuilder(readStr.substring(0, readStr.lastIndexOf("O")));

        return readStr.toString();
    }

    /**
     * Set the password of the microprocessor
     */
    public void setPassword(int password) {
        //Sends command to microprocessor
        sendATCommand(ATCommands.setPassword(password));
    }
    
    /**
     * Background JavaFX Task
     * Used for reading the microprocessor debug logs
     */
    public Task<String> exportDebugLogTask() {
        return new Task<String>() {
            @Override protected String call() throws Exception {
                //Port Settings
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1500, 0);
                //Sends command and reads data from microprocessor
                sendATCommand(ATCommands.outputDebugData());
                
                // Gives the device time to start streaming before reading begins.
                Thread.sleep(250);
                InputStream readStream = port.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(readStream));
                String text;
                StringBuilder readStr = new StringBuilder();
                int iterations = 0;
                int totalSamples = 0;
                
                try {
                    // Reading stops on the exact "End of data log." line. A stream ending first
                    // makes text null and the startsWith calls throw NullPointerException, which
                    // is not caught here.
                    while (!Objects.equals((text = br.readLine()), "End of data log.")) {
                        // An "ERROR" or serial-menu line in the first two lines triggers a resend
                        // and restarts counting. The next line is then consumed straight away.
                        if (iterations < 2 && text.startsWith("ERROR")) {
                            updateMessage("Error Received: Resending AT Command...");
                            sendATCommand(ATCommands.outputDebugData());
                            Thread.sleep(250);
                            iterations = 0;
                            text = br.readLine();
                        } else if(iterations < 2 && text.startsWith("SAMINCO")) {
                            updateMessage("Serial Menu Received: Resending AT Command...");
                            sendATCommand(ATCommands.outputDebugData());
                            Thread.sleep(250);
                            iterations = 0;
                            text = br.readLine();
                        }

                        //Only append if the message data isn't repeated
                        if(iterations >= 1) {
                            readStr.append("\n").append(text);
                        }

                        // The third line carries the sample total after its last comma, e.g.
                        // "x,y,240" gives 240. A non-numeric tail throws NumberFormatException.
                        if(iterations==2) {
                            //Find number total of samples coming in
                            StringBuilder str = new StringBuilder();
                            str.append(text);
                            str = new StringBuilder(str.substring(str.lastIndexOf(",") + 1));
                            totalSamples = Integer.parseInt(str.toString());
                        }
                        if (iterations > 2) {
                            // The displayed count subtracts 17, taken as header lines. Progress,
                            // however, uses the raw line count.
                            updateMessage("Total samples received: " + (iterations - 17) + " of " + totalSamples);
                            updateProgress(iterations, totalSamples);
                        }
                        iterations++;
                    }
                } catch(IOException e) {
                        System.out.println("Error or End of Data: " + e);
                }
                
                //Close buffered reader and reading stream
                br.close();
                readStream.close();
                return readStr.toString();
            }
        };
    
    }


    /**
     * Background JavaFX Task
     * Used for reading the microprocessor parameter list
     */
    public Task<String> loadParametersTask() {
        return new Task<String>() {
            @Override protected String call() throws Exception {
                //Port Settings: a read waits up to 1.5 s for data
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1500, 20);
                //Sends command and reads data from microprocessor
                sendATCommand(ATCommands.outputParameterList());

                Thread.sleep(20);
                InputStream readStream = port.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(readStream));
                String text = "";
                StringBuilder readStr = new StringBuilder();
                int iterations = 0;

                //Read lines until the device has been silent for the read timeout
                try {
                    while ((text = br.readLine()) != null) {
                        readStr.append("\n").append(text);

                        System.out.println("Iterations: " + iterations);
                        iterations++;
                    }
                } catch (IOException e) {
                    System.out.println("Error or End of Data: " + e);
                }

                //Close buffered reader and reading stream
                br.close();
                readStream.close();
                return readStr.toString();
            }
        };

    }
 }
