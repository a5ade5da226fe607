import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.location.LocationProvider;

/**
 * Singleton registry that links each registered LocationRequest to the device ids chosen for it.
 * It keeps one cached state per device id and one last fix per source slot.
 */
public final class LocationRegistry 
{
	private static	LocationRegistry instance;

	private int 			pendingRequests;
	/**
	 * Every id here is used as an index into providerStates and as a source slot, so it must stay
	 * in 0..2. getDevice must also return a device for it, or shutdownDevices throws.
	 */
	private static byte[]  	providerIds={1};
	/**
	 * Indexed by device type 0..2. Only entry 1 starts as AVAILABLE.
	 */
	private static int[]   	providerStates= {LocationProvider.OUT_OF_SERVICE, LocationProvider.AVAILABLE, LocationProvider.OUT_OF_SERVICE};
	private Vector 			requests = new Vector(2);
	private Vector 			requestDevices = new Vector(2);
	/**
	 * Keyed by registration id. scheduleShutdown reads its size to decide whether any session is
	 * still running.
	 */
	private Hashtable 		sessionIntervals = new Hashtable(2);

	// last known locations returned by each provider
	private static Location2 locationSource0 = null;
	private static Location2 locationSource1 = null;
	private static Location2 locationSource2 = null;

	//Lock to synchronize the arrival of location and waiting getLocation() call in proxy context
	private Object lock = new Object();
	

  private LocationRegistry()
  {
    // can't instantiate directly
  }

  /**
   * Singleton pattern, creates instance.
   */
    public static LocationRegistry getInstance()  {
      if( instance == null)  {
        instance = new LocationRegistry();
      }

      return instance;
    }
  /**
   * Checks whether any known provider is currently available.
   */
  public static boolean hasAvailableProvider(ThresholdSettings settings)
  {
      boolean result = false;
      if (settings == null)
      {
    	  settings = new ThresholdSettings();
      }  

      // Providers without a descriptor are skipped. The result is true as soon as one provider is
      // not OUT_OF_SERVICE, and false if none qualifies.
      for (int i =0; i <providerIds.length; i++)
      {   
    	   ProviderCriteria dd = getDeviceDescriptor(providerIds[i]);
    	   
    	   if (dd != null)
    	   {
    		   AppLog.init();
    		   AppLog.log(0,"#Found provider ID:"+providerIds[i]);
    		   result = ((providerStates[providerIds[i]] != LocationProvider.OUT_OF_SERVICE) ?true:false);
    		   if(result)
    		   {
    			   AppLog.init();
    			   AppLog.log(0,"Provider available, id="+providerIds[i]);
    			   break;
    		   }
    		   AppLog.init();
    		   AppLog.log(0,"#Provider not available, id="+providerIds[i]);
    	   }
      }
	  
      	return result;
  }

  /**
   * Registers a request with the devices matching the settings.
   * @return registration id, or -1 if the request was not registered
   */
  public final int registerRequest(ThresholdSettings settings, LocationRequest request)
  {
	    AppLog.init();
		AppLog.log(0,"# Registering new provider");
		// contains() uses equals(), so registering an equal request again only logs and returns
		// -1.
		if(!requests.contains(request))
		{
		    
		    byte [] deviceType = selectDevices(settings);
		    AppLog.init();
			AppLog.log(0,"# No of LocationDevice found :"+deviceType.length);
		    // When no device matches the settings, nothing is stored and -1 is returned.
		    if (deviceType.length > 0)
		    {
		    	initializeDevices(settings,deviceType);

		    	// requests and requestDevices are parallel vectors, and index i in one belongs
		    	// to index i in the other. Always add to them together.
		    	requests.addElement(request);
		    	requestDevices.addElement(deviceType);
		    	AppLog.init();
		    	AppLog.log(0, "#Provider register() SUCCESSFULl ");
		    	// The registration id is the request's hashCode. Lookups match on hashCode and
		    	// take the first hit, so two requests with equal hashes resolve to the earlier
		    	// one.
		    	return requests.lastElement().hashCode();
		   }
		}else
		{      
			AppLog.init();
			AppLog.log(0, "# ProviderListener is already registered");
		}
		
	    return -1;
  }

