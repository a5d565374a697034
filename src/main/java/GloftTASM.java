/*
 * MIDlet entry point that builds the shared Game canvas once, on the first startApp, and passes
 * show and hide events to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTASM extends MIDlet {
    private static Game gameCanvas;
    public GloftTASM() {
        // Publishes this MIDlet through the static field so other code can reach it.
        instance = this;
    }

    @Override
    public final void startApp() {
        // A resumed app skips creation, so only one game thread is ever started.
        if (gameCanvas == null) {
            gameCanvas = new Game(this, Display.getDisplay(this));
            gameCanvas.startGameThread();
        }
        gameCanvas.showNotify();
    }

    @Override
    public final void pauseApp() {
        gameCanvas.hideNotify();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // Progress is saved before the canvas shuts down.
        GameSaveData.saveProgress(true);
        if (gameCanvas != null) {
            gameCanvas.shutdown();
        }
    }

    public static GloftTASM instance;
}
