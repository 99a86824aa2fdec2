package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless phone and plays it with the phone's
 * keys. The record stores live under user.home, which the build points at target/phone-home.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   private static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

   final Object midlet;
   final Vector scenes = new Vector();

   private Phone(Object midlet) {
      this.midlet = midlet;
   }

   /** Starts the MIDlet class from the test classpath and waits for the main menu. */
   static Phone start(boolean keepStores) throws Exception {
      if (!keepStores) {
         wipe(STORES);
      }
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", GameMIDletJUDGE.class.getName()});
      return started(MIDletBridge.getCurrentMIDlet());
   }

   /**
    * Opens the packaged jar, as the README's start command does. The headless phone starts the
    * jar's MIDlet itself; should it show its launcher instead, Start is chosen there.
    */
   static Phone startJar() throws Exception {
      Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")});
      Object current = MIDletBridge.getCurrentMIDlet();
      if (current instanceof Launcher) {
         Launcher launcher = (Launcher)current;
         launcher.commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
         current = MIDletBridge.getCurrentMIDlet();
      }
      return started(current);
   }

   private static Phone started(Object midlet) throws Exception {
      Phone phone = new Phone(midlet);
      phone.waitScene(3, 15000);
      return phone;
   }

   GameMIDletJUDGE game() {
      return (GameMIDletJUDGE)this.midlet;
   }

   int scene() throws Exception {
      return ((Integer)get(this.midlet, "scene")).intValue();
   }

   /** Polls the scene, noting each one seen, until it is the wanted one. */
   void waitScene(int wanted, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      int scene;
      while ((scene = this.scene()) != wanted) {
         Integer seen = new Integer(scene);
         if (!this.scenes.contains(seen)) {
            this.scenes.addElement(seen);
         }
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("scene " + scene + ", expected " + wanted + " paused=" + get(this.midlet, "paused") + " loading=" + get(this.midlet, "loading") + " thread=" + get(this.midlet, "thread") + " running=" + get(this.midlet, "running") + " idle=" + get(this.midlet, "idleTime") + " current=" + Display.getDisplay((MIDlet)this.midlet).getCurrent() + " loader=" + GameMIDletJUDGE.loader);
         }
         Thread.sleep(10);
      }
   }

   /** From the main menu's first entry, New game, through the instructions to the first level's text. */
   void toFirstLevel() throws Exception {
      this.key(FIRE);
      this.waitScene(26, 1000);
      this.key(FIRE);
      this.waitScene(34, 5000);
   }

   /** A press and release on the game's canvas. */
   void key(int code) throws Exception {
      Object canvas = get(this.midlet, "gameCanvas");
      canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
      canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
   }

   void keys(int code, int times) throws Exception {
      for (int i = 0; i < times; ++i) {
         this.key(code);
      }
   }

   /** The lines of the dialog on screen: its entries, or its wrapped text. */
   String[] lines() throws Exception {
      return (String[])get(get(this.midlet, "gameCanvas"), "wrappedLines");
   }

   String text() throws Exception {
      StringBuffer text = new StringBuffer();
      String[] lines = this.lines();
      for (int i = 0; i < lines.length; ++i) {
         text.append(lines[i]).append('\n');
      }
      return text.toString();
   }

   String title() throws Exception {
      return ((String[])get(get(this.midlet, "gameCanvas"), "headerLines"))[0];
   }

   /** The entry the dialog's cursor is on. */
   String selected() throws Exception {
      Object canvas = get(this.midlet, "gameCanvas");
      return this.lines()[((Integer)get(canvas, "selectedIndex")).intValue()];
   }

   /** Pauses the MIDlet, which ends its game loop; the next start takes the phone over. */
   void stop() throws Exception {
      if (this.running()) {
         MIDletBridge.getMIDletAccess((MIDlet)this.midlet).pauseApp();
      }
   }

   /** Waits until the phone shows a Displayable of the given kind. */
   Object shown(Class kind) throws Exception {
      Display display = Display.getDisplay((MIDlet)this.midlet);
      for (int i = 0; i < 100 && !kind.isInstance(display.getCurrent()); ++i) {
         Thread.sleep(10);
      }
      return display.getCurrent();
   }

   boolean running() {
      return MIDletBridge.getCurrentMIDlet() == this.midlet;
   }

   /** Record 1 of a record store, or null. */
   static DataInputStream record(String store) {
      try {
         RecordStore records = RecordStore.openRecordStore(store, false);
         byte[] data = records.getRecord(1);
         records.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
      } catch (Exception e) {
         return null;
      }
   }

   static void writeRecord(String store, byte[] data) throws Exception {
      RecordStore records = RecordStore.openRecordStore(store, true);
      if (records.getNumRecords() == 0) {
         records.addRecord(data, 0, data.length);
      } else {
         records.setRecord(1, data, 0, data.length);
      }
      records.closeRecordStore();
   }

   static Object get(Object owner, String name) throws Exception {
      for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
         } catch (NoSuchFieldException e) {
            continue;
         }
      }
      throw new NoSuchFieldException(name);
   }

   private static void wipe(File file) {
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; ++i) {
         wipe(children[i]);
      }
      file.delete();
   }
}
