/*
 * Drives the MagicTable MIDlet through MicroEmulator's headless mode and checks its menus, board,
 * selection, swaps, game-over alerts and sound flag. Each test starts a fresh MIDlet in start(),
 * reaches screens through choose() and press() the way a user would, and reads private state such
 * as the board and selection through reflection. Every check of the current screen goes through
 * shown(), which first lets the display's queued events run, so results of earlier commands are
 * visible. Helpers assume a game is running whenever they touch magicTableCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays MagicTable in MicroEmulator's headless mode, in this JVM.
 */
public class MagicTableTest {

    /** Each shape's five in one row: far from solved. */
    private static final int[][] SORTED = new int[][] {{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {3, 3, 3, 3, 3}, {4, 4, 4, 4, 4}};

    /**
     * Set by start() and shared by every helper; tests assume it was created with its splash
     * canvas loaded.
     */
    private MagicTable midlet;

    @Before
    public void start() throws Exception {
        // MicroEmulator 2.0.4 binds a MIDlet to its context only after the constructor returns, so the
        // loading thread that the constructor starts sometimes asks for its first picture too early and
        // stops on IOException with the loading screen up. That race is the emulator's: start again.
        for (int tries = 0; midlet == null || midlet.splashCanvas == null; tries++) {
            // Five tries at most: tries 0 to 4 each launch once, and a fifth failed load fails
            // here.
            assertTrue("the pictures never loaded", tries < 5);
            Headless.main(new String[] {"--appclassloader", "system", "MagicTable",
                    "--propertiesjad", "src/main/jad/MagicTable.jad"});
            // The emulator's current MIDlet is the one just launched; its loading thread gets up
            // to ten seconds before splashCanvas is checked again.
            midlet = (MagicTable) MIDletBridge.getCurrentMIDlet();
            ((Thread) get(midlet, "thread")).join(10000);
        } // for
        // the splash gives way to the menu after two seconds
        waitFor(List.class);
    } // start()

    @After
    public void stop() {
        // Skipped when no canvas exists, so a test that never reached the game still tears down.
        if (midlet.magicTableCanvas != null) {
            midlet.magicTableCanvas.stopAnimation();
        } // if
    } // stop()

    @Test
    public void startShowsLoadingScreenThenMenu() throws Exception {
        // The gauge reaches its maximum once every picture has loaded.
        assertEquals(midlet.gauge.getMaxValue(), midlet.gauge.getValue());
        assertSame(midlet.mainList, shown());
        assertEquals(Arrays.asList("New game", "Help", "About", "Sound on", "Exit"), menu());
    } // startShowsLoadingScreenThenMenu()

    @Test
    public void newGameDealsShuffledBoard() throws Exception {
        choose("New game");
        MagicTableCanvas canvas = midlet.magicTableCanvas;
        assertSame(canvas, shown());
        assertEquals("Continue", menu().get(0));
        // Counts how often each shape 0 to 4 appears; i / 5 picks the first index and i % 5 the
        // second, so i = 7 reads board()[1][2].
        int[] counts = new int[5];
        for (int i = 0; i < 25; i++) {
            counts[board()[i / 5][i % 5]]++;
        } // for
        assertTrue(Arrays.equals(new int[] {5, 5, 5, 5, 5}, counts));
        assertFalse(Arrays.deepEquals(SORTED, board()));
        // A new deal starts with the selection at (0, 0), drawn lit but not picked up.
        assertSelected(0, 0, midlet.imgLight);
    } // newGameDealsShuffledBoard()

    @Test
    public void continueResumesBoard() throws Exception {
        choose("New game");
        // RIGHT raises the first index, so the selection ends at (1, 0).
        press(Canvas.RIGHT);
        String before = Arrays.deepToString(board());
        // -7 is the right soft key, which leaves the game for the menu.
        midlet.magicTableCanvas.keyPressed(-7);
        assertSame(midlet.mainList, shown());
        choose("Continue");
        assertSame(midlet.magicTableCanvas, shown());
        assertEquals(before, Arrays.deepToString(board()));
        assertSelected(1, 0, midlet.imgLight);
    } // continueResumesBoard()

    @Test
    public void helpShowsTextAndBackReturnsToMenu() throws Exception {
        choose("Help");
        Form help = (Form) shown();
        assertEquals(MagicTable.HELP_TEXT, ((StringItem) help.get(0)).getText());
        // backCommand is private, so it is read by reflection and fired as if pressed on the help
        // form.
        midlet.commandAction((Command) get(midlet, "backCommand"), help);
        assertSame(midlet.mainList, shown());
    } // helpShowsTextAndBackReturnsToMenu()

    @Test
    public void aboutShowsAttributes() throws Exception {
        choose("About");
        String about = ((StringItem) ((Form) shown()).get(0)).getText();
        assertTrue(about, about.startsWith("MagicTable version 1.0.0\n"));
        assertTrue(about, about.contains("Developed by Acme Puzzle Works http://www.example.com/magictable\n"));
    } // aboutShowsAttributes()

    @Test
    public void soundItemFlipsWithAndWithoutContinue() {
        // With no game running the menu has no Continue, so the sound item sits at index 3.
        choose("Sound on");
        assertEquals("Sound off", menu().get(3));
        assertFalse(midlet.magicTableCanvas.sound);
        choose("Sound off");
        assertEquals("Sound on", menu().get(3));
        assertTrue(midlet.magicTableCanvas.sound);
        choose("New game");
        choose("Sound on");
        // Once a game exists Continue is added in front, moving the sound item to index 4.
        assertEquals(Arrays.asList("Continue", "New game", "Help", "About", "Sound off", "Exit"), menu());
        assertFalse(midlet.magicTableCanvas.sound);
    } // soundItemFlipsWithAndWithoutContinue()

    @Test
    public void exitDestroysMidlet() {
        choose("Exit");
        // Exit clears the display and the emulator no longer reports this MIDlet as current.
        assertNull(midlet.display);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    } // exitDestroysMidlet()

    @Test
    public void joystickMovesSelectsAndSwaps() throws Exception {
        newBoard(SORTED);
        press(Canvas.UP);
        // UP and LEFT at the corner leave the selection where it is: movement stops at the edges.
        press(Canvas.LEFT);
        assertSelected(0, 0, midlet.imgLight);
        for (int i = 0; i < 5; i++) {
            // Five steps each way from 0 still stop at 4, the last cell.
            press(Canvas.RIGHT);
            press(Canvas.DOWN);
        } // for
        assertSelected(4, 4, midlet.imgLight);
        // FIRE picks the shape up (imgMove); a second FIRE puts it down again (imgLight).
        press(Canvas.FIRE);
        assertSelected(4, 4, midlet.imgMove);
        press(Canvas.FIRE);
        assertSelected(4, 4, midlet.imgLight);
        press(Canvas.FIRE);
        // Moving while holding a shape swaps it along: the 4 at [4][4] trades places with the 3 at
        // [3][4].
        press(Canvas.LEFT);
        assertEquals(4, board()[3][4]);
        assertEquals(3, board()[4][4]);
        assertSelected(3, 4, midlet.imgMove);
        // The held 4 keeps travelling with the selection, now trading with the 3 at [3][3].
        press(Canvas.UP);
        assertEquals(4, board()[3][3]);
        assertEquals(3, board()[3][4]);
        assertSelected(3, 3, midlet.imgMove);
    } // joystickMovesSelectsAndSwaps()

    @Test
    public void swapThatCompletesEveryRowAndColumnWins() throws Exception {
        // Each shape appears once in every row and every column, which is the solved state.
        int[][] latin = {{0, 1, 2, 3, 4}, {1, 2, 3, 4, 0}, {2, 3, 4, 0, 1}, {3, 4, 0, 1, 2}, {4, 0, 1, 2, 3}};
        // a swap across leaves a shape twice in two rows; a swap down, twice in two columns
        newBoard(latin);
        // Picks up the 0 at [0][0] and swaps it with the 1 at [1][0]; the game must go on.
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        assertSame(midlet.magicTableCanvas, shown());
        newBoard(latin);
        press(Canvas.FIRE);
        // A fresh latin board, then the 0 trades places with the 1 at [0][1].
        press(Canvas.DOWN);
        assertSame(midlet.magicTableCanvas, shown());
        // swapping back completes the board
        press(Canvas.UP);
        // UP swaps the same two cells back, restoring the latin board.
        assertGameOver("Congratulations!");
    } // swapThatCompletesEveryRowAndColumnWins()

    @Test
    public void timeIsUpAfter110Seconds() throws Exception {
        newBoard(SORTED);
        set(midlet.magicTableCanvas, "sec", Integer.valueOf(111));
        // sec is already past the limit, so the clock's first tick ends the game.
        press(Canvas.UP); // the first key starts the clock
        assertGameOver("Time is up!");
    } // timeIsUpAfter110Seconds()

    @Test
    public void leftSoftKeyDealsNewBoard() throws Exception {
        newBoard(SORTED);
        press(Canvas.DOWN);
        // The clock thread exists only after the first key, so it is taken after DOWN.
        Thread clock = (Thread) get(midlet.magicTableCanvas, "t");
        press(Canvas.FIRE);
        // -6 is the left soft key, which deals a new board in place of the current one.
        midlet.magicTableCanvas.keyPressed(-6);
        assertFalse(Arrays.deepEquals(SORTED, board()));
        assertSelected(0, 0, midlet.imgLight);
        press(Canvas.FIRE); // within the old clock's second: a new clock starts
        assertSelected(0, 0, midlet.imgMove);
        // Waits up to three seconds for the first clock to stop on its own.
        clock.join(3000);
        assertFalse("the old clock runs beside the new one", clock.isAlive());
    } // leftSoftKeyDealsNewBoard()

    private void assertGameOver(String text) throws Exception {
        // Polls for the alert because the game-over screen appears from the clock or key thread.
        Alert alert = (Alert) waitFor(Alert.class);
        assertTrue(alert.getString(), alert.getString().startsWith(text));
        // nextDisplayable is read with no owner object, as a static field of the emulator's Alert;
        // the alert must lead back to the menu.
        assertSame(midlet.mainList, get(null, Alert.class.getDeclaredField("nextDisplayable")));
        // After game over the menu drops Continue again.
        assertEquals(Arrays.asList("New game", "Help", "About", "Sound on", "Exit"), menu());
    } // assertGameOver()

    private void newBoard(int[][] numbers) throws Exception {
        choose("New game");
        MagicTableCanvas canvas = midlet.magicTableCanvas;
        canvas.sound = false; // no audio line on a build machine
        // The canvas draws from images, so each cell's picture must match the forced numbers.
        Image[][] images = (Image[][]) get(canvas, "images");
        for (int i = 0; i < 5; i++) {
            // Copies into the board's own rows so the canvas keeps the arrays it already holds.
            System.arraycopy(numbers[i], 0, board()[i], 0, 5);
            for (int j = 0; j < 5; j++) {
                images[i][j] = midlet.imgDark[numbers[i][j]];
            } // for
        } // for
        // The selection sits at (0, 0) after a new deal, so that cell alone is drawn lit.
        images[0][0] = midlet.imgLight[numbers[0][0]];
    } // newBoard()

    private void assertSelected(int x, int y, Image[] look) throws Exception {
        MagicTableCanvas canvas = midlet.magicTableCanvas;
        // selectedImg holds the first and second board index of the selection.
        assertTrue(Arrays.equals(new int[] {x, y}, (int[]) get(canvas, "selectedImg")));
        // The selected cell must show the given look for the shape it holds, e.g. imgLight[3] for
        // a 3.
        assertSame(look[board()[x][y]], ((Image[][]) get(canvas, "images"))[x][y]);
    } // assertSelected()

    private void press(int gameAction) {
        MagicTableCanvas canvas = midlet.magicTableCanvas;
        // getKeyCode turns the game action into this device's key code, as a real key press would
        // send.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    } // press()

    private int[][] board() throws Exception {
        return (int[][]) get(midlet.magicTableCanvas, "iImgNumber");
    } // board()

    private void choose(String item) {
        List list = midlet.mainList;
        // indexOf returns -1 for an absent label, which setSelectedIndex rejects with
        // IndexOutOfBoundsException.
        list.setSelectedIndex(menu().indexOf(item), true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    } // choose()

    private java.util.List<String> menu() {
        // Named in full because the lcdui List is imported.
        java.util.List<String> items = new java.util.ArrayList<String>();
        for (int i = 0; i < midlet.mainList.size(); i++) {
            items.add(midlet.mainList.getString(i));
        } // for
        return items;
    } // menu()

    private Displayable waitFor(Class<?> kind) throws InterruptedException {
        Displayable screen = shown();
        // Up to 100 polls 100 ms apart, about ten seconds, which covers the two-second splash.
        for (int i = 0; i < 100 && !kind.isInstance(screen); i++) {
            Thread.sleep(100);
            screen = shown();
        } // for
        assertTrue(String.valueOf(screen), kind.isInstance(screen));
        return screen;
    } // waitFor()

    /** The screen shown once the events queued so far have run. */
    private Displayable shown() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs this after every event already queued, so the latch opens only once
        // they have run.
        midlet.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            } // run()
        });
        // Five seconds at most; a stuck event thread fails the test here rather than hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return midlet.display.getCurrent();
    } // shown()

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's exact class, not inherited
        // ones.
        return get(owner, owner.getClass().getDeclaredField(name));
    } // get()

    private static Object get(Object owner, Field field) throws Exception {
        // Opens private fields for reading; set() below does the same for writing.
        field.setAccessible(true);
        return field.get(owner);
    } // get()

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    } // set()
} // class MagicTableTest
