import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.location.LocationProvider;

/**
 * This class is responsible for periodic location requirement evaluation.
 * This class keeps track of periodic requirement and can evaluate them.  
 */
public final class GeoAlertEvaluator {

	public GeoAgentImpl		listener; 
	/** Location Source to be used */ 
	private LocationSource 	locationProvider;	
	/** Internal flag to indicate if the evaluator has been started */
	private boolean 			started;				
	/** Internal collection containing scheduled tasks, keyed by spec id. */
	private Hashtable 		scheduledTasks;
	/** Internal collection containing active specs, keyed by spec id. */
	private Hashtable 		activeSpecs;
	/** Internal timer used for scheduling tasks */
	private Timer 			timer;
	/** Current battery level. */
	private byte				batteryLevel = 1;
	/** Time source used for evaluation timestamps */
	private ServerTimeSync 	clock;
	/** Platform monitor: clock check and battery level.*/
	private LocationEngine  platformMonitor;
	
	/** Constructor */
	public GeoAlertEvaluator() {
		locationProvider	= null;
		started 			= false;
		scheduledTasks 	= new Hashtable();
		activeSpecs 		= new Hashtable();
		platformMonitor		= null;
		clock				= null;
	}

	/** Activates this evaluation engine */
	public final void start(GeoAgentImpl listener) throws ServiceException {
		if (listener == null) {
			throw new ServiceException("listener can not be null", 0);
		}
		this.listener = listener;
		// A second start only replaces the listener; the timer and monitors are set up once.
		if (!started) {
			this.timer = new Timer();
			started = true;
			clock = ServerTimeSync.getInstance();
			// The clock takes its time from the listener, so evaluation timestamps depend on it.
			clock.timeSource = this.listener;
			platformMonitor  = LocationEngine.getInstance();
			platformMonitor.setBatteryListener(this);
			platformMonitor.setClockListener(clock);
		}
	}

	/** Stops this evaluation engine */
	public final void stop() {
		started = false;		
		timer.cancel();
		stopLocationUpdates();
		platformMonitor.setBatteryListener(null);
		platformMonitor.setClockListener(null);
		clock			= null;
		platformMonitor 	= null;
	}

	/* ------------------------------------------------------------ *
	  *                 REGISTRATION AND NOTIFICATION                   *
      * ------------------------------------------------------------ */

	/**
	 * Asks this evaluator to evaluate given specification alert and notify
     * when the fence breaks. 
	 */
	public final void addEvaluation(SpecificationAlert alert) throws ServiceException {
		if (!started) {
			throw new ServiceException("Evaluator not started yet.", 0);
		}
		// Evaluation state: the interval (90000 ms), the time left (600000 ms) before a breakage is
		// reported without a valid fix, and the accuracies that isAccuracyAcceptable requires.
		alert.currentInterval    		= 90000;
		alert.timeUntilReport	  			= 600000;
		alert.requiredHorAcc 		  			= 200.0f;
		alert.requiredVerAcc		  			= -1.0f;				    
		// Baseline that the first evaluation compares against to detect entry or exit.
		alert.lastLocation		  	= LocationSource.getLastFix();

		activeSpecs.put(alert.id, alert);		
		scheduleEvaluation(alert, 0);
	}

	/**
	 * Asks this evaluator to schedule given request and notify 
     * when the periodic timer expires. 
	 */
	public final void addPeriodicRequest(PeriodicLocationSpec request) throws ServiceException {
		if (!started) {
			throw new ServiceException("Evaluator not started yet.", 0);
		}
		// The adapted interval and the cap on each delay both start at normalInterval.
		request.currentInterval			= request.normalInterval;
		request.maxDelay    	= request.normalInterval;	
		request.firstRunDone		= false;
		activeSpecs.put(request.id, request);	
		schedulePeriodicRequest(request, 0);
	}

	/**
	 * Asks this evaluator to replace currently scheduled requests with
	 * given value. 
	 */	
	public final void updateRequest(PeriodicLocationSpec request) throws ServiceException {
		if (!started) {
			throw new ServiceException("Evaluator not started yet.", 0);
		}
		SpecRecord oldSpec = null;
		// Keeps the flag of the replaced request so the first-time cell report is not sent again.
		if ((oldSpec = cancelScheduled(request)) != null) {
			if (oldSpec instanceof PeriodicLocationSpec) {
				request.firstRunDone = ((PeriodicLocationSpec)oldSpec).firstRunDone;
			}
		}
		addPeriodicRequest(request);
	}

	/**
	 * Cancels scheduled spec.
	 * @return NULL if spec not found
	 */
	private SpecRecord  cancelScheduled(SpecRecord spec) {
		// Only specs with a scheduled task are removed and returned; otherwise the spec stays in
		// activeSpecs.
		TimerTask task = (TimerTask)scheduledTasks.get(spec.id);
		if (task != null) {
			task.cancel();
			scheduledTasks.remove(spec.id);
			return (SpecRecord)activeSpecs.remove(spec.id);
		}
		return null;
	}

	/**
	 * Removed indicated spec from alerts list 
	 */
	public final void removeAlert(SpecRecord spec) {
		if (!started) {
			return;
		}
		if (cancelScheduled(spec) != null) {
			stopIfNotNeeded();
			AppLog.prepare();
			AppLog.log(0, "GAE Alert Deleted: alert id=" + spec.id);
		}
    }

	/* ------------------------------------------------------------ *
	 *                 EVALUATION 					    *
	  * ------------------------------------------------------------ */
	/**
	 * Schedules evaluation
	 */
	private void scheduleEvaluation(final SpecificationAlert alert,long  delay) {
		if (!started) {
			return;
		}
		// Specs of type 3 are never scheduled and so have no task that cancelScheduled could find.
		if (alert.type == 3) {
			return;
		}
		AppLog.prepare();
		AppLog.log(1, "GAE Scheduling EVAL " + alert.id + " [" + delay + "]");
		TimerTask task = new TimerTask() {
			public final void run() {
				try {
					GeoAlertEvaluator.this.evaluateSpec(alert);
					GeoAlertEvaluator.this.stopIfNotNeeded();
				} catch (Exception e) {
					AppLog.prepare();
					AppLog.log(1, "Exception while evaluating alert spec: " + e);
					// Any exception retries after 1000 ms, with no limit on the number of retries.
					scheduleEvaluation(alert, 1000);
				}
			}
		};
		// Replaces the entry for this id, so cancelScheduled always cancels the most recent task.
		scheduledTasks.put(alert.id, task);
		timer.schedule(task, delay);		
	}

	/** 
	 * Schedules specified request for execution
	 */
	private void schedulePeriodicRequest(final PeriodicLocationSpec request, long delay) {		
		if (!started) {
			return;
		}
		if (request.type == 3) {
			return;
		}

		AppLog.prepare();
		AppLog.log(1, "GAE Scheduling PLR " + request.id + " [" + delay + "]");
		TimerTask  task  = new TimerTask() {
			public final void run() {
				try {
					GeoAlertEvaluator.this.evaluateRequest(request);
					// The stop check runs only when evaluateRequest left active set. active is
					// cleared on the not-due path without cell info.
					if(request.active) {
						stopIfNotNeeded();
					}
				} catch (Exception e) {
					AppLog.prepare();
					AppLog.log(1, "Exception while evaluating PLR: " + e);
					schedulePeriodicRequest(request, 1000);
				}
			}
		};
		scheduledTasks.put(request.id, task);		
		timer.schedule(task, delay);
	}

