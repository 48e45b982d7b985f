/*
 * Static helpers that give two JFoenix buttons an SVG icon, a quick tooltip and no keyboard focus.
 * Each icon is an SVGPath used as the shape of a Region, so the icon is drawn by the Region's
 * background. That background's color and size come from the style class added here and can be
 * overridden later through setStyle. The help button also gets an action that opens the help
 * document on a background thread, while the connect button is only styled and gets no action
 * here.
 */
package com.peldenex.gui.elements;

import com.peldenex.filehandling.PdfHandler;
import com.jfoenix.controls.JFXButton;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

public class ButtonFactory
{
    /**
     * The private, empty constructor keeps the class from being instantiated, since it offers only
     * static methods.
     */
    private ButtonFactory(){

    }

    public static void styleHelpButton(JFXButton helpButton){

        SVGPath helpIcon = new SVGPath();
        helpIcon.setContent("M23 12C23 18.0751 18.0751 23 12 23C5.92487 23 1 18.0751 1 12C1 5.92487 5.92487 1 12 1C18.0751 1 23 5.92487 23 12ZM3.00683 12C3.00683 16.9668 7.03321 20.9932 12 20.9932C16.9668 20.9932 20.9932 16.9668 20.9932 12C20.9932 7.03321 16.9668 3.00683 12 3.00683C7.03321 3.00683 3.00683 7.03321 3.00683 12ZM13.5 18C13.5 18.8284 12.8284 19.5 12 19.5C11.1716 19.5 10.5 18.8284 10.5 18C10.5 17.1716 11.1716 16.5 12 16.5C12.8284 16.5 13.5 17.1716 13.5 18ZM11 12V14C11 14 11 15 12 15C13 15 13 14 13 14V12C13 12 13.4792 11.8629 13.6629 11.7883C13.6629 11.7883 13.9969 11.6691 14.2307 11.4896C14.4646 11.3102 14.6761 11.097 14.8654 10.8503C15.0658 10.6035 15.2217 10.3175 15.333 9.99221C15.4443 9.66693 15.5 9.4038 15.5 9C15.5 8.32701 15.3497 7.63675 15.0491 7.132C14.7596 6.61604 14.3476 6.21786 13.8132 5.93745C13.2788 5.64582 12.6553 5.5 11.9427 5.5C11.4974 5.5 11.1021 5.55608 10.757 5.66825C10.4118 5.7692 10.1057 5.9094 9.83844 6.08887C9.58236 6.25712 9.36525 6.4478 9.18711 6.66091C9.02011 6.86281 8.8865 7.0591 8.78629 7.24978C8.68609 7.44046 8.61929 7.6087 8.58589 7.75452C8.51908 7.96763 8.49125 8.14149 8.50238 8.27609C8.52465 8.41069 8.59145 8.52285 8.70279 8.61258C8.81413 8.70231 8.9867 8.79765 9.22051 8.8986C9.46546 8.97712 9.65473 9.00516 9.78834 8.98273C9.93308 8.96029 10.05 8.89299 10.1391 8.78083C10.1391 8.78083 10.6138 8.10569 10.7474 7.97109C10.8922 7.82528 11.0703 7.71312 11.2819 7.6346C11.4934 7.54487 11.7328 7.5 12 7.5C12.579 7.5 13.0076 7.64021 13.286 7.92062C13.5754 8.18982 13.6629 8.41629 13.6629 8.93225C13.6629 9.27996 13.6017 9.56038 13.4792 9.77349C13.3567 9.9866 13.1953 10.1605 12.9949 10.2951C12.9949 10.2951 12.7227 10.3991 12.5 10.5C12.2885 10.5897 11.9001 10.7381 11.6997 10.8503C11.5104 10.9512 11.4043 11.0573 11.2819 11.2144C11.1594 11.3714 11 11.7308 11 12Z");
        // The even-odd rule leaves areas covered by an even number of subpaths unfilled, so inner
        // subpaths cut holes in the outer outline instead of filling it solid.
        helpIcon.setFillRule(FillRule.EVEN_ODD);

        Region helpIconRegion = new Region();
        // A Region with a shape but no background paints nothing, so the stylesheet rule for this
        // class has to supply the background color and a size.
        helpIconRegion.getStyleClass().add("help-button-icon");
        helpIconRegion.setShape(helpIcon);

        Tooltip helpButtonTooltip = new Tooltip("Help");
        // A 100 ms show delay and a zero hide delay make the tooltip appear almost at once and
        // disappear as soon as the pointer leaves the button.
        helpButtonTooltip.setShowDelay(Duration.millis(100));
        helpButtonTooltip.setHideDelay(Duration.millis(0));
        helpButton.setTooltip(helpButtonTooltip);

        helpButton.setGraphic(helpIconRegion);
        // Tab navigation skips the button, and a click on it does not pull focus away from the
        // control the user was working in.
        helpButton.setFocusTraversable(false);

        helpButton.setOnAction(event -> {
            // On Linux, Desktop.open waits for the GTK loop that the FX thread runs, so it is
            // called from a thread of its own.
            Thread helpThread = new Thread(PdfHandler::openHelp);
            // A daemon thread, so a help viewer call that has not returned yet does not keep the
            // JVM running after the application closes.
            helpThread.setDaemon(true);
            helpThread.start();
        });

    }

