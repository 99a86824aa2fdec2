package com.ixvovio.game;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose tests share one started MIDlet, waiting in its main menu. */
abstract class SharedPhone {
   static Phone phone;

   @BeforeClass
   public static void start() throws Exception {
      phone = Phone.start(false);
   }

   @AfterClass
   public static void stop() throws Exception {
      phone.stop();
   }
}
