/*
 * Loads the shipped lang.dat from the classpath once into StringTable's static fields, which every
 * test here then reads. The tests check that each choice label group is filled, check the fallback
 * text for an unknown id, and check how the level results and replaceFirst fill in their
 * placeholders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped texts, in the layout loadStrings reads, and the formatting of the level results. */
public class StringTableTest {
   @BeforeClass
   public static void load() throws Exception {
      DataInputStream in = new DataInputStream(StringTableTest.class.getResourceAsStream("/lang.dat"));
      // The count loadStrings returns must match the shipped file.
      assertEquals(123, StringTable.loadStrings(in));
      in.close();
   }

   @Test
   public void everyTextTheGameShowsIsThere() {
      String[][] groups = {StringTable.choiceLabelsA, StringTable.choiceLabelsB, StringTable.choiceLabelsC,
            StringTable.choiceLabelsD, StringTable.choiceLabelsF, StringTable.choiceLabelsG,
            StringTable.choiceLabelsH};
      for (int group = 0; group < groups.length; ++group) {
         for (int entry = 0; entry < groups[group].length; ++entry) {
            // The message names the group and entry of the first empty label.
            assertTrue(group + "/" + entry, groups[group][entry].length() > 0);
         }
      }
      assertEquals("Watch the meter and press Select/'5' to launch.", StringTable.formatPatternC.substring(0, 47));
      // An id without text gives "No text: " followed by the id.
      assertEquals("No text: 130", StringTable.getText(130));
   }

   @Test
   public void resultsFillTheirPlaceholdersInOrder() {
      // The arguments go points, hits, targets, target score, total, and appear as Target,
      // hits/targets, Bonus, Points, Total.
      assertEquals("Level passed!\nTarget: 250\nTargets hit: 1/2\nBonus: 0\nPoints: 900\nTotal: 4000",
            StringTable.formatLevelPassed(900, 1, 2, 250, 4000));
      assertEquals("Level failed.\nTarget: 250\nTargets hit: 0/0\nBonus: 0\nPoints: 100\nTotal: 0",
            StringTable.formatLevelFailed(100, 0, 0, 250, 0));
      String all = StringTable.formatGameEnd(2500, 2, 2, 1000, 9000);
      // With every target hit the bonus reads 1500 and a last line is added; 1 of 2 and 0 of 0
      // hits give bonus 0.
      assertEquals("You finished the game!\nTarget: 1000\nTargets hit: 2/2\nBonus: 1500\nPoints: 2500\nTotal: 9000\nAll targets hit!", all);
   }

   @Test
   public void onlyTheFirstPlaceholderIsReplaced() {
      assertEquals("aXb%U", StringTable.replaceFirst("a%Ub%U", "%U", "X"));
      // A text without the placeholder comes back unchanged.
      assertEquals("ab", StringTable.replaceFirst("ab", "%U", "X"));
   }
}