  /**
   * Makes the registry the listener of each device and refreshes its cached state. It then opens
   * only devices that are not OUT_OF_SERVICE; a failed init() is logged and nothing more.
   */
  private void initializeDevices(ThresholdSettings settings,byte deviceProviderType[])
  {
	  LocationService device;
	  AppLog.init();
	  AppLog.log(0, "initializing Hybrid ");
	  //Initialize Devices
	  for (int i = 0; i < deviceProviderType.length; i++)
	  {
		
		device = getDevice(settings, deviceProviderType[i]);
	    if (device != null)
	    {
	      device.setListener(this);
	      //synchronize internal device list and old statuses
	      providerStates[device.getType()] = device.getState();
	      if(providerStates[device.getType()]!=LocationProvider.OUT_OF_SERVICE)
	      {
	    	  if(device.init())
	    	  {
	    		  AppLog.init();
	    		  AppLog.log(0,"LocationDevice#" + device.getType() + " opened");
	    	  }else
	    	  {
	    		  AppLog.init();
	    		  AppLog.log(0,"LocationDevice#" + device.getType() + " open failed");
	    	  }
	      }else
	      {
				AppLog.init();
				AppLog.log(0,"LocationDevice#" + device.getType() + " Unavailable");	    	  
	      }
	      
      } 
	}
	AppLog.init();
	AppLog.log(0, "initHybrid() SUCCESSFULL ");

}


 /**
   * Stores the session interval for the registration and starts
   * or updates its devices.
   *
   * @param   registrationId id returned by registerRequest
   * @param   sessionInterval requested interval
   */
  public final synchronized void startSession(int registrationId,int sessionInterval)
  {
	  AppLog.init();
	  AppLog.log(0, "Starting device session");
	  for (int i = 0; i < requests.size(); i++)
	  {
	      // Matches on hashCode, the same value registerRequest returned.
	      if(requests.elementAt(i).hashCode() == registrationId)
	      {
	    	  byte[] devs = ((byte[])requestDevices.elementAt(i));
	    	  //Always update internal session intervals
			  sessionIntervals.put(new Integer(registrationId), new Integer(sessionInterval));
			  // The interval is stored before starting, so an already active device sees it when
			  // the minimum over all sessions is computed.
			  startDevices(devs,sessionInterval);
			  break;
		  }
	  }
	  AppLog.init();
	  AppLog.log(0, "startSession() SUCCESSFULL");
  }

  private synchronized void startDevices(byte[] devs,int sessionInterval)
  {
	  for (int i = 0; i < devs.length; i++)
	  {
	    LocationService ld = getDevice(null, devs[i]);
	    if (ld != null)
	    {
	      //synchronize internal device list and old statuses
	      providerStates[ld.getType()] = ld.getState();

	      if(providerStates[ld.getType()] != LocationProvider.OUT_OF_SERVICE)
	      {
	    	// An idle device starts with the requested interval. An active one is set to the
	    	// minimum of all stored session intervals, combined through MathUtil.minInterval.
	    	if(!ld.isSessionActive())
	        {
	          ld.startSession(sessionInterval);
	          AppLog.init();
	          AppLog.log(0, "LocationDevice#" +ld.getType()+
	        		  ": started. interval=" + sessionInterval);  
	        }
	      	else
	        {// already active, update interval if needed(found in list of all listeners)
	          int minInterval = sessionInterval;
	          Enumeration enumeration = sessionIntervals.elements();
	          while(enumeration.hasMoreElements())
	          {
	            minInterval = MathUtil.minInterval(minInterval, ((Integer)enumeration.nextElement()).intValue());
	          }

	          ld.updateInterval(minInterval);
	  		  AppLog.init();
	  		  AppLog.log(0, "LocationDevice#" +ld.getType()
	  				  + ": interval updated. newInterval=" +sessionInterval);
	        }
	      }
	      else
	      {
	    	  AppLog.init();
	    	  AppLog.log(0, "LocationDevice#" +ld.getType()
			    		+ ": OOS. not started");
	      }
	    }
	  }
  }
 /**
   * Removes the session interval of the registration and schedules
   * a delayed shutdown of the devices.
   *
   * @param   id registration id
   */
  public final void stopSession(int id)
  {
      // There is no break, so every matching registration removes its interval and schedules a
      // shutdown.
      for (int i = 0; i < requests.size(); i++)
	  {		
		 if (requests.elementAt(i).hashCode() == id)
		 {
    	    // found uniqueId, remove interval for this listener from the list
    	    sessionIntervals.remove(new Integer(id));
    	    // and schedule deregistration
    	    scheduleShutdown();
		  }
	  }
  }

