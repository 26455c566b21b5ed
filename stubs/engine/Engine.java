// Stand-in for the tun2socks engine (a native library built elsewhere that no registry serves): it
// forwards no traffic, it keeps the inserted Key and whether the engine runs.
package engine;

public final class Engine {
    public static volatile Key key;
    public static volatile boolean running;

    private Engine() {}

    public static void insert(Key k) { key = k; }
    public static void start() { running = true; }
    public static void stop() { running = false; }
}
