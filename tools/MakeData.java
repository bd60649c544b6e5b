/*
 * Builds the game's resource files: it fills an 8664-byte image of menu.bin region by region,
 * renders font and racer strips with Java2D, and writes every file under OUT. main runs the parts
 * in a fixed order. texts comes before screens, whose page records use the ids that pages()
 * assigns, and before the fonts, whose width check reads the texts. menu.bin is written last, once
 * every region is in place. Each region has a fixed start and a size limit kept by check, which
 * throws IllegalStateException and ends the run before menu.bin is written.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder pictures into src/main/resources: menu.bin (texts,
 * screen records, frame tables, font tables, track outlines), tracks.bin, freestyle.bin, the
 * fonts drawn from the machine's DejaVu fonts, blank shapes for the pictures and a silent tune.
 * Run from the project's root: java tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";
    /**
     * Regions by start offset: texts from 321 up to 4317, the text pointer table of 250 two-byte
     * entries at 4317, screen records from 4905, racer frame tables from 6682, font tables from
     * 7843, track outlines from 8239 and their end offsets from 8628.
     */
    static final byte[] menu = new byte[8664];
    // Where the next text goes; the layout table comes first, at 0.
    static int textPos;
    static final int LAYOUT_ITEMS = 40;
    /**
     * EMPTY, 320, is the first byte after the layout table. Nothing writes it, so it stays 0 and
     * any id pointing there reads as zero length.
     */
    static final int EMPTY = LAYOUT_ITEMS * 8;

    // Screen item parts: anchor bits and text styles.
    static final int CENTRE = 1;
    static final int CENTRE_Y = 4;
    static final int FONT0 = 0x40;
    static final int FONT1 = 0x80;

    public static void main(String[] args) throws IOException {
        // Starting at EMPTY + 1 keeps the zero byte at EMPTY out of every text.
        textPos = EMPTY + 1;
        // Id 0 points at offset 0, and ids 1..249 point at EMPTY until text() repoints them.
        putShort(4317, 0);
        for (int id = 1; id < 250; id++) {
            putShort(4317 + 2 * id, EMPTY);
        }
        texts();
        screens();
        Font[] fonts = {
            new Font("DejaVu Sans Mono", Font.BOLD, 11),
            new Font("DejaVu Sans", Font.BOLD, 10),
            new Font("DejaVu Sans Condensed", Font.PLAIN, 9)};
        int[] heights = {10, 12, 10};
        // Each font table has 115 bytes of room (7958 - 7843) and uses 98: height, first
        // character, count and 95 widths.
        int[] tables = {7843, 7958, 8084};
        for (int f = 0; f < 3; f++) {
            // Only font 0 has a fixed cell, 8 px a glyph; the other two use each glyph's own
            // width.
            font(fonts[f], heights[f], f == 0 ? 8 : 0, tables[f], "Font" + (f + 1) + ".png", f);
        }
        racers();
        tracks();
        pictures();
        write("menu.bin", menu);
        System.out.println("texts end at " + textPos + " of 4317");
    }

    // --- Texts ----------------------------------------------------------------------------------

    static void text(int id, String value) {
        // The room is the length plus one for the terminator, so "Single race" takes 12 bytes.
        text(id, value, value.length() + 1);
    }

    // A text with room for size bytes, its terminator included.
    static void text(int id, String value, int size) {
        // The pointer is stored big-endian at 4317 + 2 * id, the order Phone.text and checkWidths
        // read it in. No terminator is written: menu starts zeroed and every text gets fresh
        // bytes, so the byte after the value is already 0 whenever size exceeds the length.
        putShort(4317 + 2 * id, textPos);
        for (int i = 0; i < value.length(); i++) {
            menu[textPos + i] = (byte) value.charAt(i);
        }
        textPos += size;
        // Texts must end by 4317, where the pointer table begins.
        check(textPos <= 4317, "texts overflow at id " + id);
    }

    /**
     * Indexes are track numbers, 0..14 Circuit and 15..19 Freestyle, so track 2 is Canal and track
     * 15 is Jump Park.
     */
    static final String[] TRACKS = {
        "Harbour", "Lagoon", "Canal", "Old Mill", "Reef", "Estuary", "Fjord", "Delta", "Marina",
        "Rapids", "Bay", "Lighthouse", "Dam", "Archipelago", "Grand Lake",
        "Jump Park", "Ramp Alley", "Big Air", "Twin Ramps", "Sky Pool"};

    static final String[] TRICKS = {"Spin", "Flip", "Twist", "Grab", "Roll"};

    static void texts() {
        text(2, "Single race");
        text(3, "Season");
        text(4, "High scores");
        // Text 5 is blank with 11 bytes, room for the longer sound label "Sound: off" and its
        // terminator, which the game copies in.
        text(5, "", 11);
        text(6, "Information");
        text(7, "Exit");
        text(8, "Sound: off");
        text(9, "Sound: on");
        text(11, "Freestyle");
        text(12, "Circuit");
        text(18, "Kai");
        text(19, "Nina");
        text(20, "Otto");
        text(22, "Next race");
        text(24, "This series is over");
        text(25, "New season");
        text(28, "About");
        text(29, "How to play");
        text(30, "Tricks");
        text(31, "Exit");
        text(32, "Yes");
        text(33, "No");
        text(34, "Select");
        text(35, "Back");
        text(36, "Next");
        text(38, "", 8);
        // Text 49 holds the name of the track shown, up to 19 characters; the longest name in
        // TRACKS, "Archipelago", has 11.
        text(49, "", 20);
        text(50, "Loading");
        text(51, "Pause");
        text(52, "Abort");
        text(53, "Resume");
        text(54, "Delete");
        text(56, "Final results");
        // Scores are five-digit strings in 6 bytes each, so a score merged into the table keeps
        // its leading zeros.
        String[] freestyle = {"03000", "02400", "01800", "01200", "00600"};
        String[] circuit = {"00120", "00100", "00080", "00060", "00040"};
        String[] names = {"mia", "leo", "ada", "max", "kim"};
        for (int i = 0; i < 5; i++) {
            text(60 + i, freestyle[i], 6);
            text(68 + i, circuit[i], 6);
        }
        for (int i = 0; i < 5; i++) {
            // The Circuit table (78..82) lists the same five names in reverse. 14 bytes fit a
            // place prefix such as "1. ", a name of up to 10 characters as in text 83, and the
            // terminator.
            text(73 + i, (i + 1) + ". " + names[i], 14);
            text(78 + i, (i + 1) + ". " + names[4 - i], 14);
        }
        text(83, "", 11);
        text(85, "\u007b + Fire: done");
        text(86, "Up, down: letter");
        text(87, "Fire: keep it");
        text(88, "The series is over");
        text(89, "Season place:");
        text(91, "Record place:");
        String[] places = {"1st", "2nd", "3rd", "4th", "5th"};
        for (int i = 0; i < 5; i++) {
            text(93 + i, places[i]);
        }
        text(98, "Your total is not");
        text(99, "in the high scores.");
        // Freestyle tracks 15..19: first line at 124 + k, second at 119 + k.
        String[][] described = {
            {"Two long ramps", "for a first try"},
            {"Ramps both ways", "on a narrow loop"},
            {"Four ramps and", "a bonus marker"},
            {"Ramps in pairs", "left and right"},
            {"The big loop:", "six ramps, two markers"}};
        // Worked example: track 15's description is texts 124 and 119, and track 19's is 128 and
        // 123. Ids from 119 up are width-checked in font 2.
        for (int k = 0; k < 5; k++) {
            text(124 + k, described[k][0]);
            text(119 + k, described[k][1]);
        }
        // The race: the combo kinds 1..15 (Runner.currentState), the bonus, the display words.
        String[] combos = {
            "Flip Spin", "Grab Twist", "Roll Spin", "Twister", "Cyclone", "Tornado",
            "Double Grab", "Barrel Flip", "Grand Slam", "Combo"};
        // Combo kind k has text 130 + k: kinds 1..5 are the single tricks at 131..135 and kinds
        // 6..15 the named combos. Kind 6 is therefore "Flip Spin" at 136, the combo RaceTest
        // expects for keys 2 then 1.
        for (int i = 0; i < 5; i++) {
            text(131 + i, TRICKS[i]);
        }
        for (int i = 0; i < 10; i++) {
            text(136 + i, combos[i]);
        }
        text(146, "x3 bonus");
        text(147, "Lap");
        text(148, "Score");
        text(149, "Paused");
        // Screen titles and questions.
        text(150, "Series");
        text(151, "Choose a series");
        text(152, "Character");
        text(153, "Track");
        text(154, "Season");
        text(155, "Start a new season?");
        text(156, "Freestyle scores");
        text(157, "Circuit scores");
        text(158, "Your name");
        text(159, "Race result");
        text(160, "Standings");
        text(161, "Series over");
        text(162, "Information");
        text(163, "Save and exit?");
        text(164, "Paused");
        text(165, "Go on playing?");
        text(166, "Continue");
        text(249, "0.00.0");
        pages();
    }

    // The information pages, a text per line.
    static final String[] ABOUT = {
        "Race three jet boats",
        "around a course on the",
        "water. Take the ramps and",
        "do tricks in the air.",
        "",
        "Single race: one race on a",
        "track you have reached.",
        "Season: a Freestyle series",
        "of 5 races, scored by",
        "tricks, or a Circuit series",
        "of 15 races, scored by",
        "places. Each season total",
        "can enter the high scores.",
        "",
        "Version"};
    static final int VERSION = 249;
    static final String[] HOW = {
        "Up: faster. Down: slower.",
        "The boat follows the course",
        "by itself. A race is two",
        "laps; the other two boats",
        "keep pace with you.",
        "",
        "A ramp lifts the boat. While",
        "it is in the air, keys 1 to 5",
        "do tricks: 1 Spin, 2 Flip,",
        "3 Twist, 4 Grab, 5 Roll.",
        "The tricks of one jump make",
        "a combo, paid on landing.",
        "",
        "Circuit places pay 10, 6 and",
        "3 points. Freestyle races",
        "are won by trick score.",
        "",
        "Pause stops the race, Abort",
        "leaves it."};
    static final String[] TRICK_PAGE = {
        "One trick: 30",
        "Two tricks: 50, or",
        "  Flip Spin (2 1): 60",
        "  Grab Twist (4 3): 70",
        "  Roll Spin (5 1): 75",
        "Three tricks: 100, or",
        "  Twister (3 2 4): 160",
        "  Cyclone (1 5 4): 180",
        "Four tricks: 300, or",
        "  Tornado (2 3 1 4): 340",
        "  Double Grab (4 3 4 3): 380",
        "  Barrel Flip (2 5 2 5): 450",
        "Five or more: 400, or",
        "  Grand Slam (4 3 2 1 5): 600",
        "",
        "A bonus marker on the course",
        "triples the next combo.",
        "The same combo again and",
        "again pays a half, then a",
        "quarter, then nothing. More",
        "than 5 s since the last combo",
        "halves it, 10 s quarters it."};

    /**
     * Page lines take consecutive ids from 170: About 170..184, How to play 185..203 and Tricks
     * 204..225, all within the 250 ids of the pointer table.
     */
    static int pageText = 170;

    static int[] pageLines(String[] lines) {
        int[] ids = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            ids[i] = pageText;
            text(pageText++, lines[i]);
        }
        return ids;
    }

    static int[] aboutIds;
    static int[] howIds;
    static int[] trickIds;

    static void pages() {
        int[] about = pageLines(ABOUT);
        // The version text, whose digits the game writes, closes the page.
        aboutIds = new int[about.length + 1];
        System.arraycopy(about, 0, aboutIds, 0, about.length);
        aboutIds[about.length] = VERSION;
        howIds = pageLines(HOW);
        trickIds = pageLines(TRICK_PAGE);
    }

    // --- Screen records -------------------------------------------------------------------------

    static int[] text(int id, int anchor) {
        // A screen item is five bytes: its kind (1 text, 2 image, 3 box), a flags byte, the text
        // id or image index, the anchor bits and a style. A box stores its height in the style
        // byte.
        return new int[] {1, 0x04, id, anchor, 0};
    }

    // Titles are in font 0 whatever font the screen draws its items in.
    static int[] title(int id) {
        return styled(id, CENTRE, FONT0);
    }

    static int[] styled(int id, int anchor, int style) {
        return new int[] {1, 0x14, id, anchor, style};
    }

    static int[] option(int id) {
        // An option differs from a plain text only in its flags byte, 0x84, and in having no
        // anchor.
        return new int[] {1, 0x84, id, 0, 0};
    }

    static int[] image(int index, int anchor) {
        return new int[] {2, 0x04, index, anchor, 0};
    }

    static int[] box(int height) {
        return new int[] {3, 0x04, 0, 0, height};
    }

    static void record(int offset, int room, int[]... items) {
        // room is the gap to the next record's offset. A record takes one count byte plus five
        // bytes per item, so the main menu's seven items need 36 of its 71 bytes.
        check(1 + 5 * items.length <= room, "record at " + offset + " too large");
        check(items.length <= LAYOUT_ITEMS, "layout table too small for " + offset);
        menu[offset] = (byte) items.length;
        for (int i = 0; i < items.length; i++) {
            for (int b = 0; b < 5; b++) {
                menu[offset + 1 + 5 * i + b] = (byte) items[i][b];
            }
        }
    }

    // A menu: title, a line, then options with the spacers that layoutRow fills.
    static void menuRecord(int offset, int room, int title, int[] second, int... options) {
        // Two options give six items, 31 bytes, which the menu records fit in 33.
        int[][] items = new int[2 + 2 * options.length][];
        items[0] = title(title);
        items[1] = second;
        for (int i = 0; i < options.length; i++) {
            items[2 + 2 * i] = box(0);
            items[3 + 2 * i] = option(options[i]);
        }
        record(offset, room, items);
    }

    static void page(int offset, int room, int[] ids) {
        int[][] items = new int[1 + ids.length][];
        // The 38 px box leads every page; About's 16 items take 81 of its 353 bytes.
        items[0] = box(38);
        for (int i = 0; i < ids.length; i++) {
            items[1 + i] = text(ids[i], 0);
        }
        record(offset, room, items);
    }

    static void screens() {
        // The main menu's text ids sit at 4918, 4928 and 4938. The game rewrites them as the
        // cursor moves, and the tests read the middle one to find the selected entry.
        record(4905, 71, image(3, CENTRE), box(0), text(2, CENTRE), box(0), text(3, CENTRE), box(0),
                text(4, CENTRE));
        menuRecord(4976, 33, 150, styled(151, CENTRE, FONT1), 11, 12);
        // The character record's fourth id byte, 5027, holds the character shown, and the game
        // changes it among 18, 19 and 20. The two track records instead show text 49, whose
        // contents change.
        record(5009, 53, title(152), box(8), box(0), text(18, CENTRE));
        record(5105, 53, title(153), box(8), box(0), text(49, CENTRE));
        record(5201, 23, title(153), box(8), box(0), text(49, CENTRE));
        // The first option id, 22 here, is replaced by 56 ("Final results") once the Freestyle
        // series is over.
        menuRecord(5247, 33, 154, styled(11, CENTRE, FONT1), 22, 25);
        menuRecord(5280, 33, 154, styled(12, CENTRE, FONT1), 22, 25);
        // No comes before Yes, so Fire alone declines a new season.
        menuRecord(5313, 33, 25, styled(155, CENTRE, FONT1), 33, 32);
        // High scores: the five entries in font 1 fall on the rows where drawRecordList puts the
        // scores, y 54 + 23 * i, on a 176 px high canvas.
        int[] entry = {1, 0x14, 0, 0, FONT1};
        int[][] scores = new int[12][];
        int[][] circuit = new int[12][];
        scores[0] = title(156);
        circuit[0] = title(157);
        scores[1] = box(21);
        circuit[1] = box(21);
        for (int i = 0; i < 5; i++) {
            scores[2 + 2 * i] = box(0);
            circuit[2 + 2 * i] = box(0);
            // Each entry is cloned so that setting its text id changes only that entry, not one
            // array shared by all ten.
            scores[3 + 2 * i] = entry.clone();
            scores[3 + 2 * i][2] = 73 + i;
            circuit[3 + 2 * i] = entry.clone();
            circuit[3 + 2 * i][2] = 78 + i;
        }
        // Twelve items take 61 of the 73 bytes.
        record(5346, 73, scores);
        record(5419, 73, circuit);
        record(5598, 33, title(158), styled(86, CENTRE, FONT1), box(0),
                styled(83, 0, FONT0 | 0x30), box(0), styled(87, 0, FONT1 | 0x30));
        // A lone image item takes 6 of these 8 bytes.
        record(5631, 8, image(0, CENTRE | CENTRE_Y));
        record(5639, 8, image(3, CENTRE | CENTRE_Y));
        record(5647, 23, title(159), box(14), box(0), text(18, CENTRE));
        record(5670, 23, title(160), box(14), box(0), text(18, CENTRE));
        // Eight items take 41 of the 43 bytes.
        record(5693, 43, title(161), box(14), box(0), styled(88, 0, FONT1), box(40),
                text(89, 0), box(0), box(0));
        // About, How to play and Tricks give eight items, 41 of 43 bytes.
        menuRecord(5779, 43, 162, box(4), 28, 29, 30);
        // Yes is listed before No, so Fire on the first option answers Yes.
        menuRecord(5822, 33, 7, styled(163, CENTRE, FONT1), 32, 33);
        menuRecord(5855, 33, 164, styled(165, CENTRE, FONT1), 166, 31);
        // How to play's 20 items use 101 of 158 bytes, and Tricks' 23 items use 116 of 283.
        page(5888, 353, aboutIds);
        page(6241, 158, howIds);
        page(6399, 283, trickIds);
    }

    // --- Fonts ----------------------------------------------------------------------------------

    /**
     * Draws characters 32..126 side by side, white with a dark shadow, and writes the table:
     * height, first character, count, one width a glyph. cell > 0 makes every glyph that wide.
     * Character 123 is drawn as the name entry's end marker.
     */
    static void font(Font font, int height, int cell, int table, String file, int index) throws IOException {
        // A 1 x 1 image only serves to obtain FontMetrics for the font.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int count = 95;
        int[] widths = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            // No glyph is narrower than 2 px, so the space and the thinnest characters still take
            // room.
            widths[i] = cell > 0 ? cell : Math.max(2, metrics.charWidth((char) (32 + i)));
            total += widths[i];
        }
        BufferedImage image = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        // With text antialiasing off, glyph pixels are either fully drawn or left clear.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        int x = 0;
        // Worked example: with height 10, ascent 8 and descent 2, the baseline is 10 - (10 - 8 +
        // 2) / 2 - 1 = 7. This leaves room for the shadow drawn one pixel lower.
        int baseline = height - (height - metrics.getAscent() + metrics.getDescent()) / 2 - 1;
        for (int i = 0; i < count; i++) {
            char c = (char) (32 + i);
            // Centring shifts a glyph only when its cell is wider than the glyph: in font 0's 8 px
            // cells, or where the 2 px minimum widened it.
            int left = x + (widths[i] - metrics.charWidth(c)) / 2;
            // Character 123 becomes an orange block over a black block offset one pixel down and
            // right, a shadow like the glyphs' own.
            if (c == 123) {
                g.setColor(Color.BLACK);
                g.fillRect(x + 2, 3, widths[i] - 3, height - 5);
                g.setColor(new Color(0xff9900));
                g.fillRect(x + 1, 2, widths[i] - 3, height - 5);
            } else {
                // The dark copy goes one pixel down and right first, so the white glyph covers it
                // except along that edge.
                g.setColor(new Color(0x102040));
                g.drawString(String.valueOf(c), left + 1, baseline + 1);
                g.setColor(Color.WHITE);
                g.drawString(String.valueOf(c), left, baseline);
            }
            x += widths[i];
        }
        ImageIO.write(image, "png", new File(OUT + file));
        // 3 + 95 = 98 bytes fit the 115 bytes between tables.
        check(3 + count <= 115, "font table too large");
        menu[table] = (byte) height;
        menu[table + 1] = 32;
        menu[table + 2] = (byte) count;
        for (int i = 0; i < count; i++) {
            menu[table + 3 + i] = (byte) widths[i];
        }
        if (index != 1) {
            checkWidths(index, widths);
        }
    }

    // Every text must fit the 176 px screen: menu texts in font 0, the track lines and pages in 2.
    static void checkWidths(int index, int[] widths) {
        for (int id = 1; id < 250; id++) {
            // Same big-endian pointer read as Phone.text.
            int pos = ((menu[4317 + 2 * id] & 0xff) << 8) | (menu[4318 + 2 * id] & 0xff);
            int width = 0;
            for (int i = pos; menu[i] != 0; i++) {
                // Each glyph adds its width plus one pixel of spacing, so "Exit" in font 0 is 4 *
                // (8 + 1) = 36 px. Ids left at EMPTY stop at once with width 0.
                width += widths[(menu[i] & 0xff) - 32] + 1;
            }
            if (width > 176 && (index == 0 ? id < 119 : id >= 119)) {
                // Only a warning: an over-wide text still goes into menu.bin.
                System.out.println("warning: text " + id + " is " + width + " px wide");
            }
        }
    }

    // --- Racers ---------------------------------------------------------------------------------

    static final int FRAME_W = 32;
    static final int FRAME_H = 20;

    /**
     * 43 frames of 32 x 20 a racer, 22 on its first sheet and 21 on its second, in one plain
     * colour: frames 0..15 a boat pointing along heading f * 22.5 degrees (clockwise, 0 right),
     * 16..42 the boat in the air, a diamond with a bar turned by the pose.
     */
    static void racers() throws IOException {
        int[] colours = {0xe03020, 0xf0d020, 0x30c040};
        String[] names = {"Sa", "Sb", "Sc"};
        // Each racer's table holds 43 frames of 9 bytes, 387 bytes, which is the gap between 6682,
        // 7069 and 7456.
        int[] tables = {6682, 7069, 7456};
        for (int r = 0; r < 3; r++) {
            BufferedImage[] sheets = {
                new BufferedImage(22 * FRAME_W, FRAME_H, BufferedImage.TYPE_INT_ARGB),
                new BufferedImage(21 * FRAME_W, FRAME_H, BufferedImage.TYPE_INT_ARGB)};
            for (int f = 0; f < 43; f++) {
                int sheet = f < 22 ? 0 : 1;
                // Frame 25, for example, lands on sheet 1 at x = (25 - 22) * 32 = 96.
                int left = (f - 22 * sheet) * FRAME_W;
                Graphics2D g = sheets[sheet].createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                // The origin moves to the cell's centre, so the shapes below are drawn around (0,
                // 0).
                g.translate(left + FRAME_W / 2, FRAME_H / 2);
                if (f < 16) {
                    double a = Math.toRadians(f * 22.5);
                    double c = Math.cos(a);
                    double s = Math.sin(a);
                    int[] xs = new int[3];
                    int[] ys = new int[3];
                    double[][] shape = {{14, 0}, {-12, -7}, {-12, 7}};
                    for (int i = 0; i < 3; i++) {
                        // The triangle turns by the heading, with 0.7 factors squashing it. At f =
                        // 4 (90 degrees) the nose (14, 0) maps to (0, round(9.8)) = (0, 10),
                        // pointing down the screen.
                        xs[i] = (int) Math.round(shape[i][0] * c - shape[i][1] * s * 0.7);
                        ys[i] = (int) Math.round((shape[i][0] * s + shape[i][1] * c) * 0.7);
                    }
                    g.setColor(new Color(colours[r]));
                    g.fillPolygon(xs, ys, 3);
                    g.setColor(Color.BLACK);
                    g.drawPolygon(xs, ys, 3);
                } else {
                    g.setColor(new Color(colours[r]));
                    g.fillPolygon(new int[] {0, 11, 0, -11}, new int[] {-9, 0, 9, 0}, 4);
                    g.setColor(Color.BLACK);
                    g.drawPolygon(new int[] {0, 11, 0, -11}, new int[] {-9, 0, 9, 0}, 4);
                    // The bar turns 40 degrees a frame: 0 at frame 16, a full 360 at frame 25.
                    double a = Math.toRadians((f - 16) * 40);
                    g.setColor(Color.WHITE);
                    g.setStroke(new BasicStroke(2));
                    g.drawLine(0, 0, (int) (8 * Math.cos(a)), (int) (8 * Math.sin(a)));
                }
                // An entry is the sheet byte, then x, y, width and height as big-endian shorts.
                int pos = tables[r] + 9 * f;
                menu[pos] = (byte) sheet;
                putShort(pos + 1, left);
                putShort(pos + 3, 0);
                putShort(pos + 5, FRAME_W);
                putShort(pos + 7, FRAME_H);
            }
            ImageIO.write(sheets[0], "png", new File(OUT + names[r] + "0.png"));
            ImageIO.write(sheets[1], "png", new File(OUT + names[r] + "1.png"));
        }
    }

    // --- Tracks ---------------------------------------------------------------------------------

    static final int R = 0x20;
    static final int L = 0x10;
    static final int B = 0x40;

    /**
     * Outlines in 0..15, clockwise on screen, three numbers a point: x, y, flags. The stretch from
     * a point to the next carries its flags: R a ramp run rightward, L a ramp run leftward (only
     * on level stretches at least 4 long that run that way), B a bonus marker at the point.
     */
    static final int[][] CIRCUITS = {
        {1, 2, R, 14, 2, 0, 14, 8, 0, 10, 13, L, 3, 13, 0, 1, 8, 0},
        {2, 1, R, 13, 1, 0, 14, 6, 0, 9, 9, 0, 14, 14, L, 2, 14, 0, 1, 7, 0},
        {1, 3, R, 7, 3, 0, 9, 1, 0, 14, 1, 0, 14, 12, L, 4, 12, 0, 1, 9, 0},
        {3, 1, R, 12, 1, 0, 14, 5, 0, 12, 9, 0, 14, 13, L, 3, 13, B, 1, 9, 0, 3, 5, 0},
        {1, 1, R, 6, 1, 0, 8, 6, 0, 10, 1, R, 14, 1, 0, 14, 14, L, 1, 14, 0},
        {2, 4, R, 14, 4, 0, 14, 10, L, 8, 10, 0, 6, 14, 0, 1, 14, 0, 1, 9, B},
        {1, 1, R, 14, 1, 0, 11, 7, 0, 14, 13, L, 1, 13, 0, 4, 7, 0},
        {4, 1, R, 11, 1, 0, 14, 4, 0, 14, 11, 0, 11, 14, L, 4, 14, 0, 1, 11, 0, 1, 4, 0},
        {1, 2, R, 10, 2, 0, 14, 6, 0, 14, 12, L, 6, 12, 0, 3, 9, 0, 1, 12, B},
        {2, 1, R, 14, 1, 0, 14, 5, L, 6, 5, 0, 6, 9, R, 14, 9, 0, 14, 14, L, 2, 14, 0},
        {1, 5, R, 5, 5, 0, 8, 1, 0, 14, 1, 0, 12, 8, 0, 14, 14, L, 2, 14, 0},
        {3, 2, R, 9, 2, 0, 14, 7, 0, 9, 12, L, 3, 12, 0, 1, 7, B},
        {1, 1, R, 13, 1, 0, 13, 7, L, 7, 7, 0, 13, 13, L, 1, 13, 0},
        {2, 2, R, 14, 2, 0, 12, 8, 0, 14, 14, L, 8, 14, 0, 6, 10, 0, 1, 10, 0},
        {1, 1, R, 14, 1, 0, 14, 14, L, 9, 14, 0, 7, 10, 0, 5, 14, L, 1, 14, 0}};
    static final int[][] FREESTYLE = {
        {1, 2, R, 14, 2, 0, 14, 12, L, 1, 12, 0},
        {1, 3, R, 14, 3, 0, 14, 8, L, 3, 8, 0, 3, 13, R, 14, 13, 0, 8, 15, 0, 1, 13, 0},
        {1, 1, R, 7, 1, R, 14, 1, 0, 14, 13, L, 7, 13, L, 1, 13, B},
        {1, 1, R, 14, 1, 0, 14, 5, L, 1, 5, 0, 1, 9, R, 14, 9, 0, 14, 13, L, 1, 13, 0},
        {1, 1, R, 8, 1, R, 15, 1, 0, 15, 7, L, 8, 7, L, 1, 7, B, 1, 9, R, 15, 9, 0, 15, 14, L, 1, 14, B}};

    static void tracks() throws IOException {
        int pos = 0;
        // The end table starts with 0, and after track t the entry at 8628 + 2t + 2 holds its end.
        // Track t therefore spans from the short at 8628 + 2t to the next one; the first circuit's
        // 18 values give 0 and 18.
        putShort(8628, 0);
        for (int t = 0; t < CIRCUITS.length; t++) {
            checkTrack(CIRCUITS[t]);
            for (int v : CIRCUITS[t]) {
                menu[8237 + 2 + pos++] = (byte) v;
            }
            putShort(8628 + 2 * t + 2, pos);
        }
        // All outline data must end before the end table at 8628.
        check(8237 + 2 + pos <= 8628, "outlines overflow");
        ByteArrayOutputStream free = new ByteArrayOutputStream();
        int end = 0;
        // freestyle.bin starts with a 0 short, then one running end per track, high byte first,
        // since write(int) keeps only the low 8 bits. The first two tracks hold 12 and 24 values,
        // so the ends begin 12, 36.
        free.write(0);
        free.write(0);
        for (int[] track : FREESTYLE) {
            checkTrack(track);
            end += track.length;
            free.write(end >> 8);
            free.write(end);
        }
        // The values follow that 12-byte header, one byte each.
        for (int[] track : FREESTYLE) {
            for (int v : track) {
                free.write(v);
            }
        }
        write("freestyle.bin", free.toByteArray());
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        // The count goes out as two bytes, 0 then 20, then each name as a length byte and its
        // ASCII bytes, so "Harbour" is 7 followed by seven bytes.
        names.write(0);
        names.write(TRACKS.length);
        for (String name : TRACKS) {
            names.write(name.length());
            names.write(name.getBytes("US-ASCII"));
        }
        write("tracks.bin", names.toByteArray());
    }

    static void checkTrack(int[] points) {
        int n = points.length / 3;
        for (int i = 0; i < n; i++) {
            int[] from = {points[3 * i], points[3 * i + 1]};
            // % (3 * n) wraps the last point back to the first, so the closing stretch is checked
            // too.
            int[] to = {points[3 * (i + 1) % (3 * n)], points[(3 * (i + 1) + 1) % (3 * n)]};
            int flags = points[3 * i + 2];
            if ((flags & R) != 0) {
                // Worked example: in the first circuit, point 0 (1, 2, R) runs to (14, 2), the
                // same y and 13 steps right, so it passes. Bonus flags are not checked.
                check(from[1] == to[1] && to[0] - from[0] >= 4, "bad rightward ramp " + i);
            }
            if ((flags & L) != 0) {
                check(from[1] == to[1] && from[0] - to[0] >= 4, "bad leftward ramp " + i);
            }
        }
    }

    // --- Pictures and tune ----------------------------------------------------------------------

    static void pictures() throws IOException {
        shape("Md.png", 120, 60, 0x2563b5, 0);
        shape("Mb.png", 140, 40, 0xff9900, 0);
        // Two frames split the 40 px evenly, giving 20 px each.
        shape("Mc.png", 40, 24, 0x557799, 2);
        BufferedImage arrows = new BufferedImage(18, 6, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = arrows.createGraphics();
        g.setColor(new Color(0xff9900));
        g.fillPolygon(new int[] {0, 4, 9}, new int[] {5, 0, 5}, 3);
        // InfoArrow holds an up arrow and a down arrow side by side, 9 px wide each.
        g.fillPolygon(new int[] {9, 13, 18}, new int[] {0, 5, 0}, 3);
        ImageIO.write(arrows, "png", new File(OUT + "InfoArrow.png"));
        // A silent tune: one MIDI track whose only event, two seconds in, ends it.
        byte[] tune = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x83, 0x40, (byte) 0xff, 0x2f, 0, 0};
        // Header chunk: length 6, format 0, one track, 96 ticks a quarter note. The track's 6
        // bytes are a delta time of 0x83 0x40, variable-length for 3 * 128 + 64 = 448 ticks, then
        // the end-of-track meta event FF 2F 00.
        write("Wa.bin", tune);
    }

    // A blank placeholder: frames side by side, each a plain rectangle with a dark edge.
    static void shape(String file, int width, int height, int colour, int frames) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // A frames value of 0 still draws one frame across the whole width.
        int count = Math.max(1, frames);
        for (int i = 0; i < count; i++) {
            int w = width / count;
            g.setColor(new Color(colour));
            g.fillRect(i * w, 0, w, height);
            g.setColor(Color.BLACK);
            // The w - 1 and height - 1 keep each dark edge inside its own frame.
            g.drawRect(i * w, 0, w - 1, height - 1);
        }
        ImageIO.write(image, "png", new File(OUT + file));
    }

    // --- Helpers --------------------------------------------------------------------------------

    static void putShort(int pos, int value) {
        // Only the low 16 bits are stored, high byte first; every offset here is under 8664.
        menu[pos] = (byte) (value >> 8);
        menu[pos + 1] = (byte) value;
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            // Throwing here ends main before menu.bin is written, though files written earlier
            // stay on disk.
            throw new IllegalStateException(message);
        }
    }

    static void write(String file, byte[] bytes) throws IOException {
        // FileOutputStream replaces any existing file, and try-with-resources closes it even when
        // the write fails.
        try (FileOutputStream out = new FileOutputStream(OUT + file)) {
            out.write(bytes);
        }
    }
}
