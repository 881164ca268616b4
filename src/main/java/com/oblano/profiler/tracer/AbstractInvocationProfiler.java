/*
 * Base for a profiler that loads a native tracer library at class load, keeps license state and
 * plugs an invocation listener into MethodProfilerAspect. activate checks the license, lazily
 * creates a SimpleInvocationTracerListener and registers it. That listener asks the subclass for
 * call signatures and feeds them to an InvocationTracer. deactivate and resetCounters unregister
 * it. The first instance constructed becomes a static singleton used by getLicense and by snapshot
 * accounting. License keys and snapshots go through native methods, and LicenseInfo checks
 * expiration with a recurring task on a shared daemon Timer.
 */
package com.oblano.profiler.tracer;

import com.oblano.common.nativeloader.NativeLibLoader;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.xml.ProfilerXmlTool;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.intercept.IInvocationListener;
import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.profiler.tracer.samplers.TracerInvocationStats;
import com.oblano.profiler.tracer.samplers.snapshot.ILicProfilingInvocationStats;
import com.oblano.profiler.util.LogTool;
import com.oblano.tracy.aspects.IMethodCallData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;

public abstract class AbstractInvocationProfiler {

	/**
	 * Set by the first constructor call only; later instances never replace it.
	 */
	private static AbstractInvocationProfiler mSingletonThis = null;
	
    // ............................
    // === License related data ===
    // ............................
	
	private static Timer mLicenseExpirationAgent = new Timer(true);
	
    // ..........................
    // === Tracer engine data ===
    // ..........................
	
    // Native libraries control related constants
    private static final NativeLibLoader mLibraryLoader;
    /**
     * Added to the library name when the running Java version parses below 1.5.
     */
    private static final String JVMPI_SUFFIX = "_sp";


	static
    {
        mLibraryLoader = new NativeLibLoader(getLibraryBaseName());
        // The outcome is read later through isLibraryLoaded and getLibraryLoadError.
        mLibraryLoader.loadLibSilent();
    }
    
	public static Throwable getLibraryLoadError()
	{
		return mLibraryLoader.getLoadError();
	} 

	public static boolean isLibraryLoaded()
	{
		return mLibraryLoader.isLoaded();
	}
    
	
	// ............................
	// === Licensing related data ===
	// ............................
	
	private static class ExpirationDateChecker extends TimerTask
	{
		private LicenseInfo mParentLicense;
		final AbstractInvocationProfiler owner;
		
		private ExpirationDateChecker(AbstractInvocationProfiler profiler)
		{
			this.owner = profiler;
			this.mParentLicense = null;
		}
		
		public ExpirationDateChecker(AbstractInvocationProfiler profiler, LicenseInfo parent)
		{
			this.owner = profiler;
			this.mParentLicense = null;
			this.mParentLicense = parent;
		}
		
		public void run()
		{
			try {
				// First runs at the expiration date and then every hour. When the check throws,
				// the task cancels itself, so it stops once the license has been marked expired.
				mParentLicense.checkLicenseExpiration();
			}
			catch (ExpiredLicenseKeyException elke1) {
				cancel();
			}
		}
	} // private static class ExpirationDateChecker extends TimerTask
		
	
	/**
	 * Inner, non-static class, so each instance is tied to a profiler. A new instance starts
	 * invalid with the error "No License Key set." until a setLicenseInfo overload clears the
	 * error status.
	 */
	public final class LicenseInfo
	{
		private ExpirationDateChecker mExpirationCheckTask = null;

		/**
		 * Leaves the product id and license level null. getLicenseInfo uses it for its
		 * placeholder.
		 */
		private LicenseInfo()
		{
		}
		
		public LicenseInfo(String productId)
		{
			mphProductId = productId;
			mphLicenseLevel = new LicenseLevel(); 
		}

	    private String mphProductId;
	    public String getProductId()
	    {
	    	return mphProductId;
	    }
	    
		/** Licensed customer name. */	
	    private String mphCustomerName  = null;
	    public String getCustomerName()
	    {
	    	return mphCustomerName;
	    }
	    
