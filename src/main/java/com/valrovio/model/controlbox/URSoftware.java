package com.valrovio.model.controlbox;

import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.onrobot.impl.PolyScopeVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * <pre>
 * This class reads the version from the PolyScope software runtime.
 * Attest to which version it is by calling isVersionResolved().
 *
 * The URCapAPIFacade is accessed by reflection; if the class is not found,
 * the version is treated as BEFORE_VERSION_3_5.
 * </pre>
 *
 */
public class URSoftware implements ServiceListener {

	private boolean mustNotWriteDataModel = false;
	/**
	 * @return Flag to indicate if the Model is allowed to be written to the data model
	 */
	public boolean isDataModelWriteForbidden() { return mustNotWriteDataModel; }

	/**
	 * Stays false, with the version UNRESOLVED, until one of the resolving paths runs.
	 */
	private boolean versionResolved = false;
	private PolyScopeVersion polyScopeVersion = PolyScopeVersion.UNRESOLVED;

	/**
	 * @return The {@link PolyScopeVersion}
	 */
	public PolyScopeVersion getPolyScopeVersion() { return polyScopeVersion; }

	/**
	 * @return Flag to indicate if the version of PolyScope has been resolved successfully
	 */
	public boolean isVersionResolved() { return versionResolved; }


	private boolean simulator = false;

	/**
	 * @return  Flag to indicate, if CB in robot is a simulator
	 */
	public boolean isSimulator() { return simulator; }


	@Override
	public void serviceChanged(ServiceEvent event) {
		String[] objectClass = (String[]) event.getServiceReference().getProperty("objectClass");
		
		// Only the REGISTERED event whose first objectClass entry is com.ur.injection.Builder
		// triggers resolution.
		if ((event.getType() == ServiceEvent.REGISTERED) && 
			("com.ur.injection.Builder".equals(objectClass[0]))) 
		{
			System.err.println( "ServiceEvent for " + objectClass[0] );
			actionAfterBundleInjected();
	    }
	}
	
