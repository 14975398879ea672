/*
 * Runs a CooWild animation as an applet. The applet itself is sized to nothing, and start either
 * waits behind an Open button or calls showPanel. showPanel builds an AnimationApplet from the
 * applet parameters and places it in its own frame, in a screen-sized window or in the applet. The
 * panel, frame and window fields hold the current display, shared by showPanel, hideWindow and
 * stop. The Exit and Open buttons share one ButtonListener, which sends Exit to hideWindow and
 * Open to showPanel.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class coowild extends Applet {

    /**
     * Replaced by a new panel on each showPanel call, so it refers to the latest display only.
     */
    AnimationApplet panel;
    Frame frame;
    /**
     * Set only when showPanel takes the screen-sized branch; it keeps its last value after that.
     */
    Window window;
    Button exitButton;
    Button openButton;
    ButtonListener listener = new ButtonListener();
    /**
     * Defaults to 1, so without cw_autoOpen the panel opens as soon as start runs.
     */
    int autoOpen = 1;

    public String[][] getParameterInfo() {
        String paraminfo[][] = {
            {"cw_bg1", "String", "info for bg images. You can add more objects as cw_bg2...cw_bgN"},
            {"cw_link1", "String", "info for links. You can add more objects as cw_link2...cw_linkN"},
            {"cw_object1", "String", "info for objects. You can add more objects as cw_object2...objectN"},
            {"cw_sound1", "String", "urls for sounds. You can add more sounds as cw_sound2...cw_soundN"},
            {"cw_reflectSize", "String", "percentage of the reflection part."},
            {"cw_tips", "String", "url of tooltips image."},
            {"cw_tipsPeriod", "String", "time tips is displayed"},
            {"cw_linkPeriod", "String", "period links are switched."},
            {"cw_soundPeriod", "String", "period of sound."},
            {"cw_numObj", "String", "number of fly objects. "},
            {"cw_target", "String", "target to open urls."},
            {"cw_randomGg", "Int", "switch bg randomly if 1."},
            {"cw_objSpeed", "Int", "speed of objects"}
        };
        return paraminfo;
    }

    public void stop() {
        // panel is still null if start returned early to wait for the Open button.
        if (null != panel && panel.thread != null) {
            panel.thread.stop();
            // Clearing the thread first makes the stop call inside hideWindow return without doing
            // anything.
            panel.thread = null;
            // The panel's frame or window goes with its thread; start shows a new panel.
            if (1 == panel.showExit)
                hideWindow();
        }
    }

    public String getAppletInfo() {
        return "Name: CooWild 1.00\r\n" +
               "Author: Jon Ellery\r\n" +
               " All rights reserved";
    }

    public void destroy() {
    }

    public void init() {
        setLayout(null);
        setSize(0, 0);  // invisible
        setForeground(new Color(0xffff00));
        setBackground(new Color(0x000000));
    }

    public void start() {
        String autoStr = getParameter("cw_autoOpen");
        // A value that does not parse keeps the current autoOpen.
        if (null != autoStr)
            autoOpen = parseIntOr(autoStr, autoOpen);
        String popupStr = getParameter("cw_popup");
        int popup = 0;
        if (null != popupStr)
            popup = parseIntOr(popupStr, 0);
        // Only when popup is 1 and autoOpen is below 1 does start show the Open button and return
        // without building a panel.
        if (1 == popup) {
            if (autoOpen < 1) {
                // start can run many times, so the button is created and added once.
                if (openButton==null) {
                    openButton = new Button("Open Coolwild");
                    add(openButton);
                    openButton.addActionListener(listener);
                    openButton.setBounds(0,0,100,30);
                    openButton.enable(true);
                }
                return;
            }
        }
        showPanel();
    }

    public boolean hideWindow() {
        // screenWidth equal to the screen width means showPanel took the full-screen window
        // branch, which copies the screen width into screenWidth. That window is disposed;
        // otherwise the frame is. The panel's thread is stopped too: Open builds a new panel.
        if (panel.screenWidth == getToolkit().getScreenSize().width && null != window) {
            window.dispose();
        }
        else {
            // Reached in the own-frame branch, and also when the applet was embedded in a frame.
            frame.dispose();
        }
        // Lets the user build a fresh panel with Open.
        if (openButton != null)
            openButton.enable(true);
        // From the Exit button this stops the panel's thread. From stop, the thread is already
        // null, so the call does nothing.
        stop();
        return true;
    }

    int parseIntOr(String paramInt, int defaultInt) {
        int result = 0;
        try {
            // For example, " 3 " parses to 3, while "abc" falls to the catch below and returns
            // defaultInt.
            result = Integer.parseInt(paramInt.trim());
        } catch (Exception e) {
            System.err.println("Parse integer " + paramInt + " failed.");
            result = defaultInt;
        }
        return result;
    }
    /**
     * Creates the animation panel, shows it and starts it.
     */
    void showPanel() {

        panel = new AnimationApplet(this);
        panel.readParameters(this);
        if (panel.showExit == 1) {
            // A positive screenWidth gives the panel its own frame, which is 10 pixels taller
            // than the panel.
            if (panel.screenWidth > 0) {
                frame = new Frame();
                frame.setLayout(null);
                frame.setBounds(0, 0, panel.screenWidth, panel.screenHeight + 10);
                frame.add(panel);
                panel.setBounds(0, 0, panel.screenWidth, panel.screenHeight);
                frame.setTitle("CooWild");
                frame.show();
            } else {
                Component findFrame = this.getParent();
                // Walks up the containers to the nearest Frame, which is used as the owner of the
                // full-screen Window.
                while (null != findFrame && !(findFrame instanceof Frame)) {
                    findFrame = findFrame.getParent();
                }
                if (null == findFrame) {
                    // No enclosing Frame was found, so a new one is made only to own the window.
                    frame = new Frame();
                } else {
                    frame = (Frame) findFrame;
                }
                panel.screenWidth = getToolkit().getScreenSize().width;
                panel.screenHeight = getToolkit().getScreenSize().height;
                window = new Window(frame);
                // On a 1024 by 768 screen the window is 1029 by 818, and the panel is 1024 by 818.
                window.setBounds(0, 0, panel.screenWidth + 5, panel.screenHeight + 50);
                window.add(panel);
                panel.setBounds(0, 0, panel.screenWidth, panel.screenHeight + 50);
                window.setBackground(new Color(0x000000));
                window.show();
            }
            if (1 == panel.showOpen) {
                exitButton = new Button("Exit");
                panel.add(exitButton);
                exitButton.addActionListener(listener);
                // Sits 70 pixels from the right edge and 60 from the bottom edge. On an 800 by 600
                // panel it is at 730, 540.
                exitButton.setBounds(panel.screenWidth - 70, panel.screenHeight - 60, 50, 20);
            }
            // Added disabled because a panel is already showing; hideWindow enables it again.
            if (1 == panel.popup && openButton == null) {
                openButton = new Button("Open Coolwild");
                add(openButton);
                openButton.addActionListener(listener);
                openButton.setBounds(0, 0, 100, 30);
                openButton.enable(false);
            }
        } else {
            this.add(panel);
        }
        // The thread starts only after the panel has been placed in its container.
        panel.startThread();
    }

    // Listener for the buttons
    class ButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == exitButton) {
                hideWindow();
            }
            // Disabled before showPanel so a second click cannot build another panel while one is
            // showing.
            if (source == openButton) {
                openButton.enable(false);
                showPanel();
            }
        }
    }

    // Listener for the buttons
    class ButtonListenerOne implements ActionListener {
        /**
         * Acts the same as ButtonListener on the Exit and Open buttons.
         */
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == exitButton) {
                hideWindow();
            }
            if (source == openButton) {
                openButton.enable(false);
                showPanel();
            }
        }
    }

    // Listener for the buttons
    class ButtonListenerTwo implements ActionListener {
        /**
         * Acts the same as ButtonListener on the Exit and Open buttons.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == exitButton)
                hideWindow();
            if (source == openButton) {
                openButton.enable(false);
                showPanel();
            }
        }
    }

}
