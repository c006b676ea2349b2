// One racer: its car (id 0-5), where it is on the track and how fast it goes.
public final class Car {
   public static byte[] speedFactors;
   public static byte[] accelerationFactors;
   public static byte[] handlingFactors;
   public int id;
   public int lap;
   public int trackPosition;

   public Car(int id) {
      this.id = id;
   }

   public void finish() {
      lap = Game.lapCount;
   }
}
