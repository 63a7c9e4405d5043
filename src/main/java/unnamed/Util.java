package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Images, sprites, resource files, random numbers and the clock.
 */
public class Util {

    private static final long START = System.currentTimeMillis();
    private static final Random RANDOM = new Random();

    /**
     * The picture /img/id.png. The flag is true for interface pieces and false for big pictures;
     * all pictures load the same way here, so it is not used.
     */
    public static Image loadImage(int id, boolean flag) throws IOException {
        return Image.createImage("/img/" + id + ".png");
    }

    /**
     * A sprite with the picture /img/imageId.png and the animation table /img/tableId.txt (see
     * Sprite). unused is always -1 and flag changes nothing here.
     */
    public static Sprite loadSprite(int imageId, int unused, int tableId, boolean flag) throws IOException {
        String table = readResource("/img/" + tableId + ".txt");
        if (table == null) {
            throw new IOException("no table " + tableId);
        }
        return new Sprite(loadImage(imageId, flag), table);
    }

    /**
     * The UTF-8 resource file at path as a string, or null when there is none.
     */
    static String readResource(String path) throws IOException {
        InputStream in = Util.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A number from 0 to n - 1; 0 when n is not above 0.
     */
    public static int random(int n) {
        return n > 0 ? RANDOM.nextInt(n) : 0;
    }

    /**
     * Milliseconds since the game started; the time base of GameCanvas.update.
     */
    public static int currentTime() {
        return (int) (System.currentTimeMillis() - START);
    }

    /**
     * Called when GameCanvas's music timer runs out: the stored track is started again
     * (playMusic leaves a track that still plays alone).
     */
    public static void timerElapsed() {
        GameCanvas canvas = GameMIDlet.canvas;
        if (canvas != null) {
            canvas.playMusic(canvas.musicTrack);
        }
    }

    /** The first record of a record store, or null when there is none or it can't be read. */
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data as the first record of a record store; false when there is no storage. */
    static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
