package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Single records in the phone's record stores, each store opened and closed per call.
 */
public final class RecordStorage {
   /**
    * The record's bytes, or null when the store or the record is missing.
    */
   public static DataInputStream readRecord(String store, int id) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(store, false);
         byte[] data = records.getRecord(id);
         if (data == null) {
            data = new byte[0];
         }

         return new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         return null;
      } finally {
         close(records);
      }
   }

   /**
    * Replaces record id, or adds it when the store does not hold it yet. Says whether it was
    * stored.
    */
   public static boolean writeRecord(String store, int id, byte[] data) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(store, true);
         try {
            records.setRecord(id, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            if (records.addRecord(data, 0, data.length) != id) {
               return false;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         close(records);
      }
   }

   public static void deleteRecord(String store) {
      try {
         RecordStore.deleteRecordStore(store);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * The size of record id in bytes, 0 when it is missing.
    */
   public static int recordSize(String store, int id) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(store, false);
         return records.getRecordSize(id);
      } catch (Exception e) {
         return 0;
      } finally {
         close(records);
      }
   }

   /**
    * Leaves record id in place with no bytes.
    */
   public static void clearRecord(String store, int id) {
      RecordStore records = null;
      try {
         records = RecordStore.openRecordStore(store, false);
         records.setRecord(id, new byte[0], 0, 0);
      } catch (Exception e) {
         ;
      } finally {
         close(records);
      }
   }

   private static void close(RecordStore records) {
      if (records != null) {
         try {
            records.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }
   }
}
