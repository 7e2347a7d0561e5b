/*
 * Plays the puzzle on a full-screen canvas. A 5x5 board of piece numbers 0–4 starts with one piece
 * per drawn column, is scrambled by random swaps, and is won when no piece repeats in any row or
 * column. Key presses move a highlighted cell or, in move mode, carry the selected piece by
 * swapping it with its neighbour, and each such swap triggers the win check. A background thread
 * started on the first key press counts elapsed seconds, repaints once a second and ends the game
 * after 110 seconds. iImgNumber holds the logical piece at each cell and images the picture drawn
 * there; winning or running out of time shows an alert and returns to the shared main list without
 * its Continue entry.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MagicTableCanvas extends FullCanvas implements Runnable {
       private int hideTimes;
       /**
        * The timer thread currently allowed to run; run loops only while t refers to itself, so
        * clearing it in stopAnimation retires that thread at its next loop test.
        */
       private Thread t = null;
       /**
        * goOn also ends the loop; goWait parks the thread in wait() until resumeAnimation;
        * afterPause asks run to rebase ftime before its next tick.
        */
       private boolean goOn;
       private boolean goWait;
       private boolean afterPause;
       /**
        * Start time in milliseconds from which the clock is derived: sec = (now - ftime) / 1000.
        */
       private long ftime;
       private int sec;
       private int min;
       private int width;
       private int height;
       /**
        * True until the first key press after init or after the canvas is shown again; that press
        * starts the timer.
        */
       private boolean first;
       private Image[] imgDark;
       private Image[] imgLight;
       private Image[] imgMove;
       private Image[][] images;
       private Image backImg;
       private Image newImg;
       private Image icon;
       private Thread thread;

       private Alert alert = new Alert("", "", null, AlertType.INFO);
       private List mainList;
       private Display display;

       /**
        * Logical piece number 0–4 at each cell, indexed [x][y] with x as the drawn column; the win
        * check reads only this array.
        */
       private int[][] iImgNumber;
       /**
        * Coordinates [x, y] of the selected cell; keyPressed calls them row and col, but the first
        * one is the horizontal index.
        */
       private int[] selectedImg;
       private int imageH2;
       private int imageW2;
       private int imageH;
       private int imageW;

       private boolean bGameOver;
       /**
        * True in selected mode, where directions move the highlight; false in move mode, where
        * directions swap pieces.
        */
       private boolean bSelectedState;

       String strTitle;

       public static final String GAME_TITLE = "MagicTable";

       Sounds sounds;
       /**
        * Checked before every sound call; toggled from the main menu.
        */
       boolean sound;
       boolean bAlert;
       boolean bNewGame;
       private Font font = Font.getDefaultFont();

       MagicTableCanvas(Image[] imgLight, Image[] imgDark, Image[] imgMove, List mainList, Display display, Thread thread, Image backImg, Image newImg, Image icon) {
           System.out.println("in MTCanvas constructor");

           sounds = new Sounds();
           this.thread = thread;
           this.mainList = mainList;
           this.display = display;

           // height keeps 10 pixels back from the canvas height, and paint clears height+10 to
           // cover the whole canvas.
           width = getWidth(); // we need to get the width and height of the canvas
                        // so that we can divide the screen by 5 for proper image placement, etc.
           height = getHeight()-10;

           sound = true;

           bGameOver = false;

           images = new Image[5][5];
           iImgNumber = new int[5][5];

           // The arrays are kept by reference; they must already hold all five images, because the
           // size lookup below reads imgDark[0].
           this.imgLight = imgLight;
           this.imgDark = imgDark;
           this.imgMove = imgMove;

           this.newImg = newImg;
           this.backImg = backImg;

           this.icon = icon;


           // current image hight and width
           imageH = this.imgDark[0].getHeight() + 6;
           imageW = this.imgDark[0].getWidth() + 6;
           imageH2 = imageH/2;
           imageW2 = imageW/2;

           selectedImg = new int[2];

           // Must run last, because init reads imgDark, images and selectedImg set above.
           init();
       } // MTC constructor

       public void init() {
           System.out.println("inside init");

           // Clearing t makes any older thread leave its loop; goOn is set true again below only
           // so that a new thread can run.
           stopAnimation();

           sec = 0;
           first = true;
           goOn = true;
           ftime = System.currentTimeMillis();

           // creates the initial images array so that the pictures appear in order
           for(int i=0; i < 5; i++) {
               for(int j=0; j < 5; j++) {
                   // Cell [i][j] starts as piece i, so each drawn column holds five copies of one
                   // piece, e.g. column 2 is all piece 2; every drawn row then holds 0–4 once
                   // while every column repeats.
                   images[i][j] = imgDark[i];
                   iImgNumber[i][j] = i;
               } // for
           } // for

           // randomizes the matrix
           randomizePictures();

           // The round starts in selected mode at the top-left cell; the timer itself only
           // restarts on the next key press.
           setSelectedImage(0, 0, 1);
           bGameOver = false;

           bSelectedState = true;
       } // init()

       public void randomizePictures() {
           Random random = new Random();
           // Fifty swaps between randomly chosen cells; a swap may pick the same cell twice and
           // then changes nothing.
           for (int i = 0; i < 50; i++) {
               swapImages(Math.abs(random.nextInt()) % 5, Math.abs(random.nextInt()) % 5, Math.abs(random.nextInt()) % 5, Math.abs(random.nextInt()) % 5);
           } // for

           // Servicing the repaint at once shows the scrambled board before init returns.
           repaint();
           serviceRepaints();
       } // randomizePictures()

       /**
        * Swaps picture and piece number together so the two arrays stay in step; callers re-mark
        * both cells afterwards because the swapped pictures keep their old styles.
        */
       private void swapImages(int swapX, int swapY, int swapX2, int swapY2) {
           Image tempImage = images[swapX][swapY];

           images[swapX][swapY] = images[swapX2][swapY2];
           images[swapX2][swapY2] = tempImage;

           int tempInt = iImgNumber[swapX][swapY];
           iImgNumber[swapX][swapY] = iImgNumber[swapX2][swapY2];
           iImgNumber[swapX2][swapY2] = tempInt;

       } // swapImages()

       private void setSelectedImage(int x, int y, int state) {
           // Picks the picture by the cell's piece number: state 0 dark, 1 light (selected), 2
           // move. It records the cell as selected even for state 0, so callers mark the old cell
           // first and the new one last.
           int n = iImgNumber[x][y];
           switch (state) {
               case 0:
                   images[x][y] = imgDark[n];
                   break;
               case 1:
                   images[x][y] = imgLight[n];
                   break;
               case 2:
                   images[x][y] = imgMove[n];
                   break;
           } // switch

           selectedImg[0] = x;
           selectedImg[1] = y;
       } // setSelectedImage()

       public void paint(Graphics g) {
           // The canvas is cleared, the two corner images drawn, then the time bar and the board.
           g.setColor(0, 0, 0);
           // clear the whole screen with blackness
           g.fillRect(0, 0, width, height+10);

           g.setColor(0, 250, 0);
           g.setFont(font);

           g.drawImage(newImg, 5, height-10, Graphics.LEFT | Graphics.TOP);
           g.drawImage(backImg, width-6, height-10, Graphics.RIGHT | Graphics.TOP);

           // time progress bar
           g.setColor(0, 0, 0);
           // Black strip behind the coloured bar, which is drawn 5 pixels high on top of it.
           g.fillRect(5, 14, width-10, 12);

           // change the color of the progress bar. If the time elapsed is less than 50 sec - draw in green etc.
           if (sec < 50)
           g.setColor(0, 220, 0);
           else if (sec >= 50 && sec < 80)
           g.setColor(250, 250, 0);
           else if (sec >= 80)
           g.setColor(250, 0, 0);

           // The bar shrinks 1.5 pixels per second: on a 128-pixel-wide canvas it is 117 pixels at
           // 0 s, 27 at 60 s and 0 at 78 s; beyond that the width is negative and MIDP fillRect
           // draws nothing.
           g.fillRect(5, 14, width-11 - sec * 3/2, 5);

           // set the color of the table to green
           g.setColor(0, 255, 0);

           // draw the board
           drawBoard(g);
       } // paint

       public void drawBoard(Graphics g) {
           // The board fills the band from y = 28 to height-14. Example: a 128x128 canvas gives
           // height 118, xIncrement 24 and yIncrement (104-28)/5 = 15, so the first image is
           // centred at (12, 35), columns step 25 pixels (xHalf*2+1) and rows 15.
           int yLocation = height-14;
           int xLocation = 0;
           int top = 28;
           // the board area is split into a 5x5 grid of cells
           int xIncrement = (width-4) / 5;
           int yIncrement = (yLocation-top) / 5;
           int xHalf = xIncrement/2;
           int yHalf = yIncrement/2;
           // each image is centered in its cell
           int originX = xLocation + xHalf;
           int originY = top + yHalf;

           int xIndex, yIndex;
           xLocation = originX;
           // The outer index is x, so images[x][y] is drawn in column x, row y.
           for(xIndex=0; xIndex < 5; xIndex++) {
            yLocation = originY;
            for(yIndex=0; yIndex < 5; yIndex++) {
                g.drawImage(images[xIndex][yIndex], xLocation, yLocation, Graphics.HCENTER | Graphics.VCENTER);
                yLocation += yIncrement;
            } // for
               xLocation += xHalf*2 + 1;
           } // for
       } // drawBoard()

       protected void keyPressed(int keyCode) {
           // we do continuos repaintings every time a very first key press occurs.
           if (first) {
               startAnimation();
               first = false;
           } // if (first) repaint
           int row, col;
           boolean bGoodClick = false;
           // Once time has run out, every key is ignored until init is called again from the menu.
           if (bGameOver == false) {
                // restart the game
                if (keyCode == -6) {
                   init();
                   display.setCurrent(this);
                   return;
                } // if
                // Key code -7 stops the timer and returns to the menu while keeping the board, so
                // the menu's Continue entry can resume it; the restarted thread then rebases ftime
                // and the clock carries on from the saved sec.
                if (keyCode == -7) {
                   stopAnimation();
                   display.setCurrent(mainList);
                   return;
                } // if exit
               row = selectedImg[0];
               col = selectedImg[1];

               // In selected mode a direction moves the highlight to the neighbour and darkens the
               // old cell; in move mode the two pieces swap and the carried piece keeps the move
               // style in its new cell. Moves that would leave the board (index below 0 or above
               // 4) are ignored.
               switch (getGameAction(keyCode)) {
                   // Up and down change the second index, which drawBoard maps to the screen row.
                   case Canvas.UP :
                           if(col > 0) {
                               if (bSelectedState) {
                                   if (sound) sounds.playSelectSound();
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row, col-1, 1);
                               } else {
                                   if (sound) sounds.playMoveSound();
                                   swapImages(row, col, row, col-1);
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row, col-1, 2);
                                   bGoodClick = true;
                               } // if (bSelectedState)
                           } // if (col > 0)
                           break;
                    case Canvas.LEFT :
                           if(row > 0) {
                               if (bSelectedState) {
                                   if (sound) sounds.playSelectSound();
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row - 1, col, 1);
                               } else {
                                   if (sound) sounds.playMoveSound();
                                   swapImages(row, col, row - 1, col);
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row - 1, col, 2);
                                   bGoodClick = true;
                               } // if (bSelectedState)
                           } // if (row > 0)
                           break;
                    case Canvas.RIGHT :
                           if(row < 4) {
                               if (bSelectedState) {
                                   if (sound) sounds.playSelectSound();
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row+1, col, 1);
                               } else {
                                   if (sound) sounds.playMoveSound();
                                   swapImages(row, col, row+1, col);
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row+1, col, 2);
                                   bGoodClick = true;
                               } // if (bSelectedState)
                           } // if (row < 4)
                           break;
                    case Canvas.DOWN :
                           if(col < 4) {
                               if (bSelectedState) {
                                   if (sound) sounds.playSelectSound();
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row, col+1, 1);
                               } else {
                                   if (sound) sounds.playMoveSound();
                                   swapImages(row, col, row, col+1);
                                   setSelectedImage(row, col, 0);
                                   setSelectedImage(row, col+1, 2);
                                   bGoodClick = true;
                               } // if (bSelectedState)
                           } // if (col < 4)
                           break;
                    // Fire toggles modes on the current cell only, switching its picture between
                    // the move and light styles.
                    case Canvas.FIRE :
                        {
                           int n = iImgNumber[row][col];
                           if (bSelectedState) {
                                if (sound) sounds.playMoveSound();
                               images[row][col] = imgMove[n];
                               bSelectedState = false;
                           } else {
                               if (sound) sounds.playDropSound();
                               images[row][col] = imgLight[n]; // switching back to the normal picture
                               bSelectedState = true;
                           } // if (bSelectedState)
                            break;
                       } // case Canvas.FIRE
                } // switch (getGameAction(keyCode)
                // Only a swap can complete the board, so the win check runs just after one.
                if (bGoodClick) {
                    repaint();
                    checkIfGameOver();
               } else {
                   repaint();
               } // if (bGoodClick)
           } // bGameOver
       } // keyPressed


       /**
        * Wins when every drawn column (first loop) and every drawn row (second loop) holds each
        * piece number 0–4 exactly once. In iHorImg, -1 means unseen; a second sighting of a number
        * sets bRepeat and ends the search early.
        */
       private void checkIfGameOver() {
           System.out.println("in checkIfGameIsOver: ");
           boolean bGameOver = false;
           boolean bRepeat = false;

           // marks which image numbers were already seen in the current row or column
           int iHorImg[] = new int[5];

           for(int i=0; i<5; i++) {
            // clear the array before each run
            for(int x=0; x<5; x++) {
                iHorImg[x] = -1;
            } // for()
            for (int y=0; y<5; y++) {
                int n = iImgNumber[i][y];
                if (iHorImg[n] != -1) {
                    bRepeat = true;
                    break;
                } else {
                    iHorImg[n] = n;
                } // if
            } // for y
            if (bRepeat) {
                break;
            } // if (bRepeat)
           } // for

           // Rows are scanned only if no column repeated; the labelled break leaves both loops at
           // the first repeat.
           if (bRepeat == false) {
               loop:
               for (int a=0; a<5; a++) {
                   for(int x=0; x<5; x++) {
                       iHorImg[x] = -1;
                   } // for()
                   for (int b=0; b<5; b++) {
                        int n = iImgNumber[b][a];
                        if (iHorImg[n] != -1) {
                           bRepeat = true;
                           break loop;
                        } else {
                           iHorImg[n] = n;
                        } // if
                   } // for b
               } // for a
           } // if(bRepeat == false)

           if (bRepeat == false) {
               bGameOver = true;
           } // if bRepeat == false

           if (bGameOver) {
               // On a win the final board is painted and held for 3 seconds on the key-handling
               // thread before the sound and alert.
               repaint();
               serviceRepaints();
               stopAnimation();

               try {
                   Thread.currentThread().sleep(3000);  // Pause display for 3s.
               } catch (InterruptedException ie) {}

               if(sound) {
                  sounds.playGameOverSound();
               } // if
               bAlert = true;

               stopAnimation();

               alert = new Alert("Game over", "Congratulations!\nYou did it! ", icon, AlertType.INFO);

               sec = Integer.MIN_VALUE;
               alert.setTimeout(Alert.FOREVER);
               // Removes the Continue entry inserted when the game started, so the finished game
               // cannot be resumed; setCurrent(alert, mainList) shows the alert and then the list
               // once it is dismissed.
               mainList.delete(0);
               display.setCurrent(alert, mainList);
           } // if bGameOver == true
       } // checkIfGameOver()


      /**
       * Ticks once a second: recompute sec from ftime, repaint, and end the game when sec passes
       * 110. Example: if the canvas was hidden at sec 40, the restarted thread sets ftime = now -
       * 40000, so the clock resumes at 40 instead of counting the hidden time.
       */
      public void run() {
           System.out.println("in run: ");
           while (goOn && t == Thread.currentThread()) {
               // Below 300000 free bytes a garbage collection is requested before each tick.
               if(Runtime.getRuntime().freeMemory() < 300000) {
                   System.gc();
               } // if

               // While paused the thread blocks on this object's monitor until resumeAnimation
               // calls notifyAll.
               if (goWait) {
                   try {
                       synchronized(this) {
                     this.wait();
                       }
                   } catch(Exception e) {}
               } else {
                   if (afterPause) {
                       // in this case the thread was stopped and restarted.
                       System.out.println("in afterPause");
                       ftime = (System.currentTimeMillis() - sec * 1000);
                       afterPause = false;
                   } // if afterPause

                   sec = (int) ((System.currentTimeMillis() - ftime)/1000);
               } // if goWait

               // 110 seconds is well past the point (80) where the bar turns red.
               if (sec > 110) {
                   stopAnimation();
                   bGameOver = true;
                   bNewGame = true;

                   try {
                       Thread.currentThread().sleep(3000);  // Pause display for 3s.
                   } catch (InterruptedException ie) {}

                   if(sound) {
                      sounds.playGameOverSound();
                   } // if
                   bAlert = true;

                   // timer expires - the time is up - the game is over
                   alert = new Alert("Game over", "Time is up!\nYou can try again. \nPress OK to go back to the main menu. ", icon, AlertType.INFO);
                   alert.setTimeout(Alert.FOREVER);
                   // Drops Continue so the lost game cannot be resumed; the return ends the thread
                   // without another repaint.
                   mainList.delete(0);
                   display.setCurrent(alert, mainList);
                   return;
               } // if seconds are up

               repaint();
               serviceRepaints();

               try {
                   Thread.currentThread().sleep(1000);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               } // try/ catch
           } // while
       } // run()

       // stop and start animation methods
       void startAnimation() {
           // Only wakes the thread if one is still referenced; otherwise it starts a fresh one,
           // whose first tick rebases ftime because every stop sets afterPause.
           System.out.println("in startAnimation");
           if(Runtime.getRuntime().freeMemory() < 300000) {
               System.gc();
           } // if
           goOn = true;

           if (t == null) {
               System.out.println("in t.start();");
                   t = new Thread(this);
                   t.start();
           } else {
               resumeAnimation();
           } // if t == null
       } // startAnimation


       void pauseAnimation() {
           System.out.println("in pauseAnimation()");
           // Parks the timer without ending its thread; afterPause makes the next running tick
           // keep the elapsed seconds.
           goWait = true;
           afterPause = true;
       } // pauseAnimation()

       void resumeAnimation() {
           System.out.println("in resumeAnimation()");
           if(Runtime.getRuntime().freeMemory() < 300000) {
               System.gc();
           } // if
           // Clears the flag before waking so the woken thread does not wait again; wait and
           // notifyAll both need this object's monitor.
           goWait = false;
           synchronized(this) {
                 this.notifyAll();
           }
       } // resumeAnimation()

       void stopAnimation() {
           System.out.println("in stopAnimation()");
           // The thread notices the cleared goOn and t at its next loop test, after its current
           // one-second sleep.
           goOn = false;
           afterPause = true;
           if (t != null) {
                   t = null;
           } // if t!=null
           if(Runtime.getRuntime().freeMemory() < 300000) {
               System.gc();
           } // if
       } // stopAnimation()

       protected void hideNotify() {
           System.out.println("in hideNotify: ");
           // Whenever the canvas is hidden the clock stops, and showNotify arms the next key press
           // to restart it.
           stopAnimation();
       } // hideNotify()

       protected void showNotify() {
           System.out.println("in showNotify: ");
           first = true;
       } // showNotify()

} // class MagicTableCanvas