	/**
	 * Helper  method
	 * @return false if the spec is outside its start/end window
	 */
	private boolean isWindowActive(SpecRecord spec, long startTime) {
		// check days and time of day if required		
		if (spec.startTime > -1 && spec.endTime  > -1) {
			// check window validity			
			if (startTime > spec.endTime) {
				// Both bounds must be above -1 for the window to apply. A window already past
				// marks the spec as type 2 and clears its next time to -1; nothing is rescheduled.
				AppLog.prepare();
				AppLog.log(1, "GAE Spec[" + spec.id + "] not active, occurs in Past");
				spec.type	= 2;
				if (spec instanceof PeriodicLocationSpec) {
					((PeriodicLocationSpec)spec).nextEvalTime = -1;
				} else {
					((SpecificationAlert)spec).nextEvalTime = -1;
				}
				return false;												
			}
			// A future window makes the spec reschedule itself for the window start and skip this
			// run.
			if (startTime < spec.startTime) {
				AppLog.prepare();
				AppLog.log(1, "GAE Spec[" + spec.id + "] not active. occurs in Future");
				if (spec instanceof PeriodicLocationSpec) {
					((PeriodicLocationSpec)spec).nextEvalTime = spec.startTime;
					schedulePeriodicRequest((PeriodicLocationSpec)spec, spec.startTime - startTime); 
				} else {
					((SpecificationAlert)spec).nextEvalTime = spec.startTime;
					scheduleEvaluation((SpecificationAlert)spec, spec.startTime - startTime); 
				}
				spec.type	= 0;
				return false;											
			}
		}
		return true;
	}	

	/**
	 * @return 0 if its valid day and time
	 *         <0 if not a valid day on which spec will never run
	 *         >0 next time of day when the spec should execute
	 */
	private static int nextWindowDelay(byte days, Vector timeWindows, long currentTime) {
		// Bit 0x01 is Sunday up to 0x40 for Saturday (see toDayMask). A mask with none of these
		// seven bits can never run.
		if ((days & 0x7f) == 0) {
			AppLog.prepare();
			AppLog.log(1, "GAE Spec not active, invalid fields");
			return -1;
		}
		if (timeWindows == null || timeWindows.size() == 0) {
			AppLog.prepare();
			AppLog.log(1, "GAE Spec not active, invalid fields");
			return -1;			
		}
		
		Date currentDate = new Date(currentTime);		

		// check if the day of week is valid		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTime(currentDate);
		
		int currentDayBit = toDayMask(calendar.get(Calendar.DAY_OF_WEEK));
		// dayBit before currentDayBit.		
		int previousDayBit = currentDayBit >> 1;
		// if dayBit is 1, previousDayBit should be shifted to 7bit.
		if(previousDayBit <= 0){
			previousDayBit = 1<<6;
		}

		// seconds since the begining of current day
		int secondsSinceMidnight =  (calendar.get(Calendar.HOUR_OF_DAY)*60*60)
									+ (calendar.get(Calendar.MINUTE)*60) 
									+ (calendar.get(Calendar.SECOND)); 

		if ((days & currentDayBit) > 0) {
			for (int i = 0; i < timeWindows.size(); i++) {
				TimeWindow timeWindow = (TimeWindow)timeWindows.elementAt(i);

				// A window with start < end covers [start, end). Otherwise it spans midnight. On
				// an enabled day it matches from start until midnight. On the day after an enabled
				// day it matches before end. Example: 79200 to 7200 is 22:00 to 02:00.
				if (timeWindow.start < timeWindow.end) {
					if (secondsSinceMidnight >= timeWindow.start && secondsSinceMidnight < timeWindow.end) {
						// time of day is OK so schedule it
						return 0;
					}
					// Windows are checked in list order, so this returns the first later window
					// found, not necessarily the earliest one.
					if (secondsSinceMidnight < timeWindow.start) {
						int delay = timeWindow.start - secondsSinceMidnight;
						AppLog.prepare();
						AppLog.log(0, "GAE Spec scheduled for next TOD, afeter " + delay + " seconds");
						return delay;
					}
				}
				else {  // time window spans midnight
					if (secondsSinceMidnight >= timeWindow.start) {
						return 0;	
					}
					// tonight's part is still to come, unless the previous day's part covers now
					if ((days & previousDayBit) == 0 || secondsSinceMidnight >= timeWindow.end) {
						return timeWindow.start - secondsSinceMidnight;
					}
				} 
			}
		}
		// Now need to check the corner case which is when time is pre-midnight and
		// current time window spans midnight.
		if ((days & previousDayBit) > 0) {
			for (int j = 0; j < timeWindows.size(); j++) {
				TimeWindow timeWindow = (TimeWindow)timeWindows.elementAt(j);
				if (timeWindow.start > timeWindow.end) {
					if (secondsSinceMidnight < timeWindow.end) {
						// time of day is pre-midnight in spanned window so schedule task
						return 0;											
					}
				}
			}
		}
		// The fallback uses only the first window.
		// Example: at 10:00 (36000) with the first window at 08:00 (28800) and tomorrow enabled,
		// the result is -7200 + 86400 = 79200 s.
		TimeWindow timeWindow = (TimeWindow)timeWindows.elementAt(0);
		int nextEnabledDayDelta = 0;
		// seconds from now to the start of next window if valid today
		int delay = timeWindow.start - secondsSinceMidnight;
		do {
			nextEnabledDayDelta++;
			// The day bit rotates from Saturday 0x40 to Sunday 0x01. Since at least one of the
			// seven bits is set, a match is found within seven steps; a spec enabled only today
			// waits seven days.
			currentDayBit = currentDayBit << 1;
				
			if(currentDayBit > 64){
				currentDayBit = 1;
			}
			
			if ((days & currentDayBit) > 0) {
				// next enabled day is up so schedule it
				delay  = delay + (nextEnabledDayDelta * 24 * 60 * 60	);
				AppLog.prepare();
				AppLog.log(0, "GAE Spec scheduled for next day of week, afeter " + delay + " seconds");
				return delay;				
			}
		}while(nextEnabledDayDelta <= 7);
		AppLog.prepare();
		AppLog.log(0, "GAE Spec not active, unkown error");
		return -1;
	}

	/** 
	 * Helper method to convert day of week into a bitmask value. 
	 * @param dayofWeek value between 1-7
	 */
	private static int  toDayMask(int dayofWeek) {
		int dayBit = 0x7F;
		if (dayofWeek == Calendar.SUNDAY) {
			dayBit = 0x01;
		}
		if (dayofWeek == Calendar.MONDAY) {
			dayBit = 0x02;
		}
		if (dayofWeek == Calendar.TUESDAY) {
			dayBit = 0x04;
		}
		if (dayofWeek == Calendar.WEDNESDAY) {
			dayBit = 0x08;
		}
		if (dayofWeek == Calendar.THURSDAY) {
			dayBit = 0x10;
		}
		if (dayofWeek == Calendar.FRIDAY) {
			dayBit = 0x20;
		}
		if (dayofWeek == Calendar.SATURDAY) {
			dayBit = 0x40;
		}
		return dayBit;
	}	