	    private Date mphExpirationDate = null;
		public Date getExpirationDate()
		{
			return mphExpirationDate;
		}
		
		
		/**
		 * Validity means only that no error status is set. An expiration check that fails sets one
		 * and makes this false.
		 */
		public boolean isValid()
		{
			if (mphErrorStatus == null) {
				return true;
			}
			else {
				return false;
			}
		}
		
	    private LicenseException mphErrorStatus = new LicenseException("No License Key set.");
	    public LicenseException getErrorStatus()
	    {
	    	return mphErrorStatus;
	    }
		private void setErrorStatus(LicenseException newValue)
		{
			this.mphErrorStatus = newValue;
		}
		
		private LicenseLevel mphLicenseLevel = null;
		private LicenseLevel getLicenseLevel()
		{
			return mphLicenseLevel;
		}
		public boolean isExpirable()
		{
			return mphLicenseLevel.isExpirable();
		}
		public boolean isEvaluation()
		{
			return mphLicenseLevel.isEvaluation();
		}
		public boolean isStandardLevel()
		{
			return mphLicenseLevel.isStandardLevel();
		}
		public boolean isEnterpriseLevel()
		{
			return mphLicenseLevel.isEnterpriseLevel();
		}
		
		private long mphAccountableNodeTopCount = 0;
		public long getAccountableNodeTopCount()
		{
			return mphAccountableNodeTopCount;
		}
		public void resetAccountableNodeTopCount()
		{
			mphAccountableNodeTopCount = 0;
		}
		private void setAccountableNodeTopCount(long newValue)
		{
			// Keeps a running maximum: a lower value is ignored. For example, a top of 5 followed
			// by 3 stays 5, and a later 8 makes it 8.
			if (mphAccountableNodeTopCount < newValue) mphAccountableNodeTopCount = newValue;
		}
		
		
		public int getServicesVolume()
		{
			return LicenseLevel.getSVTMappedValue(mphLicenseLevel.getServiceVolumeTier());
		}
		public boolean isUnlimitedServiceVolume()
		{
			return mphLicenseLevel.isUnlimitedSVT();
		}
	    
		
		private void setLicenseInfo(String customerName)
		{
			mphCustomerName = customerName;
			setErrorStatus(null);
		}
		
		private void setLicenseInfo(String customerName, Date expirationDate)
				throws ExpiredLicenseKeyException
		{
			// customerName must be non-null here, because trim is called on it.
			mphCustomerName = customerName.trim();
			mphExpirationDate = expirationDate;
			setErrorStatus(null);
			
			// Throws before anything is scheduled if the license has already expired, and leaves
			// the expired error status set.
			checkLicenseExpiration();
			
			// Cancels any earlier checker, so repeated calls keep at most one scheduled task per
			// license.
			if (mExpirationCheckTask != null)
			{
				mExpirationCheckTask.cancel();
				mExpirationCheckTask = null;
			}
			mExpirationCheckTask = new ExpirationDateChecker(AbstractInvocationProfiler.this.mSingletonThis, this);
			// The first run is at the expiration date and later runs come every 3600 * 1000 ms,
			// which is one hour.
			mLicenseExpirationAgent.schedule(mExpirationCheckTask, expirationDate, 3600 * 1000);
		}
		
		private void setLicenseInfo(String customerName, Date expirationDate, boolean isEvaluation)
				throws ExpiredLicenseKeyException
		{
			// A null customer name skips the expiration check and the scheduling, yet the error
			// status is still cleared, so the license counts as valid.
			if (customerName == null)
			{
				mphCustomerName = customerName;
			}
			else
			{
				mphCustomerName = customerName.trim();
			}
			mphExpirationDate = expirationDate;
			mphLicenseLevel.setEvaluation(isEvaluation);
			setErrorStatus(null);
			
			if (customerName != null)
			{
				checkLicenseExpiration();
				if (mExpirationCheckTask != null)
				{
					mExpirationCheckTask.cancel();
					mExpirationCheckTask = null;
				}
				mExpirationCheckTask = new ExpirationDateChecker(AbstractInvocationProfiler.this.mSingletonThis, this);
				// The 3600L literal makes the period arithmetic use long.
				mLicenseExpirationAgent.schedule(mExpirationCheckTask, expirationDate, 3600L * 1000);
				
			}
		}
		
