/**
 * Supplies the current time corrected by an offset learned from a server. getSyncedTimeMillis asks
 * the time source for a sync and blocks on the instance monitor until setServerTime stores the
 * offset and calls notifyAll. A successful sync restarts the platform monitor's schedule through
 * stop. Later reads request a new sync once the monitor reports its check as stale.
 */
public final class ServerTimeSync {
   /**
    * The state is 1 before a sync or after a failed one, 2 while a request is pending, and 4 after
    * a success.
    */
   private byte syncState;
   public GeoAgentImpl timeSource;
   private static ServerTimeSync instance;
   private long offsetMillis;
   /**
    * Assigned together with the singleton by getInstance, and used by both getSyncedTimeMillis and
    * setServerTime.
    */
   private static LocationEngine platformMonitor;

   public static ServerTimeSync getInstance() {
      if(instance == null) {
         instance = new ServerTimeSync();
         platformMonitor = LocationEngine.getInstance();
      }

      return instance;
   }

   public ServerTimeSync() {
      this.syncState = 1;
      this.timeSource = null;
      this.offsetMillis = 0L;
   }

   /**
    * Returns 0 while no time source is set. Otherwise it blocks, with no timeout, until
    * setServerTime answers any pending request.
    */
   public final long getSyncedTimeMillis() {
      if(this.timeSource == null) {
         return 0L;
      } else {
         long now;
         upToDate: {
            synchronized(this) {
               // Only the first caller sends a request; callers that arrive while the state is 2
               // simply wait for the same answer.
               if(this.syncState == 1) {
                  this.timeSource.notifyTimeSyncRequest();
                  this.syncState = 2;

                  try {
                     this.wait();
                  } catch (InterruptedException e) {
                     AppLog.getInstance();
                     AppLog.log(1, "getSyncedTimeMillis wait interrupted. e=" + e);
                  }
               } else if(this.syncState == 2) {
                  try {
                     this.wait();
                  } catch (InterruptedException e) {
                     AppLog.getInstance();
                     AppLog.log(1, "getSyncedTimeMillis wait interrupted. e=" + e);
                  }
               }

               now = System.currentTimeMillis();
               // Even after a successful sync, a new server time is requested once the platform monitor
               // reports its check as stale.
               if(platformMonitor.isUpToDate(now)) {
                  break upToDate;
               }

               // the platform clock check is stale, request a new server time
               this.timeSource.notifyTimeSyncRequest();
               this.syncState = 2;

               try {
                  this.wait();
               } catch (InterruptedException e) {
                  AppLog.getInstance();
                  AppLog.log(1, "getSyncedTimeMillis wait interrupted. e=" + e);
               }

               now = System.currentTimeMillis();
            }

            // Both return paths add the same offset to the local clock reading taken after any
            // wait.
            return now + this.offsetMillis;
         }

         return now + this.offsetMillis;
      }
   }

   /**
    * A positive server time stores the offset and marks the sync as done; zero or a negative value
    * resets the state and the offset.
    */
   public final void setServerTime(long serverTime) {
      synchronized(this) {
         if(serverTime > 0L) {
            platformMonitor.stop();
            // For example, a server time of 1,000,500 with a local time of 1,000,000 gives an
            // offset of 500, so a later local time of 1,002,000 is returned as 1,002,500.
            this.offsetMillis = serverTime - System.currentTimeMillis();
            this.syncState = 4;
            AppLog.getInstance();
            AppLog.log(0, "setServerTime called. time: " + serverTime);
         } else {
            this.syncState = 1;
            this.offsetMillis = 0L;
            AppLog.getInstance();
            AppLog.log(1, "setServerTime called. time failure.");
         }

         // Wakes every waiting caller, whether the sync succeeded or failed.
         this.notifyAll();
      }
   }
}
