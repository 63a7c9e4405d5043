package unnamed;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the board and moves the camera over it. The flat board picture (all 40 squares at
 * scale 1) goes into the canvas's cached boardImage, whose edges the canvas shows. The inner
 * board shows a close-up world: the same board at twice the size with its origin at the board
 * centre, the two decks and the players' tokens, seen through a camera that can rest on a
 * square, scroll to a square or pan to a fixed world point.
 */
public class BoardView {

    /** Milliseconds by kind: 1 walk lead-in, 2 one square, 3 settle, 4 spare, 5 token move, 6 token rest. */
    private static final int[] DURATIONS = {0, 250, 250, 250, 500, 1000, 1000};
    private static final int TABLE = 0x2E5E3A;
    private static final int BOARD = 0xCDE6D0;
    private static final int CELL = 0xF4F0E0;
    private static final int MORTGAGED = 0xA8A8A8;
    private static final int LINE = 0x404040;
    /** World points of the two decks, where the dice and card pans aim. */
    private static final int[] DECK_X = {63, 63};
    private static final int[] DECK_Y = {-243, -50};

    private GameCanvas canvas;

    /** Square geometry relative to boardRect, taken when the picture is drawn. */
    int size;
    private int corner;
    private int[] sx = new int[40];
    private int[] sy = new int[40];
    private int[] sw = new int[40];
    private int[] sh = new int[40];
    /** Owner, buildings and mortgage per square as last drawn. */
    private int[] drawn = new int[40];
    private boolean dirty = true;
    private Text[][] names = new Text[40][];

    /** Camera: a square (>= 0) or a world point, reached from (fromX, fromY) over moveTime. */
    private int square;
    int targetX;
    int targetY;
    private int fromX;
    private int fromY;
    private int moveLeft;
    private int moveTime;
    /** The camera as last painted, after the limits. */
    int cameraX;
    int cameraY;

    /** Per-frame token override: player, square and progress 0..100 from the board centre. */
    private int overridePlayer = -1;
    private int overrideSquare;
    private int overrideProgress;
    private int time;
    private Rect cell = new Rect();
    private Rect box = new Rect();

    public BoardView(Engine engine, GameCanvas canvas, Board board) {
        this.canvas = canvas;
    }

    public void load() throws IOException {
        release();
    }

    /** Forgets the cached names and marks the board picture for redrawing. */
    public void release() {
        names = new Text[40][];
        dirty = true;
    }

    /** New game: keeps the square just focused, drops overrides and any camera move. */
    public void reset() {
        release();
        overridePlayer = -1;
        moveLeft = 0;
    }

    public void update(int delta) {
        time += delta;
        moveLeft = Math.max(0, moveLeft - delta);
        overridePlayer = -1;
    }

    public void paint(Painter g) {
        prepare();
        show(g, cameraX(), cameraY(), -1, 0);
    }

    /**
     * Like paint, with the current player's token on its way from square position to the next at
     * progress percent. The camera follows the token.
     */
    public void paintMoving(Painter g, int position, int progress) {
        prepare();
        int next = (position + 1) % 40;
        pan(centerX(position) + (centerX(next) - centerX(position)) * progress / 100,
                centerY(position) + (centerY(next) - centerY(position)) * progress / 100, 0);
        show(g, targetX, targetY, position, progress);
    }

    /** Puts the camera on the world point (x, y), kept inside the board, and draws the world. */
    private void show(Painter g, int x, int y, int walk, int progress) {
        cameraX = limit(x, g.clip.width);
        cameraY = limit(y, g.clip.height);
        Rect board = canvas.boardRect;
        drawWorld(g, board.x + (board.width >> 1) - cameraX, board.y + (board.height >> 1) - cameraY, walk, progress);
    }

    /** Puts the camera on a square at once. */
    public void focus(int square) {
        if (square >= 0 && square < 40) {
            this.square = square;
            moveLeft = 0;
        }
    }

    /** Moves the camera to a square over ms milliseconds; ms <= 0 jumps. */
    public void scrollTo(int square, int ms) {
        if (square >= 0 && square < 40) {
            start(ms);
            this.square = square;
        }
    }

    /** Moves the camera to the world point (x, y), measured from the board centre. */
    public void pan(int x, int y, int ms) {
        start(ms);
        square = -1;
        targetX = x;
        targetY = y;
    }

