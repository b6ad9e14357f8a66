package ice.htmlbrowser;

/**
 * Where a BoxApplet's applet is in its life: loaded, initialized, running, destroyed and
 * disposed.
 */
class AppletStatus {
    boolean inited;
    boolean loaded;
    boolean running;
    boolean disposed;
    boolean destroyed;

    AppletStatus() {
    }
}
