package com.garnemex.peakscanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.Vector;

public class MainActivity extends Activity implements SensorEventListener {

	private static final double DEGREES_TO_RADIANS    = 0.017453292519943295;
	
	// the user interface drawing surfaces
	protected static CameraPreview cameraPreview      = null;
	protected static RadarView     overlayView        = null;
    
	// hardware sensor management
	private static SensorManager sensorManager        = null;

    // used to keep the screen active all the time
	protected static PowerManager.WakeLock wakeLock   = null;

	Vector peaks                                      = new Vector(500, 100);

	// receive location updates
    LocationManager locationManager;

    // GPS fix
    float latitude                                    = 0.0f;
    float longitude                                   = 0.0f;
    float altitude                                    = 0.0f;
    float bearing                                     = 0.0f;
    float pitch                                       = 0.0f;
    float geoidHeight                                 = 0.0f;
    boolean hasFix                                    = false;
    
	// filtered sensor values
	double lastX                                      = 0.0;
	double lastY                                      = 0.0;
	double smoothing                                  = 0.95;
    
    Location lastLocation                             = null;
    long lastFixTime                                  = 0;
    boolean hasLocation                               = false;
    
	// flags
    boolean sensorsReady                               = true;
    boolean wasPaused			                       = false;
	boolean hasGeoidHeight		                       = false;

	GeoidReader geoidReader                           = null;
    GeomagneticField geomagneticField                 = null;

    protected boolean updating = false;
    
    protected Dialog splashDialog;
    
    // geographic bounds
    double maxLatitude                                = 0.0d;
    double maxLongitude                               = 0.0d;
    double minLatitude                                = 0.0d;
    double minLongitude                               = 0.0d;

    int screenWidth                                   = 0;
    int screenHeight                                  = 0;
    
    boolean showObscuredPeaks                         = true;
    
    // user settings
    int maximumRange                                  = 40000;
    int maximumPeaks                                  = 100;
    int maximumPerRegion                              = 5;
    int regionSize                                    = 10;
    boolean useMetricHeight                           = true;
    boolean useMetricRange                            = true;

    String azimuthText                                = "";
    String compassPoint                               = "";
    String altitudeText                               = "";
    String pitchText                                  = "";
    
    PeakDatabase peakLoader                           = null;
    
	// matrices
	public float[] tempMatrix                         = new float[16];
	public float[] rotationMatrix                     = new float[16];
	public float[] projectionMatrix                   = new float[16];

	float[] combinedMatrix                            = new float[16];
	float[] worldPosition                             = new float[4];
	float[] clipPosition                              = new float[4];
	float[] scratch                                   = new float[3];

	// processed sensor values
	float screenX                                     = 0.0f;
	float screenY                                     = 0.0f;
    int nearestIndex                                  = 0; 

    boolean isOldInstall                             = false;

    Timer updateTimer = new Timer();
    
    // countdown to hide the informational overlay
    int hideCountdown                                 = 0;
    
    // location tracking
    boolean gpsEnabled                                = false;
    
    private SharedPreferences preferences             = null;
    LocationListener locationListener                 = new LocationUpdateListener(this);
    