		private static final long K_UNLIMITED_SERVICE_COUNT = -1L;

		/**
		 * Parses startDate as yyyyMMdd digits, adds numberOfDays (cast to int) and moves the time
		 * to 23:59:59 of the resulting day. For example, day 01 of a 31-day month plus 30 days
		 * gives 23:59:59 on day 31.
		 */
		private Date getExpirationDate(long startDate, long numberOfDays)
				throws ParseException
		{
			SimpleDateFormat xSDF = new SimpleDateFormat("yyyyMMdd");
			Date xStartDate = xSDF.parse(Long.toString(startDate));
			
			Calendar xCalendar = Calendar.getInstance();
			xCalendar.setTime(xStartDate);
			xCalendar.add(Calendar.DAY_OF_MONTH, (int)numberOfDays);
			xCalendar.set(Calendar.HOUR_OF_DAY, 23);
			xCalendar.set(Calendar.MINUTE, 59);
			xCalendar.set(Calendar.SECOND, 59);
			
			return xCalendar.getTime();
		}
		
		private void checkLicenseExpiration()
				throws ExpiredLicenseKeyException
		{
			Date currentTime = new Date();
			// Requires a non-null expiration date. The check compares it with the current time.
			if (getExpirationDate().before(currentTime))
			{
				setErrorStatus(new ExpiredLicenseKeyException("License Key has expired.", getExpirationDate()));
				// Throws the same instance that was just stored, so isValid turns false and
				// callers see the recorded error.
				throw (ExpiredLicenseKeyException)getErrorStatus();
			}
		}
		
	} // class LicenseInfo

	private String mphActivationName = null;
	public synchronized String getActivationName()
	{
		return mphActivationName;
	}
	
	protected synchronized void setActivationName(String newValue)
	{
		mphActivationName = newValue;
	}
	
	
	/** Cached class references returned by {@link #getReferenceClasses()}. */
    static Class licenseInfoClass;
    public static final Object[][] getReferenceClasses()
    {
    	// Returns name/class pairs and fills each static cache field on first use; later calls
    	// reuse the cached Class objects.
    	return new Object[][]
    	{
  		  {
		      "LicenseInfo",
		      (licenseInfoClass = (licenseInfoClass != null) ? licenseInfoClass
		    		  									 : AbstractInvocationProfiler.LicenseInfo.class)
		  },
		  {
		      "Requester",
		      (abstractInvocationProfilerClass = (abstractInvocationProfilerClass != null) ? abstractInvocationProfilerClass
		    		  		    					                                 : AbstractInvocationProfiler.class)
		  },
		  {
		      "LicenseLevel",
		      (licenseLevelClass = (licenseLevelClass != null) ? licenseLevelClass
   		    		  									 : LicenseLevel.class)
		  },
		  {
		      "InvocationStats",
		      (invocationStatsClass = (invocationStatsClass != null) ? invocationStatsClass
   		    		  									: TracerInvocationStats.class)
		  },
		  {
		      "InvocationTracer",
		      (invocationTracerClass = (invocationTracerClass != null) ? invocationTracerClass
   		    		  									: InvocationTracer.class)
		  }
    	};
    }
    static Class abstractInvocationProfilerClass;
    static Class licenseLevelClass;
    static Class invocationStatsClass;
    static Class invocationTracerClass;
	
	private LicenseInfo mLicenseInfo = null;
	public LicenseInfo getLicenseInfo()
	{
		LicenseInfo xResult = null;
		// With no license info set, each call returns a new placeholder that reports error E01, so
		// isValid is false and activate refuses to start.
		if (mLicenseInfo == null)
		{
			xResult = new LicenseInfo();
			xResult.setErrorStatus(new LicenseException("Profiler not correctly initialized: E01."));
		}
		else
		{
			xResult = mLicenseInfo;
		}
		
		return xResult;
	}
	public static LicenseInfo getLicense()
	{
		// Needs at least one instance to have been constructed; before that, mSingletonThis is
		// null.
		return mSingletonThis.getLicenseInfo();
	}
	
	
    
	// ................
	// === Tracing ===
	// ................
	
