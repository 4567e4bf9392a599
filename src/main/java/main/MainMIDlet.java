/*
 * Entry point that creates the display and the game canvas, stores both singletons in static
 * fields, and shows the canvas. The lifecycle callbacks do nothing, and GameCanvas ends the app.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
   private static Display display = null;
   public static MainMIDlet instance = null;

   public MainMIDlet() {
      display = Display.getDisplay(this);
      instance = this;
      GameCanvas canvas = new GameCanvas();
      GameCanvas.instance = canvas;
      this.getAppProperty("MIDlet-Version");
      display.setCurrent(canvas);
   }

   protected void destroyApp(boolean unconditional) {
   }

   protected void pauseApp() {
   }

   protected void startApp() {
   }
}