  private synchronized void scheduleShutdown()
  {
    // Shut down only when no session interval remains and no getLocation call is waiting.
    if (sessionIntervals.size() <= 0 && pendingRequests <= 0)
    {
      // start a thread that performs a delayed shutdown
      new Thread()
      {
    	public final void run()
    	{
    	  try
    	  {
    		// Both conditions are checked again after 30 s, so a session started or a request made
    		// during the delay keeps the devices running. An interrupt abandons the shutdown.
    		sleep(30000L);
            if (sessionIntervals.size() > 0 || pendingRequests > 0)
            {
              // we already have initialized session, or we have pending requests
              return;
            }
            shutdown();
          }
          catch (InterruptedException e2) {}
        }
      }.start();
    }
  }

  
 /**
   * Stops the sessions of all known devices.
   */
  private static void shutdownDevices()
  {
      // now stop all devices
	  for (int i = 0; i < providerIds.length; i++)
	  {
		 getDevice(null, providerIds[i]).stopSession();
	  }
	  
  }

  /**
   * @return  most recent valid location among the known sources
   */
  public static Location2 getBestLocation()
  {
	 // Slot 1 is refilled from OnDeckProvider when it is empty or invalid. The newest valid fix
	 // wins, and on equal times the lower slot is kept because the comparison is strict.
	 Location2 lastBest = null;
	 if (locationSource1 == null || ! locationSource1.isValid())
	 {
		 locationSource1 = OnDeckProvider.getLastKnownFix();
	 }
	 if (locationSource0 != null && locationSource0.isValid())
	 {
		lastBest = locationSource0;
	 }
	 if (locationSource1 != null && locationSource1.isValid() &&
			 (lastBest == null || !lastBest.isValid() ||
					 lastBest.getTime() < locationSource1.getTime()))
	 {
		 lastBest = locationSource1;
	 }
	 if (locationSource2 != null && locationSource2.isValid() &&
			 (lastBest == null || !lastBest.isValid() ||
					 lastBest.getTime() < locationSource2.getTime()))
	 {
		 lastBest = locationSource2;
	 }
	 return lastBest;
  }

  
 
  
 /**
   * Looks up a stored location of the registration's devices that is
   * recent enough for the given maximum age or point in time.
   */
  private Location2 findRecentLocation(int registrationId,int maxAgeSeconds, long pointInTime)
  {
	  // With maxAgeSeconds > 0 a fix qualifies if it is at most that old. Otherwise it must be
	  // newer than pointInTime. The first qualifying fix in device order is returned.
	  Location2 recentLocation = null;
	  //get devices id's using registrationId
	  byte[] devices = null;
	  for (int i = 0; i < requests.size(); i++)
	  {
	      if(requests.elementAt(i).hashCode() == registrationId)
	      {
	    	  devices = ((byte[])requestDevices.elementAt(i));
	    	  break;
	      }
	  }
	    
	  if(devices!=null && devices.length > 0)
	  {
	    for (int i = 0; i < devices.length; i++)
	    {
		   // For slots outside 0..2 this returns LocationFix.createEmpty() rather than null.
		   recentLocation = getLocationBySource(devices[i]);
		   if (recentLocation != null && recentLocation.isValid())
		   {
		     // got recent location, check fix age
			 if (maxAgeSeconds > 0)
			 {
			   // The limit is computed in int milliseconds: 30 s gives 30000 ms. maxAgeSeconds
			   // must stay below 2147484 to fit.
			   if (System.currentTimeMillis() - recentLocation.getTime() <= (maxAgeSeconds * 1000))
			   {
				 return recentLocation;
			   }
			 }
			 else
			 {
			   if (recentLocation.getTime() > pointInTime)
			   {
			     // fix is newer than the request
				 return recentLocation;
			   }
			 }
		   }
		}
	  }
	  else
	  {
		  AppLog.init();
		  AppLog.log(0, "No devices attached to this registration id"); 
      }  

      return null;
  }

