/*
 * Wraps the native gateway library for Android: static factories load the native library once and
 * build a manager from a configuration. The constructor loads optional modules by reflection, then
 * creates a handler whose start and stop callbacks notify queued listeners and an observer whose
 * responses are parsed as JSON and handed to every module. Device, provider and provisioning state
 * is held in fields filled through addDevice, addProviderResource and the setters, and most
 * actions delegate to those objects or report a not-found error to the listener when they are
 * unset. Sending PUT requests and stopping both need a successful start first and are refused
 * while a stop is in progress.
 */
package com.melmelio.gateware;

import android.content.Context;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.global.providers.AwoxZoneProviderResource;
import com.melmelio.gateware.resource.global.providers.IScanResource;
import com.melmelio.gateware.resource.global.providers.PushUriProviderResource;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HCloudRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HMQTTRemoteResource;
import com.melmelio.gateware.resource.provisioning.UnprovisioningResource;
import com.melmelio.jawGateware.CGWHandler;
import com.melmelio.jawGateware.CGWObserver;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;
import com.melmelio.jawGateware.jawGateware;
import com.melmelio.jawGateware.jawGatewareConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to the Gateware for Android
 */
public class GatewareManager implements GatewareManagerInterface {
	public static final String	TAG						= "GatewareManager";
	/**
	 * Registered after the application's own resource names in the constructor, and only when that
	 * set is non-empty.
	 */
	public static final String	PROVIDER_EXTRA_RESOURCES = "ExtraResources";	// registered in addition to the resources given by the application

    /**
     * Keys of mProviders; scan walks every entry, while pushUri and diagnostic look up one key and
     * cast its value to a specific resource class, so each key must hold a resource of that class.
     */
    public enum ProviderType {
    	AWOX_ZONE_PROVIDER,
        UPNP_PROVIDER,
        PUSH_URI_PROVIDER;
    }

	/**
	 * Each factory checks and sets this before loading the native library, so the library is
	 * loaded at most once through them; calling the constructor directly does not load it.
	 */
	public static boolean		LIBRARY_LOADED = false;

	/**
	 * Set to null by reset.
	 */
	public CGWHandler			mCgwHandler = null;
	public CGWObserver 		mCgwObserver = null;

	public GWDeviceListener	mGwDeviceListener = null;
	/**
	 * Outstanding requests keyed by their unique id: added in requestPUT, taken out in
	 * removeRequest.
	 */
	public Map<Long, CGWRequest> mCGWRequestMap = new HashMap<Long, CGWRequest>();
	/**
	 * Keyed by device reference; a concurrent map because getDeviceList hands this same map to
	 * callers while devices are added and removed.
	 */
	public Map<String, IGWDevice> mGwDevices = new ConcurrentHashMap<String, IGWDevice>();

	public DeviceProvisioningResource provisioningResource;
	public L4HCloudRemoteResource l4hCloudRemoteResource;
	public L4HMQTTRemoteResource l4hMQTTRemoteProvisioningResource;

	/**
	 * One resource per provider type; adding a second resource for the same type replaces the
	 * first.
	 */
	public Map<ProviderType, GWResource> mProviders;

	public String baseURL;
	/**
	 * Static, so a list given to the three-argument newInstanceBound is also used by every
	 * instance built later; null means every gwModuleConstants value.
	 */
	public static List<gwModuleConstants> neededModules = null;
	public Set<ModuleInterface> modules = new HashSet<ModuleInterface>();

	/**
	 * Listeners waiting for the stop result; each is called once by StopCallback and the set is
	 * then cleared.
	 */
	public Set<GWListener> mStopCallbacks = new HashSet<GWListener>();
	public Set<GWListener> mStartCallbacks = new HashSet<GWListener>();
	/**
	 * True only between a successful start callback and the stop callback; mStopping is set by
	 * stopFramework and cleared by both callbacks.
	 */
	public boolean mStarted = false;
	public boolean mStopping = false;

	/**
	 * Built during field initialisation, before the constructor body runs, so it receives this
	 * before the handler and providers exist.
	 */
	public UnprovisioningResource unprovisioningResource = new UnprovisioningResource(this);
	public MeshGroupDevice meshGroupDevice;

	public static void setTagLogName(String tag) {
		// The constructor replaces an empty tag with its own default, so set a tag before creating
		// an instance.
		Log.tag = tag;
	}