	/**
	 * @return true if there is an active, valid periodic request that needs to be
	 *         evaluated.
	 */
	private static boolean isDue(PeriodicLocationSpec request, long currentTime) {		
		// nextEvalTime is the absolute time of the next due evaluation. A run up to 1000 ms early
		// still counts as due.
		if (request.nextEvalTime > currentTime + 1000L) {
			AppLog.prepare();
			AppLog.log(0, "PLR not yet time to evaluate");
			return false;
		}
		request.type = 1;
		return true;
	}

	private static final int CELL_SAME  		= 0x1;	
	private static final int CELL_CHANGED 		= 0x2;
	private static final int CELL_NOTAVAILABLE	= 0x0;	

	/**
	 * Compares given cell with the current one and returns appropriate status
	 */
	private static int checkCellChange(CellInfo oldInfo) {
		int 		oldCellId = 0;
		if (oldInfo != null) {
			oldCellId = oldInfo.cellId;  
		}
		
		// A null previous cell counts as cell id 0.
		int currentCellId = CellInfo.getCurrent().cellId;
			
		if (currentCellId == -1) {
			AppLog.prepare();
			AppLog.log(0, "CellID unknown:");
			return CELL_NOTAVAILABLE;
		}			
		if (oldCellId == currentCellId) {
			AppLog.prepare();
			AppLog.log(0, "CellID Same:" + currentCellId);
			return CELL_SAME;
		}
		AppLog.prepare();
		AppLog.log(0, "CellID changed:" + currentCellId);
		return CELL_CHANGED;
	}	

	/**
	 * Checks if the current fix is at a distance of 40 or more from the last reported one.
	 */
	private boolean isMovingFast(PeriodicLocationSpec request) {
		SyncLocation  curLocation = null;
		try {
			curLocation = getSyncLocation(request, true);
		} catch (ServiceException e) {
			//leave it null
		}
		LocationFix currentFix = curLocation != null ? curLocation.fix : null;
				
		if (currentFix != null && currentFix.valid) {
			if (request.location != null && request.location.isValid()) {
				return request.location.getCoordinate().distanceTo(currentFix.coordinates) >= 40.0f;
			}
		}
		return false;
	}	

	/**
	 * Evaluates given request.
	 */
	private void evaluateRequest(final PeriodicLocationSpec request) {		
		int 		  	nextEvalInterval = 0;
		boolean		locationFailed	 = false;
		SyncLocation  curLocation 	 = null;
		int status = CELL_NOTAVAILABLE;
		AppLog.prepare();
		AppLog.log(1, "GAE Evaluating PLR " + request.id);
		final long startTime = clock.getSyncedTimeMillis();
		boolean getLocationSyncly = true;
		nextEvalInterval = 0;
		request.active = true;
		// check days and time of day if required
		if (!isWindowActive(request, startTime)) {
			return;
		}				
		// nextWindowDelay returns seconds, so -1 becomes -1000 here.
		nextEvalInterval = nextWindowDelay(request.days, request.windows, startTime) * 1000;
		if (nextEvalInterval == 0) {			
			boolean enableLocationScheduling = true;
			status = checkCellChange(request.cellInfo);
			// When the request is not yet due, the same cell skips the fix. Without cell info, a
			// fix is taken only if the device moved 40 or more from the last fix.
			if (!isDue(request, startTime)) {
				if (status == CELL_SAME) {
					enableLocationScheduling = false;					
				} else if (status == CELL_NOTAVAILABLE) {
					request.active = false;
					enableLocationScheduling = isMovingFast(request);
				}
			}
			if (enableLocationScheduling) {
				// First run for this request: the current cell is reported once and the fix is
				// taken without an accuracy requirement. updateRequest carries the flag over.
				if (!request.firstRunDone) {
					request.location = null;
					request.cellInfo 	= CellInfo.getCurrent();
					if(request.cellInfo != null && request.cellInfo.valid){
						listener.notifyLocationUpdate(request);
						AppLog.prepare();
						AppLog.log(0, "GAE reporting only cellid first time: " + request.cellInfo);	
					} else {
						AppLog.prepare();
						AppLog.log(0, "GAE not reporting cellid first time, cellid not available");
					}
					request.firstRunDone = true;							
					getLocationSyncly = false;
				}
				try {
					curLocation = getSyncLocation(request, getLocationSyncly);
				} catch (ServiceException e) {
					locationFailed = true;
				}
				boolean valid = curLocation != null && curLocation.fix != null && curLocation.fix.valid;
				// lastLocation keeps the previous fix so estimateSpeed and isUserSpeeding can compare
				// two consecutive fixes.
				request.lastLocation = request.location;
				if (curLocation != null) {
					request.location = curLocation.fix;
					request.cellInfo   =  curLocation.cellInfo;
				}
				if (!valid) {
												
					AppLog.prepare();
					AppLog.log(0, "GAE Location Invalid.");
					listener.notifyPosition(null);
					//check for cell id change
					//report the cellid change if any.
					if (status == CELL_CHANGED) {
						request.cellInfo = CellInfo.getCurrent();
						AppLog.prepare();
						AppLog.log(0, "GAE loc n/a, cell changed, will send the update now....");
						listener.notifyLocationUpdate(request);
					}
					if (!locationFailed) {
						listener.notifyError(2, "Location not valid, rescheduling", request);
					} else {
						listener.notifyError(3, "Location provider not available", request);
					}
				} else {
					AppLog.prepare();
					AppLog.log(0, "GAE Location valid:" + curLocation.fix +  " CellInfo:" + curLocation.cellInfo);
					listener.notifyPosition(curLocation.fix);
					AppLog.prepare();
					AppLog.log(0, "GAE Location valid will send the update now....");
					listener.notifyLocationUpdate(request);						
				}
				// check for accuracy
				if (valid  && !getLocationSyncly && !isAccuracyAcceptable(request.location, request)) {
					AppLog.prepare();
					AppLog.log(0, "GAE Reported not accurate location, scheduling again");
					request.nextEvalTime  = startTime + request.currentInterval;
					schedulePeriodicRequest(request, 0L);
					return;					
				}
				updateInterval(request);
				request.nextEvalTime  = startTime + request.currentInterval;				
				// nextEvalTime - startTime equals currentInterval, so the delay is the adapted interval
				// capped at maxDelay, which addPeriodicRequest set to normalInterval.
				schedulePeriodicRequest(request, Math.min(request.nextEvalTime - startTime, request.maxDelay));				
			} else {
				// Not due: wait for the time remaining until nextEvalTime, still capped at maxDelay.
				schedulePeriodicRequest(request, Math.min((request.nextEvalTime - startTime), request.maxDelay));
				AppLog.prepare();
				AppLog.log(1, "GAE Evaluation not required at this time, rescheduling");
			}
		} else if (nextEvalInterval > 0) {			
			request.nextEvalTime = startTime + nextEvalInterval;
			schedulePeriodicRequest(request, nextEvalInterval);
		}
	}
    /* ------------------------------------------------------------ *
	 *                 EVALUATOR
     * ------------------------------------------------------------ */

