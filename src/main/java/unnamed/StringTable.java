/*
 * Loads a table of strings from a binary stream, keeps selected entries and a few joined entries
 * in static fields, and builds fixed label arrays from those fields. loadStrings must run first:
 * it fills loadedStrings, which getText reads and which starts null, then assigns the fields, then
 * calls initLabelGroups so the arrays see the loaded values. formatText and replaceFirst fill "%U"
 * placeholders in a looked-up text from left to right. The three score formatters build their six
 * values the same way and differ only in the text id they fill.
 */
package unnamed;

import java.io.DataInputStream;

public final class StringTable {
    /**
     * Stays null until loadStrings runs, so a getText call made earlier throws
     * NullPointerException on the length check.
     */
    public static String[] loadedStrings = null;
    public static String formatPatternC;
    public static String statusTextQ;
    public static String statusTextR;
    public static String fieldLabelA;
    public static String fieldLabelB;
    public static String menuLabelD;
    public static String menuLabelE;
    public static String menuLabelF;
    public static String menuLabelG;
    public static String buttonLabelH;
    public static String buttonLabelI;
    public static String buttonLabelJ;
    public static String buttonLabelK;
    public static String dialogTextL;
    public static String dialogTextM;
    public static String dialogTextN;
    public static String dialogTextO;
    public static String statusTextP;
    public static String statusTextS;
    public static String errorTextT;
    public static String errorTextU;
    public static String yesLabel;
    public static String noLabel;
    public static String titleTextX;
    public static String titleTextY;
    public static String titleTextZ;
    public static String titleTextA2;
    public static String titleTextB2;
    /**
     * Each of these three arrays holds one element, so only index 0 can be read.
     */
    public static final int[] stageMapIds = { 11 };
    public static final int[] stageFirstImages = { 49 };
    public static final int[] stageImageCounts = { 53 };
    /**
     * Of the 27 entries, the nonzero values sit at indices 1, 4, 7 and so on through 25, rising by
     * 2 from 14 to 30; every other entry is 0.
     */
    public static final int[] levelResources = { 0, 14, 0, 0, 16, 0, 0, 18, 0, 0, 20, 0, 0, 22, 0, 0, 24, 0, 0, 26, 0, 0, 28, 0, 0, 30, 0 };
    public static String textC;
    public static String textD;
    public static String textE;
    public static String textF;
    public static String textG;
    public static String textH;
    public static String textI;
    public static String textJ;
    public static String textK;
    public static String textL;
    public static String textM;
    public static String[] choiceLabelsA;
    /**
     * These five are set only by loadStrings and read only by initLabelGroups, which places them
     * in choiceLabelsB, choiceLabelsC and choiceLabelsD.
     */
    private static String privateLabelAa;
    private static String privateLabelAb;
    private static String privateLabelAc;
    private static String privateLabelAd;
    private static String privateLabelAe;
    public static String[] choiceLabelsB;
    public static String[] choiceLabelsC;
    public static String[] choiceLabelsD;
    public static String[] choiceLabelsE;
    public static String[] choiceLabelsF;
    public static String[] choiceLabelsG;
    public static String[] choiceLabelsH;
    public static String[] choiceLabelsI;
    public static String[] choiceLabelsJ;
    public static String textN;
    public static String textO;
    public static String textP;
    public static String textQ;
    public static String textR;
    public static String textS;
    public static String textT;
    public static String textU;
    public static String textV;
    public static String textW;
    public static String textX;
    public static String textY;
    public static String textZ;

