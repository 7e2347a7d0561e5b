import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's short tones, played through MMAPI.
 */
class Sounds {

    private static final int VOLUME = 80;

    /** When the selection moves. */
    void playSelectSound() {
        playTone(72, 80);
    } // playSelectSound()

    /** When a shape is picked up or swapped. */
    void playMoveSound() {
        playTone(76, 100);
    } // playMoveSound()

    /** When a shape is put down. */
    void playDropSound() {
        playTone(67, 100);
    } // playDropSound()

    /** When the game is over. */
    void playGameOverSound() {
        playTone(60, 800);
    } // playGameOverSound()

    /**
     * note is a MIDI note number (60 is middle C), duration is in milliseconds and VOLUME is on
     * the 0 to 100 scale. A failure only prints its trace.
     */
    private void playTone(int note, int duration) {
        try {
            Manager.playTone(note, duration, VOLUME);
        } catch (MediaException e) {
            e.printStackTrace();
        } // catch
    } // playTone()
} // class Sounds
