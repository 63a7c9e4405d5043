package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with animations, made by Util.loadSprite from an image and a table. Each line of the
 * table is "ids width height [frames ms loop flags]": ids is one animation number, a range "a-b",
 * or "*" for every number not listed. The defaults are 1 frame, 1000 ms a frame, looping, flags
 * 0. The animations lie side by side in the image in the order of the table, each with its frames
 * left to right. Animation -1, or a number the table does not give, draws nothing.
 */
public class Sprite {

    public int time;
    private Image image;
    /** Per animation number: x, width, height, frames, ms a frame, loop, flags; width 0 when not given. */
    private int[] anims = new int[0];
    private int[] fallback;
    private int current = -1;
    private int[] anim;
    private int base;
    private int looping = -1;

    Sprite(Image image, String table) {
        this.image = image;
        int x = 0;
        int start = 0;
        while (start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
                end = table.length();
            }
            int[] f = {0, 0, 0, 1, 1000, 1, 0};
            String ids = null;
            int n = 0;
            int p = start;
            while (p < end) {
                int q = p;
                while (q < end && table.charAt(q) > ' ') {
                    q++;
                }
                if (q > p) {
                    if (ids == null) {
                        ids = table.substring(p, q);
                    } else if (n < 6) {
                        f[++n] = Integer.parseInt(table.substring(p, q));
                    }
                }
                p = q + 1;
            }
            start = end + 1;
            if (ids == null) {
                continue;
            }
            int dash = ids.indexOf('-', 1);
            int first = ids.equals("*") ? -1 : Integer.parseInt(dash < 0 ? ids : ids.substring(0, dash));
            int last = dash < 0 ? first : Integer.parseInt(ids.substring(dash + 1));
            for (int a = first; a <= last; a++) {
                f[0] = x;
                x += f[1] * f[3];
                if (a < 0) {
                    fallback = new int[7];
                    System.arraycopy(f, 0, fallback, 0, 7);
                    continue;
                }
                if (anims.length < (a + 1) * 7) {
                    int[] grown = new int[(a + 1) * 7];
                    System.arraycopy(anims, 0, grown, 0, anims.length);
                    anims = grown;
                }
                System.arraycopy(f, 0, anims, a * 7, 7);
            }
        }
    }

    /**
     * Makes a current; time goes back to 0 only when a differs from the current animation.
     */
    public void setAnimation(int a) {
        if (a == current) {
            return;
        }
        current = a;
        time = 0;
        anim = null;
        if (a >= 0 && a * 7 < anims.length && anims[a * 7 + 1] > 0) {
            anim = anims;
            base = a * 7;
        } else if (a >= 0 && fallback != null) {
            anim = fallback;
            base = 0;
        }
    }

    public int getWidth() {
        return anim == null ? 0 : anim[base + 1];
    }

    public int getHeight() {
        return anim == null ? 0 : anim[base + 2];
    }

    /**
     * Draws the frame of the current animation at time, with its top-left corner at (x, y).
     */
    public void draw(Painter g, int x, int y) {
        if (anim == null) {
            return;
        }
        int ms = anim[base + 4];
        int duration = getDuration();
        int t = isLooping() ? (time % duration + duration) % duration : Math.max(0, Math.min(time, duration - 1));
        int w = anim[base + 1];
        g.graphics.drawRegion(image, anim[base] + t / ms * w, 0, w, anim[base + 2], javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x + g.originX, y + g.originY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(int animation, Painter g, int x, int y) {
        setAnimation(animation);
        draw(g, x, y);
    }

    public void setTime(int ms) {
        time = ms;
    }

    public boolean isFinished() {
        return !isLooping() && time >= getDuration();
    }

    public int getDuration() {
        return anim == null ? 0 : anim[base + 3] * anim[base + 4];
    }

    /**
     * The current animation's loop flag, unless setLooping has overridden it.
     */
    public boolean isLooping() {
        if (looping >= 0) {
            return looping == 1;
        }
        return anim != null && anim[base + 5] != 0;
    }

    /**
     * Overrides the loop flag of every animation of this sprite.
     */
    public void setLooping(boolean looping) {
        this.looping = looping ? 1 : 0;
    }

    public int getFlags() {
        return anim == null ? 0 : anim[base + 6];
    }
}
