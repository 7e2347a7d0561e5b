/*
 * Shows a centred splash image over the full screen and hands over to the given next screen after
 * two seconds or at the first key or pointer press. The constructor makes the canvas current,
 * showNotify arms the timer, and dismiss cancels the timer and switches screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends FullCanvas {
    private Display display;
    private Displayable nextDisplayable;

    /**
     * One timer per splash; once dismiss cancels it, it cannot schedule again.
     */
    private Timer timer = new Timer();
    private Image splashImg;

    private int width;
    private int height;

    SplashCanvas(Display display, Displayable nextDisplayable) {
        this.display = display;
        this.nextDisplayable = nextDisplayable;

        width = this.getWidth(); // the canvas size is used to center the splash image
        height = this.getHeight();
        try {
            splashImg = Image.createImage("/MagicTableSplash.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Making itself current here means the caller need not switch screens; showNotify follows
        // when the canvas appears.
        this.display.setCurrent(this);
    }

    protected void showNotify() {
        timer.schedule(new CountDown(this), 2000);
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    private void dismiss() {
        timer.cancel();
        display.setCurrent(nextDisplayable);
    }

    protected void paint(Graphics graphics) {
        graphics.drawImage(splashImg, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
     
    /**
     * Static, so the task holds only the canvas it is given; its run calls dismiss on the timer's
     * thread.
     */
    private static class CountDown extends TimerTask {
        private final SplashCanvas canvas;

        private CountDown(SplashCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.dismiss();
        }
    }
}