    private static Log mLogger = null;
	private static Log log()
	{
		if (mLogger == null)
		{
			// The logger is created on first use and named after the profiler class.
			Class xOwnerClass = (abstractInvocationProfilerClass != null) ? abstractInvocationProfilerClass
                                                         : AbstractInvocationProfiler.class;
			mLogger = LogTool.getLog(xOwnerClass);
		}
		
		return mLogger;
	}
	
	// .............................
	// === Core Profiler Methods ===
	// .............................

	private AbstractInvocationProfiler()
	{
	}
		
    protected AbstractInvocationProfiler(String productId)
    {
    	mProductId = productId;
    	
    	if (mSingletonThis == null)
    	{
    		mSingletonThis = this;
    	}
    }
    
    protected void finalize()
    throws Throwable
    {
    	// Unregisters this instance's listener when the object is collected, so the aspect stops
    	// calling into it.
    	if (mInvocationListener != null)
    	{
    		MethodProfilerAspect.unregisterInvocationListener(mInvocationListener);
    		mInvocationListener = null;
    	}
    	
		super.finalize();
    }
    
	public void setLicenseKey(String key)
		throws LicenseException
	{
		registerLicensedRequester(mProductId, key);
	}
	public static native long getCurrentThreadCpuTime();
	public final synchronized void resetCounters()
	{
		// The state is saved first because unregistering makes isActive false. Reactivation then
		// builds a new listener, and with it a new InvocationTracer with fresh counters.
		boolean wasActive = isActive();
		MethodProfilerAspect.unregisterInvocationListener(mInvocationListener);
		mInvocationListener = null;
		
		if (wasActive)
		{
			try
			{
				activate();
			}
			catch (LicenseException le1)
			{
			    // stays inactive if the license is no longer valid
			}
		}
	}
	/** Takes a snapshot of the invocation statistics and updates the license's accountable node top count. */  
    public final ProfilingDataSample takeSnapshot(SnapshotParameters parameters)
    	throws LicenseException
    {
    	Object snapshot = takeLicensedSnapshot(parameters);
    	
    	// The native result must be a ProfilingDataSample, or the cast throws ClassCastException.
    	ProfilingDataSample xResult = (ProfilingDataSample)snapshot;
    	
    	IProfilingInvocationStats xServiceCounters = xResult.getInvocationStats();
    	// Only statistics that implement ILicProfilingInvocationStats carry an accountable node
    	// count. That count updates the maximum held by the singleton's license info.
    	if ((xServiceCounters != null) && (xServiceCounters instanceof ILicProfilingInvocationStats))
    	{
    		mSingletonThis.mLicenseInfo.setAccountableNodeTopCount(
    				((ILicProfilingInvocationStats)xServiceCounters).getAccountableNodeCount());
    	}
    
    	return xResult;
    }
    private native Object takeLicensedSnapshot(SnapshotParameters params)
    	throws LicenseException
    ;

	public final InputStream takeXmlSnapshot(String encoding, SnapshotParameters parameters)
    	throws IOException, LicenseException
    {
    	// Takes a new snapshot and renders it as an XML stream in the given encoding.
    	return ProfilerXmlTool.openXmlStream(takeSnapshot(parameters), encoding);
    }
	public synchronized boolean isActive()
	{
        // Active means this instance's listener is the one currently registered in the aspect. A
        // null listener is never active.
        return MethodProfilerAspect.isRegistered(mInvocationListener);
	}
	protected static final class SimpleInvocationTracerListener implements IInvocationListener
	{
		
        private final AbstractInvocationProfiler m_profiler;
        private final InvocationTracer           m_invocationTracer;
        
        
        
        public SimpleInvocationTracerListener(AbstractInvocationProfiler profiler) {
        	
            m_profiler = profiler;
            
            // The tracer takes the server and activation names at creation. A later server name
            // reaches it through setServerName, but a new activation name needs a new listener.
            m_invocationTracer = new InvocationTracer(
            				m_profiler.getServerName(),
            				m_profiler.getActivationName());
        }
        
        
        public InvocationTracer getInvocationTracer() {
        	return m_invocationTracer;
        }

