import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Midlet - handles setup and starts the game canvas thread
public class CMIDlet extends MIDlet {
   static GameCanvas m_Canvas;

   public CMIDlet() {
      m_Canvas = null;
   }

   // Call the canvas & pass this pointer
   public void startApp() {
      // startApp runs again after a pause; the null check keeps a single canvas and a single game
      // thread.
      if (m_Canvas == null) {
         m_Canvas = new GameCanvas(this);
         Thread t = new Thread(m_Canvas);
         t.start();
      }
      Display.getDisplay(this).setCurrent(m_Canvas);
   }

   public void pauseApp() {}

   public void destroyApp(boolean unconditional) {
      m_Canvas = null;
      notifyDestroyed();
   }
}
