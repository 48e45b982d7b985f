package com.peldenex.gui.elements;

import com.peldenex.gui.SplashViewController;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDrawer;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.transitions.hamburger.HamburgerBackArrowBasicTransition;

import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * Wires the function drawer and the four navigation buttons onto controls built elsewhere; it
 * creates no controls of its own besides icons and tooltips.
 */
public class NavBar {
    /**
     * Constructor to initialize both the function drawer and the navigation buttons.
     *
     * @param functionDrawer JFXDrawer holding the function menu.
     * @param functionHamburger JFXHamburger that toggles the drawer.
     * @param functionMenu VBox inside the JFXDrawer (menu items).
     * @param driveButton JFXButton for the Drive Programmer Page.
     * @param serialButton JFXButton for the Serial Utilities Page.
     * @param canButton JFXButton for the Can Utilities Page.
     * @param settingsButton JFXButton for the Settings dialog.
     * @param settingsWrapper StackPane passed to the settings dialog.
     */
    public NavBar(JFXDrawer functionDrawer,
                  JFXHamburger functionHamburger,
                  VBox functionMenu,
                  JFXButton driveButton,
                  JFXButton serialButton,
                  JFXButton canButton,
                  JFXButton settingsButton,
                  StackPane settingsWrapper) {

        // The drawer is set up first, so its hamburger handlers exist before any page button can
        // fire.
        initFunctionDrawer(functionDrawer, functionHamburger, functionMenu);
        initNavBar(driveButton, serialButton, canButton, settingsButton, settingsWrapper);

    }

    /**
     * Configure the Navigation Bar's Function Drawer component such
     * that the button click to expand and collapse are both
     * bound here.
     *
     * @param functionDrawer JFXDrawer to display.
     * @param functionHamburger JFXHamburger to click.
     * @param functionMenu VBox inside JFXDrawer (menu items).
     */
    private void initFunctionDrawer(JFXDrawer functionDrawer,
                                    JFXHamburger functionHamburger,
                                    VBox functionMenu) {

        // Add our menu inside of the JFXDrawer.
        functionDrawer.getChildren().add(functionMenu);
        // The drawer starts open, which fixes the starting direction of the hamburger animation
        // below.
        functionDrawer.open();

        // This tip is installed while the drawer is closed, and the collapsed tip while it is
        // open; the names describe the state in which each is shown.
        Tooltip drawerExpandedTip = new Tooltip("Expand Function Menu");
        drawerExpandedTip.setShowDelay(Duration.millis(100));
        drawerExpandedTip.setHideDelay(Duration.millis(0));
        Tooltip drawerCollapsedTip = new Tooltip("Collapse Function Menu");
        drawerCollapsedTip.setShowDelay(Duration.millis(100));
        drawerCollapsedTip.setHideDelay(Duration.millis(0));

        //Creating a transition for our hamburger.
        HamburgerBackArrowBasicTransition transition = new HamburgerBackArrowBasicTransition(functionHamburger);
        // The rate starts at -1 because every open or close flips its sign before playing, so the
        // first opening runs forward at +1.
        transition.setRate(-1);
        // A click only toggles the drawer; the icon animation, width and tooltip change in the
        // drawer callbacks, so they stay in step however the drawer is moved.
        functionHamburger.addEventHandler(MouseEvent.MOUSE_CLICKED, (event)->{
            functionDrawer.toggle();
        });

        //Then adding an action to perform when opening and closing our drawer
        functionDrawer.setOnDrawerOpening((event)-> {
            //Animating our hamburger to an arrow
            transition.setRate(transition.getRate()*(-1));
            // Opening and closing each negate the rate once, so they must stay paired; a second
            // flip on one event would run the arrow the wrong way.
            transition.play();
            //Set the min width of the drawer so it stays open.
            functionDrawer.setMinWidth(functionMenu.getPrefWidth());
            //Change the tip.
            Tooltip.install(functionHamburger, drawerCollapsedTip);
        });
        // The width is reset on closed rather than closing, so the menu keeps its space while the
        // slide-out runs.
        functionDrawer.setOnDrawerClosed((event)-> {
            //Animating our arrow to a hamburger icon
            transition.setRate(transition.getRate()*(-1));
            // The rate is now negative, so play runs the arrow back to the hamburger.
            transition.play();
            //Set the width to 0 since our menu is collapsed.
            functionDrawer.setMinWidth(0);
            //And change the tip back.
            Tooltip.install(functionHamburger, drawerExpandedTip);
        });

    }

