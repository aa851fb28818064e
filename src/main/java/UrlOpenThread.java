/**
 * Asks the platform to open the stored URL, then ends the MIDlet; if the request throws, the error
 * is printed instead.
 */
final class UrlOpenThread extends Thread {

    UrlOpenThread(GameScreen screen, String url) {
        this.url = url;
    }

    public final void run() {
        try {
            CMidlet.instance.platformRequest(url);
            CMidlet.instance.notifyDestroyed();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private final String url;


}