	/**
	 * The actual method that determines if given request shall break.
	 */
	private void evaluateFence(SpecificationAlert spec, Fence fence,Location2 currentFix,CellInfo currentCell,
								final long startTime) {		
		// do the evaluation
		boolean breaksAreaBoundary = false;
		boolean breaksSpeedBoundary = false;
		boolean breaksHeadingBoundary = false;
		int[]	fenceResult=null;
		byte criteria = fence.criteria;
		AppLog.prepare();
		AppLog.log(0, "GAE eval criteria == " + criteria);
		AppLog.prepare();
		AppLog.log(0, "GAE eval policy == " + fence.policy);
		
		int lastAreaFlag = 0;
		int lastSpeedFlag = 0;
		int lastDirFlag = 0;
					
		AppLog.prepare();
		AppLog.log(0," GAE simulating previous run"); 
		// 0 = out of range, 1 = in range, 2 = not available
		fenceResult = checkFenceRanges(spec.lastLocation,fence);
		lastAreaFlag = fenceResult[0];
		lastSpeedFlag = fenceResult[1];
		lastDirFlag = fenceResult[2];
		
		//checkSpeedLimit
		if((fence.maxSpeed != -1.0f) && (fence.minSpeed != -1.0f)){
			// For each check, RANGE breaks while inside. ENTRY and ENTRY_EXIT break on leaving
			// (previous flag 1). EXIT and ENTRY_EXIT break on entering (previous flag 0 or 2).
			if(!isSpeedInRange(fence,currentFix.getSpeed())){
				// speed if not in range
				AppLog.prepare();
				AppLog.log(0, "GAE Speed out of range");
				if (criteria == Fence.RANGE) {					
					breaksSpeedBoundary = false;
					AppLog.prepare();
					AppLog.log(0," Eval Criteria is RANGE, Speed is out of range");	
				} else if(criteria == Fence.ENTRY || criteria == Fence.ENTRY_EXIT){ 
				
					//leaving the borders
					if(lastSpeedFlag == 1){						
						AppLog.prepare();
						AppLog.log(0, "Exiting speed range");
						breaksSpeedBoundary = true;
					}else{
						AppLog.prepare();
						AppLog.log(0, "Its not speed EXIT or ENTRY_EXIT");
						breaksSpeedBoundary = false;
					}
				} else{
					breaksSpeedBoundary = false;
					AppLog.prepare();
					AppLog.log(0," Eval Criteria is ENTRY, Since speedFlag is out of range, its can't be entry");
				}
			}	
			else {
				//speed in range
				AppLog.prepare();
				AppLog.log(0, "GAE Speed is with in range");
					
				if (criteria == Fence.RANGE) {					
					breaksSpeedBoundary = true;
					AppLog.prepare();
					AppLog.log(0," Eval Criteria is RANGE, Speed is in range");	
				} else if(criteria == Fence.EXIT || criteria == Fence.ENTRY_EXIT){
					//// entering the border
					if(lastSpeedFlag == 0 || lastSpeedFlag == 2){ 
						AppLog.prepare();
						AppLog.log(0, "Entering  speed range");
						breaksSpeedBoundary = true;
					}else{
						AppLog.prepare();
						AppLog.log(0, "Its not speed ENTRY or ENTRY_EXIT");
						breaksSpeedBoundary = false;
					}
				} else{
					AppLog.prepare();
					AppLog.log(0, "Eval Criteria is EXIT,  Since speed is in range, its can't be exit");
					breaksSpeedBoundary = false;
				}
			}	
		}else{ 
			AppLog.prepare();
			AppLog.log(0, "Speed range not to be considered.");	
		}
		
		
		//checkDirectionBounderies
		if((fence.minDirection > -1.0f) && (fence.maxDirection > -1.0f)){
			if(!isDirectionInRange(fence,currentFix.getHeading())){
				// direction if not in range
				AppLog.prepare();
				AppLog.log(0, "GAE Direction out of range");
				if (criteria == Fence.RANGE) {					
					breaksHeadingBoundary = false;
					AppLog.prepare();
					AppLog.log(0,"Eval Criteria is RANGE, Dir is out of range");	
				} else if(criteria == Fence.ENTRY || criteria == Fence.ENTRY_EXIT){ 
					//leaving the borders
					if(lastDirFlag == 1){						
						AppLog.prepare();
						AppLog.log(0, "Exiting direction range");
						breaksHeadingBoundary = true;
					}else{
						AppLog.prepare();
						AppLog.log(0, "Its not direction EXIT or ENTRY_EXIT");
						breaksHeadingBoundary = false;
					}
				} else{
					breaksHeadingBoundary = false;
					AppLog.prepare();
					AppLog.log(0,"Eval Criteria is ENTRY, Since directionFlag is out of range, its can't be entry");
				}
			}	
			else {
				//direction in range
				AppLog.prepare();
				AppLog.log(0, "GAE Direction is with in range");
					
				// Here entering breaks only when the previous flag is 0. A missing previous fix
				// (2) does not count, unlike for speed and area.
				if (criteria == Fence.RANGE) {					
					breaksHeadingBoundary = true;
					AppLog.prepare();
					AppLog.log(0," Eval Criteria is RANGE, Dir is in of range");	
				} else if(criteria == Fence.EXIT || criteria == Fence.ENTRY_EXIT){
					//// entering the border
					if(lastDirFlag == 0){ 
						AppLog.prepare();
						AppLog.log(0, "Entering direction range");
						breaksHeadingBoundary = true;
					}else{
						AppLog.prepare();
						AppLog.log(0, "Its not direction ENTRY or ENTRY_EXIT");
						breaksHeadingBoundary = false;
					}
				} else{
					AppLog.prepare();
					AppLog.log(0, "Eval Criteria is EXIT, Since direction is in range, its can't be exit");
					breaksHeadingBoundary = false;
				}
			}	
		}else{ 
			AppLog.prepare();
			AppLog.log(0, "Direction not considered in evaluation as its -1");
		}
		
		
		//checkGeoArea
		Coordinate coordinate = currentFix.getCoordinate();
		if(!isInArea(fence,coordinate.latitude,coordinate.longitude)){
			// Outside the area
			AppLog.prepare();
			AppLog.log(0, "GAE Lat/Lon out of range");
			if (criteria == Fence.RANGE) {					
				breaksAreaBoundary = false;
				AppLog.prepare();
				AppLog.log(0," Eval Criteria is RANGE, Lat/Lng is out of range");	
			} else if(criteria == Fence.ENTRY || criteria == Fence.ENTRY_EXIT){ 
				//leaving the borders
				if(lastAreaFlag == 1){					
					AppLog.prepare();
					AppLog.log(0, "GAE Exiting area range");
					breaksAreaBoundary = true;
				}else{
					AppLog.prepare();
					AppLog.log(0, "Its not area EXIT or ENTRY_EXIT");
					breaksAreaBoundary = false;
				}
			} else{
				breaksAreaBoundary = false;
				AppLog.prepare();
				AppLog.log(0, "Eval Criteria is ENTRY, Since area is out of range, its can't be entry");
			}
		}	
		else {			
			// Inside the area
			AppLog.prepare();
			AppLog.log(0, "GAE Lat/Lon is with in range");
			if (criteria == Fence.RANGE) {					
				breaksAreaBoundary = true;
				AppLog.prepare();
				AppLog.log(0, " Eval Criteria is RANGE, Lat/Lng is in range");	
			} else if(criteria == Fence.EXIT || criteria == Fence.ENTRY_EXIT){ 
				//entering the border
				if(lastAreaFlag == 0 || lastAreaFlag ==  2){						
					AppLog.prepare();
					AppLog.log(0, "GAE Entering  area range");
					breaksAreaBoundary = true;
				}else{
					AppLog.prepare();
					AppLog.log(0, " Its not area ENTRY or ENTRY_EXIT");
					breaksAreaBoundary = false;
				}
			}  else{
				AppLog.prepare();
				AppLog.log(0, " Eval Criteria is EXIT, Since area is in range, its can't be exit");
				breaksAreaBoundary = false;
			}
		}

		// Use policy to calculate final score
		boolean policyEvaluated  = false;
						
		spec.isActive = false;
		
		// Policy 1 ANDs the checks that apply and 2 ORs them; 4 and 5 negate the AND and the OR. A
		// check applies only when both of its bounds are above -1, or, for the area, when it is
		// set. With no applicable check the result stays false, which 4 and 5 turn into true. Any
		// other policy value never breaks.
		if (fence.policy == 1) {
			if((fence.maxSpeed > -1.0f) && (fence.minSpeed > -1.0f)){
				AppLog.prepare();
				AppLog.log(0, "Speec limit to be considered, breaksSpeedBoundary " + breaksSpeedBoundary);
				spec.isActive = breaksSpeedBoundary;
				policyEvaluated = true;
			}
			
			if((fence.maxDirection > -1.0f) && (fence.minDirection > -1.0f)){
				AppLog.prepare();
				AppLog.log(0, "Direction limit to be considered, breaksSpeedBoundary " + breaksHeadingBoundary);
				if (policyEvaluated) {
					spec.isActive = spec.isActive && breaksHeadingBoundary;	
				}else{
					spec.isActive = breaksHeadingBoundary;
					policyEvaluated = true;
				}
			}
			
			if(fence.area != null){
				AppLog.prepare();
				AppLog.log(0, "Geographical area to be considered, breaksSpeedBoundary " + breaksAreaBoundary);
				if (policyEvaluated) {
					spec.isActive = spec.isActive && breaksAreaBoundary;	
				}else{
					spec.isActive = breaksAreaBoundary;
				}						
			}
		
		} else if (fence.policy == 2) {
			if((fence.maxSpeed > -1.0f) && (fence.minSpeed > -1.0f)){
				spec.isActive = breaksSpeedBoundary;
				policyEvaluated = true;
			}
				
			if((fence.maxDirection > -1.0f) && (fence.minDirection > -1.0f)){
				if (policyEvaluated) {
					spec.isActive = spec.isActive || breaksHeadingBoundary;	
				}else{
					spec.isActive = breaksHeadingBoundary;
					policyEvaluated = true;
				}
			}				
			if(fence.area != null){
				if (policyEvaluated) {
					spec.isActive = spec.isActive || breaksAreaBoundary;	
				}else{
					spec.isActive = breaksAreaBoundary;
				}						
			}				
		} else if (fence.policy == 4) {
			if((fence.maxSpeed > -1.0f) && (fence.minSpeed > -1.0f)){
				spec.isActive = breaksSpeedBoundary;
				policyEvaluated = true;
			}
			if((fence.maxDirection > -1.0f) && (fence.minDirection > -1.0f)){					
				if (policyEvaluated) {
					spec.isActive = spec.isActive && breaksHeadingBoundary;	
				}else{
					spec.isActive = breaksHeadingBoundary;
					policyEvaluated = true;
				}
			}				
			if(fence.area != null){
				if (policyEvaluated) {
					spec.isActive = spec.isActive && breaksAreaBoundary;	
				}else{
					spec.isActive = breaksAreaBoundary;
				}
			}
			spec.isActive = !spec.isActive;
			
		} else if (fence.policy == 5) {
			if((fence.maxSpeed > -1.0f) && (fence.minSpeed > -1.0f)){
				spec.isActive = breaksSpeedBoundary;
				policyEvaluated = true;
			}
			if((fence.maxDirection > -1.0f) && (fence.minDirection > -1.0f)){					
				if (policyEvaluated) {
					spec.isActive = spec.isActive || breaksHeadingBoundary;	
				}else{
					spec.isActive = breaksHeadingBoundary;
					policyEvaluated = true;
				}
			}				
			if(fence.area != null){
				if (policyEvaluated) {
					spec.isActive = spec.isActive || breaksAreaBoundary;	
				}else{
					spec.isActive = breaksAreaBoundary;
				}
				
			}
			spec.isActive = !spec.isActive;
		}
		
		// A breakage is reported only when more than minBreakInterval ms have passed since the
		// last one. lastBreakTime moves only when a breakage is reported.
		if (spec.isActive && (startTime - fence.lastBreakTime > fence.minBreakInterval)) {
			AppLog.prepare();
			AppLog.log(0, "GAE Fence breaking.");
			fence.lastBreakTime = startTime;
			spec.location = currentFix;
			spec.cellInfo = currentCell;
			listener.notifySpecificationBreakage(spec);			
		}
	}
	
