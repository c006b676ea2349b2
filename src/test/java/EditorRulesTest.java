import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// Board rules on a board set up directly (the game stays on the welcome screen, away from the editor).
public class EditorRulesTest extends GameHarness {
   @BeforeClass
   public static void start() throws Exception {
      startGame();
   }

   // Start at (13,13) facing +x, cursor on (14,13), all pieces offered.
   static void newBoard() {
      CarsCanvas.board = EditorJobTest.emptyBoard(13, 13);
      // The start has no preview flag here, so it counts as laid track.
      CarsCanvas.board[13][13] = 16;
      CarsCanvas.startX = CarsCanvas.startY = 13;
      CarsCanvas.startDirection = CarsCanvas.cursorDirection = 0;
      CarsCanvas.cursorX = 14;
      CarsCanvas.cursorY = 13;
      // The low byte is the piece: 1 straight, 5 curve, 4, 3 and 2, then 15 delete.
      CarsCanvas.moveList = new int[]{257, 261, 260, 259, 258, 271};
      CarsCanvas.editorMenu = new Menu(130, 220, -1, -1);
   }

   // Lays moveList[index] turning right, moving on past a straight as FIRE does.
   static void lay(int... indices) {
      for (int index : indices) {
         CarsCanvas.moveIndex = index;
         CarsCanvas.turnSide = 0;
         CarsCanvas.extendTrack(false);
         // A curve moves the cursor itself. A straight does not, so it is moved one cell here.
         if (index == 0) {
            int[] pos = {CarsCanvas.cursorX, CarsCanvas.cursorY};
            Game.moveInDirection(CarsCanvas.cursorDirection, pos, 1);
            CarsCanvas.cursorX = pos[0];
            CarsCanvas.cursorY = pos[1];
         }
      }
   }

   // Pieces stay inside rows/columns 1-38 and off laid track (previews aside), but may end on the start.
   @Test
   public void canPlaceKeepsToBorderAndFreeCells() throws Exception {
      newBoard();
      CarsCanvas.turnSide = 0;
      assertTrue(CarsCanvas.canPlace(13, 37, 0, 5, 1, 0));
      // The same piece one row further out crosses the border.
      assertFalse(CarsCanvas.canPlace(13, 38, 0, 5, 1, 0));
      assertTrue(CarsCanvas.canPlace(34, 13, 0, 1, 5, 0));
      // The same piece one column further out crosses the border.
      assertFalse(CarsCanvas.canPlace(35, 13, 0, 1, 5, 0));
      assertTrue(CarsCanvas.canPlace(13, 12, 0, 5, 1, 0));
      assertFalse(CarsCanvas.canPlace(11, 11, 0, 1, 5, 0));
      CarsCanvas.board[13][20] = 1;
      assertFalse(CarsCanvas.canPlace(13, 19, 0, 5, 1, 0));
      // A previewed cell counts as free.
      CarsCanvas.board[13][20] |= 0x10000;
      assertTrue(CarsCanvas.canPlace(13, 19, 0, 5, 1, 0));
   }

   // A lone straight traces open; four right curves trace closed, turning 8 eighths.
   @Test
   public void tracePathOpenAndClosed() throws Exception {
      newBoard();
      lay(0);
      assertEquals(0, CarsCanvas.tracePath());
      assertEquals(0, CarsCanvas.trackClosed);
      newBoard();
      // Curve, curve, straight, curve, curve brings the cursor back to (13,13).
      lay(1, 1, 0, 1, 1);
      assertEquals(13, CarsCanvas.cursorX);
      assertEquals(13, CarsCanvas.cursorY);
      int count = CarsCanvas.tracePath();
      assertEquals(CarsCanvas.path.length, count);
      assertEquals(1, CarsCanvas.trackClosed);
      int turn = 0;
      int length = 0;
      for (byte s : CarsCanvas.path) {
         // Segments 9 and 10 turn one eighth one way, 11 and 12 the other. Four right curves of 2
         // eighths make 8, one full turn.
         turn += s == 9 || s == 10 ? -1 : s == 11 || s == 12 ? 1 : 0;
         length += CarsCanvas.pathTiles[s].length;
      }
      assertEquals(8, turn);
      // pathLength is the sum of the tile counts of the segments.
      assertEquals(length, CarsCanvas.pathLength);
   }

   // saveTrack/loadTrack bring back board, start, theme and closed flag; other slots stay empty.
   @Test
   public void saveAndLoadRoundTrip() throws Exception {
      newBoard();
      lay(1, 1, 0, 1, 1);
      CarsCanvas.tracePath();
      CarsCanvas.trackSlot = 3;
      CarsCanvas.trackTheme = 2;
      canvas.saveTrack(true);
      assertTrue(CarsCanvas.isTrackSaved(3));
      assertFalse(CarsCanvas.isTrackSaved(1));
      int[][] before = Arrays.stream(CarsCanvas.board).map(int[]::clone).toArray(int[][]::new);
      newBoard();
      // Clears the start, theme and closed flag, so loadTrack has to restore them.
      CarsCanvas.board[13][13] = -1;
      CarsCanvas.startX = CarsCanvas.trackTheme = CarsCanvas.trackClosed = 0;
      assertTrue(canvas.loadTrack());
      assertEquals(1, CarsCanvas.trackClosed);
      assertEquals(13, CarsCanvas.startX);
      assertEquals(2, CarsCanvas.trackTheme);
      assertTrue(Arrays.deepEquals(before, CarsCanvas.board));
   }

   // Taking back a curve, then a straight, then reaching the start clears the board.
   @Test
   public void removePieceBackToStartClears() throws Exception {
      newBoard();
      lay(0, 1);
      // Index 5 is 271, whose low byte is 15, delete.
      CarsCanvas.moveIndex = 5;
      CarsCanvas.extendTrack(true);
      CarsCanvas.removePiece();
      // Removing the curve puts the cursor back at its start, facing +x.
      assertEquals(15, CarsCanvas.cursorX);
      assertEquals(0, CarsCanvas.cursorDirection);
      assertEquals(-1, CarsCanvas.board[14][16]);
      CarsCanvas.removePiece();
      assertEquals(-1, CarsCanvas.board[13][14]);
      CarsCanvas.removePiece();
      // Only 272 is left on offer: low byte 16, the start.
      assertArrayEquals(new int[]{272}, CarsCanvas.moveList);
      assertNull(CarsCanvas.editorMenu.leftCommand);
      // The start preview sits where the cursor ended, at (14,13).
      assertTrue(Arrays.deepEquals(EditorJobTest.emptyBoard(14, 13), CarsCanvas.board));
   }
}
