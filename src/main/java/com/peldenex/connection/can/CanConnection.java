package com.peldenex.connection.can;

import com.peldenex.data.samcan2.CanErrorSignal;
import com.peldenex.pcan.device.PCANUsbDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;

import peak.can.basic.IRcvEventProcessor;
import peak.can.basic.PCANBasic;
import peak.can.basic.RcvEventDispatcher;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANBitrateFD;
import peak.can.basic.TPCANBitrateFDValue;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANMsgFD;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANTimestamp;
import peak.can.basic.TPCANType;

public class CanConnection implements IRcvEventProcessor {
    /**
     * Object where can connection is established and will send and receive messages
     */
    public final PCANBasic pcanBasic;
    /**
     * List of connected can devices
     */
    private final ArrayList<PCANUsbDevice> deviceList;
    /**
     * Flag for if connection has been established or not
     */
    private final BooleanProperty connectionEstablished;
    /**
     * PCAN status code
     */
    private TPCANStatus connectionStatus;
    /**
     * String containing the baudrate
     */
    private final StringProperty bitRateProperty;
    /**
     * Flag for if traction protocol is detected or not
     */
    private boolean tractionProtocol;
    /**
     * Flag for if the bus runs at 500 kbit/s
     */
    private boolean is500KBaud;
    /**
     * String identifying protocol
     */
    private final StringProperty commProtocolProperty;
    /**
     * String identifying Can communication status
     */
    private final StringProperty commStatusProperty;
    /**
     * Timer object responsible for sending handheld broadcast
     */
    Timer handheldBroadcastTimer;
    /**
     * Associated timer task object
     */
    TimerTask handheldBroadcastTimerTask;
    /**
     * Hash Map containing handheld messages
     */
    public static HashMap<Integer, ObservableMap<String, byte[]>> handheldIndexMap;
    /**
     * Observable hash map containing the detected drives
     */
    public static ObservableMap<Integer, String> driveBusMap;
    /**
     * Observable hash map containing all detected samcan messages
     */
    public static ObservableMap<String, RawMessage> samCan2MessageHashMap;
    /**
     * Last modified entry of the handheld message map
     */
    private int lastModifiedIndex;
    private String lastModifiedMask;
    /**
     * Rolling total of CAN frame bits observed during the current load window.
     */
    private final AtomicLong busBitsCounter = new AtomicLong(0);
    /**
     * Bus load percentage (0-100), updated on the FX thread for UI binding.
     */
    private final DoubleProperty busLoadPercent = new SimpleDoubleProperty(0.0);
    /**
     * Currently negotiated bitrate used when converting frame bits into percentage.
     */
    private volatile int currentBitrateBps = 500_000;
    /**
     * Executor responsible for emitting periodic bus load samples.
     */
    private ScheduledExecutorService busLoadExecutor;

    public CanConnection(PCANBasic pcanBasic, ArrayList<PCANUsbDevice> deviceList) {
        this.pcanBasic = pcanBasic;
        this.deviceList = deviceList;
        this.connectionStatus = null;
        this.is500KBaud = false;
        this.lastModifiedIndex = 0;
        this.lastModifiedMask = null;

        // These maps are static and are replaced by each new instance, so all readers share the
        // maps of the last constructed connection.
        CanConnection.handheldIndexMap = new HashMap<>();
        CanConnection.driveBusMap = FXCollections.observableHashMap();
        CanConnection.samCan2MessageHashMap = FXCollections.observableHashMap();

        bitRateProperty = new SimpleStringProperty("Bit rate: ");
        commProtocolProperty = new SimpleStringProperty("Protocol: ");
        commStatusProperty = new SimpleStringProperty("CAN activity not detected");

        connectionEstablished = new SimpleBooleanProperty();

        // Initializes the PCAN-PCANBasic library.
        if (!pcanBasic.initializeAPI()) System.out.println("Unable to initialize the PCANbasic API!");

        // Sets an event listener to an instance of the PCANBasic message class.
        RcvEventDispatcher.setListener(this);

        connectionEstablished.setValue(false);

        // The sampler is started before device setup, and later start calls return at once.
        startBusLoadSampler();
        // Initializes attached PCAN CAN devices.
        initializePCANDevices();
    }

    /**
     * Returns current connection property for connection status
     *
     * @return connectionEstablished
     */
    public BooleanProperty getConnectionEstablishedProperty() {
        return connectionEstablished;
    }

    /**
     * Returns current bitrate property
     *
     * @return bit rate property
     */
    public StringProperty getBitRateProperty() {
        return bitRateProperty;
    }

    /**
     * Returns current comm protocol property
     *
     * @return comm protocol property
     */
    public StringProperty getCommProtocolProperty() {
        return commProtocolProperty;
    }

    /**
     * Returns comm status property
     *
     * @return comm status property
     */
    public StringProperty getCommStatusProperty() {
        return commStatusProperty;
    }

    /**
     * Returns current connection status
     *
     * @return connectionEstablished
     */
    public boolean getConnectionEstablished() {
        return connectionEstablished.getValue();
    }