	/**
	 * The actual method that determines if given alert shall break.
	 */
	private void evaluateSpec(SpecificationAlert spec) {
		AppLog.prepare();
		AppLog.log(0, "GAE Evaluating EVAL " + spec.id);
		final long startTime = clock.getSyncedTimeMillis();
		// check days and time of day if required
		if (!isWindowActive(spec, startTime)) {
			return;
		}				
		boolean evaluated = false;		
		spec.isActive 			= false;
		spec.type 				= 1;				
		int nextEvalInterval 	= 0;
		SyncLocation  curLocation 		= null;
		
		for (int i = 0; i < spec.fences.size(); i++) {
			Fence fence = null;					 
			boolean validLocation = false;
			boolean locationFailed = false;
			AppLog.prepare();
			AppLog.log(0, "GAE Evaluating fence#" + i);
			int nextDayDelay = 0;
			if ((nextDayDelay = nextWindowDelay(((Fence)spec.fences.elementAt(i)).days, ((Fence)spec.fences.elementAt(i)).windows, startTime) * 1000) > 0) {
				nextEvalInterval = (int)MathUtil.minPositive(nextEvalInterval,nextDayDelay );					
			} else if (nextDayDelay == 0) {			
				// Only one fix is taken per run, and all fences share it.
				if (curLocation == null) {
					final long locationTime = System.currentTimeMillis();
					try {
						curLocation = getSyncLocation(spec, true);				
					} catch (ServiceException e) {
						locationFailed = true;
					}
					validLocation = curLocation != null && curLocation.fix != null && curLocation.fix.valid;
					if (!validLocation) {
						AppLog.prepare();
						AppLog.log(0, "GAE Location Invalid.");
						listener.notifyPosition(null);
						// Each failed fix costs one interval plus the time spent waiting. Example:
						// with a 90000 ms interval and a 120 s fix timeout, each failure subtracts
						// 210000 ms, so the third failure in a row takes the 600000 below zero and
						// reports.
						spec.timeUntilReport -= spec.currentInterval + // time for real evaluation 
							  			   System.currentTimeMillis() - // time taken so far
							             locationTime;
						if (spec.timeUntilReport <= 0) {
							spec.location  		= null;
							spec.cellInfo    = CellInfo.getCurrent();    //get the cellId
							spec.timeUntilReport 	= 600000;
							AppLog.prepare();
							AppLog.log(0, "GAE Max interval passed, will send the update now....");
							listener.notifySpecificationBreakage(spec);
						}										
						if (!locationFailed) {
							listener.notifyError(2, "Location not valid, rescheduling", spec);
						} else {
							listener.notifyError(3, "Location provider not available", spec);
						}
						// Retries at the regular interval, or sooner if less retry time remains.
						// Returning here leaves lastLocation unchanged, so the next run still
						// compares against the last good fix.
						scheduleEvaluation(spec, Math.min(spec.currentInterval, spec.timeUntilReport));
						return;
					}
					listener.notifyPosition(curLocation.fix);
				}								
				fence = (Fence)spec.fences.elementAt(i);				
				evaluateFence(spec, fence, curLocation.fix,curLocation.cellInfo,startTime);
				evaluated = true;
			} else {
				// time of day is not OK and wont ever become so
				spec.nextEvalTime 		= -1;
			}
		}
		if (curLocation != null) {
			// Updated only after all fences are evaluated, so every fence compares against the
			// same previous fix.
			spec.lastLocation = curLocation.fix;
		}
		
		if (evaluated) {		
			updateInterval(spec);
			spec.timeUntilReport = 600000;
			nextEvalInterval = (int)MathUtil.minPositive(nextEvalInterval,spec.currentInterval);
		} else {
			spec.type 	= 0;
		}
		
		if (nextEvalInterval > 0) {
			scheduleEvaluation(spec, nextEvalInterval);
		} else {
			spec.type = 2;
			AppLog.prepare();
			AppLog.log(1, "GAE Not Scheduling EVAL " + spec.id);
		}
	}