        public IInvocationContext notifyInvocationBegin(IMethodCallData invocationData) {
        	
    		// The subclass maps the call data to caller and callee keys, and the tracer records
    		// the invocation under that pair.
    		CallSignature callSign = m_profiler.getCallSignature(invocationData);

        	IInvocationContext xContext = m_invocationTracer
    							.traceInvocationBegin(
    									callSign.getCallingServiceSignatureKey(),
    									callSign.getServiceSignatureKey()
    							);
        	return xContext;
        }

	    public void notifyInvocationEnd(IInvocationContext context) {
	        
	    	// The context is the one that notifyInvocationBegin returned for the same call.
	    	context.invocationHasEnded();
	    }

		public void setServerName(String newValue) 
		{
			m_invocationTracer.setServerName(newValue);
		}
        
    }
	
	public static class CallSignature
	{
		/**
		 * Immutable pair of keys: the calling service and the called service.
		 */
		public CallSignature(String i_callingServiceSignatureKey,
				String i_serviceSignatureKey) {
			
			m_callingServiceSignatureKey = i_callingServiceSignatureKey;
			m_serviceSignatureKey = i_serviceSignatureKey;
		}

		/** Returns the calling service signature key. */
		public String getCallingServiceSignatureKey() {
			return m_callingServiceSignatureKey;
		}

		public String getServiceSignatureKey() {
			return m_serviceSignatureKey;
		}
		
		private final String m_callingServiceSignatureKey;
		private final String m_serviceSignatureKey;
	}
	
	/**
	 * Called for each intercepted call while the profiler is active; its keys are what the
	 * InvocationTracer records.
	 */
	protected abstract CallSignature
		getCallSignature(IMethodCallData callData);
	
	protected abstract String getSignatureKey(IMethodCallData methodCalllSign);
	
	private String mServerName = "UNKNOWN";
    public synchronized void setServerName(String serverName)
    {
    	// null becomes UNKNOWN. The value is pushed to the live listener only while active; a
    	// listener created later reads it through getServerName.
    	mServerName = (serverName != null) ? serverName : "UNKNOWN";
    	if (isActive())
    	{
    		mInvocationListener.setServerName(mServerName);
    	}
    }
    public synchronized String getServerName()
    {
    	return mServerName;
    }
	
 
    private String mProductId;
    
