/**
 * Opens a URL through the platform and then ends the MIDlet.
 */
final class UrlOpenThread extends Thread {

    UrlOpenThread(GameScreen paramGameScreen, String paramString) {
        url = paramString;
    }

    public final void run() {
        try {
            CMidlet.instance.platformRequest(url);
            int i = 0;
            // Destroys the MIDlet right after the request, so this is the app's last action.
            CMidlet.instance.notifyDestroyed();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private final String url;


}
