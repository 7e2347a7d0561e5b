import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's short tones, played through MMAPI.
 */
class Sounds {

    private static final int VOLUME = 80;

    /** When the selection moves. */
    void playfirstSound() {
        playTone(72, 80);
    } // playfirstSound()

    /** When a shape is picked up or swapped. */
    void playsecondSound() {
        playTone(76, 100);
    } // playsecondSound()

    /** When a shape is put down. */
    void playthirdSound() {
        playTone(67, 100);
    } // playthirdSound()

    /** When the game is over. */
    void playfourthSound() {
        playTone(60, 800);
    } // playfourthSound()

    private void playTone(int note, int duration) {
        try {
            Manager.playTone(note, duration, VOLUME);
        } catch (MediaException e) {
            e.printStackTrace();
        } // catch
    } // playTone()
} // class Sounds
