/*
 * Fixed 240x320 full-screen canvas that runs the game loop on its own thread. showNotify creates
 * the loading screen and starts the thread only once. Each frame, the loop takes the pending key,
 * passes it to the current scene together with the held key, swaps in the scene's requested
 * successor, and repaints synchronously. Key callbacks write the shared key fields, and
 * takePendingKey clears the pending one so each press is consumed once. requestStop ends the loop,
 * and the MIDlet is then destroyed.
 */
package main;

import app.game.GameData;

import app.ui.BaseScreen;
import app.ui.LoadingScreen;

import app.asset.MathUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance = null;
   public static int frameCount = 0;
   private boolean stopRequested = false;
   /**
    * Holds a single press until the loop takes it. A second press before the next frame overwrites
    * the first.
    */
   private int pendingKey = 0;
   /**
    * Holds the currently pressed key until release clears it, so scenes can react to keys that are
    * held down.
    */
   public int lastKey = 0;
   public static int canvasWidth = 0;
   public static int canvasHeight = 0;
   public static int centerX = 0;
   public static int centerY = 0;
   public static int width = 0;
   public static int height = 0;
   public static final int[][] pairs = new int[][]{{72, 80}, {71, 80}, {67, 80}, {80, 95}};
   /**
    * Frame counter that wraps back to 0 after 9999.
    */
   private static int tick = 0;
   private Thread gameThread = null;
   public BaseScreen scene = null;

   public GameCanvas() {
      this.setFullScreenMode(true);
      canvasWidth = 240;
      canvasHeight = 320;
      centerX = canvasWidth / 2;
      centerY = canvasHeight / 2;
      width = canvasWidth;
      height = canvasHeight;
   }

   protected final void paint(Graphics g) {
      if (g.getFont() != MathUtil.font) {
         g.setFont(MathUtil.font);
      }

      // scene is always set in showNotify before the thread starts, so painting relies on that
      // having happened first.
      this.scene.paint(g);
   }

   public final void run() {
      BaseScreen newScene = null;

      while(!this.stopRequested) {
         long frameStart = System.currentTimeMillis();

         try {
            ++tick;
            if (tick > 9999) {
               tick = 0;
            }

            int key = this.takePendingKey();
            this.scene.handleKey(key, this.lastKey);
            newScene = this.scene.getNextScene();
            if (newScene != null) {
               // The old scene is reset and its nextScene cleared, so that it does not hand off
               // again at once if it is shown later.
               this.scene.reset();
               this.scene.nextScene = null;
               this.scene = newScene;
               this.scene.load();
            }

            // serviceRepaints blocks until paint has run, so each frame is fully drawn before the
            // timing is measured.
            this.repaintNow();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // keep roughly 30 frames per second
         long cost = System.currentTimeMillis() - frameStart;
         // A 33 ms budget gives about 30 frames per second. A frame that runs over still sleeps 2
         // ms before the next one starts.
         if (cost < 33L) {
            MathUtil.sleep(33L - cost);
         } else {
            MathUtil.sleep(2L);
         }
      }

      MainMIDlet.instance.notifyDestroyed();
   }

   protected final synchronized void keyPressed(int keyCode) {
      int key = keyCode;
      // soft keys pass through; others are mapped from game actions to numeric keys
      if (keyCode != -6 && keyCode != -7) {
         switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
               key = Canvas.KEY_NUM2;
               break;
            case Canvas.LEFT:
               key = Canvas.KEY_NUM4;
               break;
            case Canvas.RIGHT:
               key = Canvas.KEY_NUM6;
               break;
            case Canvas.DOWN:
               key = Canvas.KEY_NUM8;
               break;
            case Canvas.FIRE:
               key = Canvas.KEY_NUM5;
               break;
            default:
               break;
         }
      }

      this.pendingKey = key;
      this.lastKey = key;
   }

   protected final void keyReleased(int keyCode) {
      this.lastKey = 0;
   }

   public final void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void requestStop() {
      this.stopRequested = true;
   }

   /**
    * The guard keeps a second showNotify, for example after the app is paused, from starting
    * another thread or resetting the scene. Music is started every time the canvas is shown.
    */
   protected final void showNotify() {
      if (this.gameThread == null) {
         this.scene = new LoadingScreen();
         this.scene.load();
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

      GameData.startMusic();
   }

   public final synchronized int takePendingKey() {
      int key = this.pendingKey;
      this.pendingKey = 0;
      return key;
   }
}
