// Build step: writes the game's binary resources from the readable definitions in src/main/res.
// Usage: java src/build/ResGen.java <definitions folder> <output folder> <variant: full or demo>
// resources.def holds one directive a line ('#' starts a comment):
//   file NAME          start the resource NAME (written to the output folder)
//   byte|short|char|int V...   values, decimal or 0x hex
//   utf TEXT           one writeUTF string (the rest of the line)
//   strings A B ...    a short count, then each word as writeUTF
//   bytes V...         a short count, then the values as bytes
//   image W H RRGGBB   a short length and a blank PNG of one colour (0 0 gives length 0: no picture)
//   png W H RRGGBB     the same PNG with no length before it
//   texts FILE         the text tables of FILE, each a short count and writeUTF strings
//   midi               a short length and a silent one-track MIDI tune
//   if VARIANT ... end the lines between are written only when building that variant
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResGen {
   static final String[] TABLES = {"texts", "helpTexts", "uiTexts", "statusTexts", "help0", "help1", "help2", "table7", "about"};

   public static void main(String[] args) throws IOException {
      File source = new File(args[0]);
      File output = new File(args[1]);
      output.mkdirs();
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;
      String name = null;
      String variant = args.length > 2 ? args[2] : "full";
      boolean skipping = false;
      int lineNumber = 0;
      for (String line : Files.readAllLines(new File(source, "resources.def").toPath(), StandardCharsets.UTF_8)) {
         lineNumber++;
         String text = line.trim();
         if (text.isEmpty() || text.startsWith("#")) {
            continue;
         }
         String[] words = text.split("\\s+");
         String rest = text.substring(words[0].length()).trim();
         if (words[0].equals("if") || words[0].equals("end")) {
            skipping = words[0].equals("if") && !rest.equals(variant);
            continue;
         }
         if (skipping) {
            continue;
         }
         try {
            switch (words[0]) {
               case "file":
                  write(output, name, bytes);
                  name = rest;
                  bytes = new ByteArrayOutputStream();
                  out = new DataOutputStream(bytes);
                  break;
               case "byte":
                  for (int i = 1; i < words.length; i++) out.writeByte(number(words[i]));
                  break;
               case "short":
                  for (int i = 1; i < words.length; i++) out.writeShort(number(words[i]));
                  break;
               case "char":
                  for (int i = 1; i < words.length; i++) out.writeChar(number(words[i]));
                  break;
               case "int":
                  for (int i = 1; i < words.length; i++) out.writeInt(number(words[i]));
                  break;
               case "utf":
                  out.writeUTF(rest);
                  break;
               case "strings":
                  out.writeShort(words.length - 1);
                  for (int i = 1; i < words.length; i++) out.writeUTF(words[i]);
                  break;
               case "bytes":
                  out.writeShort(words.length - 1);
                  for (int i = 1; i < words.length; i++) out.writeByte(number(words[i]));
                  break;
               case "image":
               case "png": {
                  byte[] png = png(number(words[1]), number(words[2]), Integer.parseInt(words[3], 16));
                  if (words[0].equals("image")) out.writeShort(png.length);
                  out.write(png);
                  break;
               }
               case "texts":
                  texts(new File(source, rest), out);
                  break;
               case "midi": {
                  byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
                  out.writeShort(midi.length);
                  out.write(midi);
                  break;
               }
               default:
                  throw new IOException("unknown directive " + words[0]);
            }
         } catch (RuntimeException | IOException e) {
            throw new IOException("resources.def:" + lineNumber + ": " + e.getMessage(), e);
         }
      }
      write(output, name, bytes);
   }

   static int number(String word) {
      return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
   }

   static byte[] png(int width, int height, int rgb) throws IOException {
      if (width == 0 || height == 0) return new byte[0];
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      return png.toByteArray();
   }

   // [table] headers in TABLES order; "ID=text" lines in the id tables, one paragraph a line in the pages.
   static void texts(File file, DataOutputStream out) throws IOException {
      Map<String, List<String>> tables = new TreeMap<>();
      List<String> table = null;
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         if (line.trim().isEmpty() || line.startsWith("#")) continue;
         if (line.startsWith("[")) {
            table = new ArrayList<>();
            tables.put(line.substring(1, line.indexOf(']')), table);
         } else if (tables.size() <= 4) {
            int id = Integer.parseInt(line.substring(0, line.indexOf('=')).trim());
            if (id != table.size()) throw new IOException(file + ": id " + id + " out of order");
            table.add(line.substring(line.indexOf('=') + 1));
         } else {
            table.add(line);
         }
      }
      for (String tableName : TABLES) {
         List<String> strings = tables.get(tableName);
         if (strings == null) throw new IOException(file + ": no [" + tableName + "]");
         out.writeShort(strings.size());
         for (String string : strings) out.writeUTF(string);
      }
   }

   static void write(File output, String name, ByteArrayOutputStream bytes) throws IOException {
      if (name == null) return;
      File file = new File(output, name);
      file.getParentFile().mkdirs();
      try (FileOutputStream stream = new FileOutputStream(file)) {
         bytes.writeTo(stream);
      }
   }
}