	/**
	 * @return true if given location's accuracy is better than what is required.
	 */
	private static boolean isAccuracyAcceptable(Location2 location, SpecRecord spec) {
		if (location == null || !location.isValid()) {
			return false;
		}
		float requiredHorAcc = 0;
		float requiredVerAcc = 0;
		// A fix whose getSpeed() is NaN is never accepted.
		if (Float.isNaN(location.getSpeed())) {
			return false;
		}
		if (spec instanceof PeriodicLocationSpec) {
			PeriodicLocationSpec request	= (PeriodicLocationSpec)spec;	
			requiredHorAcc			= request.requiredHorAcc;
			requiredVerAcc			= request.requiredVerAcc;
		} else {
			SpecificationAlert alert = (SpecificationAlert)spec;
			requiredHorAcc			= alert.requiredHorAcc;
			requiredVerAcc			= alert.requiredVerAcc;
		}
		// A required accuracy of -1 disables that check. Both sides are compared as absolute
		// values.
		if (requiredHorAcc != -1) {
			float locationHorAcc = location.getCoordinate().horizontalAccuracy;
			if (Float.isNaN(locationHorAcc) || Math.abs(locationHorAcc) > Math.abs(requiredHorAcc)) {
				AppLog.prepare();
				AppLog.log(0, "GAE location horAcc not met requiredAcc=" + requiredHorAcc + "locAcc=" + locationHorAcc);
				return false;
			}
		}
		if (requiredVerAcc != -1) {
			float locationVerAcc = location.getCoordinate().verticalAccuracy;
			if (Float.isNaN(locationVerAcc) || Math.abs(locationVerAcc) > Math.abs(requiredVerAcc)) {
				AppLog.prepare();
				AppLog.log(0, "GAE location verAcc not met requiredAcc=" + requiredVerAcc + "locAcc=" + locationVerAcc);
				return false;
			}
		}

		return true;
	}
	/* ------------------------------------------------------------ *
	 *  		PROVIDER STATE CHANGE
	 * ------------------------------------------------------------ */	
	
	/**
	 * Called when the location provider state changes.
	 */
	public final void onProviderStateChanged(int newState) 	{
		if (newState == LocationProvider.OUT_OF_SERVICE) {
		   listener.notifyPosition(null);
		}
		AppLog.prepare();
		AppLog.log(0, "GAE LocationProvider state changed newState=" + newState);
	}

	/* ------------------------------------------------------------ *
	 *  		HELPER METHODS 
	 * ------------------------------------------------------------ */	

	/**
	 * Stops location updates if no spec needs to be evaluated soon.
	 */
	private void stopIfNotNeeded() {
		if (locationProvider == null) {
			return;
		}
		long nextEvalTime = -1;
		for (Enumeration e = activeSpecs.elements(); e.hasMoreElements();) {
			SpecRecord s = (SpecRecord)e.nextElement();			
			if (s instanceof PeriodicLocationSpec) {
				nextEvalTime = MathUtil.minPositive(nextEvalTime, ((PeriodicLocationSpec)s).nextEvalTime);
			} else {
				nextEvalTime = MathUtil.minPositive(nextEvalTime, ((SpecificationAlert)s).nextEvalTime);
			}
		}		
		long nextEvalDelta = nextEvalTime > 0 ? nextEvalTime - System.currentTimeMillis() : Long.MAX_VALUE;
		
		// Location updates stop when the nearest next evaluation is more than 600000 ms (10 min)
		// away, or when no next time is known.
		if (nextEvalDelta > 600000L) {
			AppLog.prepare();
			AppLog.log(0, "Location is being stopped as next evaluation time is after:" + nextEvalDelta + "(ms)");
			stopLocationUpdates();
		}
	}	
	
	/**
	 * Tries to compute current speed from position history.
	 * Needs at least two positions when computing the speed.
	 */
	private static float estimateSpeed(PeriodicLocationSpec request) {		
		float speed = Float.NaN;
		if (request.location != null && request.location.isValid() &&
			request.lastLocation != null && request.lastLocation.isValid()) {
			final float distance = request.lastLocation.getCoordinate().distanceTo(
								   request.lastLocation.getCoordinate());
			final float timeDiff = request.location.getTime() - 
								   request.lastLocation.getTime();
			speed = Math.abs(distance) / (timeDiff != 0 ?  timeDiff : 1);				
			AppLog.prepare();
			AppLog.log(1, "GAE Estimated speed:" + speed);
		}
		return speed;
	}

