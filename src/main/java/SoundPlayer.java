import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static cache of up to ten MIDI players shared by the whole application.
 */
public final class SoundPlayer {

    //Buffer all the players
    private static Player[] players = new Player[10];

    public static final int loadSound(String soundName, int index) {
        int loaded = -1;

        //If defined, no need to load new
        if (index >= 0) {
            return index;
        }

        for (int i = 0; i < players.length; i++) {
            //Use the first free slot
            if ((players[i] == null && index < 0) || (i == index)) {
                try {
                    // The resource path is "/" plus the name plus ".mid"; a missing file throws
                    // and leaves the slot empty.
                    players[i] = Manager.createPlayer("".getClass().getResourceAsStream("/" + soundName + ".mid"), "audio/midi");

                    //Start preparing the players for sound
                    try {
                        players[i].realize();
                    } catch (Exception e) {
                    }
                    try {
                        players[i].prefetch();
                    } catch (Exception e) {
                    }
                    loaded = i;
                    break;
                } catch (Exception e) {
                    players[i] = null;
                    System.out.println("DEVICE loadSound (" + i + ") ERROR " + e);
                }
            }
        }
        // Returns -1 when every slot is taken or the player cannot be created.
        return loaded;
    }

    public static final void playSound(int index, int loopCount) {
        //Index is -1 when the sound could not be loaded
        if (index == -1 || players[index] == null) {
            return;
        }

        //Start playback
        try {
            // A sound that is already playing is not restarted and keeps its current loop count.
            if (players[index].getState() != Player.STARTED) {
                //Always stop all sounds before playing
                stopAllSounds();
                try {
                    //Set the number of loop iterations
                    players[index].setLoopCount(loopCount);
                } catch (Exception e) {
                    System.out.println("DEVICE setLoopCount " + e);
                }
                try {
                    //Start playing sound
                    players[index].start();
                } catch (Exception e) {
                    System.out.println("DEVICE playSound " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR DEVICE playSound " + e);
        }
    }

    public static final void stopAllSounds() {
        for (int i = 0; i < players.length; i++) {
            try {
                //Try forcing a stop() on the players
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
                System.out.println("DEVICE stopAllSounds " + e);
            }
        }
    }

    public static final void removeAllSounds() {
        for (int i = 0; i < players.length; i++) {
            try {
                //Stop and release each player
                if (players[i] != null) {
                    players[i].stop();
                    players[i].deallocate();
                    players[i].close();
                }
            } catch (Exception e) {
                System.out.println("removeAllSounds " + e);
            }

            // The slot is cleared even if releasing failed, so loadSound can refill it.
            players[i] = null;
        }
    }
}