    /**
     * Reads a big-endian int count, then that many strings in DataInputStream's modified UTF
     * format, each with a two-byte length prefix, and returns the count. A negative count throws
     * NegativeArraySizeException. A stream that ends early throws EOFException, which leaves the
     * later array slots null and none of the fields below reassigned.
     */
    public static final int loadStrings(DataInputStream dataInputStream) throws Exception {
        // Dropping the old table first means a failed readInt leaves loadedStrings null rather
        // than holding the previous table.
        StringTable.loadedStrings = null;
        StringTable.loadedStrings = new String[dataInputStream.readInt()];
        for (int i = 0; i < StringTable.loadedStrings.length; ++i) {
            StringTable.loadedStrings[i] = dataInputStream.readUTF();
        }
        // Each of these three joins two texts with text 61 and the fixed literal between them, in
        // that order; text 61 is also kept on its own as textG.
        StringTable.formatPatternC = new StringBuffer().append(getText(114)).append(getText(61)).append("/'5'").append(getText(117)).toString();
        StringTable.statusTextQ = new StringBuffer().append(getText(10)).append(getText(61)).append("/'5'").append(getText(12)).toString();
        StringTable.statusTextR = new StringBuffer().append(getText(14)).append(getText(61)).append("/'5'").append(getText(15)).toString();
        // Ids used here run up to 122, so a table of fewer than 123 strings leaves some fields
        // holding getText's "No text" marker instead of failing.
        StringTable.fieldLabelA = getText(122);
        StringTable.fieldLabelB = getText(121);
        getText(109);
        getText(110);
        getText(111);
        getText(112);
        getText(113);
        StringTable.menuLabelD = getText(78);
        StringTable.menuLabelE = getText(40);
        StringTable.menuLabelF = getText(39);
        StringTable.menuLabelG = getText(38);
        StringTable.buttonLabelH = getText(74);
        StringTable.buttonLabelI = getText(75);
        StringTable.buttonLabelJ = getText(68);
        StringTable.buttonLabelK = getText(69);
        StringTable.dialogTextL = getText(49);
        StringTable.dialogTextM = getText(50);
        StringTable.dialogTextN = getText(51);
        StringTable.dialogTextO = getText(53);
        StringTable.statusTextP = getText(9);
        StringTable.statusTextS = getText(17);
        getText(19);
        getText(82);
        getText(83);
        getText(84);
        getText(85);
        StringTable.errorTextT = getText(80);
        StringTable.errorTextU = getText(81);
        StringTable.yesLabel = getText(64);
        StringTable.noLabel = getText(65);
        getText(66);
        getText(67);
        StringTable.titleTextX = getText(105);
        getText(106);
        getText(107);
        getText(108);
        StringTable.titleTextY = getText(6);
        getText(1);
        getText(0);
        StringTable.titleTextZ = getText(5);
        StringTable.titleTextA2 = getText(46);
        StringTable.titleTextB2 = getText(44);
        getText(87);
        getText(23);
        StringTable.textC = getText(71);
        StringTable.textD = getText(72);
        StringTable.textE = getText(37);
        StringTable.textF = getText(48);
        StringTable.textG = getText(61);
        StringTable.textH = getText(27);
        StringTable.textI = getText(92);
        StringTable.textJ = getText(59);
        StringTable.textK = getText(28);
        getText(35);
        getText(76);
        StringTable.textL = getText(63);
        StringTable.textM = getText(60);
        getText(3);
        StringTable.privateLabelAa = getText(97);
        StringTable.privateLabelAb = getText(94);
        StringTable.privateLabelAc = getText(95);
        StringTable.privateLabelAd = getText(98);
        StringTable.privateLabelAe = getText(96);
        StringTable.textN = getText(73);
        StringTable.textO = getText(70);
        StringTable.textP = "";
        StringTable.textQ = "";
        StringTable.textR = getText(58);
        getText(30);
        // textT is text 30 followed directly by text 57.
        StringTable.textT = new StringBuffer().append(getText(30)).append(getText(57)).toString();
        // Text 98 is also privateLabelAd, so textU and privateLabelAd hold the same string.
        StringTable.textU = getText(98);
        StringTable.textV = getText(33);
        StringTable.textW = getText(47);
        StringTable.textX = getText(77);
        StringTable.textY = getText(45);
        StringTable.textZ = getText(31);
        // Must come after every assignment above, because the arrays copy the field references at
        // this moment; a field reassigned later does not change the arrays.
        initLabelGroups();
        return StringTable.loadedStrings.length;
    }

    /**
     * Each call replaces all ten arrays with new ones built from the current field values, so it
     * can be run again after the fields change.
     */
    public static final void initLabelGroups() {
        StringTable.choiceLabelsA = new String[] { StringTable.yesLabel, StringTable.noLabel };
        StringTable.choiceLabelsB = new String[] { StringTable.privateLabelAa, StringTable.titleTextA2, StringTable.privateLabelAd, StringTable.privateLabelAc, StringTable.privateLabelAe, StringTable.textE };
        // choiceLabelsC is choiceLabelsB with privateLabelAb in front, so index i of B matches
        // index i+1 of C.
        StringTable.choiceLabelsC = new String[] { StringTable.privateLabelAb, StringTable.privateLabelAa, StringTable.titleTextA2, StringTable.privateLabelAd, StringTable.privateLabelAc, StringTable.privateLabelAe, StringTable.textE };
        StringTable.choiceLabelsD = new String[] { StringTable.menuLabelD, StringTable.menuLabelE, StringTable.privateLabelAd, StringTable.menuLabelF, StringTable.menuLabelG };
        StringTable.choiceLabelsE = new String[] { StringTable.buttonLabelH, StringTable.buttonLabelI };
        StringTable.choiceLabelsF = new String[] { StringTable.buttonLabelJ, StringTable.buttonLabelK };
        StringTable.choiceLabelsG = new String[] { StringTable.textJ, StringTable.textI };
        StringTable.choiceLabelsH = new String[] { StringTable.dialogTextL, StringTable.dialogTextM, StringTable.dialogTextN, StringTable.dialogTextO };
        StringTable.choiceLabelsI = new String[] { StringTable.statusTextP, StringTable.statusTextQ, StringTable.statusTextR, StringTable.statusTextS };
        StringTable.choiceLabelsJ = new String[] { StringTable.errorTextT, StringTable.errorTextU };
    }