	/**
	 * Indicates if the user is speeding. In this case a higher frequency evaluation for location
	 * should be used.
	 */
	private static boolean isUserSpeeding(PeriodicLocationSpec request) {
		float curSpeed = Float.NaN;
		float lastSpeed = Float.NaN;
		
		if (request.location != null &&  request.location.isValid()) {
			curSpeed = request.location.getSpeed(); 
		}
		if (request.lastLocation != null && request.lastLocation.isValid()) {
			lastSpeed = request.lastLocation.getSpeed();
		}		
		if (Float.isNaN(curSpeed) || Float.isNaN(lastSpeed)) {
			return false;
		}
		AppLog.prepare();
		AppLog.log(1, "GAE CurSpeed:" + curSpeed + " LastSpeed:" + lastSpeed);

		// Speeding needs a current value above 0.5 and more than 10% above the previous one; any
		// rise counts when the previous one is 0. The result is then ignored if the straight-line
		// distance is below the average speed times the elapsed time.
		if (curSpeed > 0.5f && curSpeed > lastSpeed) {
			boolean speeding = lastSpeed == 0 ? true : (((curSpeed - lastSpeed)/lastSpeed) > 0.1f); //10% more than last speed						
			if (speeding ) {
				float distanceTravelled = Math.abs(
										  request.location.getCoordinate().distanceTo(
										  request.lastLocation.getCoordinate()));
				float distanceComputed = ((curSpeed + lastSpeed)/2) * // average speed * time
										Math.abs(request.location.getTime() - 
											     request.lastLocation.getTime());
				AppLog.prepare();
				AppLog.log(1, "Distance travelled:" + distanceTravelled + " computed:" + distanceComputed);
				if (distanceTravelled < distanceComputed) {
					AppLog.prepare();
					AppLog.log(1, "Ignoring user speeding");
					return false;									
				} else {
					return true;
				}				
			}
		}
		return false;
	}

	/**
	 * Evaluates current speed and executes interval adjustment for given spec. 
	 */
	private void updateInterval(SpecRecord spec) {
		PeriodicLocationSpec periodicSpec	= null;
		SpecificationAlert alertSpec = null;
		float currentSpeed = 0.0f;
		float fastInterval;
		float slowInterval;
		float normalInterval;
		float currentInterval;		
		if (spec instanceof PeriodicLocationSpec) {
			periodicSpec    = (PeriodicLocationSpec)spec;
			// A fastInterval of -1 turns interval adaptation off for this request.
			if (periodicSpec.fastInterval == -1) {
				return;
			}
			fastInterval    		=  periodicSpec.fastInterval;
			slowInterval        =  periodicSpec.slowInterval;
			normalInterval     =  periodicSpec.normalInterval;
			currentInterval     = 	periodicSpec.currentInterval;
			if (periodicSpec.location != null && periodicSpec.location.isValid()) {
				currentSpeed	= periodicSpec.location.getSpeed(); 
			} else {
				currentSpeed = estimateSpeed(periodicSpec);
			}
		} else {
			alertSpec 		= (SpecificationAlert)spec;
			// Alerts use fixed bounds of 30 s, 90 s and 10 min.
			fastInterval    = 30 * 1000;
			slowInterval    = 10 * 60 * 1000;
			normalInterval  = 90 * 1000;
			currentInterval = alertSpec.currentInterval;			
	    	if (alertSpec.location != null && alertSpec.location.isValid()) { 
	    		currentSpeed = alertSpec.location.getSpeed();
	    	} else {
	    		currentSpeed = Float.NaN; 
	    	}
		}		
		float thisInterval = normalInterval;
		if (Float.isNaN(currentSpeed)) {
			thisInterval = slowInterval;		
			AppLog.prepare();
			AppLog.log(1, "GAE updateEvaluationInterval: Invalid speed");
		} else {
			if (periodicSpec != null && isUserSpeeding(periodicSpec)) {					
				AppLog.prepare();
				AppLog.log(1, "GAE user speeding");							
				// This sets the interval directly, but currentInterval was read before. The percentage
				// change below is therefore computed from the old interval and then added on top
				// of this new value.
				periodicSpec.currentInterval = fastInterval > 0 ? (int)fastInterval : (int)normalInterval;				
			}	
			float speedLow  = 1.5f;
			float speedHigh = 5;
			if (currentSpeed <= 0.5f) {
				// speed is close to 0, use the slow interval
				thisInterval = slowInterval;
			} else if(currentSpeed >= speedHigh) {
				thisInterval = fastInterval;
			} else if(currentSpeed >= speedLow) {
				// Linear step from normal at 1.5 to fast at 5. Example with the alert bounds (fast
				// 30000, normal 90000): speed 3.25 gives 90000 - 60000 * 0.5 = 60000 ms.
				thisInterval = normalInterval - (normalInterval - fastInterval) * (currentSpeed-speedLow)/(speedHigh-speedLow);
			} else {
				// Between 0.5 and 1.5 the interval moves from slow toward normal. Example with the
				// alert bounds (slow 600000): speed 1.0 gives 90000 + 510000 * 0.5 = 345000 ms.
				thisInterval = normalInterval + (slowInterval - normalInterval)*(speedLow-currentSpeed)/(speedLow-0.5f);
			}
			AppLog.prepare();
		    AppLog.log(0, "GAE speed:"+currentSpeed+" norIntv:"+normalInterval+" tempIntv:"+thisInterval);				
		}
		// Level 2 stretches the interval by 1.5 and level 4 by 2.25, never beyond the slow
		// interval; other levels leave it as is.
		if (batteryLevel == 2) {
			thisInterval = Math.min(slowInterval, thisInterval * 1.5f);
		} else if (batteryLevel == 4) {
			thisInterval = Math.min(slowInterval, thisInterval * 1.5f * 1.5f);
		}
		AppLog.prepare();
		AppLog.log(0, "GAE battery:"+batteryLevel+" norIntv:"+normalInterval+" tempIntv" + thisInterval);
		// Relative change from the current interval. Example: current 90000 ms and target 60000 ms
		// give -0.33, so the interval drops by 30000 ms to 60000 ms.
		float percentchange = (thisInterval-currentInterval) / currentInterval;
		AppLog.prepare();
		AppLog.log(0, "GAE Interval Change %: " + percentchange);

		/*
		 * Have threshold to avoid interval chaning for little variance in
		 *  time & speed
		 */
		if ( -0.1 < percentchange && percentchange < 0.1) { 
			return;
		}
		// Apply feedback control
		if (percentchange > 0.4f) {
			percentchange = 0.4f; // max change
		}
		float changeMS = currentInterval*percentchange;		
		float newInterval = 0;
		if (spec instanceof PeriodicLocationSpec) {
			periodicSpec.currentInterval += (int)Math.ceil(changeMS);
			newInterval = periodicSpec.currentInterval;
		}
		else {
			alertSpec.currentInterval += (int)Math.ceil(changeMS);
			newInterval = alertSpec.currentInterval;
		}
		AppLog.prepare();
		AppLog.log(1, "GAE next interval(ms): " + newInterval);
	}

