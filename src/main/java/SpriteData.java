/**
 * Waypoint records parsed from short arrays and kept in a static pool of at most 100. register
 * copies entries 1–12 into a new record, scaling coordinates by 256 (data[2] of 3 becomes x 768),
 * and silently drops records once the pool is full. findWaypoint scans registered records in order
 * and returns the first with a matching id, or null. clearPool only resets the count, so later
 * registrations overwrite old slots.
 */
public final class SpriteData {
  public int nextWaypointId;
  private int waypointId;
  public int arrivalCinematic;
  public int cooldown;
  public int score;
  public int x;
  public int y;
  public int frameIndex = 0;
  public int hp;
  public int mass;
  public int power;
  public int lifetime;
  public SpriteData next;
  private static int count;
  private static SpriteData[] pool = new SpriteData[100];

  public SpriteData() {
    this.x = -1;
    this.y = -1;
    this.next = null;
  }

  public SpriteData(int x, int y) {
    this.x = x;
    this.y = y;
    this.next = null;
  }

  static SpriteData findWaypoint(int waypointId) {
    if (count <= 0) {
      return null;
    } else {
      for (int idx = 0; idx < count; ++idx) {
        if (pool[idx].waypointId == waypointId) {
          return pool[idx];
        }
      }

      return null;
    }
  }

  public static void register(short[] data) {
    if (count >= 100) {
      return;
    }

    SpriteData sd;
    (sd = new SpriteData()).x = data[2] << 8;
    sd.y = data[3] << 8;
    sd.waypointId = data[1];
    sd.nextWaypointId = data[4];
    sd.arrivalCinematic = data[5];
    sd.cooldown = data[6];
    sd.frameIndex = data[7];
    sd.score = data[8];
    sd.hp = data[9];
    sd.mass = data[10];
    sd.power = data[11];
    sd.lifetime = data[12];
    pool[count] = sd;
    ++count;
  }

  public static void clearPool() {
    count = 0;
  }
}
