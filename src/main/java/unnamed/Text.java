package unnamed;

/**
 * A text of the game: characters and a length. The builders (append, appendText, appendInt,
 * concat, substring) always return a new Text and leave the receiver and the argument unchanged,
 * because cached texts from Engine.getText are appended to. Only Engine.loadText and Lang.text
 * write into an existing Text, through set.
 */
public class Text {

    public int length;
    char[] chars;

    public Text() {
        chars = new char[0];
    }

    /**
     * A copy of s; null gives an empty text.
     */
    public Text(String s) {
        chars = s == null ? new char[0] : s.toCharArray();
        length = chars.length;
    }

    /**
     * A text of the given number of spaces, with room for at least capacity characters.
     */
    public Text(int capacity, int spaces) {
        chars = new char[Math.max(capacity, spaces)];
        for (int i = 0; i < spaces; i++) {
            chars[i] = ' ';
        }
        length = spaces;
    }

    private Text(char[] chars, int length) {
        this.chars = chars;
        this.length = length;
    }

    /**
     * Overwrites this text with a copy of t, growing the storage when needed.
     */
    void set(Text t) {
        if (chars.length < t.length) {
            chars = new char[t.length];
        }
        System.arraycopy(t.chars, 0, chars, 0, t.length);
        length = t.length;
    }

    private Text join(char[] more, int count) {
        char[] joined = new char[length + count];
        System.arraycopy(chars, 0, joined, 0, length);
        System.arraycopy(more, 0, joined, length, count);
        return new Text(joined, joined.length);
    }

    public Text append(String s) {
        return join(s.toCharArray(), s.length());
    }

    public Text appendText(Text t) {
        return join(t.chars, t.length);
    }

    public Text appendInt(int n) {
        return append(Integer.toString(n));
    }

    public Text concat(Text t) {
        return appendText(t);
    }

    /**
     * The decimal number in this text, surrounding spaces ignored; 0 when it is not a number.
     */
    public int toInt() {
        try {
            return Integer.parseInt(toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int indexOf(Text pattern, int from) {
        for (int i = Math.max(from, 0); i + pattern.length <= length; i++) {
            int k = 0;
            while (k < pattern.length && chars[i + k] == pattern.chars[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public Text substring(int begin, int end) {
        char[] part = new char[end - begin];
        System.arraycopy(chars, begin, part, 0, part.length);
        return new Text(part, part.length);
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
