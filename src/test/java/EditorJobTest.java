import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorJobTest extends GameHarness {
   /**
    * Board from d_closedLoopByKeys, checked again in g_savedSlotReopens. The tests run in name
    * order and rely on each other's state.
    */
   static int[][] saved;

   @BeforeClass
   public static void start() throws Exception {
      startToTitle();
   }

   // FIRE just after a paint turn, once the start points right (+x) or the curve preview turns right.
   static void fireOnRightTurn() throws Exception {
      final Field tick = CarsCanvas.class.getDeclaredField("animTick");
      tick.setAccessible(true);
      // Fires only while the tick is 1 to 7 out of every 20.
      waitFor("a right turn", () -> tick.getInt(canvas) % 20 > 0 && tick.getInt(canvas) % 20 < 8
            && ((CarsCanvas.moveList[0] & 0xff) == 16 ? CarsCanvas.cursorDirection == 0 : CarsCanvas.turnSide == 0));
      press(FIRE);
   }

   static void curve() throws Exception {
      press(RIGHT);
      // RIGHT offers the curve, code 5.
      assertEquals(5, CarsCanvas.moveList[CarsCanvas.moveIndex] & 0xff);
      fireOnRightTurn();
   }

   // An empty board but for the start preview at (x, y).
   static int[][] emptyBoard(int x, int y) {
      // Board is 40 by 40, indexed [y][x], with -1 for an empty cell.
      int[][] board = new int[40][40];
      for (int[] row : board) {
         Arrays.fill(row, -1);
      }
      // Start piece 16 with the preview flag set, so the cell still counts as free.
      board[y][x] = 16 | 0x10000;
      return board;
   }

   static void assertCursor(int dx, int dy) {
      assertEquals(CarsCanvas.startX + dx, CarsCanvas.cursorX);
      assertEquals(CarsCanvas.startY + dy, CarsCanvas.cursorY);
   }

   static void winRace() throws Exception {
      typeName("#52*");
      waitFor("the result", () -> CarsCanvas.phase == 3 && menu().id == 45);
   }

   // Play > Track editor lists three empty slots, then the themes, then the empty board.
   @Test
   public void a_slotThemeEditor() throws Exception {
      pick("Play");
      pick("Track editor");
      assertEquals(11, menu().id);
      for (int i = 0; i < 3; i++) {
         assertEquals("Slot: Empty", label(i));
      }
      press(FIRE);
      assertEquals(12, menu().id);
      assertEquals(3, menu().items.size());
      press(FIRE);
      assertEquals(44, menu().id);
      assertNull(menu().leftCommand);
      assertEquals(16, CarsCanvas.moveList[0] & 0xff);
   }

   // FIRE places the start; a straight goes down; delete takes it back, then the start, emptying the board.
   @Test
   public void b_startStraightDelete() throws Exception {
      fireOnRightTurn();
      // The low byte holds the piece, and the higher bits hold flags.
      assertEquals(16, CarsCanvas.board[CarsCanvas.startY][CarsCanvas.startX] & 0xff);
      assertSame(CarsCanvas.finishTrackCommand, menu().leftCommand);
      // After the start the cursor stands one cell along +x.
      assertCursor(1, 0);
      press(FIRE);
      assertEquals(1, CarsCanvas.board[CarsCanvas.startY][CarsCanvas.startX + 1]);
      assertCursor(2, 0);
      press(LEFT);
      // LEFT reaches delete, code 15.
      assertEquals(15, CarsCanvas.moveList[CarsCanvas.moveIndex] & 0xff);
      press(FIRE);
      assertEquals(-1, CarsCanvas.board[CarsCanvas.startY][CarsCanvas.startX + 1]);
      assertCursor(1, 0);
      press(FIRE);
      assertEquals(16, CarsCanvas.moveList[0] & 0xff);
      assertNull(menu().leftCommand);
      // Deleting the start leaves only the start preview, under the cursor.
      assertTrue(Arrays.deepEquals(emptyBoard(CarsCanvas.cursorX, CarsCanvas.cursorY), CarsCanvas.board));
   }

   // Finish on an open track warns (32); Back returns to the editor with the board kept.
   @Test
   public void c_openTrackWarns() throws Exception {
      fireOnRightTurn();
      press(FIRE);
      press(SOFT_LEFT);
      assertEquals(32, menu().id);
      // A single straight leaves the track open.
      assertEquals(0, CarsCanvas.trackClosed);
      press(SOFT_RIGHT);
      assertEquals(44, menu().id);
      assertEquals(1, CarsCanvas.board[CarsCanvas.startY][CarsCanvas.startX + 1]);
   }

   // Right curves and straights close the loop; while the last straight is only previewed it stays open.
   @Test
   public void d_closedLoopByKeys() throws Exception {
      curve();
      // Each right curve shifts the cursor by 4 cells on each axis or 4 and 3. The shifts and
      // three straights (-3 x) add up to (-1, 0), one cell short of the start.
      assertCursor(5, 4);
      curve();
      assertCursor(1, 7);
      press(FIRE, 3);
      assertCursor(-2, 7);
      curve();
      assertCursor(-5, 3);
      curve();
      assertCursor(-1, 0);
      // The last straight is only a preview, so Finish still warns.
      press(SOFT_LEFT);
      assertEquals(32, menu().id);
      press(SOFT_RIGHT);
      press(FIRE);
      // This FIRE lays the straight that ends on the start.
      assertCursor(0, 0);
      assertEquals(15, CarsCanvas.moveList[0] & 0xff);
      assertTrue(CarsCanvas.tracePath() > 0);
      assertEquals(1, CarsCanvas.trackClosed);
      // A copy of each row, because later tests change the board.
      saved = Arrays.stream(CarsCanvas.board).map(int[]::clone).toArray(int[][]::new);
   }

   // Finish asks to save (31), saving confirms (43); the test drive races the drawn path (pathLength: see EditorRulesTest),
   // and is no bonus race even after a bonus race was quit from its pause menu, which leaves Game.bonusRace set.
   @Test
   public void e_saveAndTestDrive() throws Exception {
      // Set here to show that a test drive clears it.
      Game.bonusRace = true;
      press(SOFT_LEFT);
      assertEquals(31, menu().id);
      press(SOFT_LEFT);
      assertEquals(43, menu().id);
      // Slots are numbered from 1. The first slot was used.
      assertTrue(CarsCanvas.isTrackSaved(1));
      assertFalse(CarsCanvas.isTrackSaved(2));
      press(SOFT_LEFT);
      assertEquals(18, menu().id);
      press(SOFT_LEFT);
      awaitRace();
      // The race runs on the editor's own path array.
      assertSame(CarsCanvas.path, Game.segments);
      assertEquals(CarsCanvas.pathLength, Game.trackLength);
      assertEquals(CarsCanvas.startDirection, Game.startDirection);
      assertFalse(Game.bonusRace);
      winRace();
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
   }

   // A single race after the test drive races the built-in track again.
   @Test
   public void f_singleRaceUsesBuiltInTrack() throws Exception {
      pick("Play");
      pick("Single race");
      assertEquals(20, menu().id);
      press(SOFT_LEFT);
      assertEquals(18, menu().id);
      press(SOFT_LEFT);
      awaitRace();
      assertFalse(CarsCanvas.testDrive);
      // The /trx resource holds each level's track as a short length and then its bytes.
      DataInputStream in = new DataInputStream(CarsCanvas.class.getResourceAsStream("/trx"));
      Game.seekLevel(in, CarsCanvas.levelIndex);
      byte[] track = new byte[in.readShort()];
      in.readFully(track);
      assertArrayEquals(track, Game.segments);
      winRace();
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
   }

   // The saved slot offers Drive / Edit (33); Edit reopens the board as saved; leaving asks first (34).
   @Test
   public void g_savedSlotReopens() throws Exception {
      pick("Play");
      pick("Track editor");
      assertEquals("Slot: Track", label(0));
      press(FIRE);
      assertEquals(33, menu().id);
      pick("Edit");
      assertEquals(12, menu().id);
      press(FIRE);
      assertEquals(44, menu().id);
      assertSame(CarsCanvas.finishTrackCommand, menu().leftCommand);
      assertTrue(Arrays.deepEquals(saved, CarsCanvas.board));
      press(SOFT_RIGHT);
      assertEquals(34, menu().id);
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
   }

   // An open track saved anyway goes to the title and comes back into the editor, not to Drive / Edit.
   @Test
   public void h_openTrackSavedAnyway() throws Exception {
      pick("Play");
      pick("Track editor");
      // DOWN picks slot 2. The two FIREs take the slot and the first theme.
      press(DOWN);
      press(FIRE);
      press(FIRE);
      fireOnRightTurn();
      press(FIRE);
      press(SOFT_LEFT);
      assertEquals(32, menu().id);
      // SOFT_LEFT on the warning saves the open track anyway.
      press(SOFT_LEFT);
      assertEquals(8, menu().id);
      pick("Play");
      pick("Track editor");
      press(DOWN);
      press(FIRE);
      assertEquals(12, menu().id);
      press(FIRE);
      assertEquals(44, menu().id);
      assertEquals(1, CarsCanvas.board[CarsCanvas.startY][CarsCanvas.startX + 1]);
      // Leaves the editor and confirms, back at the title for the next test.
      press(SOFT_RIGHT);
      press(SOFT_LEFT);
   }

   // Back from a drive's car select (18) leaves no race behind, so Options offers the language again.
   @Test
   public void i_driveBackRestoresLanguageOption() throws Exception {
      pick("Play");
      pick("Track editor");
      press(FIRE);
      assertEquals(33, menu().id);
      pick("Drive");
      assertEquals(18, menu().id);
      // SOFT_RIGHT backs out of car select to the title.
      press(SOFT_RIGHT);
      assertEquals(8, menu().id);
      pick("Options");
      assertEquals("Language: English", label(0));
   }
}