  /**
   *  Increases a count for pending request
   *  Offers recent fix for client
   *  Waits for a new fix until timeout
   *  Offers new fix
   */
  public final Location2 getLocation(int registrationId,int timeout, int maxAgeSeconds)
  {
	  AppLog.init();
	  AppLog.log(0, "getLocation() , timeout ,maxAge,"+timeout+" ,"+maxAgeSeconds);	  
	  Location2 recentLocation = null;
	  boolean getResult = false;
	  // Counts callers that are inside this method so the delayed shutdown does not stop devices
	  // under them. Every return path decrements it.
	  pendingRequests++;
	  //Check if we have result in devices
	  long pointInTime = System.currentTimeMillis();
	  recentLocation = findRecentLocation(registrationId, maxAgeSeconds, pointInTime);
	  if (recentLocation != null && recentLocation.isValid())
	  {
		pendingRequests--;
	    return recentLocation;
	  }

	  int iteration = 0;
	  try
	  {
	    do
	    {
	      //Wait to get the result here
	      getResult = false;
	      synchronized(lock)
	      {
	        // A fix stored since the last check has already sent its notifyAll.
	        recentLocation = findRecentLocation(registrationId, maxAgeSeconds, pointInTime);
	        if (recentLocation != null && recentLocation.isValid())
	        {
	          pendingRequests--;
	          return recentLocation;
	        }
	        long startTime = System.currentTimeMillis();  
	        // Woken by notifyAll in notifyLocation. Object.wait(0) waits with no limit, so a
	        // timeout of 0 blocks until a fix arrives.
	        lock.wait(timeout * 1000L);
	        long endTime = System.currentTimeMillis();

	        // Waking before the full timeout, or at all with no limit, is treated as a fix
	        // arrival. Elapsed time is counted in whole seconds.
	        if (timeout == 0 || ((endTime - startTime)/1000) < timeout)
	        {
	          //We got location,but does it qualify for maxage ??
	          recentLocation = findRecentLocation(registrationId, maxAgeSeconds, pointInTime);
	          if (recentLocation != null && recentLocation.isValid())
	          {
	            pendingRequests--;
	            return recentLocation;
			  }
	          AppLog.init();
			  AppLog.log(0, "Received loc not good enough, lets wait more"); 
					
              getResult = true;
              // The remaining budget shrinks by whole seconds. With timeout 10 and a wake after
              // 3.7 s, the next wait is 7 s. No limit stays no limit.
              if (timeout > 0)
                timeout -= ((endTime - startTime)/1000);
			}
			else
			{
			  AppLog.init();
		      AppLog.log(0, "Location not received, timedout"); 							
			}

	      }	  
	    }while(getResult == true);
	  }
	  catch (InterruptedException e)
	  {
	  }

	  // Reached on timeout or interrupt.
	  pendingRequests--;
	  return null;
	
  }

  /**
   * each provider should notify registry about its position result
   * we simply store last result, and if is valid, wake up
   * waiting getLocation() calls
   */
  public final void notifyLocation(LocationService source, Location2 locationFix)
  {
	// Invalid or null fixes are neither stored nor used to wake waiters. The fix is stored inside
	// the lock before notifyAll, so a woken waiter finds it.
	if (locationFix != null && locationFix.isValid())
	{
	   AppLog.init();
	   AppLog.log(0, "DCTRL::loc(): "+locationFix.getLocationMethod());							
	   synchronized (lock) 
	   {
		  setLocationBySource(source.getType(), locationFix);
		  lock.notifyAll();
	   }
	}
  }

