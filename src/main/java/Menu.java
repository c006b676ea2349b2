/*
 * Keeps an ordered list of items and, in layout(), turns them into rows, wrapping text items to
 * the menu width; only the rows from firstRow up to lastRow that fit one page are painted.
 * keyPressed moves the selection over selectable items or pages through rows, cycles options and
 * passes picks to the listener. The static canvas must be set before construction, which reads its
 * width, and layout() or reset() must run after items change, since rows are rebuilt only there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A list of items inside the frame, with the soft key commands in the bottom strip.
// Up and down move the selection (or turn the page of a text), left and right cycle options, fire picks.
public final class Menu {
   /**
    * Shared by all menus: supplies the screen width and shows the target menu of a picked type 3
    * item.
    */
   public static CarsCanvas canvas;
   public static Menu focused;
   public static int hintCount;
   public int id;
   public int flags;
   public int x;
   public int y;
   public int top;
   public int width;
   public int height;
   public int anchor = Graphics.TOP | Graphics.HCENTER;
   public int contentHeight;
   public int selectedIndex = -1;
   public int visibleWidth;
   public MenuItem selectedItem;
   public Vector items = new Vector();
   public MenuItem leftCommand;
   public MenuItem rightCommand;
   public CarsCanvas listener;
   // the laid-out rows: the item each shows, and its text
   private Vector rowItems = new Vector();
   private Vector rowTexts = new Vector();
   /**
    * firstRow is the first row shown and lastRow the first row past the window, so rows remain
    * below while lastRow is under the row count.
    */
   private int firstRow;
   private int lastRow;

   public Menu(int width, int height, int left, int right) {
      this.width = width;
      this.height = height;
      visibleWidth = width;
      x = canvas.getWidth() >> 1;
      top = 56;
      y = top + 4;
   }

   public void add(MenuItem item) {
      items.addElement(item);
   }

   public MenuItem addItem(int type, int textId, String text) {
      MenuItem item = new MenuItem(type, textId, text);
      add(item);
      return item;
   }

   public MenuItem addText(int font, String text) {
      MenuItem item = addItem(2, -1, text);
      item.font = font;
      return item;
   }

   public MenuItem addImage(int type, Image image) {
      MenuItem item = new MenuItem(type, -1, (String) null);
      item.image = image;
      add(item);
      return item;
   }

   public void addWrappedText(String text, int font, int width, int indent) {
      // Each wrapped line becomes its own text item, wrapped 20 pixels narrower than the given
      // width, as layout() does.
      String[] lines = wrapText(text, width - 20, font);
      for (int i = 0; i < lines.length; i++) {
         addText(font, lines[i]).indent = indent;
      }
   }

   /**
    * Greedy wrap at single spaces: a word joins the line unless the line, a space and the word
    * together exceed width, and a word wider than width still gets a line of its own. If "ab cd"
    * fits but "ab cd ef" does not, the result is {"ab cd", "ef"}.
    */
   public static String[] wrapText(String text, int width, int font) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }
         String word = text.substring(start, end);
         if (line.length() > 0 && Text.stringWidth(font, line.toString() + " " + word) > width) {
            lines.addElement(line.toString());
            line.setLength(0);
         }
         if (line.length() > 0) {
            line.append(' ');
         }
         line.append(word);
         start = end + 1;
      }
      // Adds the last line, and one empty line for a text that yields none, so the array is never
      // empty.
      if (line.length() > 0 || lines.size() == 0) {
         lines.addElement(line.toString());
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // Builds the rows from the items with the texts of the current language, and keeps the selection in view.
   public void layout() {
      rowItems.removeAllElements();
      rowTexts.removeAllElements();
      for (int i = 0; i < items.size(); i++) {
         MenuItem item = (MenuItem) items.elementAt(i);
         // Each row records its item, so row heights and the selected item's row can be found per
         // row.
         String[] lines = item.type == 2 ? wrapText(item.label(), width - 20, item.font) : new String[]{item.label()};
         for (int j = 0; j < lines.length; j++) {
            rowItems.addElement(item);
            rowTexts.addElement(lines[j]);
         }
      }
      // A selection out of range or not selectable is dropped and move(1) picks the first
      // selectable item from the top; if none is selectable, selectedIndex stays -1.
      if (selectedIndex < 0 || selectedIndex >= items.size() || !((MenuItem) items.elementAt(selectedIndex)).selectable()) {
         selectedIndex = -1;
         move(1);
      }
      selectedItem = selectedIndex >= 0 ? (MenuItem) items.elementAt(selectedIndex) : null;
      if (firstRow >= rowItems.size()) {
         firstRow = 0;
      }
      showSelected();
   }

   public void reset() {
      firstRow = 0;
      focused = this;
      layout();
   }

   public boolean hasMore() {
      return lastRow < rowItems.size();
   }

   public void scrollPage(boolean back) {
      if (back) {
         // Walks firstRow back while the added heights of the rows above still fit one page, so
         // paging back shows about the page before.
         for (int shown = 0; firstRow > 0 && (shown += rowHeight(firstRow - 1)) <= pageHeight(); ) {
            firstRow--;
         }
      } else if (hasMore()) {
         firstRow = lastRow;
      }
      findLastRow();
   }

   public void keyPressed(int key) {
      // The negative key codes and the keypad digits 2, 8, 4, 6 and 5 are taken alike; with no
      // selectable item, up and down page through the rows instead.
      if (key == -1 || key == Canvas.KEY_NUM2) {
         if (selectedItem != null) {
            move(-1);
         } else {
            scrollPage(true);
         }
      } else if (key == -2 || key == Canvas.KEY_NUM8) {
         if (selectedItem != null) {
            move(1);
         } else {
            scrollPage(false);
         }
      } else if (key == -3 || key == Canvas.KEY_NUM4 || key == -4 || key == Canvas.KEY_NUM6) {
         if (selectedItem != null && selectedItem.optionCount() > 0) {
            int count = selectedItem.optionCount();
            // Adding count - 1 steps back modulo count: with 3 options, index 0 goes to 2.
            // layout() follows because the label, and so its rows, change.
            selectedItem.optionIndex = (selectedItem.optionIndex + (key == -3 || key == Canvas.KEY_NUM4 ? count - 1 : 1)) % count;
            listener.commandAction(selectedItem, this);
            layout();
         }
      } else if (key == -5 || key == Canvas.KEY_NUM5) {
         // Fire on an option item cycles forward like key -4; with nothing selectable it triggers
         // the left soft command.
         if (selectedItem == null) {
            fire(leftCommand);
         } else if (selectedItem.optionCount() > 0) {
            keyPressed(-4);
         } else {
            fire(selectedItem);
         }
      } else if (key == -6) {
         fire(leftCommand);
      } else if (key == -7) {
         fire(rightCommand);
      }
   }

   // The listener hears of every pick; a type 3 item then opens its target menu.
   private void fire(MenuItem item) {
      if (item == null) {
         return;
      }
      if (id == 18 || id == 20) {
         hintCount++;
      }
      listener.commandAction(item, this);
      if (item.type == 3 && item.target != null) {
         canvas.showMenu(item.target);
      }
   }

   // Selects the next selectable item in a direction, round the end of the list.
   private void move(int step) {
      int count = items.size();
      for (int i = 1; i <= count; i++) {
         // With no selection the first candidate is index 0 going forward or the last index going
         // back. Adding count * count keeps the sum non-negative before %: count 4, index 0, step
         // -1 gives (0 - 1 + 16) % 4 = 3. After count failed tries the selection stays as it was.
         int index = ((selectedIndex < 0 ? (step > 0 ? -1 : 0) : selectedIndex) + step * i + count * count) % count;
         if (((MenuItem) items.elementAt(index)).selectable()) {
            selectedIndex = index;
            selectedItem = (MenuItem) items.elementAt(index);
            showSelected();
            return;
         }
      }
   }

   private void showSelected() {
      findLastRow();
      if (selectedItem == null) {
         return;
      }
      // Scrolls up so the row is first, or down one row at a time until it lies inside the window;
      // the final findLastRow covers a firstRow moved up, which the loop skips.
      int row = rowItems.indexOf(selectedItem);
      if (row < firstRow) {
         firstRow = row;
      }
      while (row >= lastRow && firstRow < row) {
         firstRow++;
         findLastRow();
      }
      findLastRow();
   }

   private int pageHeight() {
      // With contentHeight 0, height 220 and y 60 the page is 220 - 60 - 64 = 96 pixels.
      return contentHeight > 40 ? contentHeight - 20 : height - y - 64;
   }

   private void findLastRow() {
      int used = 0;
      lastRow = firstRow;
      while (lastRow < rowItems.size() && (used += rowHeight(lastRow)) <= pageHeight()) {
         lastRow++;
      }
      // A row taller than the page is still shown alone; otherwise forward paging, which sets
      // firstRow to lastRow, could never move on.
      if (lastRow == firstRow && lastRow < rowItems.size()) {
         lastRow++;
      }
   }

   private int rowHeight(int row) {
      MenuItem item = (MenuItem) rowItems.elementAt(row);
      if (item.image != null) {
         return item.image.getHeight() + 4;
      }
      return Text.fontHeight(fontOf(item)) + 2;
   }

   private int fontOf(MenuItem item) {
      // The selected item and style 1 items use font 1; text items keep their own font, other
      // selectable items use font 0 and labels font 2.
      if (item == selectedItem || item.style == 1) {
         return 1;
      }
      return item.type == 2 ? item.font : item.selectable() ? 0 : 2;
   }

   public void paint(Graphics graphics) {
      int screenWidth = canvas.getWidth();
      // Menu id 8 paints no rows, only the selected item's label, centred 11 pixels above the
      // menu's bottom.
      if (id == 8) {
         if (selectedItem != null) {
            Text.drawString(0, selectedItem.label(), screenWidth >> 1, height - 11 - (Text.fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         int rowY = y;
         for (int row = firstRow; row < lastRow; row++) {
            MenuItem item = (MenuItem) rowItems.elementAt(row);
            String text = (String) rowTexts.elementAt(row);
            int rowX = x + item.indent;
            if (item.image != null) {
               graphics.drawImage(item.image, rowX, rowY + 2, anchor);
               if (item == selectedItem) {
                  graphics.setColor(0xffd800);
                  graphics.drawRect(rowX - item.image.getWidth() / 2 - 2, rowY, item.image.getWidth() + 3, item.image.getHeight() + 3);
               }
            } else if (item.type == 7) {
               Text.drawString(fontOf(item), text, rowX, rowY, Graphics.TOP | Graphics.LEFT);
               // Type 7 rows have two columns: the text left-aligned at rowX and item.right
               // right-aligned item.width pixels further on.
               Text.drawString(fontOf(item), item.right, rowX + item.width, rowY, Graphics.TOP | Graphics.RIGHT);
            } else {
               Text.drawString(fontOf(item), item.type == 2 ? text : item.label(), rowX, rowY, anchor);
            }
            rowY += rowHeight(row);
         }
         if (hasMore()) {
            Text.drawString(1, "...", screenWidth - 26, y + pageHeight(), Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
      drawCommand(leftCommand, 2, Graphics.BOTTOM | Graphics.LEFT);
      drawCommand(rightCommand, screenWidth - 2, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private void drawCommand(MenuItem command, int commandX, int commandAnchor) {
      if (command != null) {
         Text.drawString(0, command.label(), commandX, height - 3, commandAnchor);
      }
   }
}