    /**
     * Display.getSize exists only from API 13, so older releases fall back to the deprecated
     * getWidth.
     */
    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	Point point = new Point();
        	display.getSize(point);
        	return point.x;
        }
        else
        {
        	return display.getWidth();
        }
    }    
    
    /**
     * Same API 13 split as getScreenWidth, returning the height instead.
     */
    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	Point point = new Point();
        	display.getSize(point);
        	return point.y;
        }
        else
        {
        	return display.getHeight();
        }
    }
    
    /**
     * Sets isOldInstall only when the first install time is before the cutoff; if the package
     * lookup fails, info stays null and the flag keeps its false default.
     */
    private void checkInstallDate()
    {
    	// query the package manager for install date
        PackageInfo info = null;
    	try
		{
	        info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// ignore this exception and continue
		}

        if (info != null)
        {
	        // the Date year is counted from 1900
	        Date cutoffDate = new Date(2015 - 1900,3,30);
	        long cutoff = cutoffDate.getTime();
	        if (info.firstInstallTime < cutoff) 
	        {
	        	isOldInstall = true;
	        }
        }
    }

    /**
     * Initial great-circle bearing from the second point (latitude1, longitude1) to the first, in
     * degrees within [0, 360).
     */
    float computeBearing(float latitude2, float longitude2, double latitude1, double longitude1)
    {
        
        double dLon = longitude2 - longitude1;
        double y = Math.sin(DEGREES_TO_RADIANS * dLon) * Math.cos(latitude2 * DEGREES_TO_RADIANS);
        double x = Math.cos(DEGREES_TO_RADIANS * latitude1) * Math.sin(latitude2 * DEGREES_TO_RADIANS) - 
                   (Math.cos(dLon * DEGREES_TO_RADIANS) *
                   (Math.sin(DEGREES_TO_RADIANS * latitude1) * Math.cos(latitude2 * DEGREES_TO_RADIANS)));
        // atan2 gives -180..180, so adding 360 gives 180..540 and the check below brings it back;
        // for example -90 becomes 270, and 90 becomes 450 and then 90.
        float angle = (float) ((Math.atan2(y, x) / DEGREES_TO_RADIANS) + 360);

        if (angle < 0)
        {
            angle += 360;
        }
        
        if (angle >= 360)
        {
            angle -= 360;
        }
        
        return angle;
    }  

    
	/**
	 * With caught set, viewPoint is clamped into [l1, l2]; otherwise it is wrapped into [l1, l2),
	 * so -30 with 0..360 becomes 330. Wrapping needs l2 > l1, or the loops never end.
	 */
	float clampAngle(float l1, float l2, float viewPoint, boolean caught)
	{
		float range = l2 - l1;
		
		if (caught)
		{
			if (viewPoint < l1)
			{
				viewPoint = l1;
			}
			else if (viewPoint > l2)
			{
				viewPoint = l2;			
			}
		}
		else
		{
			while (viewPoint < l1)
			{
				viewPoint += range;
			}

			while (viewPoint >= l2)
			{
				viewPoint -= range;
			}
		}
		
		return viewPoint;
	}
	
    /**
     * Location.distanceBetween puts the distance in metres in results[0]; it is cut to whole
     * metres here.
     */
    int distanceMeters (double latitude1, double longitude1, double latitude2, double longitude2) 
    { 
        float[] results = new float[6];

        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);

        return (int) results[0];
    }
    
    String toCompassPoint(float angle)
    {
    	String[] points = new String[]{" N ","NE"," E ","SE"," S ","SW"," W ","NW", " N " };
    	// The int cast comes before the modulo, so the angle must not be negative or the index is
    	// negative; 350 gives 372 % 360 / 45 = 0 (" N ") and 337 gives 359 / 45 = 7 ("NW").
    	int index  = (int)(angle + 22.0f) % 360 / 45;
	    
    	return points[index];
    }

    void startGps()
    {
        // Get the location manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Check whether the GPS provider is enabled
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	// Updates are requested at most every 20 s with no minimum distance, even when gpsEnabled
    	// is false.
    	locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 20000, 0, locationListener);
    }

    public void showToast(String message) 
    {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Every result reloads, whatever the request or result code, so settings changes take effect
     * on return.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	// when returning from settings we reload the peaks list
    	loadPreferences();
		reloadPeaks();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	// Must come before any content view is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        // preferences must be set before loadPreferences, which reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
                
        // load config data
        loadPreferences();
        checkInstallDate();
        new GregorianCalendar();       

        // get the screen dimensions to scale the display
        screenWidth = getScreenWidth(this);
        screenHeight = getScreenHeight(this);

        // create the camera preview
        cameraPreview = new CameraPreview(this);
        setContentView(cameraPreview);

        // create the overlays
		overlayView = new RadarView(this);
		ViewGroup.LayoutParams layoutParameters = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The overlay is stacked on top of the camera preview that setContentView installed first.
		addContentView(overlayView, layoutParameters);
        
    	// register for rotation vector sensor updates
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        // start listening for gps updates
        startGps();
        
		geoidReader = new GeoidReader(this);
		
		// load the peak database
		peakLoader = new PeakDatabase(this);
		
		// create the projection matrix
		setPerspective (projectionMatrix, (float)(44.0f * DEGREES_TO_RADIANS), screenWidth * 1.0f/ screenHeight, 0.25f, 1000.0f);
		
		// animation timer
		updateTimer.scheduleAtFixedRate(new CountdownTask(this), 0, 100);
		
		// disable sleep mode
		PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only created here; it is acquired in onStart and onResume and released in onStop and
		// onPause.
		wakeLock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
    	
		// show the splash screen
        showSplash();
    }

    protected void dismissSplash()
    {
        if (splashDialog != null)
        {
        	splashDialog.dismiss();
        	splashDialog = null;
        }
    }
    
    @Override
    public void onDestroy()
    {
        // stop the animation timer, which would keep running and hold on to this activity
        updateTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each release here and in onStop matches an acquire in onResume or onStart; wake locks
        // are reference-counted by default, so the pairs must stay balanced.
        stopGps();
        sensorManager.unregisterListener(this);
		wakeLock.release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    	// register for rotation vector sensor updates
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        startGps();
   		wakeLock.acquire();
    }
    
	/**
	 * Order matters: ENU positions are computed before projection, projection before the
	 * per-region culling, and culling before trimming, so maximumPeaks counts only the survivors.
	 */
	public void reloadPeaks()
	{
		// get the peaks from the database
		try
		{
			double[] latLon = new double[]{0.0d, 0.0d};
    			
   			// calculate new maximum latitude and longitude
   			metersToLatLon(latLon, latitude, longitude, maximumRange, maximumRange);
    			
   			maxLatitude = latLon[0];
   			maxLongitude = latLon[1];
    			
   			// calculate new minimum latitude and longitude
   			metersToLatLon(latLon, latitude, longitude, -maximumRange, -maximumRange);
    			
   			minLatitude = latLon[0];
   			minLongitude = latLon[1];
    		// clear the displayed list of peaks
			peaks.removeAllElements();
		    // load the peaks within the bounds
		    peakLoader.loadPeaksNearby (peaks, minLatitude, minLongitude, maxLatitude, maxLongitude, this);
		    // sort the peaks
		    Collections.sort(peaks);
   			// show the markers
   			updatePeakPositions();
   			projectPeaks();
   			removeDuplicatePeaks();
   			trimPeaks();
   			
   			// work out the largest peak distance in the collection
   			int farthest = 0;
   			
   			for (int index=0; index<peaks.size(); index++)
   			{
   				Marker peak = (Marker) peaks.elementAt(index);
   				farthest = (peak.distance > farthest) ? peak.distance : farthest;
   			}
   			
   			// set the scan range
   			ScanConstants.range = farthest;
	    }
	    catch (Exception e)
	    {
    		Toast.makeText(this, "LPH: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Drops from the end, so the entries that sort first are kept.
	 */
	void trimPeaks()
	{
		while (peaks.size() > maximumPeaks)
		{
			peaks.removeElementAt(peaks.size() -1);
		}
	}
	
	/**
	 * Sweeps a window of half-width regionSize degrees over 360..719 against ratio + 360. In each
	 * window the first maximumPerRegion unflagged peaks in list order are kept and the rest
	 * flagged. Flagged peaks no longer count in later windows.
	 */
	void removeDuplicatePeaks()
	{
		// flag the peaks beyond the maximum allowed per region
		for (int angle=360; angle<720; angle++)
		{
			int count = 0;
			
			for (int c=0; c<peaks.size(); c++)
			{
				Marker p = (Marker) peaks.elementAt(c);
				
				if (!p.duplicate)
				{
					if (Math.abs((p.bearing + 360.0f) - angle) < regionSize)
					{
						count++;
						
						if (count > maximumPerRegion)
						{
							p.duplicate = true;
						}
					}
				}
			}
		}
		// remove the flagged peaks
		for (int index=peaks.size()-1; index>=0; index--)
		{
			Marker peak = (Marker) peaks.elementAt(index);
			
			if (peak.duplicate)
			{
				peaks.removeElementAt(index);
			}
		}
	}
	
	// work out if the line between two markers crosses an obscuring segment
	boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		boolean result = false;
		
		int ax = x1 - x2;                  
		int ay = y1 - y2;                  
	  int bx = x4 - x3;                  
	  int by = y4 - y3;          
	  
	  int above1 = ((x3 - x2) * ay - (y3 - y2) * ax > 0) ? 1 : 0; 
	  int above2 = ((x4 - x2) * ay - (y4 - y2) * ax > 0) ? 1 : 0; 
	  
	  if (above1 != above2)
	  { 
			int above3 = (bx * (y1 - y3) - by * (x1 - x3) > 0) ? 1 : 0;
			
			if (above3 == above1) 
			{
				result = true;
			}
	  }
	  
	  return result;
	}
	
	/**
	 * For each visible, unoccluded peak, every later visible, unoccluded peak is marked occluded if
	 * its line to that peak crosses a 3200 px wide horizontal segment 1000 px below it. Only later
	 * peaks in list order can be marked.
	 */
	void hideOccludedPeaks()
	{				
		for (int index=0;index<peaks.size(); index++)
		{
			// don't check points that already have been hidden
			Marker m1 = (Marker) peaks.elementAt(index);

			if (m1.visible) 
			{
				if (!m1.occluded) 
				{
					// check all points that are nearby
					for (int index2=index+1; index2<peaks.size(); index2++) 
					{
						Marker m2 = (Marker) peaks.elementAt(index2);

						if (m2.visible) 
						{
							if (!m2.occluded) 
							{
								// check if the line to this point crosses any peaks
								if (segmentsIntersect(m2.screenX, m2.screenY, m1.screenX, m1.screenY, m1.screenX - 1600, m1.screenY + 1000, m1.screenX + 1600, m1.screenY + 1000))
								{
									m2.occluded = true;
								}
							}
						}
					}
				}
			}
		}
	}
	
	public void updatePeakPositions() 
	{
		try
		{
			double[] ecefPeak = new double[]{0.0d, 0.0d, 0.0d};
			
			altitudeText = formatHeight(altitude);
			// The user's ECEF position is computed once and reused as the origin for every peak.
			geodeticToEcef(ecefPeak, latitude, longitude, altitude);
			
			double ecefBaseX = ecefPeak[0];
			double ecefBaseY = ecefPeak[1];
			double ecefBaseZ = ecefPeak[2];
			
			double ecefRemoteX, ecefRemoteY, ecefRemoteZ;
			
			// The peaks lie around true north and the rotation sensor's world around magnetic north,
			// so east and north are turned by the declination.
			double declination = DEGREES_TO_RADIANS * new GeomagneticField(latitude, longitude, altitude, System.currentTimeMillis()).getDeclination();
			double cosDeclination = Math.cos(declination), sinDeclination = Math.sin(declination);
			
			for (int index=0; index<peaks.size(); index++)
			{
				Marker peak = (Marker) peaks.elementAt(index);
				
				// calculate the ECEF position of the peak
				geodeticToEcef(ecefPeak, peak.latitude, peak.longitude, peak.height);
				
				ecefRemoteX = ecefPeak[0];
				ecefRemoteY = ecefPeak[1];
				ecefRemoteZ = ecefPeak[2];
				 
				// transform the peak position into local coordinates around the user
				toLocalEnu (ecefPeak, latitude, longitude, ecefBaseX, ecefBaseY, ecefBaseZ, ecefRemoteX, ecefRemoteY, ecefRemoteZ);
				
				// store the transformed peak data
		    peak.east = (float) (ecefPeak[0] * cosDeclination - ecefPeak[1] * sinDeclination);
		    peak.north = (float) (ecefPeak[1] * cosDeclination + ecefPeak[0] * sinDeclination);
		    peak.up = (float) ecefPeak[2];
		    peak.w = 1.0f;
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, "UPC: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
    
	// compute the coordinates of each marker on the screen
	// and perform coordinate transformations
	public void projectPeaks()
	{
		float minDistance = 10000.0f;
		boolean foundPeak = false;
		
		try
		{
			// With column-major storage the result is projection times rotation, so rotation
			// applies first; a new array replaces combinedMatrix.
			combinedMatrix = multiplyMatrices(projectionMatrix, rotationMatrix);
			
			for (int index=0; index<peaks.size(); index++)
			{
				Marker point = (Marker) peaks.elementAt(index);
				point.selected = false;

				// use the matrices to calculate the peak position on screen
				worldPosition[0] = point.east;
				worldPosition[1] = point.north;
				worldPosition[2] = point.up;
				worldPosition[3] = point.w;
				
				clipPosition = multiplyVector4 (combinedMatrix, worldPosition);
				
				// Visibility is decided on the sign of clip z, while x and y are divided by clip
				// w.
				float z = clipPosition[2];

				// Maps -1..1 to 0..1; screen y is flipped because pixel rows grow downward, so a
				// clip x of 0 lands at screenWidth / 2.
				screenX = (clipPosition[0] / clipPosition[3] + 1.0f) * 0.5f;
				screenY = (clipPosition[1] / clipPosition[3] + 1.0f) * 0.5f;

				float tx = screenX * screenWidth;
			  float ty = screenHeight - (screenY * screenHeight);
			  
			  float cx = screenWidth / 2;
			  float cy = screenHeight / 2;
			  
			  // work out which peak marker is nearest to the center of the screen
			  if (z < 0)
			  {
					point.screenX = (int) tx;
					point.screenY = (int) ty;
					
					// the peak is in front of the viewer
					point.visible = true;
					
					// squared distance from the center of the screen
					float distance = (float) (Math.pow(Math.abs(tx - cx), 2) + Math.pow (Math.abs(ty - cy), 2));
					
					// The 4000 limit on squared distance, about a 63 px radius, is tighter than
					// the starting 10000, so a peak is selected only near the centre.
					if ((distance < minDistance) && (distance < 4000.0f))
					{
						minDistance = distance;
						nearestIndex = index;
						foundPeak = true;
					}
			  }
			  else
			  {
					point.visible = false;
					
					// save the final position
					point.screenX = (int) tx;
					point.screenY = (int) ty;
			  }
			}
			
			// highlight the peak nearest to the center of the screen
			if (foundPeak)
			{
				Marker selectedPeak = (Marker) peaks.elementAt(nearestIndex);
				selectedPeak.selected = true;
				overlayView.highlighted = true;
				
				// A negative level is negated so the text always shows a positive height, with
				// "lower" or "higher".
				if (selectedPeak.heightDifference < 0)
			  {
			  	selectedPeak.note = formatDistance(selectedPeak.distance) + " away           " + formatHeight(-selectedPeak.heightDifference) + " lower";
			  }
				else
			  {
			  	selectedPeak.note = formatDistance(selectedPeak.distance) + " away           " + formatHeight(selectedPeak.heightDifference) + " higher";
			  }
			}
			else
			{
				// reset the countdown to hide the informational overlay
				if (overlayView.highlighted)
				{
					// Set only when a highlight has just been lost, not on every frame without
					// one.
					hideCountdown = 20;
				}					
				
				// reset the highlighting for all projected points
				overlayView.highlighted = false;
			}
		}
		catch (Exception e)
		{
    	Toast.makeText(this, "WDP: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	// create a projection matrix    
	void setPerspective( float[] m, float fieldOfView, float aspectRatio, float near, float far)
	{ 		
	    float f = (float) (1/Math.tan(fieldOfView/2));
	    m[0] = f / aspectRatio;

	    m[1] = 0;
	    m[2] = 0;
	    m[3] = 0;
	    m[4] = 0;
	    m[5] = f;
	    m[6] = 0;
	    m[7] = 0;
	    m[8] = 0;
	    m[9] = 0;
	    m[10] = (far + near) / (near - far);
	    m[11] = -1;
	    m[12] = 0;
	    m[13] = 0;
	    m[14] = 2 * far * near / (near - far);
	    m[15] = 0;
	}
    
	// multiply a 4D vector by a 4x4 matrix.
	float[] multiplyVector4(float[] M, float[] v)
	{
	    float[] r = new float[4];

	    r[0] = M[0]*v[0] + M[4]*v[1] + M[8]*v[2] + M[12]*v[3];
	    r[1] = M[1]*v[0] + M[5]*v[1] + M[9]*v[2] + M[13]*v[3];
	    r[2] = M[2]*v[0] + M[6]*v[1] + M[10]*v[2] + M[14]*v[3];
	    r[3] = M[3]*v[0] + M[7]*v[1] + M[11]*v[2] + M[15]*v[3];

	    return r;
	}

	// Multiply two 4x4 matrices together and return the result in a new 4x4 matrix
	float[] multiplyMatrices(float[] m1, float[] m2) 
	{
	    float[] product = new float[16];

		for (int index = 0; index < 16; index++)
	    {
	    	product[index] = 0.0f;
	    }
	    
	    for (int row = 0; row < 4; row++)
	    {
		    for (int column = 0; column < 4; column++)
	      {
			    for (int subIndex = 0; subIndex < 4; subIndex++)
		      {
		          // Gives m1 times m2 with both column-major; product[row * 4 + column] is element
		          // (column, row).
		          product[row * 4 + column] += m1[subIndex * 4 + column] * m2[row * 4 + subIndex];
		      }
	      }
	    }
	    
	    return product;
	}    
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
	    // angle between the magnetic north direction
	    // 0 = North, 90 = East, 180 = South, 270 = West
		float[] Vego                                  = { 0.0f, 0.0f, 1.0f, 1.0f };
		float[] Vnorth                                = { 1.0f, 0.0f, 0.0f, 1.0f };
	
		synchronized (this) 
		{
	        // Readings marked unreliable are dropped and keep the previous pitch and bearing.
	        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
	        {
	         	return;
	        }
	        
	        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) 
	        {
	        	// get the rotation matrix from sensor values
		        SensorManager.getRotationMatrixFromVector( rotationMatrix, event.values );        
		        Vego = multiplyVector4(rotationMatrix, Vego);
		        pitch = -(float) ((Math.atan2(Vego[1], Vego[2]) * 180 / Math.PI));
		        
		        // After the 90 degree shift, pitch is clamped to -90..90.
		        pitch += 90.0f;    
		        pitch = clampAngle (-90.0f, 90.0f, pitch, true);
		        	        
	        	// Different components of the rotated x axis give the heading when the phone is
	        	// held upright than when it is tilted flat.
	        	if (Math.abs(pitch) < 45.0f)
	        	{
			        Vnorth = multiplyVector4(rotationMatrix, Vnorth);		      
			        bearing = (float) (-Math.atan2(Vnorth[2], Vnorth[0]) * 180.0 / Math.PI);
	        	}
	        	else
	        	{
			        Vnorth = multiplyVector4(rotationMatrix, Vnorth);		      
			        bearing = (float) (Math.atan2(Vnorth[1], Vnorth[0]) * 180.0 / Math.PI);
	        	}
	        	
	        	bearing = clampAngle (0.0f, 360.0f, bearing, false);

	        	// get the geomagnetic field at the user's location
	        	geomagneticField = new GeomagneticField(latitude, longitude, altitude, System.currentTimeMillis() );    	 	      

	        	if (geomagneticField != null)
	        	{				      
	        		// correct the magnetic heading by the declination to get the true heading
	        		bearing += geomagneticField.getDeclination();
	   			}	 

	        	// correct the angle to ensure it is between 0 and 360 degrees
	    		if (bearing < 0)
	    		{
	    			bearing += 360;
	    		}
	    		if (bearing > 360)
	    		{
	    			bearing -= 360;
	    		}
	    		
	    		azimuthText = (int) bearing + "\u00B0";
	    		compassPoint = toCompassPoint(bearing);

	    		pitchText = (int) pitch + "\u00B0";

      	// Occlusion is only checked when the phone is nearly level.
      	if (Math.abs(pitch) < 8)
        {
        	hideOccludedPeaks();
        }	    		
	    		
	    		// show the new compass heading
	    		overlayView.postInvalidate();
	        }
	    }
	}
	
	void stopGps()
	{
        locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Truncates rather than rounds: 1234 m gives "1.2Km". Feet use ten times the metre value in
	 * feet, so 1000 m gives 32808 and then "3280ft".
	 */
	public String formatHeight(float height)
	{
		String result = "";
	
		if (useMetricHeight)
		{
			if (height >= 1000.0f)
			{
				float fkm = (int) (height/100.0f) / 10.0f;
				int fk = (int) fkm;
				int fkt = (int) (fkm*10) % 10;
				
				result = fk + "." + fkt + "Km";
			}
			else
			{
				int meters = (int) height;
				result = meters + "m";
			}
		}
		else
		{
			float feetTimesTen = (int) (height * 32.808399);
			int ft = (int) (feetTimesTen / 10.0f);

			result = ft + "ft";
		}
		
		return result;
	}
	  
	/**
	 * Truncates like formatHeight; miles use ten times the mile value, so 12345 m gives 76, then
	 * 7.6, then "7.6mi".
	 */
	public String formatDistance(float distance)
	{
		String result = "";
	
		if (useMetricRange)
		{
			if (distance >= 1000.0f)
			{
				float fkm = (int) (distance/100.0f) / 10.0f;
				int fk = (int) fkm;
				int fkt = (int) (fkm * 10) % 10;
				
				result = fk + "." + fkt + "Km";
			}
			else
			{
				int meters = (int) distance;
				result = meters + "m";
			}
		}
		else
		{
			float fMiles = (int) (distance * 0.00621371192) / 10.0f;
			int miles = (int) fMiles;
			result = miles + "." + (int) (fMiles*10) % 10 + "mi";
		}
		
		return result;		
	}
	  
	// converts latitude, longitude and altitude to ECEF coordinates
	// wgs84 - world geodetic system 1984
	void geodeticToEcef(double[] xyz, double lat, double lon, double alt) 
	{
	  double lambda, phi;
	  double n;
	  
	  double a = 6378137;
	  
	  // squared eccentricity
	  double e2 = 0.0066943799901414;
	  double cosphi, sinphi, coslambda, sinlambda;
	  
	  phi = DEGREES_TO_RADIANS * lat;
	  lambda = DEGREES_TO_RADIANS * lon;
	  
	  cosphi = Math.cos(phi);
	  sinphi = Math.sin(phi);
	  coslambda = Math.cos(lambda);
	  sinlambda = Math.sin(lambda);
	  
	  // Prime-vertical radius of curvature at this latitude.
	  n = a / Math.sqrt(1 - e2 * sinphi * sinphi);
	  
	  xyz[0] = (n + alt) * cosphi * coslambda;
	  xyz[1] = (n + alt) * cosphi * sinlambda;
	  xyz[2] = ((1 - e2) * n + alt) * sinphi;
	}

	/**
	 * Flat-earth offset on a sphere of radius 6378137 m; the longitude term divides by
	 * cos(latitude), so it grows without bound near the poles.
	 */
	public void metersToLatLon(double[] latLon, double latitude, double longitude, double meterLatitude, double meterLongitude)
	{
	   // 1) Converting meter offsets to radians...
	   double EARTH_RADIUS = 6378137;
	   double p = meterLatitude / EARTH_RADIUS;
	   double q = meterLongitude / (EARTH_RADIUS * Math.cos(DEGREES_TO_RADIANS * latitude));
	   // 2) Converting to lat and lon
	   latLon[0] = latitude + p * 180 / Math.PI;
	   latLon[1] = longitude + q * 180 / Math.PI;
	}
	
	// transform coordinates to local coordinates
	void toLocalEnu (double[] peak, double latitude, double longitude, double baseX, double baseY, double baseZ, double peakX, double peakY, double peakZ)
	{
	  // Here lambda holds latitude and phi longitude, the reverse of geodeticToEcef.
	  double lambda = DEGREES_TO_RADIANS * latitude;
	  double phi = DEGREES_TO_RADIANS * longitude;       
	  double sin_lambda = Math.sin (lambda), cos_lambda = Math.cos (lambda), sin_phi = Math.sin (phi), cos_phi = Math.cos (phi);
	  // The difference is base minus peak, so all three outputs are negated relative to a
	  // peak-minus-user vector.
	  double dx = baseX - peakX;
	  double dy = baseY - peakY;
	  double dz = baseZ - peakZ;
	  
		// Output order is east, north, up.
		peak[0] = -sin_phi * dx + cos_phi * dy;
	  peak[1] = -sin_lambda * cos_phi * dx - sin_lambda * sin_phi * dy + cos_lambda * dz;
	  peak[2] = cos_lambda * sin_phi * dy + cos_phi * cos_lambda * dx + sin_lambda * dz;
	}	

	public void loadPreferences()
	{
		// load user preferences
		try
		{
			useMetricRange = preferences.getBoolean("usemetricrange", true);
			useMetricHeight = preferences.getBoolean("usemetricheight", true);
			
			// The settings are stored as strings; a non-numeric value throws, leaving fields
			// before it updated and later ones unchanged.
			maximumPeaks = Integer.parseInt(preferences.getString("maximumpeaks", "100"));
			maximumPerRegion = Integer.parseInt(preferences.getString("maximumperregion", "5"));
			regionSize = Integer.parseInt(preferences.getString("regionsize", "10"));
			maximumRange = Integer.parseInt(preferences.getString("maximumrange", "40000"));
			
			showObscuredPeaks = preferences.getBoolean("showobscuredpeaks", true);
		}
		catch (Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		wakeLock.acquire();
	}
	
	@Override
	protected void onStop()
	{
		stopGps();
    	sensorManager.unregisterListener(this);
		wakeLock.release();
		super.onStop();
	}    

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

	  int action = event.getAction();

	  if (action == MotionEvent.ACTION_UP)
	  {
	  	// get touch event coordinates
  	  float x = event.getX();
  	  float y = event.getY();

  	  // show the information window
  	  if (x < 60.0f && Math.abs(screenHeight / 2 - y) < 60.0f)
  	  {
  	  	// custom dialog
    		final Dialog dialog = new Dialog(this);
  			
  			dialog.setContentView(R.layout.customdialog);
  			
  			// set the dialog title
  			dialog.setTitle("Peak Scanner");
  			
  			// set the custom dialog description
  			TextView text = dialog.findViewById(R.id.text);
  			text.setText("Simply point your phone at a nearby mountain peak to get information about it.");
  			
  			// set the custom dialog settings button
        Button settingsButton = dialog.findViewById(R.id.dialogButtonSettings);
        
        settingsButton.setOnClickListener(new SettingsButtonListener(this, dialog));
        
        // set the custom dialog facebook button
        Button facebookButton = dialog.findViewById(R.id.dialogButtonFacebook);
        facebookButton.setOnClickListener(new FacebookButtonListener(this, dialog));
        
  			// set the custom dialog OK button
        Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new DialogDismissListener(this, dialog));

  			dialog.show();
  	  }
	  }
	
	  // Every touch is consumed, whether or not it opened the dialog.
	  return true;
	}

	protected void showSplash()
	{
		splashDialog = new Dialog(this, R.style.SplashScreen);
		
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		splashDialog.setContentView(R.layout.splashscreen);
		// The splash cannot be dismissed by the user; RefreshRunnable runs 3 s later on this
		// thread's looper.
		splashDialog.setCancelable(false);
		splashDialog.show();
		
		// post a delayed runnable after the splash screen is shown
		final Handler handler = new Handler();
		handler.postDelayed(new RefreshRunnable(this), 3000);
	}
}