	/**
	 * Activates the WiaProfiler(i.e. starts recording invocation statistic data).
	 * Does not reset the statistics (use {@link #resetCounters()} to do that).
	 */
	public synchronized void activate(String activationName)
		throws LicenseException
	{
		// Set before activating, so a newly created listener picks it up. A listener that is
		// already active keeps its earlier name.
		setActivationName(activationName);
		activate();
	} // public void activate(String activationName)
	public synchronized void activate()
		throws LicenseException
	{
		Log xLogger = log();
		xLogger.debug("Activating Invocation Tracer...");
		if (!isActive())
		{
			// The license is checked only when the profiler is not already active.
			if (getLicenseInfo().isValid() == false)
			{
				throw getLicenseInfo().getErrorStatus();
			}
			
			// An existing listener is reused with its counters. This happens, for example, after
			// another listener replaced it in the aspect.
			if (mInvocationListener == null) {
				xLogger.debug("Must create Invocation Tracer instance...");
	            mInvocationListener = new SimpleInvocationTracerListener(this);
	            xLogger.debug("... Invocation Tracer instance created.");
	        }
	        
			// Registering replaces whatever listener the aspect held, including one belonging to
			// another profiler instance.
			MethodProfilerAspect
	                .registerInvocationListener(mInvocationListener);
	        
			xLogger.debug("... Invocation Tracer activated.");
		
			xLogger.debug("... Invocation Tracer activated.");
		}
		else
		{
			xLogger.debug("... Invocation Tracer is already active.");
		}
		
	} // public synchronized void activate()
	
	
	/**
	 * Deactivates the WiaProfiler:(i.e. stops recording invocation statistic data).
	 */
	public synchronized void deactivate()
	{
		Log xLogger = log();
		boolean xIsLogDebugEnabled = xLogger.isDebugEnabled();
		if (xIsLogDebugEnabled) xLogger.debug("Deactivate profiling...");
		// With debug logging off, the else branch runs even when inactive. Unregistering then
		// changes nothing, since only the registered instance is removed.
		if (!isActive() && xIsLogDebugEnabled)
		{
			xLogger.debug("... Invocation Tracer is already NOT active.");
		}
		else
		{
			MethodProfilerAspect
            	.unregisterInvocationListener(mInvocationListener);

			// Dropping the listener means the next activate starts a new tracer with empty
			// counters.
			mInvocationListener = null;
			if (xIsLogDebugEnabled) xLogger.debug("... Profiler deactivated.");
		}
		
	} // public void deactivate()
	
	
	/** Access the files served by the classloader(classes.zip or jar) to calculate a CRC32 checksum. */
	public static long calculateClassCRC(Class source)
		throws IOException
	{
		long xResult = 0;
		
		String xResourceName = source.getName();
		int xDotPosition = xResourceName.lastIndexOf('.');
		if (xDotPosition != -1)
		{
			// Keeps only the text after the last dot plus ".class", so a.b.Foo becomes Foo.class
			// and a.b.Outer$Inner becomes Outer$Inner.class. getResourceAsStream resolves that
			// name relative to the class's package.
			xResourceName = xResourceName.substring(xDotPosition+1);
		}
		xResourceName += ".class";
		
		InputStream xInput = source.getResourceAsStream(xResourceName);
		if (xInput == null)
		{
			throw new IOException("Resource not found: '" + xResourceName + "'.");
		}
		
		Checksum xCS = new CRC32();
		BufferedInputStream xBIS = null;
		try
		{
			xBIS = new BufferedInputStream(xInput);
			int xLengthRead = 0;
			byte[] xReadBuffer = new byte[8192];
			
			// Stops at end of stream, where read returns -1. Each pass adds only the bytes
			// actually read.
			while ((xLengthRead = xBIS.read(xReadBuffer)) > 0)
			{
				xCS.update(xReadBuffer, 0, xLengthRead);
			}
		}
		finally
		{
			if (xBIS != null)
			{
				try
				{
					xBIS.close();
				}
				catch (IOException ioe1)
				{
					// Ignore stream close exception
				}
			}
		}
		// A CRC32 value fits in 32 bits, so the long result is never negative.
		xResult = xCS.getValue();
		
		return xResult;
	}
	
	public static boolean isStackTraceCapable()
	{
		return InvocationTracer.isStackTraceCapable();
	}
	// .......................
	// === Internal data ====
	// .......................

	private SimpleInvocationTracerListener mInvocationListener;

	
	
	// ......................
	// === Native methods ===
	// ......................
	
	private native void registerLicensedRequester(String productId, String licenseKey)
		throws LicenseException, IllegalArgumentException
		;

	/**
	 * Creates a license with a fresh LicenseLevel but no customer name or expiration date.
	 */
	private LicenseInfo createLicenseInfo(String productId)
	{
		return new LicenseInfo(productId);
	}
	// ......................
	// === Helper methods ===
	// ......................
    private static String getLibraryBaseName() {
		
		// Builds the library name from the data model and the Java version. For example, a 64-bit
		// JVM on 1.4 gives wia_tracer64_sp, and a 32-bit JVM on 1.6 gives wia_tracer.
		StringBuffer xResult = new StringBuffer("wia_tracer");
		
        try
		{
			String xDataModel = System.getProperty("sun.arch.data.model");
			if ((xDataModel != null) && xDataModel.equals("64"))
			{
				xResult.append(xDataModel);
			}
			
		}
		catch (Throwable thr)
		{
			// Just keep the default, non-data model suffix
		}
		
        float xJavaVersion;
		try
		{
			String xJavaVersionText = System.getProperty("java.version");
			// Parses at most the first three characters: "1.8.0" gives 1.8 and "11.0.2" gives
			// "11.", which is 11.0. Either way the result is at least 1.5, so no suffix is added.
			String xAux = xJavaVersionText.substring(0, Math.min(3, xJavaVersionText.length()));
			xJavaVersion =  Float.parseFloat(xAux);
		}
		catch (Throwable thr)
		{
			// Just handle as '1.3'
			xJavaVersion = 1.3f;
		}
        // A parse failure falls back to 1.3, which also selects the _sp suffix.
        if (xJavaVersion < 1.5f) xResult.append(JVMPI_SUFFIX);
        
        
        return xResult.toString();
	}

}