    public int duration(int player, int kind) {
        return DURATIONS[kind];
    }

    /** This frame only: shows the token of actor (player + playerCount + 1) resting on square. */
    public void placeToken(int square, int actor) {
        moveToken(square, actor, 0);
    }

    /** This frame only: shows the token of actor on its way from the board centre to square. */
    public void moveToken(int square, int actor, int remaining) {
        overridePlayer = actor - Board.playerCount() - 1;
        overrideSquare = square;
        int whole = duration(overridePlayer, 5);
        overrideProgress = 100 - Math.min(whole, Math.max(0, remaining)) * 100 / whole;
    }

    private void start(int ms) {
        fromX = cameraX;
        fromY = cameraY;
        moveTime = ms;
        moveLeft = Math.max(0, ms);
    }

    private int cameraX() {
        int x = square >= 0 ? centerX(square) : targetX;
        return moveLeft > 0 ? canvas.interpolate(fromX, x, moveTime - moveLeft, moveTime, 2) : x;
    }

    private int cameraY() {
        int y = square >= 0 ? centerY(square) : targetY;
        return moveLeft > 0 ? canvas.interpolate(fromY, y, moveTime - moveLeft, moveTime, 2) : y;
    }

    /** Keeps a view of the given size inside the close-up board (2 * size wide). */
    private int limit(int value, int view) {
        int most = Math.max(0, size - (view >> 1));
        return Math.max(-most, Math.min(most, value));
    }

    /** World centre of a square; 0 while no geometry has been taken. */
    int centerX(int square) {
        return size == 0 ? 0 : (sx[square] << 1) + sw[square] - size;
    }

    int centerY(int square) {
        return size == 0 ? 0 : (sy[square] << 1) + sh[square] - size;
    }

    /** World point where tokens stand on a square: off centre toward the outer edge, clear of the name. */
    private int spot(int square, boolean vertical) {
        int side = square / 10;
        int shift = square % 10 == 0 ? 0 : corner >> 1;
        if (vertical) {
            return centerY(square) + (side == 0 ? shift : side == 2 ? -shift : 0);
        }
        return centerX(square) + (side == 3 ? shift : side == 1 ? -shift : 0);
    }

    /**
     * Takes the geometry when the board size changed, and redraws the board picture when it is
     * marked or a square's owner, buildings or mortgage changed.
     */
    private void prepare() {
        Rect board = canvas.boardRect;
        if (board.width > 0 && board.width != size) {
            size = board.width;
            corner = canvas.squareRects[10].width;
            for (int i = 1; i < 40; i++) {
                Rect r = canvas.squareRects[i];
                sx[i] = r.x - board.x;
                sy[i] = r.y - board.y;
                sw[i] = r.width;
                sh[i] = r.height;
            }
            sx[0] = sy[0] = size - corner;
            sw[0] = sh[0] = corner;
            release();
        }
        for (int i = 0; i < 40; i++) {
            int state = Board.owner(i) + 1 | Board.houses(i) + 1 << 4 | (Board.isMortgaged(i) ? 256 : 0);
            if (state != drawn[i]) {
                drawn[i] = state;
                dirty = true;
            }
        }
        Painter p = canvas.boardPainter;
        if (dirty && size > 0 && canvas.boardImage != null && p != null) {
            dirty = false;
            p.fillRect(null, BOARD);
            for (int i = 0; i < 40; i++) {
                drawCell(p, i, sx[i], sy[i], sw[i], sh[i], 1);
            }
        }
    }

