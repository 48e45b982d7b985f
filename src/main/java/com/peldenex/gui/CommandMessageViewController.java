package com.peldenex.gui;

import com.peldenex.data.samcan2.ObservableCommandMessage;
import com.peldenex.data.samcan2.SamCan2Message;
import com.peldenex.data.samcan2.Signal;
import com.peldenex.data.samcan2.SignalParser;
import com.peldenex.filehandling.DbcParser;
import com.peldenex.gui.elements.InputDialogs;
import com.peldenex.gui.elements.NavBar;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

/**
 * Builds the command page: one table per CAN message from the DBC data, a filter tree grouped by
 * node, and controls to send each message once or on a repeating schedule. Repeating sends are
 * keyed by CAN ID in runningMessagesMap and are cancelled when the window closes.
 */
public class CommandMessageViewController {

    // JavaFX controls linked to FXML
    @FXML private FlowPane commandMessageFlowPane;          // Container for all command message tables
    @FXML private JFXButton loadGraphPageButton;            // Navigation button to load graph page
    @FXML private JFXButton parameterPageButton;            // Navigation button to parameter page
    @FXML private JFXButton samCan2GraphButton;             // Navigation button to CAN graph page
    @FXML private JFXButton settingsButton;                 // Navigation button to settings page
    @FXML private JFXDrawer functionDrawer;                 // Navigation drawer container
    @FXML private JFXHamburger functionDrawerHamburger;     // Hamburger icon to toggle drawer
    @FXML private ScrollPane commandScrollPane;             // Scrollable container for the flow pane
    @FXML private StackPane commandMessageStackPane;        // Root layout pane for overlay functionality

    // Observable data structures for UI tables and tree views
    private final ObservableMap<String, ObservableCommandMessage> filteredMessagesMap = FXCollections.observableHashMap(); // Fast lookup
    private final ObservableList<ObservableCommandMessage> filteredMessages = FXCollections.observableArrayList(); // List of all messages
    private TreeMap<String, ObservableList<ObservableCommandMessage>> filteredMessagesTreeMap; // Grouped messages per node for TreeView
    private TreeMap<String, TreeItem<VBox>> nodeBranchMap; // Tree nodes for filter tree
    private HashMap<String, ScheduledExecutorService> runningMessagesMap; // Schedulers of repeated CAN messages
    private TreeMap<String, TableView<Signal>> signalTables; // Mapping CAN ID -> signal table view
    private TreeMap<String, VBox> commandMessageTreeMap; // Message tables keyed by message name
    private boolean commandDisplayUpdatePending = false; // Prevents redundant UI updates

    // Label shown when no messages are selected
    private final Label noMessagesSelectedLabel = createNoMessagesSelectedLabel();

    /** Creates the label shown when no command messages are selected. Function name: createNoMessagesSelectedLabel. */
    private static Label createNoMessagesSelectedLabel() {
        Label lbl = new Label("No Messages Selected...");
        lbl.setFocusTraversable(false);
        lbl.getStyleClass().add("dialog-header");
        return lbl;
    }

