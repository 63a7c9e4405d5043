package unnamed;

/**
 * A text of the game.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Text {

    public int length;

    public Text() {}
    public Text(String s) {}
    public Text(int capacity, int spaces) {}

    public Text append(String s) { return this; }
    public Text appendText(Text t) { return this; }
    public Text appendInt(int n) { return this; }
    public Text concat(Text t) { return this; }
    public int toInt() { return 0; }
    public int indexOf(Text pattern, int from) { return -1; }
    public Text substring(int begin, int end) { return this; }
}