    /**
     * Draws the close-up world with world (0, 0) at screen (x, y). walk >= 0 shows the current
     * player's token between square walk and the next at progress percent.
     */
    private void drawWorld(Painter g, int x, int y, int walk, int progress) {
        g.fillRect(null, TABLE);
        if (size == 0) {
            return;
        }
        g.fill(x - size, y - size, size << 1, size << 1, BOARD);
        for (int i = 0; i < 40; i++) {
            cell.set(x + (sx[i] << 1) - size, y + (sy[i] << 1) - size, sw[i] << 1, sh[i] << 1);
            if (cell.intersects(g.clip)) {
                drawCell(g, i, cell.x, cell.y, cell.width, cell.height, 2);
                if (canvas.state == 24 && canvas.selectedSquare == i) {
                    canvas.drawRim(g, cell, 2, 16771584, GameCanvas.blend(0, 16771584));
                }
            }
        }
        for (int deck = 0; deck < 2; deck++) {
            int color = deck == 0 ? 0xE08A2E : 0x3E7CC8;
            for (int k = 2; k >= 0; k--) {
                cell.set(x + DECK_X[deck] - 60 + k * 3, y + DECK_Y[deck] - 40 + k * 3, 120, 80);
                g.drawBox(cell, LINE, k == 0 ? color : GameCanvas.blend(color, 0));
            }
            Text name = Engine.getText(306 + deck);
            canvas.drawText(g, name, cell.x + (120 - canvas.font.width(name) >> 1), cell.y + (80 - canvas.font.height >> 1));
        }
        drawTokens(g, x, y, walk, progress);
    }

    /** Tokens in the overlay's order, so the current player's comes last, on top. */
    private void drawTokens(Painter g, int x, int y, int walk, int progress) {
        Sprite tokens = canvas.tokens;
        int count = Board.playerCount();
        int current = Board.currentIndex();
        for (int n = 0; n < count; n++) {
            int index = (n + current + 1) % count;
            Player player = Board.player(index);
            if (player.bankrupt) {
                continue;
            }
            int stack = 0;
            for (int k = 0; k < n; k++) {
                if (Board.player((k + current + 1) % count).position == player.position) {
                    stack++;
                }
            }
            int px = spot(player.position, false);
            int py = spot(player.position, true);
            if (index == current && walk >= 0) {
                int next = (walk + 1) % 40;
                px = spot(walk, false) + (spot(next, false) - spot(walk, false)) * progress / 100;
                py = spot(walk, true) + (spot(next, true) - spot(walk, true)) * progress / 100 - corner * progress * (100 - progress) / 5000;
                stack = 0;
            } else if (index == overridePlayer) {
                px = spot(overrideSquare, false) * overrideProgress / 100;
                py = spot(overrideSquare, true) * overrideProgress / 100;
                stack = 0;
            }
            tokens.setAnimation(index == current ? 45 + index : 40 + index);
            tokens.setTime(time);
            int tokenSize = tokens.getWidth();
            px += x - (tokenSize >> 1) + (stack == 0 ? 0 : (stack & 1) != 0 ? tokenSize : -tokenSize);
            py += y - (tokenSize >> 1) + (stack > 1 ? tokenSize : 0);
            boolean jailed = player.inJail() && index != overridePlayer && (index != current || walk < 0);
            if (jailed) {
                px += tokenSize;
                py -= tokenSize;
            }
            // A disc in the player's colour, with a shadow, makes the small piece stand out.
            int disc = tokenSize + 12;
            int dx = px + g.originX - 6;
            int dy = py + g.originY - 6;
            Graphics raw = g.graphics;
            raw.setColor(LINE);
            raw.fillArc(dx + 2, dy + 2, disc, disc, 0, 360);
            raw.setColor(Board.playerColors[index]);
            raw.fillArc(dx, dy, disc, disc, 0, 360);
            tokens.draw(g, px, py);
            if (index == current) {
                tokens.setAnimation(49);
                tokens.draw(g, px + (tokenSize - tokens.getWidth() >> 1), py + (tokenSize - tokens.getHeight() >> 1));
            }
            if (jailed) {
                for (int bar = 1; bar < 4; bar++) {
                    g.fill(px + tokenSize * bar / 4 - 1, py - 2, 2, tokenSize + 4, LINE);
                }
            }
        }
    }