    /**
     * Returns the hardware device list
     *
     * @return list of hardware devices
     */
    public ArrayList<PCANUsbDevice> getDeviceList() {
        return deviceList;
    }

    public ReadOnlyDoubleProperty busLoadPercentProperty() {
        return busLoadPercent;
    }

    public double getBusLoadPercent() {
        return busLoadPercent.get();
    }

    /**
     * Values that are not positive are ignored, so the last good bitrate stays in effect.
     */
    private void setCurrentBitrateBps(int bitrateBps) {
        if (bitrateBps > 0) {
            currentBitrateBps = bitrateBps;
        }
    }

    /**
     * Reads the first frame after an Initialize, polling for up to 500 ms while the queue is
     * empty, since a working bus need not have sent a frame the instant the device comes up.
     */
    private TPCANStatus readFirstFrame(TPCANHandle handle, TPCANMsg msg, TPCANTimestamp timestamp) {
        long deadline = System.currentTimeMillis() + 500;
        TPCANStatus status = pcanBasic.Read(handle, msg, timestamp);
        while (status == TPCANStatus.PCAN_ERROR_QRCVEMPTY && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            status = pcanBasic.Read(handle, msg, timestamp);
        }
        return status;
    }

    /**
     * Initializes connected PCAN devices.
     */
    private void initializePCANDevices() {
        //Loops through all connected devices found by the PCAN Driver API.
        for (PCANUsbDevice pcanUsbDevice : deviceList) {
            //If the device returns as a CAN FD device.
            if (pcanUsbDevice.getIsCanFD()) {
                // FD devices are opened with the PCAN_BR_CLOCK value only. Classic probing, the
                // bitrate update and the parameter flags are skipped for them.
                TPCANBitrateFD bitrateFD = new TPCANBitrateFD(TPCANBitrateFDValue.PCAN_BR_CLOCK.getValue());
                //Initializes the PCAN CAN connection.
                this.connectionStatus = pcanBasic.InitializeFD(pcanUsbDevice.getHandle(), bitrateFD);

                //Sets the device to working if the connections status is OK.
                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    System.out.print("\n");
                    System.out.println("Connection Obtained at " + bitrateFD);
                    pcanUsbDevice.setIsWorking(true);
                }
            } else {
                TPCANMsg msg = new TPCANMsg();
                TPCANTimestamp timestamp = new TPCANTimestamp();

                // Uninitialising first lets the same handle be opened again at a new baud rate.
                pcanBasic.Uninitialize(pcanUsbDevice.getHandle());
                pcanBasic.Initialize(pcanUsbDevice.getHandle(), TPCANBaudrate.PCAN_BAUD_500K, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
                // The first frame decides the baud rate. Only PCAN_ERROR_OK, meaning a frame
                // arrived within the probe time, counts as success; a queue that stays empty
                // counts as a failure.
                this.connectionStatus = readFirstFrame(pcanUsbDevice.getHandle(), msg, timestamp);
                System.out.print("\n");
                System.out.println("Connection Status 500k Baud: " + connectionStatus);

                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    tractionProtocol = true;
                    is500KBaud = true;
                    setCurrentBitrateBps(500_000);
                    pcanUsbDevice.setIsWorking(true);
                    System.out.println("Traction Protocol");
                } else {
                    //Uninitialize device if traction protocol is not detected.
                    pcanBasic.Uninitialize(pcanUsbDevice.getHandle());
                    //Attempt to reinitialize at 250 k bit rates.
                    pcanBasic.Initialize(pcanUsbDevice.getHandle(), TPCANBaudrate.PCAN_BAUD_250K, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
                    //Sets new connection status to read.
                    this.connectionStatus = readFirstFrame(pcanUsbDevice.getHandle(), msg, timestamp);
                    System.out.print("\n");
                    System.out.println("Connection Status 250k Baud: " + connectionStatus);

                    //If status of 250 baud is true then mining protocol has been detected.
                    if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                        tractionProtocol = false;
                        is500KBaud = false;
                        setCurrentBitrateBps(250_000);
                        pcanUsbDevice.setIsWorking(true);
                        System.out.println("Mining Protocol");
                    } else {
                        //Flag as device not working.
                        pcanUsbDevice.setIsWorking(false);
                        System.out.println("Unable to establish Can Connection!");
                    }
                }

                if (pcanUsbDevice.getIsWorking()) {
                    // Error frames, bus-off auto reset, receive events and echo frames are turned
                    // on only for classic devices that came up.
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ERROR_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_BUSOFF_AUTORESET, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_RECEIVE_EVENT, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ECHO_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                }
            }
            //Sets receive event on device.
            TPCANStatus event = pcanBasic.SetRcvEvent(pcanUsbDevice.getHandle());

            //Print the error if there is an issue with the receive event.
            if (event != TPCANStatus.PCAN_ERROR_OK) {
                System.out.println("Event Set Status: " + event);
                getPCANErrorMessage(event);
            }
        }

