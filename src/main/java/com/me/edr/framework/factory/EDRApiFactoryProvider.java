/*
 * Serves lazily created, process-wide instances of the EDR API interfaces, each resolved from a
 * key in EDRApiFactoryConstants. Each getter checks its static field and, if it is null, calls
 * getImplClassInstance, which reads the implementing class name from ProductClassLoader and
 * instantiates that class through its no-argument constructor. The static fields are the shared
 * state: once one is set, later calls return that same object. When the lookup or instantiation
 * fails, the getter returns null and the field stays null, so the next call tries again.
 */
package com.me.edr.framework.factory;

import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.edr.core.addon.handler.EDRAddonInterface;
import com.me.edr.core.detectioncollector.EDRDetectionCollectorInterface;
import com.me.edr.core.detectioncollector.EDRMalwareTrackerInterface;
import com.me.edr.core.filedownload.EDRFileDownloadInterface;
import com.me.edr.core.license.EDRPromoInterface;
import com.me.edr.core.scheduler.EDRSchedulerInterface;
import com.me.edr.core.service.EDRServiceInterface;
import com.me.edr.framework.EDRAgentRequestInterface;
import com.me.edr.framework.EDRUtilInterface;
import com.me.edr.framework.metadata.EDRDCMetaDataInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import static com.me.edr.framework.factory.EDRApiFactoryConstants.*;

public class EDRApiFactoryProvider
{
	private static final Logger LOGGER = Logger.getLogger("EDRCommonLogger");

	/**
	 * Cached implementations, one per interface; null means not yet resolved, or the last attempt
	 * failed.
	 */
	private static EDRAgentRequestInterface edrAgentRequestInterface = null;
	private static EDRDCMetaDataInterface edrDCMetaDataInterface = null;
	private static EDRAddonInterface edrAddonInterface = null;
	private static EDRPromoInterface edrPromoInterface = null;
	private static EDRMalwareTrackerInterface edrMalwareTrackerInterface = null;
	private static EDRDetectionCollectorInterface edrDetectionCollectorInterface = null;
	private static EDRSchedulerInterface edrSchedulerInterface = null;
	private static EDRServiceInterface edrServiceInterface = null;
	private static EDRFileDownloadInterface edrFileDownloadInterface  = null;
	private static EDRUtilInterface edrUtilInterface = null;
	
	/**
	 * Returns null when no class is configured for the key, so callers have to check before use.
	 */
	public static EDRAgentRequestInterface getEdrAgentRequestAPI()
	{
		if (edrAgentRequestInterface == null) 
		{
			// The cast throws ClassCastException if the configured class does not implement the
			// interface; that happens outside getImplClassInstance's try, so nothing catches or
			// logs it there.
			edrAgentRequestInterface = (EDRAgentRequestInterface) getImplClassInstance(EDR_AGENT_REQUEST_API);    
		}

		return edrAgentRequestInterface;
	}
	
	public static EDRDCMetaDataInterface getEDRDCMetaDataAPI()
	{
		if (edrDCMetaDataInterface == null) 
		{
			edrDCMetaDataInterface = (EDRDCMetaDataInterface) getImplClassInstance(EDR_DC_META_DATA_API);    
		}

		return edrDCMetaDataInterface;
	}
	
	public static EDRAddonInterface getEDRAddonAPI()
	{
		if (edrAddonInterface == null) 
		{
			edrAddonInterface = (EDRAddonInterface) getImplClassInstance(EDR_ADDON_API);
		}

		return edrAddonInterface;
	}
	
	public static EDRPromoInterface getEDRPromoAPI()
	{
		if (edrPromoInterface == null) 
		{
			edrPromoInterface = (EDRPromoInterface) getImplClassInstance(EDR_PROMO_API);
		}

		return edrPromoInterface;
	}
	
	public static EDRMalwareTrackerInterface getEDRMalwareTrackerAPI()
	{
		if (edrMalwareTrackerInterface == null) 
		{
			edrMalwareTrackerInterface = (EDRMalwareTrackerInterface) getImplClassInstance(EDR_MALWARE_TRACKER_API);
		}

		return edrMalwareTrackerInterface;
	}
	
	public static EDRDetectionCollectorInterface getEDRDetectionCollectorAPI()
	{
		if (edrDetectionCollectorInterface == null) 
		{
			edrDetectionCollectorInterface = (EDRDetectionCollectorInterface) getImplClassInstance(EDR_DETECTION_COLLECTOR_API);
		}

		return edrDetectionCollectorInterface;
	}
	public static EDRSchedulerInterface getEdrSchedulerInterface()
	{
		if (edrSchedulerInterface == null) 
		{
			edrSchedulerInterface = (EDRSchedulerInterface) getImplClassInstance(EDR_SCHEDULER_API);
		}

		return edrSchedulerInterface;
	}
	
	public static EDRServiceInterface getEDRServiceAPI()
	{
		if (edrServiceInterface == null) 
		{
			edrServiceInterface = (EDRServiceInterface) getImplClassInstance(EDR_SERVICE_API);
		}

		return edrServiceInterface;
	}
	
	public static EDRFileDownloadInterface getEDRFileDownloadAPI()
	{
		if (edrFileDownloadInterface == null) 
		{
			edrFileDownloadInterface = (EDRFileDownloadInterface) getImplClassInstance(EDR_FILE_DOWNLOAD_API);
		}

		return edrFileDownloadInterface;
	}
	
	/**
	 * No instance means the interface's default methods are not reachable either; callers get
	 * null.
	 */
	public static EDRUtilInterface getEDRUtilAPI()
	{
		if (edrUtilInterface == null) 
		{
			edrUtilInterface = (EDRUtilInterface) getImplClassInstance(EDR_UTIL_API);
		}

		return edrUtilInterface;
	}
	/**
	 * Turns a missing or blank class name, and any Exception, into null, logging failures at
	 * SEVERE with the class name; Errors such as ExceptionInInitializerError from a static
	 * initializer are not caught.
	 */
	public static Object getImplClassInstance(String key) {
		// Declared outside the try so the catch blocks can put it in the log message; it is still
		// null there if the lookup itself threw.
		String classname = null;
		try {

			classname = ProductClassLoader.getSingleImplProductClass(key);
			// A name of only spaces trims to length 0 and returns null without logging, instead of
			// ending in ClassNotFoundException.
			if (classname == null || classname.trim().length() == 0) {
				return null;
			}

			// Class.forName uses this class's loader; newInstance needs an accessible no-argument
			// constructor and rethrows whatever that constructor throws, which the catch-all below
			// then handles.
			return Class.forName(classname).newInstance();
		} catch (ClassNotFoundException ce) {
			LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for" + classname, ce);
			return null;
		} catch (InstantiationException ie) {
			LOGGER.log(Level.SEVERE, "InstantiationException During Instantiation  for" + classname, ie);
			return null;
		} catch (IllegalAccessException ie) {
			LOGGER.log(Level.SEVERE, "IllegalAccessException During Instantiation  for" + classname, ie);
			return null;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception During Instantiation  for" + classname, ex);
			return null;
		}

	}
}
