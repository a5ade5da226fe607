/*
 * Drives a ten-minute timer whose runs report the battery level and mark when the platform clock
 * was last checked. The timer runs only while a clock listener or a battery listener is set:
 * setting the first listener starts it, and clearing both stops it. Each run schedules the next
 * one ten minutes later and advances lastCheckTime by the same amount. isUpToDate compares a time
 * against that expected schedule, and stop restarts the schedule from the current time.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class PlatformTimeSync extends LocationEngine {
   private Timer timer = null;
   private long lastCheckTime = 0L;
   private boolean isMotorola = false;
   private boolean isSonyEricsson = false;
   private boolean isNokia = false;
   private String batteryProperty = null;
   /**
    * True while the timer is scheduled; it is changed only under the instance lock.
    */
   private boolean isActive = false;

   /**
    * Both setters apply the same rule, so the timer runs exactly while at least one of the two
    * listeners is non-null.
    */
   public final void setClockListener(ServerTimeSync listener) {
      synchronized(this) {
         this.clockListener = listener;
         if(this.clockListener == null && this.batteryListener == null) {
            if(this.isActive) {
               this.stopTimer();
               this.isActive = false;
            }
         } else if(!this.isActive) {
            this.isActive = true;
            this.startTimer();
         }

      }
   }

   public final void setBatteryListener(GeoAlertEvaluator listener) {
      synchronized(this) {
         this.batteryListener = listener;
         if(this.clockListener == null && this.batteryListener == null) {
            if(this.isActive) {
               this.stopTimer();
               this.isActive = false;
            }
         } else if(!this.isActive) {
            this.isActive = true;
            this.startTimer();
         }

      }
   }

   /**
    * Schedules the next run before reporting, so the chain continues at a fixed period.
    */
   private void rescheduleTimer() {
      TimerTask task = new TimerTask() {
         public final void run() {
            AppLog.getInstance();
            AppLog.log(0, "Platform timer task executed - 2.");
            rescheduleTimer();
            reportBatteryLevel();
         }
      };
      synchronized(this) {
         // Advances by the period rather than reading the clock, so lastCheckTime follows the
         // expected schedule. For example, a timer started at 1,000,000 gives 1,600,000 after its
         // first run.
         this.lastCheckTime += 600000L;
      }

      this.timer.schedule(task, 600000L);
   }

   /**
    * Reads the property chosen by start. A missing value, or the text "null", keeps the default of
    * 80 percent.
    */
   private void reportBatteryLevel() {
      GeoAlertEvaluator listener;
      if((listener = this.batteryListener) != null) {
         int percent = 80;
         int state = 2;
         String value = System.getProperty(this.batteryProperty);
         if(this.isNokia) {
            AppLog.getInstance();
            AppLog.log(0, "Nokia: Battery Level: " + value);
         } else if(this.isMotorola) {
            AppLog.getInstance();
            AppLog.log(0, "Motorola: Battery Level: " + value);
         } else if(this.isSonyEricsson) {
            AppLog.getInstance();
            AppLog.log(0, "SonyEricsson: Battery Level: " + value);
         }

         if(value != null && !value.equalsIgnoreCase("null")) {
            percent = Integer.parseInt(value);
         }

         // Maps the percentage to a state: above 40 gives 1, below 15 gives 4, and anything else
         // gives 2. For example, 30 gives 2 and 10 gives 4.
         if(percent > 40) {
            state = 1;
         } else if(percent < 15) {
            state = 4;
         }

         listener.setBatteryLevel((byte)state);
      }

   }

   /**
    * Chooses the battery property from the microedition.platform prefix, so it must run before the
    * first battery report. Platforms with neither recognized prefix use "batterylevel" and set the
    * third platform flag.
    */
   public final void start() {
      String platform = System.getProperty("microedition.platform");
      if(platform.startsWith("SonyEricsson")) {
         this.batteryProperty = "com.sonyericsson.net.batterylevel";
         this.isSonyEricsson = true;
      } else if(platform.startsWith("Nokia")) {
         this.batteryProperty = "com.nokia.mid.batterylevel";
         this.isNokia = true;
      } else {
         this.batteryProperty = "batterylevel";
         this.isMotorola = true;
      }
   }

   private void startTimer() {
      if(this.timer == null) {
         this.timer = new Timer();
      }

      TimerTask task = new TimerTask() {
         public final void run() {
            AppLog.getInstance();
            AppLog.log(0, "Platform timer task executed.");
            rescheduleTimer();
            reportBatteryLevel();
         }
      };
      AppLog.getInstance();
      AppLog.log(0, "Platform timer task started.");
      // Restarting resets the schedule to the current time, which is what stop relies on.
      this.lastCheckTime = System.currentTimeMillis();
      this.timer.schedule(task, 600000L);
   }

   private void stopTimer() {
      AppLog.getInstance();
      AppLog.log(0, "Platform thread stopped.");
      this.timer.cancel();
      this.timer = null;
   }

   /**
    * When active, cancels the timer and starts a fresh one, moving lastCheckTime to the current
    * time. It does nothing when no listener is set.
    */
   public final void stop() {
      synchronized(this) {
         if(this.isActive) {
            this.stopTimer();
            this.startTimer();
         }

      }
   }

   /**
    * Accepts a time from 5000 ms before lastCheckTime up to 605000 ms after it. With lastCheckTime
    * at 1,000,000, the time 1,604,000 passes, while 1,606,000 and 994,000 fail. It always returns
    * false while the timer is inactive.
    */
   public final boolean isUpToDate(long time) {
      synchronized(this) {
         if(this.isActive) {
            if(time < this.lastCheckTime) {
               if(this.lastCheckTime - time > 5000L) {
                  return false;
               } else {
                  return true;
               }
            } else if(time - this.lastCheckTime > 605000L) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      }
   }
}