	/**
	 * Starts location updates if that is not running. 
	 */	
	private void startLocationUpdates() throws ServiceException {
		if (locationProvider == null) {
			try {				
				ThresholdSettings thresholds = new ThresholdSettings();
				thresholds.verbose = true;
				locationProvider = LocationSource.create(thresholds);								
				if (locationProvider != null) {
					locationProvider.startUpdates(this, -1,-1,-1);
					AppLog.prepare();
					AppLog.log(0, "GAE Async location updates started");
					return;
				}
				AppLog.prepare();
				AppLog.log(1, "LocationProvider.getInstance returned null");
				throw new ServiceException("Location provider not supported", 0);
			} catch (GeoException e) {
				AppLog.prepare();
				AppLog.log(1, "LocationProvider.getInstance failed. e=" + e);
				throw new ServiceException("Location provider not supported", 0);
			}
		}
	}

	/**
	 * Stops already running location provider.
	 */
	private void stopLocationUpdates() {
		if (locationProvider == null) {
			return;
		}
		locationProvider.startUpdates(null,-1,-1,-1);
		locationProvider = null;
		AppLog.prepare();
		AppLog.log(0, "GAE Location stopped");
	}

	/**
	 * Acquires current location in synchronic manner.
	 * Locations accuracy is taken into account.
	 */
	private SyncLocation  getSyncLocation(SpecRecord spec, boolean requireAcc) 
	throws ServiceException {
		LocationFix 	location  = null;
		CellInfo	cellInfo  = CellInfo.getCurrent();
		startLocationUpdates();
		if (locationProvider != null) {			
			AppLog.prepare();
			AppLog.log(0, "GAE Getting Sync location");
			final int  locationTimeout	= 120;
			final long timeStart      	= System.currentTimeMillis();
			int timeLeft						= locationTimeout;
			// Keeps asking for up to 120 s in total, with timeLeft in seconds. The last valid fix
			// is kept even if it is not accurate enough, and it is returned when time runs out.
			do {
				try {
					LocationFix sample = (LocationFix)locationProvider.getFix(timeLeft);
					if (sample != null && sample.valid) {
						// The fix time is replaced with the synced clock so it matches evaluation
						// timestamps.
						sample.timestamp = clock.getSyncedTimeMillis();
						location = sample;
						cellInfo.refresh();
						if (!requireAcc || isAccuracyAcceptable(sample,spec)) {
							break;
						}
					}
				} catch (GeoException e) {
					AppLog.prepare();
					AppLog.log(1, "LocationProvider.getLocation timedout. e=" + e);
				}  catch (InterruptedException e) {
					AppLog.prepare();
					AppLog.log(1, "LocationProvider.getLocation interrupted. e=" + e);
				}
				timeLeft = locationTimeout - (int)((System.currentTimeMillis() - timeStart)/1000);
			} while (timeLeft > 0);
			if (location == null || !location.valid) {
				return null;
			} else {
			    AppLog.prepare();
			    AppLog.log(0, "GAE getLocation Sync");
			    return new SyncLocation(location, cellInfo);
			}
		}
		AppLog.prepare();
		AppLog.log(0, "GAE LocationProvider.getInstance returned null");
		throw new ServiceException("Location provider not supported", 0);
	}

	private static final class SyncLocation {
		public LocationFix fix;
		public CellInfo	   cellInfo;
		SyncLocation(LocationFix fix, CellInfo cellInfo) {
			this.fix   		= fix;
			this.cellInfo 	= cellInfo;
		}
	}


	/**
	 * Computes whether given location is in area, speed and direction range of the fence.
	 * @return per check: 1 in range, 0 out of range, 2 location not available
	 */
	private static int[] checkFenceRanges(Location2 location,Fence fence) {
		AppLog.prepare();
		AppLog.log(0, "GAE [IN] location:: "+location);
	
		int[]	fenceResult=new int[3];
	
		if(location == null || !location.isValid()){
			fenceResult[0] = 2;
			fenceResult[1] = 2;
			fenceResult[2] = 2;
		}else{
			AppLog.prepare();
			AppLog.log(0, "GAE Latitude:: "+ location.getCoordinate().latitude);
			AppLog.prepare();
			AppLog.log(0, "GAE Longitude:: "+ location.getCoordinate().longitude);
			AppLog.prepare();
			AppLog.log(0, "GAE Speed:: "+ location.getSpeed());
			AppLog.prepare();
			AppLog.log(0, "GAE Direction:: "+ location.getHeading());
			
 			fenceResult[0] = isInArea(fence,location.getCoordinate().latitude,location.getCoordinate().longitude) ? 1 : 0;
			fenceResult[1] = isSpeedInRange(fence,location.getSpeed()) ? 1 : 0;
			fenceResult[2] = isDirectionInRange(fence,location.getHeading()) ? 1 : 0;
	
		}
		AppLog.prepare();
		AppLog.log(0, "GAE [OUT] fenceResult:: "+fenceResult);
		return fenceResult;
	}

	private static boolean isInArea(Fence fence,double latitude, double longitude) {
		boolean result = false;
		AccuracyCoordinate coordinate = new AccuracyCoordinate(latitude, longitude, 0.0f, 0.0f, 0.0f);
		try {
			result = fence.area.contains(coordinate);
		} catch (Exception e) {
			// can't determine in area
		}
		return result;
	}      

	/**
	 * Returns if speed is outside or inside the fence's speed range
	 */
	private static boolean isSpeedInRange(Fence fence,double speed) {
		AppLog.prepare();
		AppLog.log(0, "[IN] speed = " + speed);
		boolean isInRange = false;
		if(speed < fence.minSpeed || speed > fence.maxSpeed){
			isInRange = false;
		}else{
			isInRange = true;
		}
		AppLog.prepare();
		AppLog.log(0, "[OUT] isInRange = " + isInRange);
		return isInRange;
	}

	private static boolean isDirectionInRange(Fence fence,double dir) {
		AppLog.prepare();
		AppLog.log(0, "[IN] direction = " + dir);
		boolean isInRange = true;	
		// 0 and 360 degrees are treated as the same direction
		if(dir == 360){
			dir = 0;
		}
		// Bounds of 360 are rewritten to 0 in the fence itself, so the change persists across
		// calls.
		if(fence.minDirection == 360f){
			fence.minDirection =0f;
		}	
		if(fence.maxDirection == 360f){
			fence.maxDirection =0f;
		}	
		
		// a range whose maximum is below its minimum wraps through north
		if( fence.maxDirection < fence.minDirection){
			if(dir < fence.minDirection && dir > fence.maxDirection ){
				isInRange = false;
			}else{
				isInRange = true;
			}
		}else{
			if(dir < fence.minDirection || dir > fence.maxDirection ){
				isInRange = false;
			}else{
				isInRange = true;
			}
		}	
		AppLog.prepare();
		AppLog.log(0, "GAE [OUT] isDirInRange = " + isInRange);
		return isInRange;
	}
			
	/**
	 * Sets the battery level
	 */	
	public final void setBatteryLevel(byte batteryLevel) {
		// Levels 8 and 127 are treated as 1. Only levels 2 and 4 change the interval in
		// updateInterval.
		if (batteryLevel == 8) {
			this.batteryLevel = 1;
		} else if (batteryLevel == 127) {
			this.batteryLevel = 1;
		} else {
			this.batteryLevel = batteryLevel;
		}
	}
}