    /**
     * Handles the event functions for each button of the navBar.
     *
     * @param driveButton Drive Programmer Button
     * @param serialButton Serial Utilities Button
     * @param canButton CAN Utilities Button
     * @param settingsButton Settings Button
     * @param settingsWrapper stack pane passed to the settings dialog
     */
    private void initNavBar(JFXButton driveButton,
                            JFXButton serialButton,
                            JFXButton canButton,
                            JFXButton settingsButton,
                            StackPane settingsWrapper) {

        /**
         * Drive Programmer (ParameterView) Page Button
         */
        driveButton.setPickOnBounds(true);   // entire button area will react.
        // Only the drive button opts out of focus traversal; the other buttons keep the default.
        driveButton.setFocusTraversable(false);
        // The icon is drawn by the stylesheet through the style class, so a missing rule leaves an
        // empty region.
        Region driveIcon = new Region();
        driveIcon.getStyleClass().add("parameter-icon");
        driveButton.setGraphic(driveIcon);
        Tooltip driveTip = new Tooltip("Drive Programmer");
        // A 100 ms show delay with a zero hide delay makes the tip appear quickly and vanish as
        // soon as the pointer leaves; every nav tooltip uses these values.
        driveTip.setShowDelay(Duration.millis(100));
        driveTip.setHideDelay(Duration.millis(0));
        driveButton.setTooltip(driveTip);
        driveButton.setOnAction(event -> {
            try {
                // The path is resolved by the shared navigator; any failure is only printed, and
                // the current page stays up.
                SplashViewController.pageNavigation.loadNewStage("view/ParameterView.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        /**
         * Serial Utilities Button
         * Navigates to the LineChart page.
         */
        serialButton.setPickOnBounds(true);// entire button area will react
        // This icon comes from the stylesheet like the drive icon, with a different style class.
        Region serialIcon = new Region();
        serialIcon.getStyleClass().add("parameter-line-chart-icon");
        serialButton.setGraphic(serialIcon);
        Tooltip serialTip = new Tooltip("Serial Utilities");
        serialTip.setShowDelay(Duration.millis(100));
        serialTip.setHideDelay(Duration.millis(0));
        serialButton.setTooltip(serialTip);
        serialButton.setOnAction(event -> {
            try {
                // A failure here is printed and otherwise ignored, the same as for the drive
                // button.
                SplashViewController.pageNavigation.loadNewStage("view/LineChart.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        /**
         * CAN Utilities (SamCan2Graph) Page Button
         */
        canButton.setPickOnBounds(true);
        // This icon also comes from the stylesheet and shows only if a rule for the class exists.
        Region canIcon = new Region();
        canIcon.getStyleClass().add("nav-bar-data-download-icon");
        canButton.setGraphic(canIcon);
        Tooltip canTip = new Tooltip("Can Utilities");
        canTip.setShowDelay(Duration.millis(100));
        canTip.setHideDelay(Duration.millis(0));
        canButton.setTooltip(canTip);
        canButton.setOnAction(event -> {
            try {
                // A failure here is printed and otherwise ignored, the same as for the other
                // pages.
                SplashViewController.pageNavigation.loadNewStage("view/SamCan2Graph.fxml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        /**
         * Settings Button
         */
        settingsButton.setPickOnBounds(true);
        // The settings icon is built in code instead of coming from a style class.
        StackPane settingsIcon = createSettingsIcon();
        settingsButton.setGraphic(settingsIcon);
        Tooltip settingsTip = new Tooltip("Settings");
        settingsTip.setShowDelay(Duration.millis(100));
        settingsTip.setHideDelay(Duration.millis(0));
        settingsButton.setTooltip(settingsTip);
        settingsButton.setOnAction(event -> {
            // A new dialog object is made on every click, so no state carries over between
            // openings.
            InputDialogs dialogs = new InputDialogs();
            dialogs.showSettingsDialog(settingsWrapper);
        });

    }

    /**
     * Builds a line-art gear icon from two SVG paths.
     */
    private StackPane createSettingsIcon() {
        // create SVG path for the gear outline
        SVGPath svgGear = new SVGPath();
        // Both paths are drawn in the 64-unit space of the reference image; the scale below relies
        // on that size.
        svgGear.setContent("M45,14.67l-2.76,2a1,1,0,0,1-1,.11L37.65,15.3a1,1,0,0,1-.61-.76l-.66-3.77a1,1,0,0,0-1-.84H30.52a1,1,0,0,0-1,.77l-.93,3.72a1,1,0,0,1-.53.65l-3.3,1.66a1,1,0,0,1-1-.08l-3-2.13a1,1,0,0,0-1.31.12l-3.65,3.74a1,1,0,0,0-.13,1.26l1.87,2.88a1,1,0,0,1,.1.89L16.34,27a1,1,0,0,1-.68.63l-3.85,1.06a1,1,0,0,0-.74,1v4.74a1,1,0,0,0,.8,1l3.9.8a1,1,0,0,1,.72.57l1.42,3.15a1,1,0,0,1-.05.92l-2.13,3.63a1,1,0,0,0,.17,1.24L19.32,49a1,1,0,0,0,1.29.09L23.49,47a1,1,0,0,1,1-.1l3.74,1.67a1,1,0,0,1,.59.75l.66,3.79a1,1,0,0,0,1,.84h4.89a1,1,0,0,0,1-.86l.58-4a1,1,0,0,1,.58-.77l3.58-1.62a1,1,0,0,1,1,.09l3.14,2.12a1,1,0,0,0,1.3-.15L50,45.06a1,1,0,0,0,.09-1.27l-2.08-3a1,1,0,0,1-.09-1l1.48-3.43a1,1,0,0,1,.71-.59L53.77,35a1,1,0,0,0,.8-1V29.42a1,1,0,0,0-.8-1l-3.72-.78a1,1,0,0,1-.73-.62l-1.45-3.65a1,1,0,0,1,.11-.94l2.15-3.14A1,1,0,0,0,50,18l-3.71-3.25A1,1,0,0,0,45,14.67Z");

        // create SVG path for the center circle
        SVGPath svgCenter = new SVGPath();
        // Two half-arcs of radius 9.94 centred at (32.82, 31.94) make a full circle inside the
        // gear.
        svgCenter.setContent("M42.76,31.94a9.94,9.94 0,1,1 -19.88,0a9.94,9.94 0,1,1 19.88,0");

        // transparent fill with a white stroke gives a line-art look
        svgGear.setFill(Color.TRANSPARENT);
        svgGear.setStroke(Color.WHITE);
        // The stroke is 3 units before scaling, so it shows at about 1.4 px.
        svgGear.setStrokeWidth(3);

        svgCenter.setFill(Color.TRANSPARENT);
        svgCenter.setStroke(Color.WHITE);
        svgCenter.setStrokeWidth(3);

        // A Group is used so that both paths scale as one shape about a shared centre.
        Group group = new Group(svgGear, svgCenter);
        // 30 / 64 = 0.46875, which shrinks the 64-unit drawing into the 30 px pane.
        group.setScaleX(0.46875);  // group original size of ref image = 64 but it has to be 30
        group.setScaleY(0.46875);

        // put it in a fixed-size StackPane
        StackPane pane = new StackPane(group);
        // Min, pref and max are all 30, so layout cannot stretch or squeeze the icon.
        pane.setMinSize(30, 30);
        pane.setPrefSize(30, 30);
        pane.setMaxSize(30, 30);
        return pane;
    }
}
