package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both language tables, loaded through Engine as the game loads them, hold what the code needs. */
public class TextTablesTest {

    /** Every text id GameCanvas names as a literal (243 and 408 are meant to be empty). */
    private static final int[] LITERAL = {
        1, 3, 4, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20, 21, 22, 26, 29, 37, 43, 44, 45,
        46, 47, 57, 60, 61, 62, 63, 64, 66, 78, 79, 80, 81, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
        96, 103, 126, 128, 129, 130, 133, 134, 138, 147, 148, 151, 152, 153, 154, 155, 156, 157,
        158, 159, 160, 161, 162, 163, 164, 165, 173, 174, 175, 176, 181, 194, 195, 196, 197, 198,
        200, 201, 202, 203, 204, 205, 206, 210, 211, 212, 213, 214, 215, 216, 217, 219, 220, 221,
        222, 223, 224, 225, 227, 232, 233, 242, 245, 249, 254, 255, 256, 257, 258, 259, 261,
        262, 263, 264, 265, 305, 306, 307, 372, 391, 392, 401, 402, 403, 404, 405, 406,
        418, 419, 420, 437, 438, 439, 440, 441, 442, 443, 445
    };

    /** Id ranges GameCanvas reaches as base plus offset: rule topics and bodies, player types,
     *  rent labels and tokens, players, squares, card tips. */
    private static final int[] RANGES = {22, 35, 96, 98, 227, 241, 245, 248, 265, 304, 420, 436};

    private static String text(int id) {
        return Engine.getText(id).toString();
    }

    @Test
    public void bothTablesHoldWhatTheCodeReads() {
        boolean[] filled = new boolean[446];
        for (int code = 0; code < 2; code++) {
            Engine.setLanguage(code);
            String where = "language " + code + ", text ";
            assertTrue(where + 6, text(6).matches("[0-9]+"));
            assertEquals(where + 6, Integer.parseInt(text(6)), Engine.getText(6).toInt());
            assertTrue(where + 43, text(43).indexOf("\\0") >= 0);
            assertTrue(where + 153, text(153).indexOf("\\0") >= 0 && text(153).indexOf("\\1") >= 0);
            assertEquals(where + 408, "", text(408));
            assertTrue(where + 154, text(154).endsWith(" "));
            for (int id = 0; id <= 4; id++) {
                assertTrue(where + id, text(id).length() > 0);
            }
            for (int i = 0; i < LITERAL.length; i++) {
                assertTrue(where + LITERAL[i], text(LITERAL[i]).length() > 0);
            }
            for (int r = 0; r < RANGES.length; r += 2) {
                for (int id = RANGES[r]; id <= RANGES[r + 1]; id++) {
                    assertTrue(where + id, text(id).length() > 0);
                }
            }
            // Each card has two parts; at least one of them is shown.
            for (int id = 308; id < 372; id += 2) {
                assertTrue(where + id, text(id).length() + text(id + 1).length() > 0);
            }
            // Both languages word the same ids; only the money pieces 396-399 may differ.
            for (int id = 0; id < 446; id++) {
                boolean has = text(id).length() > 0;
                if (code == 1 && (id < 396 || id > 399)) {
                    assertEquals(where + id + " filled in one language only", filled[id], has);
                }
                filled[id] = has;
            }
        }
    }
}
