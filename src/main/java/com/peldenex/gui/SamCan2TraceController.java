package com.peldenex.gui;

import com.peldenex.connection.can.CanConnection;
import com.peldenex.connection.can.RawMessage;
import com.peldenex.data.samcan2.CanErrorSignal;
import com.peldenex.data.samcan2.ObservableMessage;
import com.peldenex.data.samcan2.SamCan2Message;
import com.peldenex.data.samcan2.Signal;
import com.peldenex.data.samcan2.SignalParser;
import com.peldenex.filehandling.DbcParser;
import com.peldenex.gui.elements.ButtonFactory;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTreeView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class SamCan2TraceController {
	
	@FXML
	private StackPane traceStackPane;
	
	@FXML
	private JFXTreeView<VBox> traceTreeView;
	
	@FXML
	private JFXButton resetTraceWindowButton;
	
	@FXML
	private JFXButton helpButton;
	
	private final HashMap<String, ObservableList<ObservableMessage>> messageTables = new HashMap<>();
	private final HashMap<String, ObservableList<CanErrorSignal>> errorSignalTables = new HashMap<>();
	private final HashMap<String, ObservableList<Signal>> signalTables = new HashMap<>();
	private MapChangeListener<String, RawMessage> traceChangeListener;
	private final SignalParser signalParser = new SignalParser();
	private long milliTimeStarted = 0;
	
    private Region resetTraceWindowIcon;
		
	// THE ACTUAL ROOT OF THE TREE VIEW
	private TreeItem<VBox> traceRoot;
	
	// HASHMAP FOR PARSING RAW MESSAGES
    private HashMap<String, SamCan2Message> driveTypeHashMap;
    
    // STALE SETTINGS
    private static final long STALE_THRESHOLD_MS = 5000; // <<< CHANGE STALE TIME
    private final Map<String, Long> lastSeenWallMs = new HashMap<>();       // canId -> last time (epoch ms)
    private final Map<String, VBox> headerBoxById = new HashMap<>();        // canId -> header VBox node to restyle
    private final Map<String, TableView<ObservableMessage>> headerTableById = new HashMap<>(); // canId -> header table (for row factory)
    private Timeline staleTimer;
    // map to trigger UI for stale 'Red Error Table' (canId -> isStaleProperty)
    private final Map<String, BooleanProperty> staleFlagById = new HashMap<>();
    // DEFINE STALE ROW COLORS
    private static final String NORMAL_STALE_ROW_STYLE = "-fx-background-color: rgba(130,130,130,0.85); " + "-fx-background-insets: 0; -fx-background-radius: 8;";
    private static final String ERROR_FRESH_ROW_STYLE = "-fx-background-color: rgba(220,70,70,0.95); " + "-fx-background-insets: 0; -fx-background-radius: 8;";
    private static final String ERROR_STALE_ROW_STYLE  = "-fx-background-color: rgba(245,170,170,0.95); " + "-fx-background-insets: 0; -fx-background-radius: 8;";
	
    // displayId -> previous timestamp, used for diff time
    private final HashMap<String, Long> previousDiffTime = new HashMap<>();
    
    @FXML
    public void initialize() {
        // reset button init
        resetTraceWindowIcon = new Region();
    	// The icon Region must exist before this call, because the button takes it as its graphic.
    	initResetTraceWindowButton();
    	
    	ButtonFactory.styleHelpButton(helpButton);
    	
    	// BUILD THE TREE FROM CURRENT MESSAGES
    	parseSignalMessages();
        
        // DISABLE FOCUS (blue outline) on TREEVIEW
        traceTreeView.setFocusTraversable(false);
    
        // ADD TreeView to StackPane
        if (!traceStackPane.getChildren().contains(traceTreeView)) {
            traceStackPane.getChildren().add(traceTreeView);
        }
        
        // START LISTENING TO TRACE
        startTraceRunnable();
        
        // CLOSE PROGRAM FUNCTION
        Platform.runLater(() -> {
            // Runs later because the scene and window are not attached yet while initialize runs.
            // If there is still no window, no close handler is installed.
            if (traceStackPane.getScene() == null || traceStackPane.getScene().getWindow() == null) return;

            // This is a filter rather than a handler, so it runs before the window closes. The JVM
            // exits only when this was the last open stage.
            traceStackPane.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, e -> {
                // Stop adding updates can slow close down
                try { CanConnection.samCan2MessageHashMap.removeListener(traceChangeListener); } catch (Exception ignore) {}

                // Update your page map
                SplashViewController.pageNavigation.getOpenStagesMap().remove("view/SamCan2Trace.fxml");

                // If last window, shut down JVM
                if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
                    if (staleTimer != null) staleTimer.stop();
                    System.exit(0);
                }
            });
        });
        
    }
    
    private void initResetTraceWindowButton() {
        // Make full rectangle hit area
        resetTraceWindowButton.setPickOnBounds(true);
        resetTraceWindowButton.setFocusTraversable(false);

        // Style the icon (the node)
        resetTraceWindowIcon.getStyleClass().add("reset-trace-window-button-icon");

        // Tooltip on button
        Tooltip tooltip = new Tooltip("Reset Trace Window");
        tooltip.setShowDelay(Duration.millis(100));
        tooltip.setHideDelay(Duration.millis(0));
        resetTraceWindowButton.setTooltip(tooltip);

        // Put the icon INSIDE the button
        resetTraceWindowButton.setGraphic(resetTraceWindowIcon);

        // Click action
        resetTraceWindowButton.setOnAction(e -> resetTraceWindow());
    }
    
    private void parseSignalMessages() {
    	DbcParser parser = new DbcParser();
        driveTypeHashMap = parser.getDriveTypeHashMap();
        
        // COPY HASHMAP SO I DO NOT MANIPULATE ACTUAL HASHMAP
        Map<String, RawMessage> threadSafeHashMap = new HashMap<>();
        try {
        	// Keys are copied first and each value fetched afterwards, so an entry removed in
        	// between comes back null and is skipped by the null check below.
        	List<String> keys = new ArrayList<>(CanConnection.samCan2MessageHashMap.keySet()); // stable snapshot
        	for (String id : keys) {
        		RawMessage m = CanConnection.samCan2MessageHashMap.get(id);
        		if (id != null && m != null) {
        			threadSafeHashMap.put(id, m);
        		}
        	}
        } catch (ConcurrentModificationException ex) {
        	// Concurrent change while copying, fall back to an empty map
        	threadSafeHashMap.clear();
        }
        
        // SORT hashmap by (XXXX < XXXXX < XXXXXXX || 0XXX < 0XXXX < 000XXXXX)
        TreeMap<String, RawMessage> threadSafeSortedMap = new TreeMap<>(
        		Comparator.comparingInt(String::length)
        		.thenComparing(Comparator.naturalOrder())
    	);
        // Ids sort by length first, then alphabetically, so "1A0" comes before "0100", which comes
        // before "18FF0001".
        threadSafeSortedMap.putAll(threadSafeHashMap);
        
        // Clear all maps & TreeView
        messageTables.clear();
        signalTables.clear();
        errorSignalTables.clear();
        lastSeenWallMs.clear();
        headerBoxById.clear();
        headerTableById.clear();
        staleFlagById.clear();
        traceRoot = new TreeItem<>();
        List<TreeItem<VBox>> messageList = new ArrayList<>();
        
        // ITERATE THROUGH THREAD-SAFE SORTED MAP
        for (Map.Entry<String, RawMessage> rawMessage : threadSafeSortedMap.entrySet()) {
        	
        	String canID = rawMessage.getKey();
        	// Get decoded signals from the parser
        	SamCan2Message decoded = findDecodedMessage(canID);
        	
        	/* *********** Send to createNewMessageTree or createNewErrorMessageTree ***********  */
            if (decoded != null) {
            	// Decoded message
            	messageList.add( createNewMessageTree(rawMessage, decoded) );
            } else {
            	// Undecoded / error message
            	messageList.add( createNewErrorMessageTree(rawMessage) );
            }
        }
        
        // BUILD THE TREEVIEW
        traceRoot.getChildren().addAll(messageList);
        
        // This replaces the tree view injected from FXML with a new instance. Callers must add the
        // new instance to the stack pane after this returns, as initialize and resetTraceWindow
        // do.
        traceTreeView = new JFXTreeView<>(traceRoot);
        traceTreeView.setShowRoot(false);
        traceTreeView.setFocusTraversable(false);    // ensure none gets focus
        disableHorizontalScrollBar(traceTreeView);
        
        // TRIGGER PERIODIC STALE-CHECK
        startStaleTimer();
    }
    
    private TreeItem<VBox> createNewMessageTree (Map.Entry<String, RawMessage> rawMessage, SamCan2Message decoded) {
    	final long ts   = rawMessage.getValue().getTimestamp();
        final String canId = decoded.getId();
        final String seenKey = rawMessage.getKey();
        final String messageName  = decoded.getMessageName();
        final String currentValue = convertTwosComplementToHex(rawMessage.getValue().getData());
        final String runningTime = calculateRunningTime(ts);

        // HEADER CONTAINER & TABLE
        VBox headerContent = new VBox();
        TableView<ObservableMessage> headerTable = this.createMessageTable(canId, seenKey, messageName, currentValue, runningTime, false);
        headerContent.getChildren().add(headerTable);

        // tracking seen time
        headerTableById.put(seenKey, headerTable);
        headerBoxById.put(seenKey, headerContent);
        // This must follow createMessageTable, whose row factory creates the stale flag as true;
        // here it is set to false so a new row starts fresh.
        noteSeenNow(seenKey);

        // WRAP IN TREEITEM
        TreeItem<VBox> parentNode = new TreeItem<>(headerContent);

        // CHILD CONTAINER (parsed signals table)
        VBox childContent = new VBox();
        // parseRawMessage also registers the signal list in signalTables under the raw map key,
        // which the listener uses for live updates.
        childContent.getChildren().add(parseRawMessage(rawMessage, decoded));  // builds the signals table

        TreeItem<VBox> childTreeItem = new TreeItem<>(childContent);
        parentNode.getChildren().add(childTreeItem);
    	
    	return parentNode;
    }
    
    private VBox parseRawMessage(Map.Entry<String, RawMessage> rawMessage, SamCan2Message decoded) {
    	VBox container = new VBox();
    	// - HOLD ALL PARSED SIGNALS
    	HashMap<String, Signal> signals = decoded.getSignalsHashMap();
    	
    	// - COLUMNS
    	TableView<Signal> messageTable = new TableView<>();
    	TableColumn<Signal, String> signalNameCol = new TableColumn<>("Name");
    	TableColumn<Signal, String> currentValueCol = new TableColumn<>("Value");
    	TableColumn<Signal, String> currentHexValueCol = new TableColumn<>("Hex");
    	TableColumn<Signal, String> unitCol = new TableColumn<>("Unit");
    	
    	// - COLUMN SIZE
    	signalNameCol.setPrefWidth(150);
    	currentValueCol.setPrefWidth(150);
    	currentHexValueCol.setPrefWidth(100);
    	unitCol.setPrefWidth(150);
    	
    	// - FEED IN COLUMNS
    	signalNameCol.setCellValueFactory(data -> data.getValue().signalNameProperty());
    	currentValueCol.setCellValueFactory(data -> data.getValue().currentValueProperty());
    	currentHexValueCol.setCellValueFactory(data -> data.getValue().currentHexValueProperty());
    	unitCol.setCellValueFactory(data -> data.getValue().unitsProperty());
    	
    	// - BUILD THE TABLE
    	messageTable.getColumns().addAll(signalNameCol, currentValueCol, currentHexValueCol, unitCol);
    	container.getChildren().add(messageTable);
    	
    	// - STORE TABLE AND ADD
    	ObservableList<Signal> observableSignals = FXCollections.observableArrayList();
    	// Signals are keyed by the raw map key, the same key the change listener looks up.
    	signalTables.put(rawMessage.getKey(), observableSignals);
    	
        // - RAW DATA PAYLOAD
        byte[] rawData = rawMessage.getValue().getData();

        // ADD SIGNALS TO THE TABLES
        observableSignals.addAll(signals.values());
        // Signals are shown in order of their most significant bit.
        observableSignals.sort(Comparator.comparingInt(Signal::getMostSignificantBit));
        
		for(Signal s : observableSignals) {
			   // Initial values are decoded from the payload that is present when the tree is
			   // built.
			   s.setCurrentValue(signalParser.parseCurrentValueBytes(rawData, s));
			   s.setCurrentHexValue(signalParser.parseHexCurrentValueBytes(rawData, s));
		}
        messageTable.getItems().setAll(observableSignals);

        // Force row heights to fit content fully
        messageTable.setFixedCellSize(25);
        // Calculate total height: (header + row count) * row height
        messageTable.prefHeightProperty().bind(messageTable.fixedCellSizeProperty()
                .multiply(Bindings.size(messageTable.getItems()).add(1.05))); // .05 allowance added
        // Min, pref and max are bound together, so the table never scrolls internally.
        messageTable.minHeightProperty().bind(messageTable.prefHeightProperty());
        messageTable.maxHeightProperty().bind(messageTable.prefHeightProperty());	
		
		return container;
    }
    
    private TreeItem<VBox> createNewErrorMessageTree (Map.Entry<String, RawMessage> rawMessage) {
    
    	boolean isErrorMessage = false;
    	final long ts = rawMessage.getValue().getTimestamp();
        String canId = rawMessage.getValue().getId();
        final String seenKey = rawMessage.getKey();
        // If the id is not an error id, the name shown is the payload bytes read as text in the
        // platform charset.
        String messageName = new String(rawMessage.getValue().getData());
        final String currentValue = convertTwosComplementToHex(rawMessage.getValue().getData());
        final String runningTime = calculateRunningTime(ts);
        
        // CONVERT THE HexString -> Long for switch statement
        Long errorValue = Long.parseLong(canId, 16);
        
        // CHECK IF WITHIN ERROR RANGE (0x00 to 0x08)
        if (errorValue >= 0x0000L && errorValue <= 0x0008L) {
        	isErrorMessage = true;
        	// CHANGE THE messageName TO THE ERROR TYPE
        	switch((int) (errorValue.longValue())) {
            	case 0x00:
            		messageName = "Error counter values";
            		break;
            	case 0x01:
            		messageName = "Bit error";
            		break;
            	case 0x02:
            		messageName = "Form error";
            		break;
            	case 0x04:
            		messageName = "Stuff error";
            		break;
            	case 0x08:
            		messageName = "Other error";
            		break;
            	default:
            		messageName = "Unknown error";
            		break;
            	}
        }
        
    	// - HEADER CONTAINER AND TABLE
    	VBox headerContainer = new VBox();
    	TableView<ObservableMessage> headerMessageTable = this.createMessageTable(canId, seenKey, messageName, currentValue, runningTime, isErrorMessage);
    	headerContainer.getChildren().add(headerMessageTable);
    	
    	// store to tracking seen time
    	headerTableById.put(seenKey, headerMessageTable);
    	headerBoxById.put(seenKey, headerContainer);
    	noteSeenNow(seenKey);	
    	
    	// - WRAP IN TREEITEM
    	TreeItem<VBox> parentNode = new TreeItem<>(headerContainer);
    	
    	// IF ERROR (0x00 to 0x08) BUILD DIFFERENT CHILD (VBOX)
    	if(isErrorMessage) {
        	// - CHILD CONTAINER AND PARSED ERROR TABLE
        	VBox childContainer = new VBox();
        	// The error table is registered under the message's own id, not the raw map key.
        	childContainer.getChildren().add(parseErrorMessage(canId, rawMessage.getValue().getData()));
        	TreeItem<VBox> childTreeItem = new TreeItem<>(childContainer);
        	parentNode.getChildren().add(childTreeItem);
    	}
    	
    	// NOTE: non-error undecoded messages have no child
    	return parentNode;
    }
    
    private TableView<ObservableMessage> createMessageTable(String canId, String seenKey, String messageName, String currentValue, String runningTime, boolean isErrorMessage) {
    	TableView<ObservableMessage> messageTable = new TableView<>();
    	TableColumn<ObservableMessage, String> idCol = new TableColumn<>();
    	TableColumn<ObservableMessage, String> nameCol = new TableColumn<>();
    	TableColumn<ObservableMessage, String> diffTimeCol = new TableColumn<>();
    	TableColumn<ObservableMessage, String> dataCol = new TableColumn<>();
    	TableColumn<ObservableMessage, String> runningTimeCol = new TableColumn<>();
    	
    	// - COLUMN SIZE
    	idCol.setPrefWidth(150);
    	nameCol.setPrefWidth(200);
    	diffTimeCol.setPrefWidth(150);
    	dataCol.setPrefWidth(200);
    	runningTimeCol.setPrefWidth(150);
    	
		// - FEED IN COLUMNS
		idCol.setCellValueFactory(data -> data.getValue().displayIdProperty());
		nameCol.setCellValueFactory(data -> data.getValue().displayNameProperty());
		diffTimeCol.setCellValueFactory(data -> data.getValue().displayDiffTimeProperty());
		dataCol.setCellValueFactory(data -> data.getValue().displayDataProperty());
		runningTimeCol.setCellValueFactory(data -> data.getValue().displayRunningTimeProperty());
    	
		// - BUILD THE TABLE
		messageTable.getColumns().addAll(idCol, nameCol, diffTimeCol, dataCol, runningTimeCol);
    	
		// STORE TABLE AND ADD
		ObservableList<ObservableMessage> observableMessage = FXCollections.observableArrayList();
		// The diff time starts as the text "0", which has no unit.
		observableMessage.add(new ObservableMessage(canId, messageName, "0", currentValue, runningTime));
		messageTable.getItems().addAll(observableMessage);
    	messageTable.getStyleClass().add("message-table");
    	messageTable.setFocusTraversable(false);
    	// The list is keyed by seenKey, the raw map key, so listener updates find it.
    	messageTables.put(seenKey, observableMessage);
    	
        // Force row heights to fit content fully for the header
        messageTable.setFixedCellSize(25);
        messageTable.prefHeightProperty().bind(messageTable.fixedCellSizeProperty()
                .multiply(Bindings.size(messageTable.getItems()).add(0.05)));
        messageTable.minHeightProperty().bind(messageTable.prefHeightProperty());
        messageTable.maxHeightProperty().bind(messageTable.prefHeightProperty());
    	
        // HEADER TABLE ROWS TO COLOR ERROR TABLE STALE (BY CHANGING EXISTING 'RowFactory' FUNCTION)
        headerTableById.put(seenKey, messageTable);
        // The row factory reads the id back from userData, so this must be set before rows are
        // created.
        messageTable.setUserData(seenKey);
        messageTable.setRowFactory(tv -> {
            TableRow<ObservableMessage> row = new TableRow<>();
            String id = (String) tv.getUserData();

            // The flag is created as true if absent. Rows bind to it, so setting it later
            // recolours them without rebuilding.
            BooleanProperty isStale = staleFlagFor(id);

            if (isErrorMessage) {
            row.styleProperty().bind(
                    Bindings.when(isStale)
                            .then(ERROR_STALE_ROW_STYLE)
                            .otherwise(ERROR_FRESH_ROW_STYLE)
            );
            } else { // keep neutral background for non-error headers
            row.styleProperty().bind(
            		Bindings.when(isStale)
                 .then(NORMAL_STALE_ROW_STYLE).otherwise(""));
            }
            return row;
        });
    	
    	return messageTable;
    }
    
    private VBox parseErrorMessage(String canId, byte[] rawData) {
    	VBox container = new VBox();
    	
    	// - COLUMNS
    	TableView<CanErrorSignal> messageTable = new TableView<>();
    	TableColumn<CanErrorSignal, String> dirCol = new TableColumn<>("DIR");
    	TableColumn<CanErrorSignal, String> seg0ToSeg4Col = new TableColumn<>("SEG0 to SEG4");
    	TableColumn<CanErrorSignal, String> rxErrCol = new TableColumn<>("RXERR");
    	TableColumn<CanErrorSignal, String> txErrCol = new TableColumn<>("TXERR");
    	
    	// - COLUMN SIZE
    	dirCol.setPrefWidth(150);
    	seg0ToSeg4Col.setPrefWidth(150);
    	rxErrCol.setPrefWidth(150);
    	txErrCol.setPrefWidth(150);
    	
    	// - FEED IN COLUMNS
    	dirCol.setCellValueFactory(data -> data.getValue().dirProperty());
    	seg0ToSeg4Col.setCellValueFactory(data -> data.getValue().seg0ToSeg4Property());
    	rxErrCol.setCellValueFactory(data -> data.getValue().rxErrProperty());
    	txErrCol.setCellValueFactory(data -> data.getValue().txErrProperty());
    	
    	// - BUILD THE TABLE
    	messageTable.getColumns().addAll(dirCol, seg0ToSeg4Col, rxErrCol, txErrCol);
    	container.getChildren().add(messageTable);
    	
    	// - STORE TABLE AND ADD
    	ObservableList<CanErrorSignal> observableErrorSignals = FXCollections.observableArrayList();
    	observableErrorSignals.add(
    			new CanErrorSignal(rawData)
    	);
    	// Keyed by the message id from RawMessage.getId rather than the raw map key.
    	errorSignalTables.put(canId, observableErrorSignals);

    	// - ADD SIGNALS TO THE TABLES
    	messageTable.getItems().addAll(observableErrorSignals);

        // Force row heights to fit content fully
        messageTable.setFixedCellSize(25);
        messageTable.prefHeightProperty().bind(messageTable.fixedCellSizeProperty()
               .multiply(Bindings.size(messageTable.getItems()).add(1.05))); // .05 allowance added
           messageTable.minHeightProperty().bind(messageTable.prefHeightProperty());
           messageTable.maxHeightProperty().bind(messageTable.prefHeightProperty());	

    	return container;
    }
    
    // CALCULATE DIFF TIME SINCE PREVIOUS MESSAGE WITH THE SAME ID
    private String calculateDiffTime(long ts, ObservableMessage message) {
    	String currentDiffTime;
    	String canId = message.getDisplayId();
    	// The key is the displayed id, not the raw map key. The first sighting stores its time
    	// stamp and shows "0 ms".
    	if(previousDiffTime.containsKey(canId)) {
    		long prevTime = previousDiffTime.get(canId);
    		long diff = ts - prevTime;
    		// The stored timestamp advances on every call, even when the text shown does not
    		// change.
    		previousDiffTime.replace(canId, ts);
    		// IF DIFF TIME IS OVER 30 SECONDS, RETURN "-" (n/a)
    		if ( diff <= 30000) {
    			// Equal timestamps keep the previous text, so a repeated frame does not display "0
    			// ms".
    			if (diff == 0) { // keep the previously shown diff time
    				return message.getDisplayDiffTime();
    			} else { // return difftime that was just set
    				currentDiffTime = (diff + " " + "ms");
    			}
    		} else {
    			currentDiffTime = "-";
    		}
    	} else {
    		previousDiffTime.put(canId, ts);
    		currentDiffTime = "0 ms";
    	}
    	
    	return currentDiffTime;
    }
    
    private String calculateRunningTime(long ts) {
    	long runningTime;
    	
        // INIT TO SET FIRST ROW TIME FOR NORMALIZATION
    	if(milliTimeStarted == 0) {
    		milliTimeStarted = ts;
    		runningTime = 0;
    	} else { // NORMALIZATION
	    	// CALCULATE SHIFTED RUNNING TIME
    		runningTime = ( (milliTimeStarted < ts) ?
    				ts - milliTimeStarted :
    			    /* ELSE */ milliTimeStarted - ts);
    	}
    	
    	// CONVERT to HH:MM:SS
    	return String.format("%02d:%02d:%02d",
    		    TimeUnit.MILLISECONDS.toHours(runningTime),
    		    TimeUnit.MILLISECONDS.toMinutes(runningTime) %
    		        TimeUnit.HOURS.toMinutes(1),
    		    TimeUnit.MILLISECONDS.toSeconds(runningTime) %
    		        TimeUnit.MINUTES.toSeconds(1)
    		);
    }
    
    // FORMAT BYTES AS SPACE-SEPARATED UNSIGNED HEX
    private String convertTwosComplementToHex(byte[] data) {
    	StringBuilder hexString = new StringBuilder();
        for (byte b : data) {
            // %02X formats a byte as unsigned two-digit hex, so -1 prints "FF". Every byte is
            // followed by a space, including the last, and an empty array gives "".
            hexString.append(String.format("%02X ", b)); // Format each byte as Hex
        }
        return hexString.toString();
    }
    
    private void startTraceRunnable() {
    	refreshValues();
    }
    
    private void refreshValues() {
        // prevent multiple listeners if this is ever called again
        if (traceChangeListener != null) {
            // Removes any earlier listener first, so each change is handled once.
            try { CanConnection.samCan2MessageHashMap.removeListener(traceChangeListener); } catch (Exception ignore) {}
        }
        
        traceChangeListener = change -> {
            // Changes can arrive on the CAN thread, so all UI and map work is moved to the FX
            // thread. Removals are ignored.
            Platform.runLater(() -> {
            	if (!change.wasAdded()) {
            		return;
            	}
            	
                final String canId = change.getKey();
                final RawMessage msg = change.getValueAdded();
                if (canId == null || msg == null) return;
                
                // Marking the id seen before building means a new row is created already fresh.
                noteSeenNow(canId); // marks not-stale without rebuilding UI
                
                final byte[] raw = msg.getData();
                
                // SEE IF WE NEED TO CREATE A TREE ITEM
                final boolean alreadyRendered = messageTables.containsKey(canId) || signalTables.containsKey(canId) || errorSignalTables.containsKey(canId);
                boolean isNewCanId = !alreadyRendered;
                
                if (isNewCanId) {
                	Map.Entry<String, RawMessage> rawMessage = new AbstractMap.SimpleEntry<>(canId, msg);
                	TreeItem<VBox> newMessage = null;
                	SamCan2Message decoded = findDecodedMessage(canId);
                	
                	// CREATE CONDITION CHECK TO SEE WHAT TABLE TO CREATE
                	if( decoded != null) {
                		newMessage = createNewMessageTree(rawMessage , decoded);
                	} else {
                		newMessage = createNewErrorMessageTree(rawMessage);
                	}
                	
                	// INSERT NEW ROW AT END
                	if (traceRoot != null) {
                		traceRoot.getChildren().add(newMessage);
                	}
                }
                
                // Only decoded messages have a signal list. A null payload leaves the old values
                // in place.
                ObservableList<Signal> signalTable = signalTables.get(canId);
                if (signalTable != null && raw != null) {
                    for (Signal signal : signalTable) {
                        signal.setCurrentValue(signalParser.parseCurrentValueBytes(raw, signal));
                        signal.setCurrentHexValue(signalParser.parseHexCurrentValueBytes(raw, signal));
                    }
                }
                
                ObservableList<CanErrorSignal> errorSignalTable = errorSignalTables.get(canId);
                if (errorSignalTable != null && raw != null) {
                    for (CanErrorSignal errorSignal : errorSignalTable) {
                    	errorSignal.parseErrorSignal(raw);
                    }
                }

                ObservableList<ObservableMessage> messageTable = messageTables.get(canId);
                if (messageTable != null) {
                    // Diff time is computed before running time, and both use the frame's own
                    // timestamp rather than the wall clock.
                    final long ts = msg.getTimestamp();
                    for (ObservableMessage observableMessage : messageTable) {
                    	observableMessage.setDisplayDiffTime(calculateDiffTime(ts, observableMessage));
                        observableMessage.setDisplayData(convertTwosComplementToHex(raw));
                        observableMessage.setDisplayRunningTime(calculateRunningTime(ts));
                    }
                }
            });
        };
        
        // NOT UPDATED PERIODICALLY, TRIGGERED ON CHANGE
        CanConnection.samCan2MessageHashMap.addListener(traceChangeListener);
    }
    
    // SET UP STALE UPDATE EVERY -> Duration.seconds
    private void startStaleTimer() {
        // Stopping first keeps exactly one timer per controller.
        if (staleTimer != null) staleTimer.stop();
        staleTimer = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> applyStaleStylesTick())
        );
        // The timer ticks every second, so a row turns stale between 5 and 6 seconds after its
        // last frame.
        staleTimer.setCycleCount(Timeline.INDEFINITE);
        staleTimer.play();
    }
    
    private void applyStaleStylesTick() {
        long now = System.currentTimeMillis();
        // Only ids with a header table are checked. Ids never built are never flagged.
        for (String canId : headerTableById.keySet()) {
            long last = lastSeenWallMs.getOrDefault(canId, 0L);
            // A missing or zero last-seen time counts as stale. The threshold is in wall-clock ms,
            // not message timestamps.
            boolean stale = (last == 0L) || (now - last >= STALE_THRESHOLD_MS);
            setStaleStyle(canId, stale);
        }
    }
    
    private void setStaleStyle(String canId, boolean stale) {
        staleFlagFor(canId).set(stale);
    }
    
    // FUNCTIONS TO GET TIME (stale) OUT
    private void noteSeenNow(String canId) {
        // Uses wall-clock time, independent of the message timestamp.
        lastSeenWallMs.put(canId, System.currentTimeMillis());
        setStaleStyle(canId, false);
    }
    
    private BooleanProperty staleFlagFor(String canId) {
        // New flags default to stale (true) until noteSeenNow clears them.
        return staleFlagById.computeIfAbsent(canId, k -> new SimpleBooleanProperty(true));
    }
    
    // LOOK UP THE DECODED MESSAGE FOR A RAW CAN ID
    private SamCan2Message findDecodedMessage(String rawId) {
        // Returns null when the DBC map is not loaded. Callers then build an undecoded row.
        if (rawId == null || driveTypeHashMap == null) return null;

        // exact first
        SamCan2Message exact = driveTypeHashMap.get(rawId);
        if (exact != null) return exact;

        // fallback: normalize both sides (strip 0x, strip trailing X, strip leading zeros)
        String target = normalizeCanId(rawId);
        // The fallback is a linear scan that normalizes every key on each lookup. The first match
        // in map iteration order wins.
        for (Map.Entry<String, SamCan2Message> e : driveTypeHashMap.entrySet()) {
            if (normalizeCanId(e.getKey()).equals(target)) {
                return e.getValue();
            }
        }
        return null;
    }

    private String normalizeCanId(String id) {
        // For example, "0x01A0X" becomes "1A0". A trailing X is removed before the 0x prefix.
        String s = id.trim();
        // strip trailing X
        if (s.endsWith("x") || s.endsWith("X")) s = s.substring(0, s.length() - 1);
        // strip 0x / 0X
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        // strip leading zeros (keep at least one)
        s = s.replaceFirst("^0+(?!$)", "");
        // ROOT locale keeps upper-casing the same on every system locale.
        return s.toUpperCase(Locale.ROOT);
    }
    
    private void disableHorizontalScrollBar(Control flowed) {
        Runnable hide = () -> {
            // All horizontal scroll bars in the virtual-flow
            flowed.lookupAll(".virtual-flow .scroll-bar:horizontal").forEach(n -> {
                if (n instanceof ScrollBar sb) {
                    // Unmanaged, invisible and zero-height, so the bar neither shows nor takes
                    // layout space.
                    sb.setManaged(false);
                    sb.setVisible(false);
                    sb.setPrefHeight(0);
                    sb.setMaxHeight(0);
                }
            });
            // Also hide the corner square between scrollbars (if present)
            var corner = flowed.lookup(".virtual-flow .corner");
            if (corner != null) {
                corner.setManaged(false);
                corner.setVisible(false);
            }
        };

        // Run after skin is laid out
        Platform.runLater(hide);

        // Re-apply if the skin ever rebuilds
        flowed.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(hide));
    }
    
    private void resetTraceWindow() {
    	// STOP LISTENER
        try {
            if (traceChangeListener != null) {
                // The listener is removed before the shared map is cleared, so the clear produces
                // no UI updates.
                CanConnection.samCan2MessageHashMap.removeListener(traceChangeListener);
                traceChangeListener = null;
            }
        } catch (Exception ignore) {}

        // STOP TIMER
        try { if (staleTimer != null) { staleTimer.stop(); staleTimer = null; } } catch (Exception ignore) {}

        // CLEAR SHARED STATE
        CanConnection.samCan2MessageHashMap.clear();
        messageTables.clear();
        signalTables.clear();
        errorSignalTables.clear();
        lastSeenWallMs.clear();
        headerBoxById.clear();
        headerTableById.clear();
        staleFlagById.clear();
        previousDiffTime.clear();
        // Resets the running-time origin, so the next frame becomes 00:00:00.
        milliTimeStarted = 0L;

        // REBUILD UI
        if (traceTreeView != null) traceStackPane.getChildren().remove(traceTreeView);
        parseSignalMessages();
        traceTreeView.setFocusTraversable(false);
        if (!traceStackPane.getChildren().contains(traceTreeView)) {
            traceStackPane.getChildren().add(traceTreeView);
        }

        // START LISTENING
        startTraceRunnable();
    }
}