    /**
     * Initializes the view after FXML loading. Sets up the filter tree, message tables,
     * signal tables, navigation, and cleanup behavior. Function name: initialize.
     */
    @FXML
    public void initialize() {
        // These maps order keys by length first and then alphabetically, so "Node2" sorts before
        // "Node10" rather than after it as plain string order would.
        filteredMessagesTreeMap = new TreeMap<>(Comparator
                .comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        nodeBranchMap = new TreeMap<>(Comparator
                .comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        runningMessagesMap = new HashMap<>();
        signalTables = new TreeMap<>(Comparator
                .comparingInt(String::length).thenComparing(Comparator.naturalOrder()));

        // This must run before createNodeTree, because building each message table fills
        // nodeBranchMap, filteredMessagesTreeMap and signalTables. The tree and the send buttons
        // depend on those maps.
        commandMessageTreeMap = parseCommandMessages();     // Build UI elements for each CAN message

        // Prevent root pane from gaining initial focus
        commandMessageStackPane.setFocusTraversable(false);

        // Create tree view for filtering messages
        TreeItem<VBox> productTreeRoot = new TreeItem<>();
        // Every key in filteredMessagesTreeMap was put into nodeBranchMap in the same step, so the
        // nodeBranchMap lookup inside createNodeTree finds a branch for every group.
        List<TreeItem<VBox>> nodeTreeItems = createNodeTree();
        productTreeRoot.getChildren().addAll(nodeTreeItems);

        JFXTreeView<VBox> productTreeView = new JFXTreeView<>(productTreeRoot);
        productTreeView.setShowRoot(false); // Hide root visually
        productTreeView.setFocusTraversable(false);
        productTreeView.setMinWidth(0);
        productTreeView.getStyleClass().add("filter-message-tree");

        // Create container VBox for tree view
        VBox productTreeViewVBox = new VBox();
        productTreeViewVBox.getChildren().add(productTreeView);
        productTreeViewVBox.setPrefWidth(400);

        // Set scroll pane properties
        commandScrollPane.setFitToWidth(true);
        commandScrollPane.setFocusTraversable(false);
        VBox.setVgrow(productTreeView, Priority.ALWAYS);

        // Configure flow pane for dynamic layout
        commandMessageFlowPane.setAlignment(Pos.CENTER);
        commandMessageFlowPane.setFocusTraversable(false);
        commandMessageFlowPane.setHgap(10);
        commandMessageFlowPane.setVgap(10);
        commandMessageFlowPane.setPadding(new Insets(10));
        HBox.setHgrow(commandMessageFlowPane, Priority.ALWAYS);

        // Initialize navigation drawer
        new NavBar(functionDrawer, functionDrawerHamburger, productTreeViewVBox, parameterPageButton, loadGraphPageButton, samCan2GraphButton, settingsButton, commandMessageStackPane);

        // Called only after the flow pane is configured and after commandMessageTreeMap and
        // filteredMessagesMap are filled. Otherwise nothing would pass the filter and only the
        // placeholder label would show.
        addCommandMessageToDisplay();   // Display all initially checked messages

        // Apply styles
        productTreeViewVBox.getStyleClass().add("function-drawer");
        productTreeView.setStyle("-fx-background-color: #2b62a2;");
        productTreeView.getStyleClass().add("command-message-tree");

        // Hook into window close event for cleanup
        Platform.runLater(() -> {
            commandMessageStackPane.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, e -> {
                // Stop all running tasks
                for (Map.Entry<String, ScheduledExecutorService> entry : runningMessagesMap.entrySet()) {
                    ScheduledExecutorService executor = entry.getValue();
                    // shutdown lets a send already in progress finish instead of interrupting it,
                    // drops the repeats and ends the executor's thread.
                    executor.shutdown();
                }
                // Remove stage from open stages map
                SplashViewController.pageNavigation.getOpenStagesMap().remove("view/CommandMessageView.fxml");
                // Exit application if no stages remain open
                if (SplashViewController.pageNavigation.getOpenStagesMap().isEmpty()) {
                    // The page registry is shared with other windows, so the process exits only
                    // when this was the last open stage.
                    System.exit(0);
                }
            });
        });

    }

    /**
     * Displays the CAN message tables currently passing the filter checkboxes.
     * Uses Platform.runLater() to ensure all UI updates occur safely on the JavaFX
     * Application Thread. Function name: addCommandMessageToDisplay.
     */
    private void addCommandMessageToDisplay() {
        // Repeated checkbox toggles within one UI pulse are merged into a single rebuild. The flag
        // is cleared in finally, so an exception during the rebuild does not stop later updates.
        if (commandDisplayUpdatePending) return;
        commandDisplayUpdatePending = true;
        Platform.runLater(() -> {
            try {
                ObservableList<Node> newNodes = FXCollections.observableArrayList();
                for (var entry : commandMessageTreeMap.entrySet()) {
                    // Iterating commandMessageTreeMap keeps the tables in message-name order.
                    // Entries without a matching filter object, such as messages whose ID is one
                    // character or shorter, are skipped.
                    ObservableCommandMessage message = filteredMessagesMap.get(entry.getKey());
                    if (message == null) continue;
                    if (message.getDisplayMessageCheckBox().isSelected()) {
                        newNodes.add(entry.getValue());
                    }
                }
                // An empty selection shows the placeholder label so the pane is never blank. The
                // same label node is reused on every rebuild.
                if (newNodes.isEmpty()) {
                    newNodes.add(noMessagesSelectedLabel);
                }
                // Single replace -> single layout
                commandMessageFlowPane.getChildren().setAll(newNodes);
                commandMessageFlowPane.requestLayout();
            } finally {
                commandDisplayUpdatePending = false;
            }
        });
    }

    /**
     * Creates a TableView containing all command messages in a group, including display checkboxes.
     * Function name: createMessageFilterTable.
     *
     * @param messageList List of ObservableCommandMessage for the given node
     * @return JavaFX TableView with message names and checkbox column
     */
    private TableView<ObservableCommandMessage> createMessageFilterTable(ObservableList<ObservableCommandMessage> messageList) {
        TableView<ObservableCommandMessage> messageFilterTableView = new TableView<>();
        messageFilterTableView.setFocusTraversable(false);

        messageFilterTableView.setMinHeight(0);
        messageFilterTableView.setMinWidth(0);

        // Column for message names
        TableColumn<ObservableCommandMessage, String> nameColumn = new TableColumn<>();
        // The column has no header text; the drawer shows only names and checkboxes.
        nameColumn.setCellValueFactory(messageData ->
                (messageData.getValue()).getMessageNameProperty());

        // Column for display checkbox
        TableColumn<ObservableCommandMessage, ObservableCommandMessage> displayMessageColumn = new TableColumn<>();

        displayMessageColumn.setCellValueFactory(messageData ->
                new ReadOnlyObjectWrapper<>(messageData.getValue()));

        displayMessageColumn.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(ObservableCommandMessage messageForButtons, boolean empty) {
                super.updateItem(messageForButtons, empty);
                if (!empty && messageForButtons != null) {
                    // Each time this cell updates, another "filter-checkbox" style class is added
                    // to the same shared checkbox, so the class list can hold duplicates.
                    messageForButtons.getDisplayMessageCheckBox().getStyleClass().add("filter-checkbox");
                    // The handler replaces any earlier one on the shared checkbox, so cell reuse
                    // never stacks handlers.
                    messageForButtons.getDisplayMessageCheckBox().setOnAction(e ->
                            Platform.runLater(() -> addCommandMessageToDisplay())
                    );
                    setGraphic(messageForButtons.getDisplayMessageCheckBox());
                } else {
                    setGraphic(null);
                }
            }
        });

        // Add columns to table
        messageFilterTableView.getColumns().add(nameColumn);
        messageFilterTableView.getColumns().add(displayMessageColumn);

        // Auto-resize columns
        messageFilterTableView.setColumnResizePolicy(data -> true);
        messageFilterTableView.getStyleClass().add("filter-table");
        // Sorting changes the caller's list in place: shorter names come first, then alphabetical
        // order, matching the tree's key ordering.
        FXCollections.sort(messageList, Comparator
                .comparing(ObservableCommandMessage::getMessageNameLength)
                .thenComparing(ObservableCommandMessage::getMessageName));
        messageFilterTableView.setItems(messageList);
        // The 0.05 adds only a sliver of padding because this table has no visible header row to
        // make room for.
        resizeTableToNumItems(messageFilterTableView, 0.05);

