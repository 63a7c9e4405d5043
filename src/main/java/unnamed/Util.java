package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * Images, sprites, random numbers and the clock.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Util {

    public static Image loadImage(int id, boolean flag) throws IOException { return null; }
    public static Sprite loadSprite(int a, int b, int c, boolean flag) throws IOException { return new Sprite(); }
    public static int random(int n) { return 0; }
    public static int currentTime() { return 0; }
    public static void timerElapsed() {}
}
