import javax.microedition.lcdui.Image;

// One line of a menu. Types: 0 command, 1 label, 2 text, 3 command that opens its target menu, 7 two-column row.
public final class MenuItem {
   public int type;
   // an index into CarsCanvas.texts, or -1 to show `text`
   public int textId;
   public String text;
   public String right;
   public Menu target;
   public String[] options;
   public int[] optionTextIds;
   public int optionIndex;
   public int labelId = -1;
   public int style;
   public int indent;
   public int icon;
   public int value;
   public int font = 2;
   public int width;
   public Image image;

   public MenuItem(int type, int textId) {
      this.type = type;
      this.textId = textId;
   }

   public MenuItem(int type, int textId, Menu target) {
      this(type, textId);
      this.target = target;
   }

   public MenuItem(int type, int textId, String text) {
      this(type, textId);
      this.text = text;
   }

   public MenuItem(int type, int textId, String[] options) {
      this(type, textId);
      this.options = options;
   }

   public MenuItem(int type, int[] optionTextIds, String text) {
      this(type, -1, text);
      this.optionTextIds = optionTextIds;
   }

   public MenuItem(int type, String left, String right, int width) {
      this(type, -1, left);
      this.right = right;
      this.width = width;
   }

   public boolean selectable() {
      return type == 0 || type == 3;
   }

   public int optionCount() {
      return options != null ? options.length : optionTextIds != null ? optionTextIds.length : 0;
   }

   // What the item shows now: text ids are looked up each time, so a change of language relabels it.
   public String label() {
      String shown = textId >= 0 ? CarsCanvas.texts[textId] : text;
      if (optionCount() > 0) {
         String option = options != null ? options[optionIndex] : CarsCanvas.texts[optionTextIds[optionIndex]];
         shown = labelId >= 0 ? CarsCanvas.texts[labelId] + ": " + option : option;
      }
      if (shown == null) {
         shown = "";
      }
      // an icon names the item's kind or the editor's state with CarsCanvas.uiTexts[icon]
      if (icon > 0) {
         shown = CarsCanvas.uiTexts[icon] + (shown.length() > 0 ? ": " + shown : "");
      }
      return shown;
   }
}
