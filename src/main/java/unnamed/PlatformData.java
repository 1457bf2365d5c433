package unnamed;

public class PlatformData {
    short minX;
    short minY;
    short maxX;
    byte kind;
    boolean enabled;
}