  /**
   * Returns AVAILABLE if any device is available, else TEMPORARILY_UNAVAILABLE if any device is,
   * else OUT_OF_SERVICE. An empty list gives OUT_OF_SERVICE.
   */
  private static int getCombinedState(byte[] devs)
  {
	    AppLog.init();
	    AppLog.log(0, "Getting combined device state");
	    int combinedState = LocationProvider.OUT_OF_SERVICE;
	    // first scan list for available devices
	    for (int i = 0; i < devs.length; i++)
	    {
	      AppLog.init();
		  AppLog.log(0, "LocationDevice#" + devs[i] + ": state=" + providerStates[devs[i]]);							
	        
	      if (providerStates[devs[i]] == LocationProvider.AVAILABLE)
	      {
	        combinedState = LocationProvider.AVAILABLE;
	        break;
	      }
	      
	      if (providerStates[devs[i]] == LocationProvider.TEMPORARILY_UNAVAILABLE)
	      {
	        combinedState = LocationProvider.TEMPORARILY_UNAVAILABLE;
	      }
	    }
		AppLog.init();							
		AppLog.log(0, "Combined State:"+combinedState);
	    return combinedState;
  }
  /**
   * LocationDevice should notify registry about its status change through this callback.
   * We simply change device internal status, and notify the registered requests
   * using that device with their new combined status.
   */

  public final void onStateChanged(LocationService source, int newState)
  {									
	  int dev = source.getType();
	  AppLog.init();							
	  AppLog.log(0, "LocationDevice#" +dev + ":state updated. old=" +
              providerStates[dev] + " new=" + newState);

	  // An unchanged state returns early, and requests are not notified.
	  if (providerStates[dev] == newState)
	  {			
		  //no changes
	      return;
	  }
	  
      providerStates[dev] = newState;

      // Every request whose device list contains the source gets its combined state recomputed.
      for (int i = 0; i < requestDevices.size() ; i ++)
	  {
    	byte [] devs = ((byte[])requestDevices.elementAt(i));
        for(int j=0;j < devs.length;j++)
        {
          if(devs[j] == dev)
          {
        	((LocationRequest)requests.elementAt(i)).setState(getCombinedState(devs));
            break;
          }
        }              
      }
  }

  /**
   * Returns the ids of the providers compatible with the settings,
   * ordered by descending score.
   */
  private static byte[] selectDevices(ThresholdSettings settings)
  {

	// This returns the shared providerIds array itself, so callers must not modify the result.
	if (settings == null || LocationRegistry.providerIds.length == 1)
    {// no settings or a single provider: nothing to rank
	  return LocationRegistry.providerIds;
	}

    byte[] availableDevices = null;
    int[] devicePriorities = new int[providerIds.length];
    byte[] tmpAvailableDevices = new byte[providerIds.length];

    // select compatible. count is needed to shrink the lists
    int count = 0;
    for (int i = 0; i < providerIds.length; i++)
	{
	  
	  ProviderCriteria dd = getDeviceDescriptor(providerIds[i]);
	  if (dd == null) 
      {
        continue;
      }
      int priority = scoreDevice(settings, dd);
      if (priority == -1)
      {
        continue;
      }
      devicePriorities[count] = priority;
      tmpAvailableDevices[count++] = providerIds[i];
    }

    // shrink the lists
    if (count <= devicePriorities.length)
    {
      // count never exceeds the array length, so both lists are always trimmed to count entries.
      int [] t = devicePriorities;
      byte[] i = tmpAvailableDevices;
      devicePriorities = new int[count];
      tmpAvailableDevices = new byte[count];
      System.arraycopy(t, 0, devicePriorities, 0, count);
      System.arraycopy(i, 0, tmpAvailableDevices, 0, count);
    }

    // now sort the collected modes according to their priority
    // bubble sort in descending order
    boolean keepRunning;
    int t1 = 0, t3 = 0;
    do
    {
        keepRunning = false;
        // Descending bubble sort. It swaps only on strictly smaller, so equal scores keep
        // providerIds order.
        for (int i = 0; i < devicePriorities.length - 1; i++)
        {
          int cmp = (devicePriorities[i] < devicePriorities[i+1])? 1 : -1;
          if (cmp > 0)
          {
            t1 = devicePriorities[i];
            devicePriorities[i] = devicePriorities[i+1];
            devicePriorities[i+1] = t1;
            t3 = tmpAvailableDevices[i];
            tmpAvailableDevices[i] = tmpAvailableDevices[i+1];
            tmpAvailableDevices[i+1] = (byte)t3;
            keepRunning = true;
          }
        }
    }
    while(keepRunning);

    availableDevices = tmpAvailableDevices;
    return availableDevices;
  }

