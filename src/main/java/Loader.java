/**
 * Boot loader: runs the static initialisers of the large data tables once at start, so the first
 * scene that reads them does not stall.
 */
public final class Loader {
    public static void loadAll() {
        try {
            Class.forName("GameData");
            Class.forName("RoadScene");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
