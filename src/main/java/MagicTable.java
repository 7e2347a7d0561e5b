/*
 * Runs the puzzle application. It shows a loading form, loads the piece images on a background
 * thread, then builds the main menu list, the game canvas and a splash screen that hands over to
 * the menu. The loader thread advances the gauge as images arrive and finally points
 * currentDisplayable at the menu, which startApp shows. Menu selections and the Back, Ok and Exit
 * commands all arrive in commandAction, which swaps the shown screen and keeps currentDisplayable
 * in step. The lazy getters create each screen once and register this object as its command
 * listener, so later calls reuse the same instance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class MagicTable extends MIDlet implements CommandListener {

    /**
     * Shared with the canvas and the splash screen, which switch screens through this same
     * Display.
     */
    Display display;

    private Command exitCommand;
    private Command aboutCommand;
    private Command okCommand;
    private Command helpCommand;
    private Command playCommand;
    private Command newCommand;
    private Command backCommand;

    private Form loadingForm;
    Gauge gauge;

    SplashCanvas splashCanvas;

    private Form aboutForm;
    private Form helpForm;

    List mainList;

    private StringItem siMain;

    MagicTableCanvas magicTableCanvas;

    /**
     * The screen that startApp restores; each screen switch in this class updates it, so a resumed
     * application returns to the screen recorded last.
     */
    Displayable currentDisplayable;

    /**
     * Five images per set, indexed by piece number 0–4. The canvas draws unselected cells with
     * dark, the selected cell with light and a carried piece with move.
     */
    Image[] imgLight;
    Image[] imgDark;
    Image[] imgMove;
    private Image imgTable;
    Image icon;
    Image backImg;
    Image newImg;

    private Thread thread;

    public static final String GAME_TITLE = "MagicTable";

    /**
     * Order matters: commandAction compares the list size against this length to tell whether
     * "Continue" has been inserted at index 0, and the sound entry's index depends on that.
     */
    private String[] mainStr = {"New game", "Help", "About", "Sound on", "Exit"};

    /**
     * Read through getAppProperty during field initialization, so each value comes from the
     * application descriptor or manifest and is null when the property is absent.
     */
    public final String PROG_MEM = getAppProperty("iDEN-Program-Space-Requirement");
    public final String DAT_MEM = getAppProperty("iDEN-Data-Space-Requirement");
    public final String ABOUT_STR =
            "MagicTable version " + getAppProperty("MIDlet-Version") + "\n" +
            "Copyright 2003 Acme Puzzle Works. All rights reserved. " +
            "Developed by " + getAppProperty("MIDlet-Vendor") + " " + getAppProperty("MIDlet-Info-URL") + "\n" +
            "Software is provided \"AS IS\" without warranty of any kind. In " +
            "no event, shall we be liable for any claim, damages or other " +
            "liability.";
    public static final String HELP_TEXT = "Press the joystick to toggle between 'selected' mode (a normal shape) and 'move' mode (shape with a rectangle in the center). "
             + "When in selected mode, move joystick to the right/left/up/down to change a current shape. "
             + "When in 'move' mode, press the joystick to swap the two shapes.";

    /**
     * Constructs the MagicTable midlet.
     */
    public MagicTable() {
        System.out.println("in MT constructor");
        // Lower priority numbers come first when the platform lays out commands; of these,
        // commandAction acts only on Exit, Back and Ok.
        newCommand = new Command("New", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.EXIT, 7);
        okCommand = new Command("Ok", Command.OK, 4);
        aboutCommand = new Command("About", Command.HELP, 5);
        helpCommand = new Command("Help", Command.HELP, 5);
        backCommand = new Command("Back", Command.BACK, 2);

        display = Display.getDisplay(this);
        loadingForm = new Form("Loading...");
        // Non-interactive gauge with maximum 5, starting at 1; the loader thread raises it once
        // per loop pass.
        gauge = new Gauge("Please wait...", false, 5, 1);
        loadingForm.append(gauge);

        currentDisplayable = loadingForm;

        display.setCurrent(loadingForm);

        imgLight = new Image[5];
        imgDark = new Image[5];
        imgMove = new Image[5];

        // Loading runs on its own thread so the constructor returns and the loading form can
        // repaint while the files are read.
        thread = new Thread() {
            public void run () {
                try {
                    // loads the images on a separate thread so that the loading form
                    // can show the progress in its gauge
                    icon = Image.createImage("/MagicTableIcon.png");
                    backImg = Image.createImage("/back.png");
                    newImg = Image.createImage("/new.png");

                    // Files are named by index, e.g. i = 3 loads /Light3.png, /Dark3.png and
                    // /Move3.png, then sets the gauge to 5.
                    for (int i=0; i<5; i++) {
                        imgLight[i] = Image.createImage("/Light"+i+".png");
                        imgDark[i] = Image.createImage("/Dark"+i+".png");
                        imgMove[i] = Image.createImage("/Move"+i+".png");
                        gauge.setValue(i+2);
                    } // for

                    // The list must exist before the canvas, which keeps a reference to it, and
                    // before the splash screen, which switches to it when dismissed.
                    mainList = getMainList();

                    magicTableCanvas = getMagicTableCanvas();

                    // Constructing SplashCanvas makes it the current screen at once, replacing the
                    // loading form.
                    splashCanvas = new SplashCanvas(display, mainList);

                    currentDisplayable = mainList;

                } catch (IOException e) {
                    // If any load throws, the stack trace is printed and the steps after the
                    // failing line do not run, leaving later fields unset.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } // catch
            } // run()
        }; // thread
        thread.start();
    } // constructor

    /**
     * Handles both implicit list selections, recognized by the entry text, and screen commands; a
     * list selection arrives with d == mainList.
     */
    public void commandAction(Command c, Displayable d) {
        System.out.println("in commandAction()");
        // From the main list
        if (d == mainList) {
            if (mainList.getString(mainList.getSelectedIndex()).equals("New game")) {
                // Starting a new game reinitializes the board through init, which also stops any
                // running timer thread.
                magicTableCanvas.init();
                // this means there is no 'continue' option in the list
                if (mainList.size() == mainStr.length) {
                    mainList.insert(0, "Continue", null);
                    mainList.setSelectedIndex(0, true);
                } // if
                currentDisplayable = magicTableCanvas;
                display.setCurrent(magicTableCanvas);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Continue")) {
                currentDisplayable = magicTableCanvas;
                display.setCurrent(magicTableCanvas);

            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Help")) {
                helpForm = getHelpForm();
                currentDisplayable = helpForm;
                display.setCurrent(helpForm);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("About")) {
                aboutForm = getAboutForm();
                currentDisplayable = aboutForm;
                display.setCurrent(aboutForm);
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Sound on")) {
                // The sound flag lives on the canvas and the entry is relabeled in place. With
                // "Continue" present every entry shifts down one, so the sound entry moves from
                // index 3 to index 4.
                magicTableCanvas.sound = false;
                if (mainList.size() == mainStr.length) {
                    mainList.set(3, "Sound off", null);
                } else {
                    mainList.set(4, "Sound off", null);
                } // if
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Sound off")) {
                magicTableCanvas.sound = true;
                if (mainList.size() == mainStr.length) {
                    mainList.set(3, "Sound on", null);
                } else {
                    mainList.set(4, "Sound on", null);
                } // if
            } else if (mainList.getString(mainList.getSelectedIndex()).equals("Exit")) {
                exit();
            }
        }// if

        // Back and Ok both return to the main list, which getMainList recreates only if it has
        // been cleared.
        if (c == exitCommand) {
            exit();
        } else if (c == backCommand || c == okCommand) {
            mainList = getMainList();
            currentDisplayable = mainList;
            display.setCurrent(mainList);
        }
    } // commandAction()

    public void exit() {
        // Tells the platform the application has ended; destroyApp afterwards only drops
        // references, and any exception it throws is ignored.
        notifyDestroyed();
        try {
            destroyApp(true);
        } catch (Exception e) {
            // We really do not care at this point;
        }
    } // exit()

    public void startApp() {
        System.out.println("in startApp()");
        // Shows whichever screen currentDisplayable last recorded; this is still the loading form
        // if the loader thread has not finished.
        display.setCurrent(currentDisplayable);
    } // startApp()

    public void pauseApp() {
        System.out.println("in startApp()");
    } // pauseApp()

    public void destroyApp(boolean unconditional) {
        // Releases every reference held by this object so the objects can be collected; no screen
        // or image field may be used after this.
        display = null;

        exitCommand = null;
        backCommand = null;
        aboutCommand = null;
        okCommand = null;
        helpCommand = null;
        playCommand = null;
        newCommand = null;

        loadingForm = null;
        gauge = null;

        splashCanvas = null;

        aboutForm = null;
        helpForm = null;

        imgLight = null;
        imgDark = null;
        imgMove = null;

        mainList = null;
        siMain = null;

        magicTableCanvas = null;
        thread = null;
    } // destroyApp()

    /**
     * Obtains the Magic Table Canvas.
     * @return The MagicTableCanvas instance.
     */
    final MagicTableCanvas getMagicTableCanvas() {
        // Created on first call only. The image arrays must already be filled, because the canvas
        // constructor reads the size of the first dark image.
        if (magicTableCanvas == null) {
            magicTableCanvas = new MagicTableCanvas(imgLight, imgDark, imgMove, getMainList(), display, thread, backImg, newImg, icon);
        } // if
        return magicTableCanvas;
    } // getMagicTableCanvas()

    /**
     * Obtains the main menu list.
     *
     * @return The main menu list.
     */
    final List getMainList() {
        System.out.println("in getMainForm");
        // An implicit list, so choosing an entry fires the select command straight into
        // commandAction.
        if (mainList == null) {
            mainList = new List("MagicTable", Choice.IMPLICIT, mainStr, null);
            mainList.setCommandListener(this);
        } // if
        return mainList;
    } // getMainList()

    /**
     * Obtains the Help form.
     * @return The Help form.
     */
    private Form getHelpForm() {
        // Built once and reused; its Back command leads to the main list through commandAction.
        if (helpForm == null) {
            helpForm = new Form("Help");
            helpForm.append(HELP_TEXT);
            helpForm.setCommandListener(this);
            helpForm.addCommand(backCommand);
        } // if
        return helpForm;
    } // getHelpForm()

    /**
     * the About form.
     * @return The About form.
     */
    private Form getAboutForm() {
        // Built once like the help form, showing ABOUT_STR with the Back command.
        if (aboutForm == null) {
            aboutForm = new Form("About");
            aboutForm.append(ABOUT_STR);
            aboutForm.setCommandListener(this);
            aboutForm.addCommand(backCommand);
        } // if
        return aboutForm;
    } // getAboutForm()
} // class MagicTable