        // Broadcast and sampling depend only on the first device in the list.
        if (deviceList.get(0).getIsWorking()) {
            startHandheldBroadcast();
            startBusLoadSampler();
        }

    }

    /**
     * Probes classic devices at 250 kbit/s only and treats success as the Mining protocol.
     */
    public void initializePCANDevicesForMining() {
        for (PCANUsbDevice pcanUsbDevice : deviceList) {
            //If the device returns as a CAN FD device.
            if (pcanUsbDevice.getIsCanFD()) {
                TPCANBitrateFD bitrateFD = new TPCANBitrateFD(TPCANBitrateFDValue.PCAN_BR_CLOCK.getValue());
                //Initializes the PCAN CAN connection.
                this.connectionStatus = pcanBasic.InitializeFD(pcanUsbDevice.getHandle(), bitrateFD);

                //Sets the device to working if the connections status is OK.
                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    System.out.print("\n");
                    System.out.println("Connection Obtained at " + bitrateFD);
                    pcanUsbDevice.setIsWorking(true);
                }
            } else {
                TPCANMsg msg = new TPCANMsg();
                TPCANTimestamp timestamp = new TPCANTimestamp();

                pcanBasic.Uninitialize(pcanUsbDevice.getHandle());
                pcanBasic.Initialize(pcanUsbDevice.getHandle(), TPCANBaudrate.PCAN_BAUD_250K, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
                this.connectionStatus = readFirstFrame(pcanUsbDevice.getHandle(), msg, timestamp);
                System.out.print("\n");
                System.out.println("Connection Status 250k Baud: " + connectionStatus);

                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    tractionProtocol = false;
                    is500KBaud = false;
                    setCurrentBitrateBps(250_000);
                    pcanUsbDevice.setIsWorking(true);
                    System.out.println("Mining Protocol");
                } else {
                    //Flag as device not working.
                    pcanUsbDevice.setIsWorking(false);
                    System.out.println("Unable to establish Can Connection!");
                }

                if (pcanUsbDevice.getIsWorking()) {
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ERROR_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_BUSOFF_AUTORESET, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_RECEIVE_EVENT, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ECHO_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                }
            }
            //Sets receive event on device.
            TPCANStatus event = pcanBasic.SetRcvEvent(pcanUsbDevice.getHandle());

            //Print the error if there is an issue with the receive event.
            if (event != TPCANStatus.PCAN_ERROR_OK) {
                System.out.println("Event Set Status: " + event);
                getPCANErrorMessage(event);
            }

        }

        // Broadcast and sampling depend only on the first device in the list.
        if (deviceList.get(0).getIsWorking()) {
            startHandheldBroadcast();
            startBusLoadSampler();
        }

    }

    /**
     * Probes at 500 kbit/s and then at 250 kbit/s, and labels either success as Traction.
     */
    public void initializePCANDevicesForTraction() {
        for (PCANUsbDevice pcanUsbDevice : deviceList) {
            //If the device returns as a CAN FD device.
            if (pcanUsbDevice.getIsCanFD()) {
                TPCANBitrateFD bitrateFD = new TPCANBitrateFD(TPCANBitrateFDValue.PCAN_BR_CLOCK.getValue());
                //Initializes the PCAN CAN connection.
                this.connectionStatus = pcanBasic.InitializeFD(pcanUsbDevice.getHandle(), bitrateFD);

                //Sets the device to working if the connections status is OK.
                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    System.out.print("\n");
                    System.out.println("Connection Obtained at " + bitrateFD);
                    pcanUsbDevice.setIsWorking(true);
                }
            } else {
                TPCANMsg msg = new TPCANMsg();
                TPCANTimestamp timestamp = new TPCANTimestamp();

                pcanBasic.Uninitialize(pcanUsbDevice.getHandle());
                pcanBasic.Initialize(pcanUsbDevice.getHandle(), TPCANBaudrate.PCAN_BAUD_500K, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
                this.connectionStatus = readFirstFrame(pcanUsbDevice.getHandle(), msg, timestamp);
                System.out.print("\n");
                System.out.println("Connection Status 500k Baud: " + connectionStatus);

                if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                    tractionProtocol = true;
                    is500KBaud = true;
                    setCurrentBitrateBps(500_000);
                    pcanUsbDevice.setIsWorking(true);
                    System.out.println("Traction Protocol");
                } else {
                    //Uninitialize device if traction protocol is not detected.
                    pcanBasic.Uninitialize(pcanUsbDevice.getHandle());
                    //Attempt to reinitialize at 250 k bit rates.
                    pcanBasic.Initialize(pcanUsbDevice.getHandle(), TPCANBaudrate.PCAN_BAUD_250K, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
                    //Sets new connection status to read.
                    this.connectionStatus = readFirstFrame(pcanUsbDevice.getHandle(), msg, timestamp);
                    System.out.print("\n");
                    System.out.println("Connection Status 250k Baud: " + connectionStatus);

                    //If status of 250 baud is true then traction protocol has been detected.
                    if (this.connectionStatus == TPCANStatus.PCAN_ERROR_OK) {
                        tractionProtocol = true;
                        is500KBaud = false;
                        setCurrentBitrateBps(250_000);
                        pcanUsbDevice.setIsWorking(true);
                        System.out.println("Traction Protocol");
                    } else {
                        //Flag as device not working.
                        pcanUsbDevice.setIsWorking(false);
                        System.out.println("Unable to establish Can Connection!");
                    }
                }

                // As in the other two init methods, a device that came up at either rate gets
                // these settings.
                if (pcanUsbDevice.getIsWorking()) {
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ERROR_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_BUSOFF_AUTORESET, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_RECEIVE_EVENT, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                    pcanBasic.SetValue(pcanUsbDevice.getHandle(), TPCANParameter.PCAN_ALLOW_ECHO_FRAMES, TPCANParameterValue.PCAN_PARAMETER_ON, 4);
                }
            }
            //Sets receive event on device.
            TPCANStatus event = pcanBasic.SetRcvEvent(pcanUsbDevice.getHandle());

            //Print the error if there is an issue with the receive event.
            if (event != TPCANStatus.PCAN_ERROR_OK) {
                System.out.println("Event Set Status: " + event);
                getPCANErrorMessage(event);
            }

        }

        // Broadcast and sampling depend only on the first device in the list.
        if (deviceList.get(0).getIsWorking()) {
            startHandheldBroadcast();
            startBusLoadSampler();
        }

    }

    /**
     * Runnable process to read new CAN bus data.
     *
     * @param handle pcan handle
     */
    public synchronized void canRead(TPCANHandle handle) {
        boolean isErrorFrame = false;

        TPCANTimestamp canTimestamp = new TPCANTimestamp();

        TPCANStatus readStatus;
        try {
            do {
                TPCANMsg canMsg = new TPCANMsg();
                readStatus = pcanBasic.Read(handle, canMsg, canTimestamp);

                //Store return data to display in logs if CAN bus is experiencing issues.
                if ((readStatus != TPCANStatus.PCAN_ERROR_QRCVEMPTY) && (canMsg.getType() != TPCANMessageType.PCAN_MESSAGE_ERRFRAME.getValue())) {
                    TPCANStatus busError = readStatus;
                    connectionEstablished.setValue(true);
                    recordFrameForBusLoad(canMsg);
                    // Property updates are marshalled to the FX thread because this method runs on
                    // the receive event thread.
                    Platform.runLater(() -> {
                        //If comm status is not populated, set the event upon first comm.
                        if (commStatusProperty.getValue() == null) {
                            commStatusProperty.setValue(busError.name());
                        } else if (!commStatusProperty.getValue().equalsIgnoreCase(busError.name())) {
                            commStatusProperty.setValue(busError.name());
                        }
                    });
                } else if (canMsg.getType() == TPCANMessageType.PCAN_MESSAGE_ERRFRAME.getValue()) {
                    CanErrorSignal canErrorSignal = new CanErrorSignal(canMsg.getData());
                    // Once any error frame is seen in this drain, the rest of the drain skips the
                    // handheld map for every later frame.
                    isErrorFrame = true;

                    // The comm status and connection flag change only when either error counter
                    // equals 128 exactly; other error frame values leave them as they are.
                    if (Integer.parseInt(canErrorSignal.rxErrProperty().getValue()) == 128 || Integer.parseInt(canErrorSignal.txErrProperty().getValue()) == 128) {
                        Platform.runLater(() -> {
                            commStatusProperty.setValue(canErrorSignal.dirProperty().getValue()
                                    + " | Error Location: " + canErrorSignal.seg0ToSeg4Property().getValue()
                                    + " | Rx Error Counter: " + canErrorSignal.rxErrProperty().getValue()
                                    + " | Tx Error Counter: " + canErrorSignal.txErrProperty().getValue());
                            connectionEstablished.setValue(false);
                        });
                    }
                }

                //When the status is OK, a frame was received; store its data.
                if (readStatus == TPCANStatus.PCAN_ERROR_OK) {
                    //Extracts the ID, data, and data hex string from the data sent over CAN bus.
                    int canId = canMsg.getID();
                    byte[] canData = canMsg.getData();
                    String canIdHex = Integer.toHexString(canId);
                    RawMessage rawMsg = new RawMessage(System.currentTimeMillis(), canIdHex, canData);

                    //Checks if the hash map is empty, and put the first frame in the map.
                    //The map is only changed on the FX thread, where its listeners run.
                    if (samCan2MessageHashMap.isEmpty()) {
                        Platform.runLater(() -> samCan2MessageHashMap.put(canIdHex, rawMsg));
                    } else {
                        //Otherwise handle the frame seen it or not.
                        if (samCan2MessageHashMap.containsKey(canIdHex)) {
                            Platform.runLater(() -> samCan2MessageHashMap.replace(canIdHex, rawMsg));
                        } else {
                            Platform.runLater(() -> samCan2MessageHashMap.put(canIdHex, rawMsg));
                        }
                    }

                    //Only ids of up to 3 hex digits belong to the handheld protocol; longer ids are ignored here.
                    if (canIdHex.length() <= 3 && !isErrorFrame) {
                        //Samcan messages change the leading characters but keep the same identification serialized number
                        //at the end. Therefore we know that all possible combinations of frames can be defined by one maps
                        //entry.
                        StringBuilder canIdHexBuilder = new StringBuilder(canIdHex);
                        //hash map collections for index and subindex
                        String index;
                        //needs to hex trimmed for 3 digets
                        if (canIdHex.length() == 3) {
                            //Narrow frames with a hex length of 3 by 1 for the frame type 2 characters.
                            index = canIdHexBuilder.substring(0, 2);
                        } else {
                            //Narrow frames with a hex length of 2 by 1 for the frame type 1 character.
                            index = canIdHexBuilder.substring(0, 1);
                        }

                        //If the identifier ends in F, then the data is part of the bus letter or number.
                        if (canIdHex.endsWith("f") || canIdHex.endsWith("F")) {
                            populateDriveBus(canData, index);
                        }

                        //Return the drive map index from given CAN address.
                        int idxInt = getDriveIndex(index);

                        //Retrieve only the handheld protocol information
                        String subIndex = canIdHexBuilder.substring(canIdHex.length() - 1);
                        //Check to see if the outer map contains the index key.
                        if (!handheldIndexMap.containsKey(idxInt)) {
                            //Create Observable map for the inner map.
                            ObservableMap<String, byte[]> observableMap = FXCollections.observableHashMap();
                            //Populate the inner map with the subindex and data.
                            observableMap.put(subIndex, canData);
                            //Add the index key and inner map to the outer hash map.
                            handheldIndexMap.put(idxInt, observableMap);
                        } else {
                            //Code ends up here when your message comes from a previously recorded address.

                            //populate subindex map is subindex does not exist, otherwise replace the data with newest data.
                            if (!handheldIndexMap.get(idxInt).containsKey(subIndex)) {
                                //put subindex and data inside of field map.
                                handheldIndexMap.get(idxInt).put(subIndex, canData);
                            } else {
                                //replace data from existing canIdHex key.
                                handheldIndexMap.get(idxInt).replace(subIndex, canData);
                            }

                            //Keep track of last modified map entry. Just in case CAN messages are delayed.
                            lastModifiedIndex = idxInt;
                            lastModifiedMask = subIndex;
                        }
                    }
                } else if (readStatus != TPCANStatus.PCAN_ERROR_QRCVEMPTY) {
                    connectionEstablished.setValue(false);
                    byte[] dummyByte = "-".getBytes();
                    if (lastModifiedIndex != 0 && lastModifiedMask != null) {
                        handheldIndexMap.get(lastModifiedIndex).replace(lastModifiedMask, dummyByte);
                    }
                    System.out.println("Status: " + readStatus);
                }

                // The drain ends at an empty queue, or at an error status, which a channel that is
                // down returns on every read.
            } while (readStatus == TPCANStatus.PCAN_ERROR_OK);

            // The labels come only from the flags set during initialisation or broadcast
            // detection. A 250 kbit/s link can be shown as Traction as well as Mining.
            Platform.runLater(() -> {
                if (tractionProtocol && is500KBaud) {
                    bitRateProperty.setValue("Bit rate: 500 kbit/s");
                    commProtocolProperty.setValue("Protocol: Traction");
                } else if (tractionProtocol) {
                    bitRateProperty.setValue("Bit rate: 250 kbit/s");
                    commProtocolProperty.setValue("Protocol: Traction");
                } else {
                    bitRateProperty.setValue("Bit rate: 250 kbit/s");
                    commProtocolProperty.setValue("Protocol: Mining");
                }
            });

        } catch (Exception e) {
            System.out.println("CanReadThread.canRead() Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Runnable process to read new CAN FD bus data.
     *
     * @param handle pcan handle
     */
    public synchronized void canFDRead(TPCANHandle handle) {
        TPCANTimestamp canFDTimestamp = new TPCANTimestamp();

        TPCANStatus readStatus;
        try {
            do {
                TPCANMsgFD canFDMsg = new TPCANMsgFD();
                // A null timestamp is passed, so canFDTimestamp is never filled and the stored
                // time comes from a fresh, unfilled timestamp object.
                readStatus = pcanBasic.ReadFD(handle, canFDMsg, null);
                System.out.println(canFDMsg.getID());

                if (readStatus == TPCANStatus.PCAN_ERROR_OK) {
                    int canFDId = canFDMsg.getID();
                    byte[] canFDData = canFDMsg.getData();
                    String canFDIdHex = Integer.toHexString(canFDId);
                    RawMessage rawMsg = new RawMessage(canFDTimestamp.getMillis(), canFDIdHex, canFDData);

                    if (samCan2MessageHashMap.isEmpty()) {
                        samCan2MessageHashMap.put(canFDIdHex, rawMsg);
                    } else {
                        if (samCan2MessageHashMap.containsKey(canFDIdHex)) {
                            samCan2MessageHashMap.replace(canFDIdHex, rawMsg);
                        } else {
                            samCan2MessageHashMap.put(canFDIdHex, rawMsg);
                        }
                    }
                } else if (readStatus != TPCANStatus.PCAN_ERROR_QRCVEMPTY) {
                    System.out.println(readStatus);
                    stopHandheldBroadcast();
                    initializePCANDevices();
                    connectionEstablished.setValue(false);
                }

            } while (!(readStatus == TPCANStatus.PCAN_ERROR_QRCVEMPTY));
        } catch (Exception e) {
            System.out.println("CanReadThread.canFDRead() Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Populates an ObservableHashMap of connected drives.
     *
     * @param canData Data sent along with CAN messege id
     * @param index   Index of the drive
     */
    private void populateDriveBus(byte[] canData, String index) {
        //Resolve the drive index.
        int driveIdx = getDriveIndex(index);

        //Strip message of non-alphanumeric characters.
        String driveBus = new String(canData).replaceAll("[^A-Za-z0-9 _]", "");

        //Add value to drive map if it doesn't already exist.
        if (!driveBus.trim().equalsIgnoreCase("")) {
            if (!driveBusMap.containsKey(driveIdx)) {
                driveBusMap.put(driveIdx, driveBus);
            }
        }
    }

    /**
     * Retrieves integer value of drive id.
     *
     * @param index Index of the drive
     * @return int value specifying drive.
     */
    private int getDriveIndex(String index) {
        // Maps the leading hex digits of a handheld id to a drive number from 1 to 15. Anything
        // else maps to 0.
        return switch (index) {
            case "e" -> 1;
            case "16" -> 2;
            case "1e" -> 3;
            case "26" -> 4;
            case "2e" -> 5;
            case "36" -> 6;
            case "3e" -> 7;
            case "46" -> 8;
            case "4e" -> 9;
            case "56" -> 10;
            case "5e" -> 11;
            case "66" -> 12;
            case "6e" -> 13;
            case "76" -> 14;
            case "7e" -> 15;
            default -> 0;
        };
    }

    /**
     * Writes a single time message request to the specified drive to enable parameter submission.
     *
     * @param index    canID of drive
     * @param subIndex canId of drive subindex
     */
    public void getParameterMessage(int index, int subIndex) {
        // Clears the cached sub index data for the drive so that only the reply to this request
        // fills it. This throws if the drive has never been seen.
        handheldIndexMap.get(index).clear();
        //Transform variables into byte
        byte dataIdx = (byte) index;
        byte dataSubIdx = (byte) subIndex;

        byte[] canData = new byte[8];
        canData[0] = dataIdx;
        canData[1] = dataSubIdx;

        //Initialize Raw CAN message.
        TPCANMsg requestCanMsg = new TPCANMsg();
        requestCanMsg.setLength((byte) 8);
        requestCanMsg.setData(canData, (byte) 8);
        requestCanMsg.setType(TPCANMessageType.PCAN_MESSAGE_STANDARD);

        // The request id depends on the protocol flag, which can change during broadcast
        // detection.
        if (tractionProtocol) {
            requestCanMsg.setID(0x6C);
        } else {
            requestCanMsg.setID(0x7EC);
        }

        pcanBasic.Write(deviceList.get(0).getHandle(), requestCanMsg);
    }

    /**
     * Writes a singular message to specified drive to set parameter value.
     *
     * @param index    canID of drive
     * @param subIndex canId of drive subindex
     * @param value    parameter value to be set
     */
    public void setParameterMessage(int index, int subIndex, float value) {
        //Special case parameter value needs to precede actual submission of the new parameter value.
        //Method needs to be called prior to parameter set.
        getParameterMessage(index, subIndex);

        //Pause current thread to allow for message to be sent and processed.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt during the pause aborts the set as an unchecked exception, and the
            // value frame is not sent.
            throw new RuntimeException(e);
        }

        byte dataIdx = (byte) index;
        byte subDataIdx = (byte) subIndex;

        // The float is truncated to a short. For example, 12.9 is sent as 12 (0x00 0x0C), and -1.0
        // is sent as 0xFF 0xFF.
        short indexValue = (short) value;

        //Transform short value into Big-Endian byte combo.
        byte[] byteConversion = new byte[2];
        // The high byte goes first, into data byte 2, and the low byte into data byte 3.
        byteConversion[0] = (byte) ((indexValue >> 8) & 0xff);
        byteConversion[1] = (byte) (indexValue & 0xff);

        byte[] canData = new byte[8];
        canData[0] = dataIdx;
        canData[1] = subDataIdx;
        canData[2] = byteConversion[0];
        canData[3] = byteConversion[1];

        TPCANMsg sendCanMsg = new TPCANMsg();
        sendCanMsg.setLength((byte) 8);
        sendCanMsg.setData(canData, (byte) 8);
        sendCanMsg.setType(TPCANMessageType.PCAN_MESSAGE_STANDARD);

        if (tractionProtocol) {
            sendCanMsg.setID(0x6D);
        } else {
            sendCanMsg.setID(0x7ED);
        }

        pcanBasic.Write(deviceList.get(0).getHandle(), sendCanMsg);
    }

    /**
     * Writes a CAN message to specified address. Does not need to use a subIndex
     *
     * @param canID    CAN Identification number
     * @param sendData CAN Bus data array.
     */
    public void sendCan2Message(int canID, byte[] sendData) {
        // Always sent as an extended id with 8 bytes, so sendData must hold at least 8 bytes.
        TPCANMsg messageRequest = new TPCANMsg();
        messageRequest.setID(canID);
        messageRequest.setLength((byte) 8);
        messageRequest.setData(sendData, (byte) 8);
        messageRequest.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);

        pcanBasic.Write(deviceList.get(0).getHandle(), messageRequest);
    }

    /**
     * Prints the PCAN error string to the console.
     *
     * @param errorStatus PCAN status object.
     */
    public void getPCANErrorMessage(TPCANStatus errorStatus) {
        // The buffer holds up to 256 characters of driver error text. Language 0 is passed to
        // GetErrorText.
        StringBuffer buffer = new StringBuffer(256);
        TPCANStatus result = pcanBasic.GetErrorText(errorStatus, (short) 0, buffer);

        if (result == TPCANStatus.PCAN_ERROR_OK) {
            System.out.println(buffer);
        } else {
            System.out.println("Unable to return error from CAN device.");
        }
    }

    /**
     * Starts a timed task to send the handheld broadcast message.
     */
    private void startHandheldBroadcast() {
        //Initialize timer task for broadcast message.
        handheldBroadcastTimer = new Timer();

        // Detection runs before the timer is scheduled, so the protocol flag is fixed before the
        // first periodic write. Detection can block for up to two seconds.
        TPCANMsg sendMsg = verifyAddressingProtocol();

        handheldBroadcastTimerTask = new TimerTask() {
            @Override
            public void run() {
                pcanBasic.Write(deviceList.get(0).getHandle(), sendMsg);
            }
        };

        // The detected broadcast is sent at once and then every 1000 ms from the timer thread,
        // always on the first device.
        handheldBroadcastTimer.schedule(handheldBroadcastTimerTask, 0, 1000);
        System.out.println("Handheld Broadcasting!");
    }

    /**
     * Sends broadcast to detect addressing protocol.
     */
    private TPCANMsg verifyAddressingProtocol() {
        byte[] broadcastSignal = {(byte) 0x53, (byte) 0x54, (byte) 0x41, (byte) 0x47, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20};
        //Initialize Raw CAN message.
        TPCANMsg sendMessage = new TPCANMsg();
        sendMessage.setLength((byte) 8);
        sendMessage.setData(broadcastSignal, (byte) 8);
        sendMessage.setType(TPCANMessageType.PCAN_MESSAGE_STANDARD);

        //Initially try to send message with whichever protocol is selected.
        if (!validateBroadcast(sendMessage)) {
            tractionProtocol = !tractionProtocol;

            //Retry the broadcast with the other protocol.
            validateBroadcast(sendMessage);
        }

        return sendMessage;
    }

    /**
     * Checks to see there is a drive on the protocol.
     */
    private boolean validateBroadcast(TPCANMsg broadcastMsg) {
        if (tractionProtocol) {
            broadcastMsg.setID(0x6E);
        } else {
            broadcastMsg.setID(0x7EE);
        }

        //Load message into the queue.
        pcanBasic.Write(deviceList.get(0).getHandle(), broadcastMsg);
        long broadcastStart = System.currentTimeMillis();
        //Poll broadcast until the drive map is filled.
        while (System.currentTimeMillis() < broadcastStart + 1000) {
            canRead(deviceList.get(0).getHandle());

            if (driveBusMap.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the task from repeated broadcast messages.
     */
    private void stopHandheldBroadcast() {
        // The timer is checked through its task, since both are always created together in
        // startHandheldBroadcast.
        if (handheldBroadcastTimerTask != null) {
            handheldBroadcastTimerTask.cancel();
            handheldBroadcastTimer.purge();
            handheldBroadcastTimer.cancel();
        }
    }

    /**
     * Extracted method to eventually check if can connection was lost.
     *
     * @return true or false if can connection is lost.
     */
    public boolean verifyCanConnectionStatus() {
        return connectionEstablished.getValue();
    }

    /**
     * Closes the connection and clears all received data. Holding the lock keeps a receive event
     * from reading frames into the maps while they are cleared.
     */
    public synchronized void killConnection() {
        stopHandheldBroadcast();
        stopBusLoadSampler();

        // The drive maps are cleared from the calling thread, which for the reset tasks is a
        // background thread; the message map, like every change to it, on the FX thread.
        driveBusMap.clear();
        Platform.runLater(samCan2MessageHashMap::clear);
        connectionEstablished.setValue(false);

        //Clears all hash maps if they have entries.
        for (Map.Entry<Integer, ObservableMap<String, byte[]>> pair : handheldIndexMap.entrySet()) {
            pair.getValue().clear();
        }

        // Only devices that came up are reset and uninitialised, but every device is marked not
        // working afterwards.
        for (PCANUsbDevice device : deviceList) {
            if (device.getIsWorking()) {
                pcanBasic.ResetRcvEvent(device.getHandle());
                pcanBasic.Reset(device.getHandle());
                pcanBasic.Uninitialize(device.getHandle());
            }

            device.setIsWorking(false);
        }
    }

    /**
     * The returned task runs teardown and reinitialisation on the thread that executes it. The
     * caller must start it.
     */
    public Task<Void> resetConnection() {
        return new Task<>() {
            @Override
            protected Void call() {
                killConnection();
                initializePCANDevices();
                return null;
            }
        };
    }

    public Task<Void> resetConnectionForMining() {
        return new Task<>() {
            @Override
            protected Void call() {
                killConnection();
                initializePCANDevicesForMining();
                return null;
            }
        };
    }

    public Task<Void> resetConnectionForTraction() {
        return new Task<>() {
            @Override
            protected Void call() {
                killConnection();
                initializePCANDevicesForTraction();
                return null;
            }
        };
    }

    /**
     * Reads pending messages from the device that raised the receive event.
     *
     * @param handle pcan handle
     */
    @Override
    public void processRcvEvent(TPCANHandle handle) {
        // Receive events are routed by handle. An event from a handle not in the list is ignored.
        for (PCANUsbDevice pcanUsbDevice : deviceList) {
            if (pcanUsbDevice.getHandle() == handle) {
                if (pcanUsbDevice.getIsCanFD()) {
                    canFDRead(handle);
                } else {
                    canRead(handle);
                }
                break;
            }
        }
    }

    /**
     * Only one sampler is ever created. Later calls return at once until stopBusLoadSampler clears
     * the executor.
     */
    private void startBusLoadSampler() {
        if (busLoadExecutor != null) {
            return;
        }
        // A daemon thread keeps the sampler from holding the JVM open at exit.
        busLoadExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BusLoadSampler");
            thread.setDaemon(true);
            return thread;
        });
        busLoadExecutor.scheduleAtFixedRate(() -> {
            // getAndSet drains the counter and starts the next window in one atomic step, so no
            // frame is counted twice or lost between the read and the reset. At 500000 bit/s,
            // 128000 counted bits give 25.6 percent.
            long bitsLastInterval = busBitsCounter.getAndSet(0);
            // Guards against division by zero. setCurrentBitrateBps already rejects values that
            // are not positive.
            int referenceBitrate = currentBitrateBps > 0 ? currentBitrateBps : 1;
            double percent = clampPercent(computeBusLoadPercent(bitsLastInterval, referenceBitrate));
            // The property is only written on the FX thread, so UI bindings may observe it
            // directly.
            Platform.runLater(() -> busLoadPercent.set(percent));
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void stopBusLoadSampler() {
        if (busLoadExecutor == null) {
            return;
        }
        // The executor is cleared after shutdown so that the next start builds a fresh one.
        busLoadExecutor.shutdownNow();
        busLoadExecutor = null;
    }

    private static double computeBusLoadPercent(long bitsLastInterval, int bitrateBps) {
        return ((double) bitsLastInterval / bitrateBps) * 100.0;
    }

    private static double clampPercent(double percent) {
        if (percent < 0.0) {
            return 0.0;
        }
        if (percent > 100.0) {
            return 100.0;
        }
        return percent;
    }

    /**
     * Adds the estimated on-wire size of one classic received frame to the counter. The sampler
     * drains the counter once a second.
     */
    private void recordFrameForBusLoad(TPCANMsg canMsg) {
        // The type is masked to an unsigned byte before the flag tests. Error, status and FD
        // frames are left out of the load count.
        int type = canMsg.getType() & 0xFF;
        if ((type & TPCANMessageType.PCAN_MESSAGE_ERRFRAME.getValue()) != 0) {
            return;
        }
        if ((type & TPCANMessageType.PCAN_MESSAGE_STATUS.getValue()) != 0) {
            return;
        }
        if ((type & TPCANMessageType.PCAN_MESSAGE_FD.getValue()) != 0) {
            return;
        }

        boolean extended = (type & TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue()) != 0;
        boolean rtr = (type & TPCANMessageType.PCAN_MESSAGE_RTR.getValue()) != 0;
        // The length is read as unsigned and capped at 8, so a byte outside 0..8 never counts more
        // than 64 data bits.
        int dataLength = Byte.toUnsignedInt(canMsg.getLength());
        if (dataLength > 8) {
            dataLength = 8;
        }

        // Fixed per-frame overhead added to the payload bits. Extended identifiers use the larger
        // count.
        int overheadBits = extended ? 67 : 47;
        // Remote frames carry no payload, so only the overhead is counted whatever length they
        // declare.
        int dataBits = rtr ? 0 : dataLength * 8;
        int frameBits = overheadBits + dataBits;
        double stuffingCompensation = 1.15d;
        // A standard frame with 8 data bytes is 47 + 64 = 111 bits; 111 × 1.15 = 127.65, which
        // rounds to 128 bits added to the counter.
        int effectiveBits = (int) Math.round(frameBits * stuffingCompensation);
        busBitsCounter.addAndGet(effectiveBits);
    }

    /**
     * Same as the two-argument version, except that the caller chooses a standard or an extended
     * id.
     */
    public void sendCan2Message(int canID, byte[] sendData, boolean extended) {
        TPCANMsg messageRequest = new TPCANMsg();
        messageRequest.setID(canID);
        messageRequest.setLength((byte) 8);
        messageRequest.setData(sendData, (byte) 8);
        if (extended) {
            messageRequest.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
        } else {
            messageRequest.setType(TPCANMessageType.PCAN_MESSAGE_STANDARD);
        }
        pcanBasic.Write(deviceList.get(0).getHandle(), messageRequest);
    }
}