    /**
     * Draws square i in the box (x, y, w, h) at scale 1 (board picture: an initial as its mark) or
     * 2 (close-up: name, icons). Its colour band lies on the side facing the board centre, the
     * owner's colour on the outer side.
     */
    private void drawCell(Painter g, int i, int x, int y, int w, int h, int scale) {
        box.set(x, y, w, h);
        boolean mortgaged = Board.isMortgaged(i) || Board.houses(i) < 0;
        g.drawBox(box, LINE, mortgaged ? MORTGAGED : CELL);
        int side = i / 10;
        int depth = corner * scale >> 2;
        int group = Board.group(i);
        int owner = Board.owner(i);
        // The band (bx, by, bw, bh) runs along the inner side; the rest (nx, ny, nw, nh) holds
        // the name.
        boolean upright = (side & 1) != 0;
        int bx = side == 1 ? x + w - depth : x;
        int by = side == 2 ? y + h - depth : y;
        int bw = upright ? depth : w;
        int bh = upright ? h : depth;
        boolean banded = i % 10 != 0 && group >= 1 && group <= 8;
        if (banded) {
            g.fill(bx + 1, by + 1, bw - 2, bh - 2, Board.groupColors[group]);
        }
        if (owner >= 0 && owner < 4 && i % 10 != 0) {
            int edge = 3 * scale;
            g.fill(side == 3 ? x + w - 1 - edge : x + 1, side == 0 ? y + h - 1 - edge : y + 1, upright ? edge : w - 2, upright ? h - 2 : edge,
                    Board.playerColors[owner]);
        }
        int nx = banded && side == 3 ? x + depth : x;
        int ny = banded && side == 0 ? y + depth : y;
        int nw = banded && upright ? w - depth : w;
        int nh = banded && !upright ? h - depth : h;
        Sprite icons = canvas.icons;
        int houses = Board.houses(i);
        if (banded && houses > 0) {
            boolean hotel = houses >= Board.hotelLevel();
            int count = hotel ? 1 : houses;
            int piece = 6;
            if (scale > 1) {
                icons.setAnimation(hotel ? 45 : 44);
                piece = Math.max(icons.getWidth(), icons.getHeight());
            }
            int pitch = piece + 2;
            int first = ((upright ? bh : bw) - count * pitch + 2) >> 1;
            for (int k = 0; k < count; k++) {
                int hx = upright ? bx + (bw - piece >> 1) : bx + first + k * pitch;
                int hy = upright ? by + first + k * pitch : by + (bh - piece >> 1);
                if (scale > 1) {
                    icons.draw(g, hx, hy);
                } else {
                    box.set(hx, hy, hotel ? piece * 2 : piece, piece);
                    g.drawBox(box, LINE, hotel ? 0xC83030 : 0x30A040);
                }
            }
        }
        Font font = canvas.shadowFont;
        if (scale == 1) {
            Text mark = Engine.getText(265 + i);
            if (mark.length > 0) {
                mark = mark.substring(0, 1);
                font.draw(g, mark, nx + (nw - font.width(mark) >> 1), ny + (nh - font.height >> 1));
            }
            return;
        }
        int icon = squareIcon(i);
        if (icon < 0 && mortgaged) {
            icon = 49;
        }
        Text[] lines = lines(i, nw - 4);
        int high = lines.length * font.height;
        if (icon >= 0) {
            icons.setAnimation(icon);
            high += icons.getHeight() + 2;
        }
        int ty = ny + (nh - high >> 1);
        // A word wider than the cell is cut at its edges.
        g.clipTo(box);
        for (int k = 0; k < lines.length; k++) {
            font.draw(g, lines[k], nx + (nw - font.width(lines[k]) >> 1), ty);
            ty += font.height;
        }
        if (icon >= 0) {
            icons.setAnimation(icon);
            icons.draw(g, nx + (nw - icons.getWidth() >> 1), ty + 2);
        }
        g.restoreClip();
    }

    /** The icon of a station or utility square; -1 for any other square. */
    static int squareIcon(int square) {
        return square == 5 ? 46 : square == 12 ? 47 : square == 28 ? 48 : square == 15 ? 52 : square == 25 ? 53 : square == 35 ? 54 : -1;
    }

    /** The name of square i broken at spaces into lines no wider than width, kept until reset. */
    private Text[] lines(int i, int width) {
        if (names[i] == null) {
            String name = Engine.getText(265 + i).toString();
            Vector parts = new Vector();
            String line = "";
            int from = 0;
            while (from <= name.length()) {
                int end = name.indexOf(' ', from);
                if (end < 0) {
                    end = name.length();
                }
                String word = name.substring(from, end);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && canvas.shadowFont.width(new Text(joined)) > width) {
                    parts.addElement(new Text(line));
                    line = word;
                } else {
                    line = joined;
                }
                from = end + 1;
            }
            if (line.length() > 0) {
                parts.addElement(new Text(line));
            }
            names[i] = new Text[parts.size()];
            parts.copyInto(names[i]);
        }
        return names[i];
    }
}