	/**
	 * Returns null on every failure. Only ClassNotFoundException resolves the version, as
	 * BEFORE_VERSION_3_5. Other reflection errors are printed and leave the state unchanged.
	 */
	private URCapAPI findURCapAPIFacadeByReflection() {
		
		final String facadeClassName = "com.ur.urcap.api.domain.URCapAPIFacade";
		
		try {
			// Loads through this class's own class loader, so a missing facade there is read as
			// PolyScope before 3.5.
			Class<?> urCapAPIFacadeClass = getClass().getClassLoader().loadClass( facadeClassName );
			
			Method getAPI = urCapAPIFacadeClass.getMethod( "getURCapAPI" );
			
			URCapAPI myAPI = null;
			
			// getURCapAPI is static, so the target passed to invoke() is ignored
			myAPI = (URCapAPI) getAPI.invoke( urCapAPIFacadeClass );
			System.out.println( "getURCapAPI => " + myAPI );
			if( myAPI == null ) System.out.println( "URSoftwareVersion: API not yet available" );
			
			return myAPI;
		} catch( ClassNotFoundException e ) {
			
			// Case polyScopeVersion == PolyScopeVersion.BEFORE_VERSION_3_5; class com.ur.urcap.api.domain.URCapAPIFacade not available
			polyScopeVersion = PolyScopeVersion.BEFORE_VERSION_3_5;
			versionResolved = true;
			
			mustNotWriteDataModel = false;
			System.out.println( getClass().getSimpleName() + ": Class " + facadeClassName + " was not found; PolyScope version must be < 3.5.x.x" );
			
		} catch( NoSuchMethodException e ) {
			e.printStackTrace();
		} catch( SecurityException e ) {
			e.printStackTrace();
		} catch( IllegalAccessException e ) {
			e.printStackTrace();
		} catch( IllegalArgumentException e ) {
			e.printStackTrace();
		} catch( InvocationTargetException e ) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Tries to resolve the version before serviceChanged has been called.
	 */
	public void tryResolveVersionEarly() {
		// Only a missing facade class resolves the version here; otherwise serviceChanged must
		// resolve it later.
		findURCapAPIFacadeByReflection();
		System.out.println( "Early resolve " + versionResolved + " version=" + polyScopeVersion );
	}
	
	/**
	 * Called from serviceChanged once the bundle has been injected; resolves the PolyScope version
	 * through com.ur.urcap.api.domain.URCapAPI.getSoftwareVersion() and detects the simulator.
	 * 
	 * If com.ur.urcap.api.domain.URCapAPIFacade.getURCapAPI() returns null, the version is treated as BEFORE_VERSION_3_5.
	 * 
	 */
	public void actionAfterBundleInjected() {
		final String pfx = "actionAfterBunddleInjected";
		
		// Resolution happens at most once. A version already set, by tryResolveVersionEarly or an
		// earlier event, is kept.
		if( versionResolved ) {
			System.out.println( pfx + ": already resolved; version=" + polyScopeVersion );
			return;
		}
		
		final URCapAPI api = findURCapAPIFacadeByReflection();
		// The facade may exist but return no API yet. This is also treated as before 3.5, and
		// mustNotWriteDataModel keeps its previous value.
		if( api == null ) {
			System.out.println( pfx + " API was expected to be resolved" );
			polyScopeVersion = PolyScopeVersion.BEFORE_VERSION_3_5;
			versionResolved = true;
			return;
		}
	
		final SoftwareVersion v = api.getSoftwareVersion();
		System.out.println( "version=[" + v.getMajorVersion() + "," + v.getMinorVersion() + "," + v.getBugfixVersion() + "," + v.getBuildNumber() + "]" );
		
		String sn = api.getRobotModel().getSerialNumber();
		// The serial number must have at least 10 characters, or substring throws
		// StringIndexOutOfBoundsException. Characters at indexes 6 to 9 equal to "9999" mark a
		// simulator.
		if( sn.substring( 6, 10 ).equals( "9999" )) {
			simulator = true;
			System.out.println( "Detected simulator mode" );
		}
		
		// Mapping: 5.2+ gives VERSION_5_2_OR_LATER; 5.0 and 5.1 give VERSION_5_X; 4.x and 3.7+
		// give BETWEEN_VERSION_3_6_5_0; 3.6 gives VERSION_3_6; 3.5 gives VERSION_3_5; anything
		// lower gives BEFORE_VERSION_3_5. Writing the data model is forbidden from 3.6 on.
		if( v.getMajorVersion() >= 5 ) {
			mustNotWriteDataModel = true;
			polyScopeVersion = PolyScopeVersion.VERSION_5_X;
			if( v.getMinorVersion() >= 2 ) {
				polyScopeVersion = PolyScopeVersion.VERSION_5_2_OR_LATER;
			}
		} else if( v.getMajorVersion() > 3 ) {
			// Major version 4
			mustNotWriteDataModel = true;
			polyScopeVersion = PolyScopeVersion.BETWEEN_VERSION_3_6_5_0;
		} else if( v.getMajorVersion() == 3 ) {
			// resolve by minor
			if( v.getMinorVersion() > 6 ) {
				mustNotWriteDataModel = true;
				polyScopeVersion = PolyScopeVersion.BETWEEN_VERSION_3_6_5_0;
			} else if( v.getMinorVersion() == 6 ) {
				mustNotWriteDataModel = true;
				polyScopeVersion = PolyScopeVersion.VERSION_3_6;
			} else if( v.getMinorVersion() == 5 ) {
				mustNotWriteDataModel = false;
				polyScopeVersion = PolyScopeVersion.VERSION_3_5;
			} else if( v.getMinorVersion() < 5 ) { // minor versions below 5 go here
				mustNotWriteDataModel = false;
				polyScopeVersion = PolyScopeVersion.BEFORE_VERSION_3_5;
			}
		} else {
			// major <= 2
			polyScopeVersion = PolyScopeVersion.BEFORE_VERSION_3_5;
			mustNotWriteDataModel = false;
		}
		
		System.out.println( "PolyScope version=" + polyScopeVersion + ", mustNotWriteDataModel=" + mustNotWriteDataModel );
		// Set last, so an exception above leaves the version unresolved and a later call tries
		// again.
		versionResolved = true;
	}

	/**
	 * Looks up the URCapAPIFacade again; the returned API is not used.
	 */
	public void findControlBoxModel() {
		findURCapAPIFacadeByReflection();
	}
}