	public static void setLevel(int level) {
		Log.level = level;
    }

	public static void setCheckResourceFlag(boolean aFlag) {
		GWDevice.mCheckResourceFlag = aFlag;
	}

	/**
	 * Create new instance using default configuration of framework
	 * @param listener callback to get start result information
	 * @return framework instance
	 */
	public static GatewareManagerInterface newInstanceBound(GWListener listener) {
		// Null resources make the constructor call RegisterAll.
		return newInstanceBound(null, listener);
	}

	public static GatewareManagerInterface newInstanceBound(Set<String> resources, GWListener listener) {
		if (!LIBRARY_LOADED) {
			System.loadLibrary("jawGateware");
			LIBRARY_LOADED = true;
    	}
		return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_Bound, resources, listener);
	}

	public static GatewareManagerInterface newInstanceBound(List<gwModuleConstants> modules, Set<String> resources, GWListener listener) {
		if (!LIBRARY_LOADED) {
			System.loadLibrary("jawGateware");
			LIBRARY_LOADED = true;
    	}
		// Stored before construction because registerModules reads this static field from inside
		// the constructor.
		neededModules = modules;
		return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_Bound, resources, listener);
	}

	public static GatewareManagerInterface newInstanceBoundAndGateware(GWListener listener) {
		return newInstanceBoundAndGateware(null, listener);
	}

	public static GatewareManagerInterface newInstanceBoundAndGateware(Set<String> resources, GWListener listener) {
		if (!LIBRARY_LOADED) {
			System.loadLibrary("jawGateware");
			LIBRARY_LOADED = true;
    	}
		return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_BoundAndGateware, resources, listener);
	}

	public static GatewareManagerInterface newInstanceCloud(GWListener listener) {
		if (!LIBRARY_LOADED) {
			System.loadLibrary("jawGateware");
			LIBRARY_LOADED = true;
    	}
		return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_Cloud, null, listener);
	}

	public static GatewareManagerInterface newInstanceLocator(GWListener listener) {
		return newInstanceLocator(null, listener);
    }

	public static GatewareManagerInterface newInstanceLocator(Set<String> resources, GWListener listener) {
		if (!LIBRARY_LOADED) {
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
    	}
		return new GatewareManager(jawGatewareConstants.kGWGatewareConfig_Locator, resources, listener);
    }

    public static GatewareManagerInterface newInstanceRemote(String host, String httpPort, String messagePort, GWListener listener) {
        return newInstanceRemote(host, httpPort, messagePort, null, listener);
    }

    public static GatewareManagerInterface newInstanceRemote(String host, String httpPort, String messagePort, Set<String> resources, GWListener listener) {
        if (!LIBRARY_LOADED) {
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
    	}
        String configuration = String.format("{ \"mode\": \"remote\", \"remote\": { \"location\": \"http://%s:%s\", \"messagePort\": %s } }", host, httpPort, messagePort);
        return new GatewareManager(configuration, resources, listener);
    }

    /**
     * Modules are registered before the handler starts so they exist when responses arrive, and
     * the listener is queued before Start so the start callback can reach it.
     */
    public GatewareManager(String config, Set<String> resources, GWListener listener) {

		if ( Log.tag.isEmpty() ) {
			Log.tag = "GatewareWRAPPER";
		}

    	mProviders = new HashMap<ProviderType, GWResource>();

		registerModules();
		mStartCallbacks.add(listener);
		mCgwHandler = new CGWHandler(TAG, "Gateware.ini", config) {

			@Override
			public void StartCallback(int value) {
				// Zero means success: only then is the device list observed and the started flag
				// set.
				if (value == 0) {
					RequestObserve("/v1/devices");
					mStarted = true;
					mStopping = false;
				}

				// Every queued listener hears the outcome once, success or the nonzero value as
				// the error code, and the set is cleared so a later callback cannot call them
				// again.
				for (GWListener mStartCallback: mStartCallbacks) {
					if (value == 0) {
                        mStartCallback.onSuccess(null);
                    } else {
                        mStartCallback.onError(value, null);
                    }
				}
				mStartCallbacks.clear();

			}

			@Override
			public void StopCallback() {
				// Clears the flags after notifying, so during onSuccess isStarted still returns
				// true.
				for (GWListener stopCallback: mStopCallbacks) {
                    stopCallback.onSuccess(null);
                }
				mStopCallbacks.clear();

				mStarted = false;
				mStopping = false;
			}

		};

		mCgwObserver = new CGWObserver() {
			@Override
			public void ObserveCallback(GWRequestResponse result) {
				
				// The manager parses and dispatches the response before the base class handling
				// runs.
				GatewareManager.this.handleResponse(result);

				super.ObserveCallback(result);
				
			}
		};

        // Pre-registration, Init, resource registration and Start run in this order.
        jawGateware.GWPreRegister(mCgwHandler.GetGWHandler());
		mCgwHandler.Init();
		// register providers given by the application
        if (resources != null && !resources.isEmpty()) {
        	for (String resource: resources) {
            	mCgwHandler.Register(resource);
            }
            mCgwHandler.Register(PROVIDER_EXTRA_RESOURCES);
        } else {
        	mCgwHandler.RegisterAll();
        }
		mCgwHandler.Start(mCgwObserver);
	}

	private void registerModules() {
		// Each module class is created with its no-argument constructor; a missing class or failed
		// creation is logged and skipped, so construction carries on without that module.
		List<gwModuleConstants> moduleLst = getNeededModules();

		for (gwModuleConstants item : moduleLst) {
			String module = item.toString();
			String cname = module + "Module";
			// The module name is lowercased for the package but kept as-is for the class. For
			// example, "Foo" becomes com.melmelio.gateware.foo.FooModule.
			String className = String.format("%s.%s.%s", "com.melmelio.gateware", module.toLowerCase(), cname);

			try {
				Class<?> cl = Class.forName(className);
				Object o = (cl.newInstance());
				// Only ModuleInterface instances are kept, and each gets this manager before it is
				// added to the set.
				if (o instanceof ModuleInterface) {
					((ModuleInterface) o).setManager(this);
					modules.add((ModuleInterface) o);
				} else {
					Log.e(TAG, className + " does not implement ModuleInterface");
				}

			} catch (ClassNotFoundException ex) {
				Log.e(TAG, "Module " + className + " is not available");
			} catch (InstantiationException e) {
				Log.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				Log.e(TAG, e.toString());
			}

		}
	}

	private List<gwModuleConstants> getNeededModules() {
		List<gwModuleConstants> result;

		// Returns the static list itself when set; otherwise a new list of every constant in
		// declaration order.
		if (neededModules != null) {
			result = neededModules;
		} else {
			result = new ArrayList<gwModuleConstants>();
			for(gwModuleConstants p : gwModuleConstants.values()) {
				result.add(p);
			}
		}
		
		return result;
	}

	@Override
	public void reset() {
		// A second call finds the handler already null and does nothing.
		if (mCgwHandler != null) {
			mCgwHandler.delete();

			mCgwHandler = null;
		}
	}

	/* Device discovery */
	public void addDevice(IGWDevice device)
	{
		// A device with the same reference replaces the old entry, and the listener is still told
		// onDeviceAdded.
		mGwDevices.put(device.getReference(), device);
		if (mGwDeviceListener != null) {
			mGwDeviceListener.onDeviceAdded(device);
		}
	}
	
	public void updateDevice(String aRef) {
		// Unknown references are ignored and the listener is not called.
		IGWDevice device = mGwDevices.get(aRef);
		if (device != null) {
			if (mGwDeviceListener != null) {
				mGwDeviceListener.onDeviceUpdate(device);
			}
		}
		
	}
	
	public void removeDevice(String aRef) {
		// Nothing is removed or reported for a reference that is not in the map.
		IGWDevice device = mGwDevices.get(aRef);
		if (device != null) {
			mGwDevices.remove(aRef);
			if (mGwDeviceListener != null) {
				mGwDeviceListener.onDeviceRemoved(device);
			}
		}
	}
	
	@Override
	public IGWDevice getDeviceByReference(String reference) {
		return mGwDevices.get(reference);
	}
	
	@Override
	public Map<String, IGWDevice> getDeviceList() {
		// The live map, not a copy: later additions and removals show through it.
		return mGwDevices;
	}

	/* Send command */
	public void requestPUT(String uri, String payload, CGWRequest request) {
		// The request is stored by id before sending so it can be found and removed later; when
		// not started or already stopping the request is neither stored nor sent, and only a log
		// line records it.
		if (mStarted && !mStopping) {
			mCGWRequestMap.put(request.GetUniqueID(), request);
			mCgwHandler.RequestPUT(uri, payload, request);			
		} else {
			Log.e(TAG, "requestPUT: framework not initialized.");
		}
	}

	@Override
	public void unprovisionDevice(GWDevice aDevice, GWListener aListener) {
		unprovisioningResource.unprovision(aDevice.getReference(), aListener);
	}

	@Override
	public void requestObserve(String uri) {
		// Goes straight to the handler without checking the started flag.
		mCgwHandler.RequestObserve(uri);			
	}
	
	public void removeRequest(Long id) {
		// Logs when the id is unknown, for example when the same request is removed twice.
		CGWRequest req = mCGWRequestMap.remove(id);
		if (req == null) {
			Log.e(TAG, "removeRequest no request for this id:" + id);					
		}
	}

    private void handleResponse(GWRequestResponse response) {
		// Null or empty text is logged and dropped; text that fails to parse prints the stack
		// trace and then takes the null branch below.
		if (response.getResultString() == null || response.getResultString().isEmpty()) {
			Log.e(TAG, "result is null or empty.");
		} else {
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(response.getResultString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonResponse != null) {
				// optString gives an empty string when "href" is missing, so a response without it
				// resets baseURL to empty.
				String href = jsonResponse.optString("href");
				baseURL = href;

				dispatchResponse(jsonResponse);
			} else {
				Log.e(TAG, "Can\'t find json result.");
			}
		}
    }

	private void dispatchResponse(JSONObject jsonResponse) {
		// Every module receives every response and must pick out the ones it handles.
		for(ModuleInterface mi: modules){
			mi.dispatchResponse(jsonResponse);
		}
	}

	public static void copyCertificate(Context aContext, int aRawCertificateId, String aCertificateName, boolean aOverwrite) {
        // Copies into the "Default" subfolder; the two methods below differ only in their folder
        // name.
        copyCertificateInDir("Default", aContext, aRawCertificateId, aCertificateName, aOverwrite);
    }
	
	public static void copyCertificateGateware(Context aContext, int aRawCertificateId, String aCertificateName, boolean aOverwrite) {
		copyCertificateInDir("Gateware", aContext, aRawCertificateId, aCertificateName, aOverwrite);
	}
	
	public static void copyCertificateIot(Context aContext, int aRawCertificateId, String aCertificateName, boolean aOverwrite) {
		copyCertificateInDir("AWSIOT", aContext, aRawCertificateId, aCertificateName, aOverwrite);
	}
	
	/**
	 * Target path is the app files folder, then SSLData, then aDirName, then aCertificateName,
	 * e.g. "Gateware" and "ca.pem" give files/SSLData/Gateware/ca.pem; missing folders are created
	 * first.
	 */
	public static void copyCertificateInDir(String aDirName, Context context, int aRawCertificateId, String aCertificateName, boolean aOverwrite) {
		String sslDir = context.getFilesDir().getAbsolutePath() + File.separator + "SSLData";
		File sslDirFile = new File(sslDir);
		if (!sslDirFile.exists()) {
            sslDirFile.mkdirs();
        }

		String certificateDir = sslDir + File.separator + aDirName;
		File certificateDirFile = new File(certificateDir);
		if (!certificateDirFile.exists()) {
            certificateDirFile.mkdirs();
        }

		String certificateFullName = certificateDir + File.separator + aCertificateName;
		File resourceFile = new File(certificateFullName);
		// Copies only when overwriting is requested or the file is missing, so an existing
		// certificate is kept by default.
		if (aOverwrite || !resourceFile.exists()) {
			try {
                resourceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
			FileOutputStream fos = null;
			InputStreamReader reader = null;
			try {
                fos = new FileOutputStream(resourceFile);
                // ISO-8859-1 on both sides maps each byte to one char and back, so the raw bytes
                // are copied unchanged.
                OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");

                reader = new InputStreamReader(context.getResources().openRawResource(aRawCertificateId), "ISO-8859-1");
                
                char buf[] = new char[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; 1024 chars are
                // copied per pass.
                while ((len = reader.read(buf)) > 0) {
                    osw.write(buf, 0, len);
                }

                osw.flush();
                osw.close();
            } catch (Exception e) {
                Log.e("AWOX", "Error: " + e.getMessage());
            } finally {
                closeQuietly(reader);
                closeQuietly(fos);
            }
        }
    }

    public static void copyResource(Context context, int sourceResourceId, String targetFilename, boolean overwrite) {
        // check is exist
        if (!overwrite) {
            try {
                // Opening and closing the file succeeds only if it already exists in the app
                // private files folder; a missing file throws FileNotFoundException, an
                // IOException, and the copy goes ahead.
                context.openFileInput(targetFilename).close();
                return; // file already exists
            } catch (IOException ex) {
            } // file not found
        }

        // copy content
        FileOutputStream fos = null;
        InputStreamReader reader = null;
        try {
            // MODE_PRIVATE replaces any existing content of the target file.
            fos = context.openFileOutput(targetFilename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");
            reader = new InputStreamReader(context.getResources().openRawResource(sourceResourceId), "ISO-8859-1");
            char buf[] = new char[1024];
            int len;
            while ((len = reader.read(buf)) > 0) {
                osw.write(buf, 0, len);
            }
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Log.e("AWOX", "Error: " + e.getMessage());
        } finally {
            closeQuietly(reader);
            closeQuietly(fos);
        }
    }

	private static void closeQuietly(Closeable c) {
		// Null-safe; a failure to close is logged, not thrown.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e("AWOX", "Error: " + e.getMessage());
			}
		}
	}

	public CGWHandler getGWHandler() {
		return mCgwHandler;
	}

	@Override
	public void addProviderResource(ProviderType aProviderType, GWResource aResource) {
		// Replaces any resource already stored for that type.
		mProviders.put(aProviderType, aResource);
	}

	@Override
	public String getBaseURL() {
		// Taken from the "href" of the last parsed response, or null if none has arrived yet.
		return baseURL;
	}

	@Override
	public boolean isStopping() {
		return mStopping;
	}

	@Override
	public void setDeviceProviderResource(DeviceProvisioningResource aProvisioningResource) {
		provisioningResource = aProvisioningResource;
	}

	public void handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE types, JSONObject properties, GWListener listener) {
		// Fails fast when no provisioning resource is set or its BLE href is missing, reporting
		// the error code and message from the ERROR enum to the listener.
		if (provisioningResource == null || provisioningResource.BLE_PROVISONING_HREF == null) {
			Log.e(TAG, "handleBLEProvisioningAction() provisioningResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_BLE_PROVISIONING_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
			return;
		}
		provisioningResource.bleProvision(types, properties, listener);
	}

	public void handleESPWifiProvisioningAction(String types, JSONObject properties, GWListener listener) {
		// Same check as the BLE path, but on the ESP Wi-Fi href and with its own error code.
		if (provisioningResource == null || provisioningResource.ESP_WIFI_PROVISONING_HREF == null) {
			Log.e(TAG, "handleESPWifiProvisioningAction() provisioningResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_WIFI_PROVISIONING_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
			return;
		}
		provisioningResource.espProvision(types, properties, listener);
	}

	@Override
	public void setL4HCloudRemoteResource(L4HCloudRemoteResource aRemoteResource) {
		l4hCloudRemoteResource = aRemoteResource;
	}

	public boolean isL4HCloudResourceReady() {
		// Only tells whether a cloud resource has been set, not whether it is connected.
		return l4hCloudRemoteResource != null;
	}

	public void handleL4HCloudConnectAction(String userName, String password, GWListener listener) {
		if (l4hCloudRemoteResource == null) {
			Log.e("AGWGatewareManagerImpl", "handleL4HCloudAction() l4hCloudRemoteResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
			return;
		}
		l4hCloudRemoteResource.l4hCloudConnect(userName, password, listener);
	}

	public boolean isL4HCloudConnected() {
		boolean result = false;
		// Reports false when no cloud resource is set, besides logging.
		if (l4hCloudRemoteResource == null) {
			Log.e("AGWGatewareManagerImpl", "isL4HCloudConnected() l4hCloudRemoteResource is null");
		} else {
			result = l4hCloudRemoteResource.isL4HCloudConnected();
		}
		return result;
	}

	public void setL4HCloudDisconnected() {
		// Without a cloud resource only a log line is written.
		if (l4hCloudRemoteResource == null) {
			Log.e(GatewareManager.class.getName(), "setL4HCloudDisconnected() l4hCloudRemoteResource is null");
		} else {
			l4hCloudRemoteResource.setL4HCloudDisconnected();
		}
	}

	@Override
	public void setL4HMQTTRemoteResource(L4HMQTTRemoteResource aRemoteProvisioningResource) {
		l4hMQTTRemoteProvisioningResource = aRemoteProvisioningResource;
	}

	public void handleL4HProvisioningAction(String aUserName, String aPassword, GWListener listener) {
		// The listener gets the MQTT not-found error when no MQTT resource is set.
		if (l4hMQTTRemoteProvisioningResource == null) {
			Log.e("AGWGatewareManagerImpl", "handleL4HProvisioningAction() l4hMQTTRemoteProvisioningResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_MQTT_PROVISIONING_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
			return;
		}
		l4hMQTTRemoteProvisioningResource.l4hProvision(aUserName, aPassword, listener);
	}

	public boolean isL4HProvisioned() {
		boolean result = false;

		// False when the MQTT resource is unset, otherwise the resource's own answer.
		if (l4hMQTTRemoteProvisioningResource == null) {
			Log.e("AGWGatewareManagerImpl", "isL4HProvisioned() l4hMQTTRemoteProvisioningResource is null");
		} else {
			result = l4hMQTTRemoteProvisioningResource.isL4HProvisioned();
		}
		return result;
	}

	public boolean isL4HConnected() {
		boolean result = false;

		// False when the MQTT resource is unset, otherwise the resource's own answer.
		if (l4hMQTTRemoteProvisioningResource == null) {
			Log.e("AGWGatewareManagerImpl", "isL4HConnected() l4hMQTTRemoteProvisioningResource is null");
		} else {
			result = l4hMQTTRemoteProvisioningResource.isL4HConnected();
		}
		return result;
	}

	@Override
	public void l4hCloudDisconnect(GWListener aListener) {
		// The listener gets the cloud not-found error when no cloud resource is set.
		if (l4hCloudRemoteResource == null) {
			Log.e(GatewareManager.class.getName(), "l4hCloudDisconnect() l4hCloudRemoteResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND;
			aListener.onError(error.errorCode, error.errorMsg);
			return;
		}
		l4hCloudRemoteResource.l4hCloudDisconnect(aListener);
	}

	@Override
	public void l4hMQTTUnprovision(GWListener aListener) {
		// The listener gets the MQTT not-found error when no MQTT resource is set.
		if (l4hMQTTRemoteProvisioningResource == null) {
			Log.e(GatewareManager.class.getName(), "l4hMQTTUnprovision()" +
					" l4hMQTTRemoteProvisioningResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_MQTT_PROVISIONING_RESOURCE_NOT_FOUND;
			aListener.onError(error.errorCode, error.errorMsg);
			return;
		}

		l4hMQTTRemoteProvisioningResource.l4hUnprovision(aListener);
	}

	@Override
	public String l4hMQTTAccountType() {
		// Empty string, not null, when the MQTT resource is unset.
		String result = "";
		if (l4hMQTTRemoteProvisioningResource != null) {
			result = l4hMQTTRemoteProvisioningResource.accountType;
		}
		return result;
	}

	@Override
	public String l4hCloudAccountType() {
		// Empty string, not null, when the cloud resource is unset.
		String result = "";
		if (l4hCloudRemoteResource != null) {
			result = l4hCloudRemoteResource.accountType;
		}
		return result;
	}

	public void loadHistory(String aPage, String aDate, GWListener aListener) {
		// Without a cloud resource only a log line is written and the listener is never called.
		if (l4hCloudRemoteResource == null) {
			Log.e(GatewareManager.class.getName(), "loadHistory() l4hCloudRemoteResource is null");
		} else {

			l4hCloudRemoteResource.loadHistory(aPage, aDate, aListener);
		}
	}

	public void loadConsumptionHistory(String page, String aDate, GWListener aListener) {
		// Without a cloud resource only a log line is written and the listener is never called.
		if (l4hCloudRemoteResource == null) {
			Log.e(GatewareManager.class.getName(), "loadConsumptionHistory() l4hCloudRemoteResource is null");
		} else {

			l4hCloudRemoteResource.loadConsumptionHistory(page, aDate, aListener);
		}
	}

	@Override
	public void scan(int foundItemsNb, GWListener listener) {
		// Every provider that implements IScanResource and reports hasScan is asked, so one
		// listener may hear from several providers, or from none when no provider can scan.
		for (GWResource iter : mProviders.values()) {
			if (iter instanceof IScanResource) {
				IScanResource  provider = (IScanResource) iter;
				if (provider.hasScan()) {
					provider.scan(foundItemsNb, listener);
				}
			}
		}
	}

	public MeshGroupDevice getMeshGroupDevice() {
		return meshGroupDevice;
	}

	@Override
	public void pushUri(String uri, GWListener listener) {
		// The entry for this key is cast to PushUriProviderResource; without one the listener gets
		// the push-URI not-found error.
		if(mProviders.get(ProviderType.PUSH_URI_PROVIDER) != null) {
			PushUriProviderResource provider = (PushUriProviderResource) mProviders.get(ProviderType.PUSH_URI_PROVIDER);
			provider.pushURI(uri, listener);
		}else {
			Log.e(GatewareManager.class.getName(), "pushUri() mPushUriProviderResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_PUSH_URI_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
		}
	}

	public void loadRules(String safetyKey, GWListener listener){
		// Without a cloud resource only a log line is written and the listener is never called.
		if (l4hCloudRemoteResource != null ) {
			l4hCloudRemoteResource.loadRules(safetyKey, listener);
		} else {
			Log.e("AGWGatewareManagerImpl", "loadRulesAction() l4hCloudRemoteResource is null");
		}
	}

	public void setEnableRule(String key, boolean status, GWListener listener){
		// The listener gets the cloud not-found error when no cloud resource is set.
		if (l4hCloudRemoteResource != null ) {
			l4hCloudRemoteResource.setEnableRule(key, status, listener);
		} else {
			Log.e("AGWGatewareManagerImpl", "setEnableRule() l4hCloudRemoteResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
		}
	}

	public void deleteRule(String key, GWListener listener){
		// The listener gets the cloud not-found error when no cloud resource is set.
		if (l4hCloudRemoteResource != null ) {
			l4hCloudRemoteResource.deleteRule(key, listener);
		} else {
			Log.e("AGWGatewareManagerImpl", "deleteRule() l4hCloudRemoteResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
		}
	}

	public void setMeshGroupDevice(MeshGroupDevice meshGroupDevice) {
		this.meshGroupDevice = meshGroupDevice;
	}

	@Override
	public void diagnostic(String serverlyAddress, GWListener listener) {
		// The entry for this key is cast to AwoxZoneProviderResource; without one the listener
		// gets the diagnostic not-found error.
		if(mProviders.get(ProviderType.AWOX_ZONE_PROVIDER) != null) {
			AwoxZoneProviderResource provider = (AwoxZoneProviderResource) mProviders.get(ProviderType.AWOX_ZONE_PROVIDER);
			provider.diagnostic(serverlyAddress, listener);
		}else {
			Log.e(GatewareManager.class.getName(), "diagnostic() mAwoxZoneProviderResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_DIAGNOSTIC_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
		}
	}
	
	@Override
	public void setGWDeviceListener(GWDeviceListener listener) {
		mGwDeviceListener = listener;
	}

	@Override
	public void stopFramework(GWListener listener) {
		// Only one stop can be pending at a time: the listener is queued for StopCallback, while a
		// call before start or during a stop gets onError with code 10010 at once.
		if (mStarted && !mStopping) {
			mStopCallbacks.add(listener);
			mStopping = true;
			mCgwHandler.Stop();
		} else {
			listener.onError(10010 , "stopFramework: framework not initialized.");
		}
	}

	public void unprovisionDevice(String reference, GWListener listener) {
		// Unlike the GWDevice overload, which uses unprovisioningResource, this one unprovisions
		// by reference through the cloud resource.
		if (l4hCloudRemoteResource == null) {
			Log.e("AGWGatewareManagerImpl", "unprovisionDevice() l4hCloudRemoteResource is null");
			GWResource.ERROR error = GWResource.ERROR.ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND;
			listener.onError(error.errorCode, error.errorMsg);
		} else {
			l4hCloudRemoteResource.unprovisionDevice(reference, listener);
		}
	}

	public boolean isStarted() {
		// Set by a successful start callback and cleared by the stop callback; reset does not
		// change it.
		return mStarted;
	}
}