    public static void styleConnectButton(JFXButton connectButton){

        SVGPath connectIcon = new SVGPath();
        // Outline of the connect icon. CommStatusBar later turns it green or red by setting the
        // background color of this graphic.
        connectIcon.setContent("M3.41333 5.34837c-0.0589094,0 -0.106669,0.0477598 -0.106669,0.106669 0,0.0589094 0.0477598,0.106669 0.106669,0.106669l1.12126 0c0.312433,0 0.596398,-0.127744 0.802197,-0.333543 0.205795,-0.205795 0.333539,-0.48976 0.333539,-0.802193 0,-0.312433 -0.12774,-0.596398 -0.333539,-0.802197 -0.205799,-0.205795 -0.48976,-0.333539 -0.802197,-0.333539l-2.24251 0c-0.253551,0 -0.48413,-0.103807 -0.651362,-0.271035 -0.167236,-0.167236 -0.271035,-0.397815 -0.271035,-0.651362 0,-0.253547 0.103807,-0.48413 0.271035,-0.651358 0.167236,-0.167236 0.397815,-0.271039 0.651362,-0.271039l1.12125 0c0.0589094,0 0.106669,-0.0477598 0.106669,-0.106669 0,-0.0589094 -0.0477598,-0.106669 -0.106669,-0.106669l-1.12125 0c-0.312433,0 -0.596398,0.127744 -0.802197,0.333543 -0.205795,0.205795 -0.333539,0.48976 -0.333539,0.802193 0,0.312433 0.12774,0.596398 0.333539,0.802197 0.205799,0.205795 0.48976,0.333539 0.802197,0.333539l2.24251 0c0.253551,0 0.48413,0.103807 0.651362,0.271035 0.167236,0.167236 0.271035,0.397815 0.271035,0.651362 0,0.253547 -0.103807,0.48413 -0.271035,0.651358 -0.167236,0.167236 -0.397815,0.271039 -0.651362,0.271039l-1.12126 0zM3.83888 0.853327l1.17593 0c0.0589094,0 0.106669,0.0477598 0.106669,0.106669l0 0.823256c0,0.0589094 -0.0477598,0.106669 -0.106669,0.106669l-1.17593 0c-0.0328583,0 -0.0622402,-0.0148622 -0.0818071,-0.0382244l-0.406071 -0.418028 0.076252 -0.0741654 -0.0765118 0.0743228c-0.0410472,-0.0422559 -0.0400669,-0.109787 0.00218898,-0.150835 0.00194094,-0.00188583 0.00393701,-0.0036811 0.00598031,-0.00538976l0.405803 -0.393858 0.0741654 0.076252 -0.0742913 -0.0765433c0.0207244,-0.0201142 0.0475236,-0.0301181 0.0742913,-0.0301142l0 -1.1811e-005zm1.06926 0.213339l-1.02643 0 -0.304004 0.295055 0.305854 0.314862 1.02458 0 0 -0.609917zM2.99211 5.15008l-1.02643 0 0 0.609913 1.02458 0 0.305854 -0.314858 -0.304004 -0.295055zm-1.1331 -0.213339l1.17593 0 0 1.1811e-005c0.0267677,-3.93701e-006 0.0535669,0.01 0.0742913,0.0301142l-0.0742913 0.0765433 0.0741654 -0.076252 0.405803 0.393858c0.00204331,0.00170866 0.00403937,0.00350394 0.00598031,0.00538976 0.0422559,0.0410472 0.0432362,0.108579 0.00218898,0.150835l-0.0765118 -0.0743228 0.076252 0.0741654 -0.406071 0.418024c-0.0195669,0.0233622 -0.0489528,0.0382244 -0.0818071,0.0382244l-1.17593 0c-0.0589094,0 -0.106669,-0.0477598 -0.106669,-0.106669l0 -0.823252c0,-0.0589094 0.0477598,-0.106669 0.106669,-0.106669z");
        connectIcon.setFillRule(FillRule.EVEN_ODD);

        Region connectIconRegion = new Region();
        // An inline background color set later through setStyle takes precedence over any color
        // the stylesheet gives this class.
        connectIconRegion.getStyleClass().add("connection-button-icon");
        connectIconRegion.setShape(connectIcon);

        Tooltip connectButtonTooltip = new Tooltip("Connect");
        connectButtonTooltip.setShowDelay(Duration.millis(100));
        connectButtonTooltip.setHideDelay(Duration.millis(0));
        connectButton.setTooltip(connectButtonTooltip);

        connectButton.setGraphic(connectIconRegion);
        // No action handler is set, so whatever a click on the connect button does has to be wired
        // by the caller.
        connectButton.setFocusTraversable(false);

    }
}