        return messageFilterTableView;
    }

    /**
     * Builds a list of TreeItems to populate the filter TreeView.
     * Each folder corresponds to a node and holds all associated
     * command messages. Function name: createNodeTree.
     *
     * @return List of TreeItems
     */
    private List<TreeItem<VBox>> createNodeTree() {
        // Each node branch gets exactly one child, a VBox holding that node's filter table.
        for (var entry : filteredMessagesTreeMap.entrySet()) {
            TableView<ObservableCommandMessage> filterTableView = createMessageFilterTable(entry.getValue());
            VBox childContainer = new VBox();
            childContainer.getChildren().add(filterTableView);
            TreeItem<VBox> messageTreeItem = new TreeItem<>(childContainer);
            nodeBranchMap.get(entry.getKey()).getChildren().add(messageTreeItem);
        }

        List<TreeItem<VBox>> treeList = new ArrayList<>();
        for (var entry : nodeBranchMap.entrySet()) {
            treeList.add(entry.getValue());
        }

        return treeList;
    }

    /**
     * Parses the DBC messages and initializes all CAN messages for the UI.
     * Returns a TreeMap keyed by message name, with each value being a pre-built
     * VBox containing the message's interactive controls.
     * Function name: parseCommandMessages.
     *
     * @return TreeMap of message name to VBox
     */
    private TreeMap<String, VBox> parseCommandMessages() {
        DbcParser theDbcParser = new DbcParser();
        // The wildcard key type means this code relies only on the values. Each message's name
        // becomes its key, so two messages with the same name keep only the last table built.
        Map<?, SamCan2Message> commandMessageHashMap = theDbcParser.getDriveTypeHashMap();
        TreeMap<String, VBox> messageTreeMap = new TreeMap<>();

        // Create tables for each message
        for (Map.Entry<?, SamCan2Message> entry : commandMessageHashMap.entrySet()) {
            messageTreeMap.put(entry.getValue().getMessageName(), createCommandMessageTable(entry.getValue()));
        }
        return messageTreeMap;
    }

    /**
     * Constructs a VBox containing a message's signal table and controls.
     * This includes:
     *  - Repeat checkboxes
     *  - broadcast interval input
     *  - sendMessage button
     *  - signal value editing controls
     * Function name: createCommandMessageTable.
     *
     * @param commandMessage SamCan2Message object containing all message/signal metadata
     * @return VBox containing the message table and signal table
     */
    private VBox createCommandMessageTable(SamCan2Message commandMessage) {
        VBox outerVbox = new VBox();

        // Messages whose ID is one character or shorter get an empty VBox and are never registered
        // for filtering or sending. addCommandMessageToDisplay skips them because they are absent
        // from filteredMessagesMap.
        if (commandMessage.getId().length() > 1) {
            TableView<ObservableCommandMessage> messageTableView = new TableView<>();
            messageTableView.setFocusTraversable(false);

            // Column: message name
            TableColumn<ObservableCommandMessage, String> nameColumn = new TableColumn<>("Message Name");
            nameColumn.setCellValueFactory(messageData ->
                    (messageData.getValue()).getMessageNameProperty());

            // Column: repeat checkbox
            TableColumn<ObservableCommandMessage, ObservableCommandMessage> repeatMessageColumn = new TableColumn<>("Repeat?");

            repeatMessageColumn.setCellValueFactory(messageData ->
                    new ReadOnlyObjectWrapper<>(messageData.getValue()));

            repeatMessageColumn.setCellFactory(param -> new TableCell<>() {
                @Override
                protected void updateItem(ObservableCommandMessage messageForButtons, boolean empty) {
                    super.updateItem(messageForButtons, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // The style class is added again on every cell update, the same way as the
                        // filter checkbox.
                        messageForButtons.getRepeatMessageCheckBox().getStyleClass().add("signal-checkbox");
                        setGraphic(messageForButtons.getRepeatMessageCheckBox());
                    }
                }
            });

            // Column: broadcast interval input
            TableColumn<ObservableCommandMessage, ObservableCommandMessage> broadcastIntervalColumn = new TableColumn<>("ms");
            broadcastIntervalColumn.setCellValueFactory(data ->
                    new ReadOnlyObjectWrapper<>(data.getValue()));

            broadcastIntervalColumn.setCellFactory(param -> new TableCell<>() {
                @Override
                protected void updateItem(ObservableCommandMessage messageForButtons, boolean empty) {
                    super.updateItem(messageForButtons, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // Each time the cell updates, the text field is reset to the stored
                        // interval, so an edit not yet committed through setBroadcastInterval is
                        // lost.
                        messageForButtons.getBroadcastIntervalTextField().setText(String.valueOf(messageForButtons.getBroadcastInterval()));
                        setGraphic(messageForButtons.getBroadcastIntervalTextField());
                    }
                }
            });

            // Send button column
            TableColumn<ObservableCommandMessage, ObservableCommandMessage> sendMessageColumn = new TableColumn<>();

            sendMessageColumn.setCellValueFactory(messageData ->
                    new ReadOnlyObjectWrapper<>(messageData.getValue()));

            sendMessageColumn.setCellFactory(param -> new TableCell<>() {
                @Override
                protected void updateItem(ObservableCommandMessage messageForButtons, boolean empty) {
                    super.updateItem(messageForButtons, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // The row list is looked up when the button is pressed, not captured at
                        // cell creation, because changeMode replaces the signal table's items
                        // list.
                        messageForButtons.getSendMessageButton().setOnAction(e -> {
                            // Look up the current signal table rows to get the latest command values
                            ObservableList<Signal> signals = signalTables.get(commandMessage.getId()).getItems();
                            // Set the broadcast interval based on text field value
                            // In case it was changed right before it is sent
                            messageForButtons.setBroadcastInterval();
                            // Start new periodic task for message based on broadcast interval ONLY if not already running
                            if (messageForButtons.getRepeatMessageCheckBox().isSelected()
                                    && !messageForButtons.getIsRepeating()) {
                                // The flag and the button text are set before the task starts, so
                                // a second press takes the stop branch.
                                messageForButtons.setIsRepeating(true);
                                messageForButtons.getSendMessageButton().setText("Stop");
                                // The repeating task gets the current items list. If changeMode
                                // later swaps that list, the task keeps sending the old rows until
                                // it is stopped and restarted.
                                startSendCan2MessageTask(signals, commandMessage.getId(), commandMessage.getIsExtendedFrame(), messageForButtons.getBroadcastInterval());
                            } else if (messageForButtons.getIsRepeating()) {
                                // Stop periodic task
                                stopSendCan2MessageTask(commandMessage.getId());
                                messageForButtons.setIsRepeating(false);
                                messageForButtons.getSendMessageButton().setText("Send");
                            } else {
                                // The repeat box is unchecked and nothing is running, so the frame
                                // is sent once on the UI thread.
                                sendCan2Message(signals, commandMessage.getId(), commandMessage.getIsExtendedFrame());
                            }
                        });
                        setGraphic(messageForButtons.getSendMessageButton());
                    }
                }
            });

            // Add columns to table
            messageTableView.getColumns().add(nameColumn);
            messageTableView.getColumns().add(repeatMessageColumn);
            messageTableView.getColumns().add(broadcastIntervalColumn);
            messageTableView.getColumns().add(sendMessageColumn);

            // Create ObservableCommandMessage object
            String messageName = commandMessage.getMessageName();
            ObservableCommandMessage observableCommandMessage = new ObservableCommandMessage(messageName);
            ObservableList<ObservableCommandMessage> observableCommandMessageObservableList = FXCollections.observableArrayList();

            // Add the message to its table list and to the lookup structures
            observableCommandMessageObservableList.add(observableCommandMessage);
            filteredMessages.add(observableCommandMessage);
            // The key is the message name, the same key used by commandMessageTreeMap, so display
            // filtering can match a table to its checkbox.
            filteredMessagesMap.put(observableCommandMessage.getMessageNameProperty().getValue(), observableCommandMessage);


            // Group messages by node for filter tree
            if (!nodeBranchMap.containsKey(commandMessage.getNode())) {
                Label messageLabel = new Label(commandMessage.getNode());
                messageLabel.getStyleClass().add("signal-chooser-label");
                VBox labelContainer = new VBox(messageLabel);
                nodeBranchMap.put(commandMessage.getNode(), new TreeItem<>(labelContainer));
            }

            if (!filteredMessagesTreeMap.containsKey(commandMessage.getNode())) {
                ObservableList<ObservableCommandMessage> messageObservableList = FXCollections.observableArrayList();
                messageObservableList.add(observableCommandMessage);
                filteredMessagesTreeMap.put(commandMessage.getNode(), messageObservableList);
            } else {
                // This list is the same instance that createMessageFilterTable later sorts and
                // shows, so every message added here appears in the node's filter table.
                filteredMessagesTreeMap.get(commandMessage.getNode()).add(observableCommandMessage);
            }

            messageTableView.setItems(observableCommandMessageObservableList);
            // The padding of 1.05 rows reserves space for the column header above the single
            // message row.
            resizeTableToNumItems(messageTableView, 1.05);
            messageTableView.setScaleX(0.98);
            messageTableView.setScaleY(0.98);
            messageTableView.setColumnResizePolicy(param -> true);

            // Building the signal table also registers it in signalTables under this message's CAN
            // ID, which the send button depends on.
            TableView<Signal> outerSignalTableView = createSignalTable(commandMessage);

            // Apply CSS styling and layout
            outerVbox.getStyleClass().add("telemetry-vbox");
            VBox.setVgrow(messageTableView, Priority.ALWAYS);
            VBox.setVgrow(outerSignalTableView, Priority.ALWAYS);
            outerVbox.getChildren().addAll(messageTableView, outerSignalTableView);
            outerVbox.setPrefWidth(530);
            outerVbox.setScaleX(0.98);
            outerVbox.setScaleY(0.98);

        }
        return outerVbox;
    }

    /**
     * Creates a signal editing table for a CAN message.
     * Includes columns for:
     *  - Name
     *  - Current value
     *  - Hex toggle (for byte signals)
     *  - Step size
     *  - Units
     *  - Increment / Decrement buttons
     * Supports both:
     *  (a) enumerated signals (value descriptions)
     *  (b) numeric signals (with factor scaling)
     * Function name: createSignalTable.
     *
     * @param commandMessage CAN message that owns the signals
     * @return TableView<Signal> containing all editable signal entries
     */
    private TableView<Signal> createSignalTable(SamCan2Message commandMessage) {
        TableView<Signal> outerSignalTableView = new TableView<>();
        outerSignalTableView.getStyleClass().add("command-table-view");
        outerSignalTableView.setFocusTraversable(false);

        // Column: Signal name
        TableColumn<Signal, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setCellValueFactory(signalData ->
                signalData.getValue().signalNameProperty());

        // Column: Displays value or signal type controls
        TableColumn<Signal, Signal> textFieldColumn = new TableColumn<>("Value");
        textFieldColumn.setSortable(false);
        textFieldColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        textFieldColumn.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                    if (empty) {
                    setGraphic(null);
                } else {
                    // Only numeric signals without value descriptions get decimal formatting.
                    // Enumerated signals show their text as set when the table was built.
                    if (commandSignal.getValueDescriptionMap().isEmpty()) {
                        int decimals = decimalsFor(commandSignal.getFactor());
                        if (decimals > 0) {
                            // installDecimalFormatter returns early if the field already has a
                            // formatter, so repeated cell updates add only one.
                            installDecimalFormatter(commandSignal.getValueTextField(), decimals);
                            String text = commandSignal.getValueTextField().getText();
                            if (text != null && !text.isBlank()) {
                                try {
                                    double v = Double.parseDouble(text);
                                    // Existing text is reformatted to the factor's precision. For
                                    // example, "1.5" with factor 0.01 becomes "1.50".
                                    commandSignal.getValueTextField().setText(formatByDecimals(v, decimals));
                                } catch (NumberFormatException ignored) {
                                    /* leave default if parsing fails */
                                }
                            }
                        }
                    }

                    setGraphic(commandSignal.getValueTextField());
                }
            }
        });

        // Column: Checkbox for byte signals (to allow or disallow hex inputs)
        TableColumn<Signal, Signal> isHexColumn = new TableColumn<>("Hex?");

        isHexColumn.setSortable(false);
        isHexColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        isHexColumn.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                // The hex checkbox is offered only for signals named Byte0 to Byte7,
                // case-insensitively.
                if (empty || commandSignal == null || !isByteSignal(commandSignal)) {
                    setGraphic(null);
                } else {
                    setGraphic(commandSignal.getSendAsHexCheckBox());
                }
            }
        });


        // Column: List button (for value descriptions)
        TableColumn<Signal, Signal> listValuesColumn = new TableColumn<>();

        listValuesColumn.setSortable(false);
        listValuesColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        listValuesColumn.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    if (!commandSignal.getValueDescriptionMap().isEmpty()) {
                        // The handler is set again on every cell update, replacing the earlier
                        // one, so a press opens one dialog.
                        commandSignal.getListValuesButton().setOnAction(actionEvent -> {
                            InputDialogs inputDialogs = new InputDialogs();

                            // Create an input dialog listing the described values
                            for (JFXListCell valueCell : inputDialogs.createAdditionalValueList(commandMessageStackPane
                                    , commandSignal.getValueDescriptionMap())) {
                                valueCell.setOnMouseClicked(event -> {
                                    commandSignal.getValueTextField().setText(valueCell.getText());

                                    // Choosing a value for a signal named "Mode" reshapes the
                                    // table to the multiplexed signals for that value.
                                    if (commandSignal.getSignalName().equalsIgnoreCase("Mode")) {
                                        changeMode(commandSignal, commandMessage, outerSignalTableView);
                                    }
                                    // Close dialog
                                    inputDialogs.getDialog().close();
                                });
                            }
                        });

                        setGraphic(commandSignal.getListValuesButton());

                    } else {
                        setGraphic(null);
                    }

                }
            }

        });

        TableColumn<Signal, Signal> stepSizeColumn = new TableColumn<>("Step");
        stepSizeColumn.setSortable(false);
        stepSizeColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        stepSizeColumn.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    if (commandSignal.getValueDescriptionMap().isEmpty()) {
                        int decimals = decimalsFor(commandSignal.getFactor());
                        if (decimals > 0) {
                            installDecimalFormatter(commandSignal.getStepValueTextField(), decimals);
                            String text = commandSignal.getStepValueTextField().getText();
                            if (text != null && !text.isBlank()) {
                                try {
                                    double v = Double.parseDouble(text);
                                    commandSignal.getStepValueTextField().setText(formatByDecimals(v, decimals));
                                } catch (NumberFormatException ignored) { /* leave default if parsing fails */ }
                            }
                        }
                    }

                    setGraphic(commandSignal.getStepValueTextField());
                }
            }
        });

        TableColumn<Signal, String> unitsColumn = new TableColumn<>("Unit");

        unitsColumn.setSortable(false);
        unitsColumn.setCellValueFactory(data ->
                data.getValue().unitsProperty());

        TableColumn<Signal, Signal> decrementColumn = new TableColumn<>("Dec");
        decrementColumn.setSortable(false);
        decrementColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        decrementColumn.setCellFactory(param -> new TableCell<>() {
            private final Button decrementButton = new Button("-");

            {
                decrementButton.setOnAction(event -> {
                    // The signal is read from the row index when the button is pressed, because
                    // these buttons are kept per cell and cells are reused across rows.
                    Signal commandSignal = getTableView().getItems().get(getIndex());


                    try {
                        if (!commandSignal.getValueDescriptionMap().isEmpty()) {
                            // Enumerated signals step through the sorted description keys. The
                            // field holds a description, or a key typed as a number, and shows the
                            // description of the new key. If the text is neither, indexOf returns
                            // -1 and nothing changes. At the lowest key, the value stays put.
                            int currentValue = enumKeyOf(commandSignal);
                            List<Integer> sortedKeys = new ArrayList<>(commandSignal.getValueDescriptionMap().keySet());
                            Collections.sort(sortedKeys);

                            int currentIndex = sortedKeys.indexOf(currentValue);
                            if (currentIndex > 0) {
                                int newValue = sortedKeys.get(currentIndex - 1);
                                commandSignal.getValueTextField().setText(commandSignal.getValueDescriptionMap().get(newValue));
                            }
                        } else {
                            // Decimal-aware branch: factor maps to one or more decimal places
                            int decimals = decimalsFor(commandSignal.getFactor());
                            if (decimals > 0) {
                                double cur = Double.parseDouble(commandSignal.getValueTextField().getText());
                                double step = Double.parseDouble(commandSignal.getStepValueTextField().getText());
                                double next = cur - step;
                                // The result is clamped to the raw range the signal's bit length
                                // can encode, then converted back to physical units.
                                next = clampPhysToBitRange(commandSignal, next);
                                commandSignal.getValueTextField().setText(formatByDecimals(next, decimals));
                            } else {
                                // Integer path (decimal or hex input)
                                long curRaw = parseCommandValue(commandSignal.getValueTextField().getText(), commandSignal.getSendAsHex());
                                long step   = parseCommandValue(commandSignal.getStepValueTextField().getText(), commandSignal.getSendAsHex());
                                double nextPhys = curRaw - step;
                                nextPhys = clampPhysToBitRange(commandSignal, nextPhys);
                                // In hex, formatCommandValue keeps only the low byte. For example,
                                // 0x1FF would show as "FF".
                                String formatted = formatCommandValue(Math.round(nextPhys), commandSignal.getSendAsHex());
                                commandSignal.getValueTextField().setText(formatted);
                            }
                        }
                    } catch (NumberFormatException e) {
                        InputDialogs inputDialogs = new InputDialogs();
                        inputDialogs.createNonBlockingAlertDialog(commandMessageStackPane, "Invalid input", "Please enter a valid value.");
                    }
                });
            }

            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                setGraphic(empty ? null : decrementButton);
            }
        });


        TableColumn<Signal, Signal> incrementColumn = new TableColumn<>("Inc");
        incrementColumn.setSortable(false);
        incrementColumn.setCellValueFactory(signalData ->
                new ReadOnlyObjectWrapper<>(signalData.getValue()));

        incrementColumn.setCellFactory(param -> new TableCell<>() {
            private final Button incrementButton = new Button("+");

            {
                incrementButton.setOnAction(event -> {
                    Signal commandSignal = getTableView().getItems().get(getIndex());

                    try {
                        if (!commandSignal.getValueDescriptionMap().isEmpty()) {
                            int currentValue = enumKeyOf(commandSignal);
                            List<Integer> sortedKeys = new ArrayList<>(commandSignal.getValueDescriptionMap().keySet());
                            Collections.sort(sortedKeys);

                            int currentIndex = sortedKeys.indexOf(currentValue);
                            // Incrementing past the highest key, or from text that is not a key,
                            // leaves the value unchanged.
                            if (currentIndex >= 0 && currentIndex < sortedKeys.size() - 1) {
                                int newValue = sortedKeys.get(currentIndex + 1);
                                commandSignal.getValueTextField().setText(commandSignal.getValueDescriptionMap().get(newValue));
                            }
                        } else {
                            // Decimal-aware branch: factor maps to one or more decimal places
                            int decimals = decimalsFor(commandSignal.getFactor());
                            if (decimals > 0) {
                                double cur = Double.parseDouble(commandSignal.getValueTextField().getText());
                                double step = Double.parseDouble(commandSignal.getStepValueTextField().getText());
                                double next = cur + step;
                                next = clampPhysToBitRange(commandSignal, next);
                                commandSignal.getValueTextField().setText(formatByDecimals(next, decimals));
                            } else {
                                // Integer path (decimal or hex input)
                                long curRaw = parseCommandValue(commandSignal.getValueTextField().getText(), commandSignal.getSendAsHex());
                                long step   = parseCommandValue(commandSignal.getStepValueTextField().getText(), commandSignal.getSendAsHex());
                                double nextPhys = curRaw + step;
                                nextPhys = clampPhysToBitRange(commandSignal, nextPhys);
                                String formatted = formatCommandValue(Math.round(nextPhys), commandSignal.getSendAsHex());
                                commandSignal.getValueTextField().setText(formatted);
                            }
                        }
                    } catch (NumberFormatException e) {
                        InputDialogs inputDialogs = new InputDialogs();
                        inputDialogs.createNonBlockingAlertDialog(commandMessageStackPane, "Invalid input", "Please enter a valid value.");
                    }
                });
            }

            @Override
            protected void updateItem(Signal commandSignal, boolean empty) {
                super.updateItem(commandSignal, empty);
                setGraphic(empty ? null : incrementButton);
            }
        });

        // Add columns to table
        outerSignalTableView.getColumns().add(nameColumn);
        outerSignalTableView.getColumns().add(textFieldColumn);
        outerSignalTableView.getColumns().add(isHexColumn);
        outerSignalTableView.getColumns().add(listValuesColumn);
        outerSignalTableView.getColumns().add(unitsColumn);
        outerSignalTableView.getColumns().add(stepSizeColumn);
        outerSignalTableView.getColumns().add(decrementColumn);
        outerSignalTableView.getColumns().add(incrementColumn);

        // Get signals from commandMessage
        HashMap<String, Signal> commandSignalHashMap = commandMessage.getSignalsHashMap();

        // Create observable list of signals
        ObservableList<Signal> commandSignalObservableList = FXCollections.observableArrayList();

        // Add signal if not multiplexed
        for (Map.Entry<String, Signal> signalEntry : commandSignalHashMap.entrySet()) {
            // Only signals with no multiplexer value appear at first. Multiplexed ones are added
            // later by changeMode.
            if (signalEntry.getValue().getMultiplex().trim().equalsIgnoreCase("")) {
                // Set default text field value if value description exists
                if (!signalEntry.getValue().getValueDescriptionMap().isEmpty()) {
                    // The text is set to the description for key 0; if there is no key 0, it
                    // becomes null, which the Dec and Inc buttons report as invalid input.
                    signalEntry.getValue().getValueTextField().setText(signalEntry.getValue().getValueDescriptionMap().get(0));
                }
                commandSignalObservableList.add(signalEntry.getValue());
            }
        }

        // Sort list on most significant bit
        commandSignalObservableList.sort(Comparator.comparingInt(Signal::getMostSignificantBit));


        // Display signals
        outerSignalTableView.getItems().addAll(commandSignalObservableList);
        resizeTableToNumItems(outerSignalTableView, 1.05);
        outerSignalTableView.setScaleX(0.98);
        outerSignalTableView.setScaleY(0.98);

        // Map CAN ID to its signal table so sending logic can find the correct table
        if (!signalTables.containsKey(commandMessage.getId())) {
            signalTables.put(commandMessage.getId(), outerSignalTableView);
        } else {
            signalTables.replace(commandMessage.getId(), outerSignalTableView);
        }

        return outerSignalTableView;
    }

    /**
     * Updates a multiplexed message signal table when the mode changes.
     * Replaces the displayed rows with only the signals matching the new mode.
     * Function name: changeMode.
     *
     * @param commandSignal  The "Mode" signal whose value selects a multiplex set
     * @param commandMessage The CAN message that owns all multiplexed signals
     * @param messageTable   The TableView to update
     */
    private void changeMode(Signal commandSignal, SamCan2Message commandMessage, TableView<Signal> messageTable) {
        // Copy current signal table
        ObservableList<Signal> commandSignalsTableList = FXCollections.observableArrayList();
        // Edits go to a copy so the loop below can walk the original items while rows are removed
        // from and added to the copy.
        commandSignalsTableList.addAll(messageTable.getItems());

        // Get the new mode from the "Value" column of the "Mode" row
        String newMode = commandSignal.getValueTextField().getText();

        // Use hash map to find corresponding signal value
        for (Map.Entry<Integer, String> valueEntry : commandSignal.getValueDescriptionMap().entrySet()) {
            // The selected text is matched to its description without regard to case, and that
            // entry's key is the multiplexer value.
            if (valueEntry.getValue().equalsIgnoreCase(newMode)) {

                // Get and store the command message's keys
                int selectedSignalMultiplex = valueEntry.getKey();

                for (Signal signal: messageTable.getItems()) {
                    // Find any signals in the table that do not match the mode (don't want to un-multiplex them)
                    // Also look for signals with an empty multiplexer field (don't want to remove those signals either)
                    if (!signal.getMultiplex().equalsIgnoreCase(String.valueOf(selectedSignalMultiplex))
                            &&
                            !signal.getMultiplex().trim().equalsIgnoreCase("")) {

                        // Remove signals that don't match the new mode
                        commandSignalsTableList.remove(signal);
                    } else {


                        // Find signals in the command message that match the selected multiplex value
                        for (Map.Entry<String, Signal> commandSignalEntry : commandMessage.getSignalsHashMap().entrySet()) {

                            // Ignore signals that are already in the table list
                            if (!commandSignalsTableList.contains(commandSignalEntry.getValue())) {

                                // Check if the signal's multiplex value matches the selected mode
                                if (commandSignalEntry.getValue().getMultiplex().equalsIgnoreCase(String.valueOf(selectedSignalMultiplex))) {
                                    commandSignalsTableList.add(commandSignalEntry.getValue());
                                }
                            }

                        }
                    }
                }
            }
        }

        // Set table
        messageTable.setItems(commandSignalsTableList);
        resizeTableToNumItems(messageTable, 1.05);
    }

    /**
     * Resizes a table to fit all rows plus optional padding.
     * Function name: resizeTableToNumItems.
     *
     * @param table     The TableView to resize
     * @param numRows   Extra visual rows to add beyond items count
     */
    private void resizeTableToNumItems(TableView<?> table, double numRows) {
        table.setColumnResizePolicy(param -> true);
        // The fixed 25px cell size lets the height be computed directly from the row count.
        table.setFixedCellSize(25);
        // Each row is 25px, so height is 25 * (items + numRows)
        table.prefHeightProperty().bind(table.fixedCellSizeProperty().multiply(Bindings.size(table.getItems()).add(numRows)));
        // Binding min and max to the preferred height keeps the table exactly that tall so it
        // never scrolls inside itself.
        table.minHeightProperty().bind(table.prefHeightProperty());
        table.maxHeightProperty().bind(table.prefHeightProperty());
    }

    /**
     * Starts a repeating CAN message task at a fixed interval.
     * Uses ScheduledExecutorService to periodically send the CAN packet.
     * Function name: startSendCan2MessageTask.
     *
     * @param commandSignalObservableList Signal list for interval transmission
     * @param messageID                  CAN message ID
     * @param isExtended                 Whether the frame is extended-format
     * @param broadcastInterval          Delay between transmissions (ms)
     */
    private void startSendCan2MessageTask(ObservableList<Signal> commandSignalObservableList, String messageID, boolean isExtended, int broadcastInterval) {
        // Create a scheduled executor service
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        // Schedule a task that sends the message every broadcast interval. The send runs on the
        // FX thread, which owns the signal table and its text fields; a send that throws there
        // leaves the repeats going.
        executor.scheduleAtFixedRate(() -> Platform.runLater(() -> sendCan2Message(commandSignalObservableList, messageID, isExtended)), 0, broadcastInterval, TimeUnit.MILLISECONDS);

        // If a task for this ID already exists, this overwrites its entry without stopping it.
        runningMessagesMap.put(messageID, executor);

    }

    /**
     * Stops a running periodic task for the given CAN ID.
     * Function name: stopSendCan2MessageTask.
     *
     * @param messageID CAN ID of the repeating message
     */
    private void stopSendCan2MessageTask(String messageID) {
        // This assumes a task is registered for the ID. If none is, get returns null and the
        // shutdown call throws NullPointerException. shutdown drops the repeats and ends the
        // executor's thread.
        ScheduledExecutorService executor = runningMessagesMap.get(messageID);
        executor.shutdown();
        runningMessagesMap.remove(messageID);

    }

    /**
     * Converts the UI signal list into a CAN message and sends it once.
     * Converts the ID string to an integer and uses SignalParser#signalToBytes
     * to build the payload. Function name: sendCan2Message.
     *
     * @param commandSignalObservableList Signals displayed for this message
     * @param messageID                  CAN ID as a hex string
     * @param isExtended                 Whether this is an extended CAN frame
     */
    private void sendCan2Message(ObservableList<Signal> commandSignalObservableList, String messageID, boolean isExtended) {
        // Parse the hex CAN ID
        int messageId = Integer.parseInt(messageID, 16);

        // Sort by most significant bit
        commandSignalObservableList.sort(Comparator.comparingInt(Signal::getMostSignificantBit));

        SignalParser signalParser = new SignalParser();
        byte[] payload = signalParser.signalToBytes(commandSignalObservableList);
        SplashViewController.canConnection.sendCan2Message(messageId, payload, isExtended);
    }

    /**
     * Returns the key an enumerated signal's value field stands for: the key whose description
     * the field shows, ignoring case, or else the field's text read as a key.
     * Function name: enumKeyOf.
     *
     * @param commandSignal Enumerated signal whose value field is read
     * @return The key of the value shown
     * @throws NumberFormatException If the text is neither a description nor a number
     */
    private static int enumKeyOf(Signal commandSignal) {
        String text = commandSignal.getValueTextField().getText();
        for (Map.Entry<Integer, String> valueEntry : commandSignal.getValueDescriptionMap().entrySet()) {
            if (valueEntry.getValue().equalsIgnoreCase(text)) {
                return valueEntry.getKey();
            }
        }
        return Integer.parseInt(text);
    }

    /**
     * Returns true if two floating-point values are nearly equal within a
     * small precision threshold. Helps avoid rounding/precision issues when
     * comparing scaling factors. Function name: approx.
     *
     * @param a First value
     * @param b Second value
     * @return True if values differ by at most a tiny epsilon
     */
    private static boolean approx(double a, double b) {
        // The tolerance scales with the magnitude of a, with a minimum of 1e-12. That is tight
        // enough that 0.01 and 0.1 never match each other, while float error in a factor parsed
        // from text is still tolerated.
        double epsilon = Math.max(1.0e-12, Math.ulp(a) * 4);
        return Math.abs(a - b) <= epsilon;
    }

    /**
     * Returns how many decimal places to display for a scaling factor.
     * Supports:
     *  - 0.001 (3 decimals)
     *  - 0.01  (2 decimals)
     *  - 0.1   (1 decimal)
     * Otherwise returns 0. Function name: decimalsFor.
     *
     * @param factor Signal factor to evaluate
     * @return Number of decimal places
     */
    private static int decimalsFor(double factor) {
        if (approx(factor, 0.001)) return 3;
        if (approx(factor, 0.01)) return 2;
        if (approx(factor, 0.1)) return 1;
        // A factor such as 0.5 or 0.25 also returns 0, so those signals use integer stepping.
        return 0; // treat non-decimal factors as integer mode
    }

    /**
     * Rounds a floating-point number to the specified number of decimal places.
     * Function name: roundN.
     *
     * @param value  Value to round
     * @param places Decimal places
     * @return Rounded value
     */
    private static double roundN(double value, int places) {
        if (places <= 0) return Math.rint(value);
        double p = Math.pow(10.0, places);
        // For example, 1.005 with 2 places becomes 100.49999… after scaling, which rounds to 100
        // and gives 1.0. Binary floating-point error applies.
        return Math.round(value * p) / p;
    }

    /**
     * Formats a numeric value according to the specified number of decimal places.
     * Function name: formatByDecimals.
     *
     * @param value  Raw value
     * @param places Number of decimal digits
     * @return Formatted string
     */
    private static String formatByDecimals(double value, int places) {
        // Casting to int overflows for values beyond the int range.
        if (places <= 0) return Integer.toString((int) Math.round(value));
        String fmt = "%." + places + "f";
        return String.format(fmt, roundN(value, places));
    }

    /**
     * Installs a JavaFX TextFormatter to restrict numeric input to a fixed
     * number of decimal places. Automatically formats the value when focus is lost.
     * Function name: installDecimalFormatter.
     *
     * @param tf     TextField to attach formatter
     * @param places Max allowed decimal places
     */
    private static void installDecimalFormatter(JFXTextField tf, int places) {
        if (places <= 0) return;
        if (tf.getTextFormatter() != null) return; // one formatter per field

        // An optional minus sign, any number of digits, and up to "places" digits after the point.
        // Partial input such as "-" or "3." is allowed while the user is typing.
        String decPattern = "-?\\d*(?:\\.\\d{0," + places + "})?";
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String next = change.getControlNewText();
            // Changes that leave the field empty are always accepted, so the field can be cleared.
            if (next == null || next.isBlank()) return change;
            return next.matches(decPattern) ? change : null;
        };

        tf.setTextFormatter(new TextFormatter<>(filter));

        // Normalize on focus-out
        tf.focusedProperty().addListener((obs, was, is) -> {
            // On focus loss, the text is rewritten to the exact precision. For example, "2" with 1
            // place becomes "2.0".
            if (!is) {
                String t = tf.getText();
                if (t == null || t.isBlank()) return;
                try {
                    double v = Double.parseDouble(t);
                    tf.setText(formatByDecimals(v, places));
                } catch (NumberFormatException ignored) {}
            }
        });
    }

    /**
     * Returns true if the signal name is a byte-level signal (Byte0-Byte7).
     * Used to enable hex toggle functionality. Function name: isByteSignal.
     *
     * @param sig Signal to test
     * @return True if the signal represents a byte slot
     */
    private static boolean isByteSignal(Signal sig) {
        return sig.getSignalName() != null && sig.getSignalName().matches("(?i)^byte[0-7]$");
    }

    /**
     * Parses a string into a command value of either hex or decimal format.
     * Function name: parseCommandValue.
     *
     * @param text Input text
     * @param hex  Whether input should be parsed as hexadecimal
     * @return Parsed value
     */
    private static long parseCommandValue(String text, boolean hex) {
        String t = text.trim();
        if (hex) {
            if (t.startsWith("0x") || t.startsWith("0X")) {
                t = t.substring(2);
            }
            // With hex on, "0x1A" and "1A" both parse to 26. A negative result is possible with a
            // leading "-".
            return Long.parseLong(t, 16);
        } else {
            return Long.parseLong(t);
        }
    }

    /**
     * Formats an integer command value as either hex or decimal text.
     * Function name: formatCommandValue.
     *
     * @param value Command value
     * @param hex   Whether to format as uppercase hex
     * @return Formatted string
     */
    private static String formatCommandValue(long value, boolean hex) {
        if (hex) {
            // Only the low byte is printed, as two uppercase digits. For example, -1 prints as
            // "FF".
            return String.format("%02X", value & 0xFF);
        } else {
            return Long.toString(value);
        }
    }

    private static long minRawFor(int length, boolean signed) {
        // Signed signals use two's complement. For example, length 8 gives -128.
        return signed ? (-(1L << (length - 1))) : 0L;
    }

    private static long maxRawFor(int length, boolean signed) {
        // For example, length 8 gives 127 when signed and 255 when unsigned. A length of 64 or
        // more wraps the shift and gives wrong bounds.
        return signed ? ((1L << (length - 1)) - 1L) : ((1L << length) - 1L);
    }

    private static double clampPhysToBitRange(Signal sig, double phys) {
        // factor/offset are physical = raw*factor + offset
        double factor = sig.getFactor();
        // A zero factor would divide by zero below, so it is treated as 1.
        if (factor == 0.0) factor = 1.0;
        double offset = sig.getOffset();

        int length = sig.getLength();
        boolean signed = sig.getIsSigned();

        long rawMin = minRawFor(length, signed);
        long rawMax = maxRawFor(length, signed);

        // round raw to nearest integer
        long raw = Math.round((phys - offset) / factor);

        if (raw < rawMin) raw = rawMin;
        if (raw > rawMax) raw = rawMax;

        // recompute physical limited to the allowed bit range
        return raw * factor + offset;
    }


}
