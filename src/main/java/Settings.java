import java.util.Random;

// What the game keeps about this installation, and the address scores are submitted to.
public final class Settings {
   public static long installTime;
   public static int firstKeyTime;
   public static int token;
   public static String communityUrl;
   private static final Random random = new Random();

   public static int randomBits(int bits) {
      return random.nextInt() >>> (32 - bits);
   }

   public static String scoreUrl(int score, String lang) {
      return communityUrl + (communityUrl.indexOf('?') < 0 ? "?" : "&") + "score=" + score + "&lang=" + lang;
   }
}
