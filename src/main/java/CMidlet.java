/*
 * Starts the game: the constructor stores the MIDlet and a new canvas statically, shows the canvas
 * and runs it on its own thread; startApp shows it again and calls showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    public static CMidlet instance;
    public static GameCanvas canvas;
    
    public CMidlet() {
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(instance).setCurrent(canvas);
        new Thread(canvas).start();
    }
    
    public void startApp() {
        Display.getDisplay(instance).setCurrent(canvas);
        canvas.showNotify();
    }
    
    public void pauseApp() {
        notifyPaused();
    }
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