    /**
     * Returns the entry at index i, or a marker built from the id when i is at or past the end.
     * For example, with 100 strings loaded, getText(114) gives "No text: 114".
     */
    public static final String getText(int i) {
        if (i < StringTable.loadedStrings.length) {
            return StringTable.loadedStrings[i];
        }
        return new StringBuffer().append("No text: ").append(i).toString();
    }

    public static final String identity(String string1) {
        return string1;
    }

    // Substitutes each "%U" placeholder in order with the given values.
    public static final String formatText(int id, String[] values) {
        // Each replacement searches again from the start of the text, so a value that itself
        // contains "%U" is filled by the next value instead of the next placeholder in the
        // looked-up text.
        String text = new String(getText(id));
        // Placeholders beyond values.length stay as "%U". Extra values past the last placeholder
        // are dropped because replaceFirst finds no match, and an empty array returns the text
        // unchanged.
        if (values.length == 1) {
            text = replaceFirst(text, "%U", values[0]);
        } else {
            for (int i = 0; i < values.length; ++i) {
                text = replaceFirst(text, "%U", values[i]);
            }
        }
        return text;
    }

    /**
     * Replaces only the first match; with no match, text comes back as is. For example,
     * ("a%Ub%U", "%U", "X") gives "aXb%U". An empty pattern matches at index 0, so replacement is
     * put in front.
     */
    public static final String replaceFirst(final String text, final String pattern, final String replacement) {
        // indexOf finds the leftmost match, and index + pattern.length() skips exactly the matched
        // part, so the text after it is kept whole.
        final int index = text.indexOf(pattern);
        String result;
        if (index != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Value order is targetPoints, hitCount, targetHits, the bonus, levelPoints, totalScore, so the
     * first "%U" of text 102 gets targetPoints. When hitCount equals a nonzero targetHits, the bonus
     * is 1500 and text 120 is appended; otherwise it is 0 and nothing is appended. For example,
     * (1,5,5,7,9) supplies "7","5","5","1500","1","9".
     */
    public static final String formatGameEnd(int levelPoints, int hitCount, int targetHits, int targetPoints, int totalScore) {
        int bonus = 0;
        String bonusText = "";
        // Both checks are needed: with targetHits 0 and hitCount 0 the counts are equal, yet the
        // bonus stays 0. For example, hitCount 4 with targetHits 5 supplies "0" as the fourth
        // value and appends nothing.
        if (hitCount == targetHits && targetHits != 0) {
            bonus = 1500;
            bonusText = getText(120);
        }
        // The bonus is only shown; totalScore is passed through as given and is not increased by
        // it.
        final String[] values = { new Integer(targetPoints).toString(), new Integer(hitCount).toString(), new Integer(targetHits).toString(), new Integer(bonus).toString(), new Integer(levelPoints).toString(), new Integer(totalScore).toString() };
        // Text 120 is appended after the placeholders are filled, so it is never searched for
        // "%U".
        return new StringBuffer().append(formatText(102, values)).append(bonusText).toString();
    }

    /**
     * Same as formatGameEnd but uses text 101.
     */
    public static final String formatLevelPassed(int levelPoints, int hitCount, int targetHits, int targetPoints, int totalScore) {
        int bonus = 0;
        String bonusText = "";
        // Same rule as formatGameEnd: the bonus and text 120 need equal counts and a nonzero
        // targetHits.
        if (hitCount == targetHits && targetHits != 0) {
            bonus = 1500;
            bonusText = getText(120);
        }
        final String[] values = { new Integer(targetPoints).toString(), new Integer(hitCount).toString(), new Integer(targetHits).toString(), new Integer(bonus).toString(), new Integer(levelPoints).toString(), new Integer(totalScore).toString() };
        return new StringBuffer().append(formatText(101, values)).append(bonusText).toString();
    }

    /**
     * Same as formatGameEnd but uses text 104.
     */
    public static final String formatLevelFailed(int levelPoints, int hitCount, int targetHits, int targetPoints, int totalScore) {
        int bonus = 0;
        String bonusText = "";
        if (hitCount == targetHits && targetHits != 0) {
            bonus = 1500;
            bonusText = getText(120);
        }
        final String[] values = { new Integer(targetPoints).toString(), new Integer(hitCount).toString(), new Integer(targetHits).toString(), new Integer(bonus).toString(), new Integer(levelPoints).toString(), new Integer(totalScore).toString() };
        // Only the text id differs from the other two formatters, so a change to the value order
        // must be made in all three.
        return new StringBuffer().append(formatText(104, values)).append(bonusText).toString();
    }
}
