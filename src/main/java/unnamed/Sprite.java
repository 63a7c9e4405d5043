package unnamed;

/**
 * A picture with animations.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Sprite {

    public int time;

    public void setAnimation(int animation) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void draw(Painter g, int x, int y) {}
    public void drawFrame(int animation, Painter g, int x, int y) {}
    public void setTime(int ms) {}
    public boolean isFinished() { return true; }
    public int getDuration() { return 0; }
    public boolean isLooping() { return false; }
    public void setLooping(boolean looping) {}
    public int getFlags() { return 0; }
}