  /**
   * Returns -1 for a special device when settings are disabled. Otherwise it sums seven criterion
   * scores of -10..10, each weighted by 201 minus its threshold. A threshold of 1 gives weight
   * 200, and 200 gives weight 1. thresholds needs at least 7 entries.
   */
  private static int scoreDevice(ThresholdSettings settings, ProviderCriteria descriptor)
  {
    boolean isSpecial = (descriptor.requirement == ProviderCriteria.REQUIREMENT_SPECIAL);

    if (settings.enabled == false && isSpecial)
    {
       return -1;
    }

    int scoreAdd = 10;
    int scoreSub = 10;
    int fixRatio = 0;
    int result = 0;

    int[] scorePositive = new int[settings.thresholds.length];
    int[] thresholds = settings.thresholds;

    scorePositive[0] = scoreInterval(settings.mode, descriptor.modeValue);
    scorePositive[1] = scoreInterval(settings.maxRetries, descriptor.retryValue);
    scorePositive[2] = scoreInterval(settings.pollIntervalSec, descriptor.pollValue);

    if (settings.batchSize == 0 || settings.batchSize >= descriptor.batchValue)
    {
      scorePositive[3] = scoreAdd;
    }
    else //we need batch < batch of the device
    {
      // A request for batch 1 on a batch-3 device is penalised. Any other shortfall scores 8.
      if (settings.batchSize == 1 && descriptor.batchValue == 3)
      {
        scorePositive[3] = -scoreSub;
      }
      else
      {
        scorePositive[3] = 8;
      }
    }

    scorePositive[4] = (settings.verbose   == descriptor.verboseValue) ? scoreAdd : -scoreSub;
    scorePositive[5] = (settings.debugEnabled == descriptor.debugValue) ? scoreAdd : -scoreSub;
    scorePositive[6] = (settings.strict == descriptor.strictValue) ? scoreAdd : -scoreSub;

    for (int i = 0; i < thresholds.length; i++)
    {
      fixRatio = 201 - thresholds[i];
      result = result +(scorePositive[i] * fixRatio);
    }

    return result;
  }

  /**
   * Scores how well the device value satisfies the requested value.
   */
  private static int scoreInterval(int seconds, int modelValue)
  {
    // A requested value of 0 accepts any device value.
    if (seconds >= modelValue || seconds == 0)
    {
      return 10; // most obvious choice
    }

    // delta is the integer ratio of the shortfall. With seconds 5 and modelValue 60, delta is 11
    // and the score is 10 - 110/100 = 9. Scores fall to 8 at delta 20.
    int delta = (modelValue - seconds)/seconds;

    if (delta <= 20)
    {
      return 10 - (delta * 10)/100;
    }

    return -10; // deal breaker
  }


  private static ProviderCriteria getDeviceDescriptor(int deviceType)
  {
	  switch(deviceType)
	  {
	  case 1 :
		  return OnDeckProvider.getSettings();
	      
	  default:
		 return null;
	  }
  }

  private static LocationService getDevice(ThresholdSettings settings, int deviceType)
  {
       switch(deviceType)
	   {
	   case 1 :
		        return OnDeckProvider.getInstance(settings);
		    
	   default:
		 return null;
	   }
  }

  /**
   * Slots match device types 0..2.
   */
  private static Location2 getLocationBySource(int source)
  {
	    switch (source)
	    {
	    case 0: return locationSource0;
	    case 1: return locationSource1;
	    case 2: return locationSource2;
	    }
	    return LocationFix.createEmpty();
  }

  private static void setLocationBySource(int source, Location2 location)
  {
	    switch (source)
	    {
	    case 0: locationSource0 = location; break;
	    case 1: locationSource1 = location; break;
	    case 2: locationSource2 = location; break;
	    default:

			    AppLog.init();
		        // Fixes from unknown sources are logged and dropped.
		        AppLog.log(2, "Location from unknown source, this should never happen");
	    }
  }

	/**
	 * Returns the registry's own table, not a copy.
	 */
	public static Hashtable getSessionIntervals(LocationRegistry inst)
	{
		return inst.sessionIntervals;
	}

	public static int getPendingRequests(LocationRegistry inst)
	{
		return inst.pendingRequests;
	}

	/**
	 * Stops device sessions only. Stored intervals and registrations stay.
	 */
	public static void shutdown() {
		LocationRegistry.shutdownDevices();
	}
}
