// One racer: its car, where it is on the track (in 1/256 tiles) and how fast it goes.
public final class Car {
   public static byte[] speedFactors;
   public static byte[] accelerationFactors;
   public static byte[] handlingFactors;
   public int id;
   // the car it drives, 0-5
   public int car;
   public int lap;
   // whole tiles into the lap
   public int trackPosition;
   public int distance;
   public int speed;
   public int lateral;
   public int lane;
   // finishing place from 1, 0 while racing
   public int place;

   public Car(int id) {
      this.id = id;
      car = id;
   }

   public void finish() {
      lap = Game.lapCount;
      if (place == 0) {
         place = ++Game.finishedCount;
      }
   }

   // Laps and tiles run, for the order of the race.
   public int progress() {
      return lap * (Game.trackLength << 8) + distance;
   }
}
