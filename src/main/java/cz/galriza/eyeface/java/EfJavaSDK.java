/*
 * Wraps a native face analysis library through JNI. The constructor preloads the JNI library and
 * stores the directories, then init loads any platform-specific extra libraries from
 * moduleDir/lib/ and creates a native state handle, which is held as a byte array in efState.
 * Every public method passes its arguments plus efState to a static native method of the same
 * name, so each call depends on init having succeeded and on dispose not having run yet. Teardown
 * goes through unloadAll, called from either a JVM shutdown hook or finalize, which frees the
 * state and hands any recorded paths to PostRunFileRemover.
 */
package cz.galriza.eyeface.java;

import cz.galriza.er.java.structures.ERImage;
import cz.galriza.eyeface.java.structures.EfBoundingBox;
import cz.galriza.eyeface.java.structures.EfDetectionArray;
import cz.galriza.eyeface.java.structures.EfException;
import cz.galriza.eyeface.java.structures.EfFaceAttributesArray;
import cz.galriza.eyeface.java.structures.EfLandmarksArray;
import cz.galriza.eyeface.java.structures.EfLogToServerStatus;
import cz.galriza.eyeface.java.structures.EfTrackInfoArray;
import cz.galriza.java.utils.GalrizaLibUtils;
import cz.galriza.java.utils.PostRunFileRemover;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

/**
 * Interface to the native face analysis SDK library.
 * 
 *
 */
public class EfJavaSDK implements EfJavaSDKInterface
{
	private static final String PACKAGE_NAME = "ef-java-sdk";
	private static final String JNI_LIB_NAME = "efjavawrapper";

	/**
	 * Opaque native handle returned by efInitEyeFace; it is null before init and after dispose,
	 * and it is passed back unchanged to each native call.
	 */
	private byte[] efState = null;

	private String moduleDir;
	private String iniDir;
	private String configFile;

	/**
	 * Handed to preloadLibraries at construction; unloadAll later passes whatever it holds to
	 * PostRunFileRemover, and skips that step when it is empty.
	 */
	private List<String> pathsToDeleteOnExit = new LinkedList<String>();

	/**
	 * Lock passed to GalrizaLibUtils.preloadLibraries. It is static, so all instances share it.
	 */
	private static Object extractSyncObj = new Object();
	/**
	 * Static, so native initialization is serialized across all instances rather than just within
	 * one.
	 */
	private static final Object initSyncObj = new Object();

	// ef-java-sdk
	private static native byte[] efInitEyeFace(String moduleDir, String iniDir, String configFile);
	/**
	 * All natives are static and take the state handle explicitly as their last argument; the
	 * instance methods below supply efState.
	 */
	private static native void efFreeEyeFace(byte[] efState);
	private static native void efShutdownEyeFace(byte[] efState);
	private static native void efResetEyeFace(byte[] efState);
	private static native int efGetLibraryVersion(byte[] efState);
	private static native boolean efMain(ERImage frame, EfBoundingBox bounding_box, double frame_timestamp, byte[] efState);
	private static native EfTrackInfoArray efGetTrackInfo(byte[] efState);
	private static native EfLogToServerStatus efLogToServerGetConnectionStatus(byte[] efState);

	private static native EfDetectionArray efRunFaceDetector(ERImage frame, byte[] efState);
	private static native boolean efUpdateTracker(ERImage frame, EfDetectionArray detection_array, double frame_timestamp, byte[] efState);
	private static native EfLandmarksArray efRunFaceLandmark(ERImage frame, EfDetectionArray detection_array, boolean[] detections_to_process, byte[] efState);
	private static native EfFaceAttributesArray efRecognizeFaceAttributes(ERImage frame, EfDetectionArray detection_array, EfLandmarksArray landmarks_array, 
																	boolean[] detections_to_process, int request_flag, double frame_timestamp, boolean process_sequentially, byte[] efState);
	private static native boolean efLogToFileWriteTrackInfo(byte[] efState);
	private static native boolean efLogToServerSendPing(byte[] efState);
	private static native boolean efLogToServerSendTrackInfo(byte[] efState);
	
	private static String[] getAdditionalDependencies()
	{
		// Returns one DLL name when os.name starts with "Windows " (with the trailing space);
		// otherwise it returns null, which makes init skip its loading loop.
		String[] additionalDependencies = null;
		String osName = System.getProperty("os.name");

		if (osName.startsWith("Windows ")) {
			additionalDependencies = new String[]{ "libopenblas.dll" };
		}
		
		return additionalDependencies;
	}

	/**
	 * Creates an instance of EfJavaSDK.
	 * 
	 * @param moduleDir
	 * 			Module directory; additional native dependencies are looked up in its <code>lib/</code> subdirectory.
	 * @param iniDir
	 * 			Directory where ini files are located.
	 * @param configFile
	 * 			Name of configuration file for current application (excluding path).
	 * 
	 * @throws EfException
	 * 			When loading or initializing the native face library failed.
	 */
	public EfJavaSDK(String moduleDir, String iniDir, String configFile) throws EfException
	{
		// The static lock is shared by every constructor call, and the list field is already
		// initialized when it is passed here.
		GalrizaLibUtils.preloadLibraries(PACKAGE_NAME, JNI_LIB_NAME, extractSyncObj, pathsToDeleteOnExit);

		this.moduleDir = moduleDir;
		this.iniDir = iniDir;
		this.configFile = configFile;

		init();
	}

	private void init() throws UnsatisfiedLinkError, EfException.EfInitException
	{
		// Guarantees a trailing slash so that appending "lib/" gives a subdirectory: "/opt/ef"
		// becomes "/opt/ef/" and the library directory becomes "/opt/ef/lib/". The slashed
		// moduleDir is also what efInitEyeFace receives.
		if (!moduleDir.endsWith("/")) {
			moduleDir += "/";
		}

		Path libDirPath = (new File(moduleDir + "lib/")).toPath();
		String[] additionalDependencies = getAdditionalDependencies();

		if (additionalDependencies != null) {
			for (String libName: additionalDependencies) {
				String libraryPath = libDirPath.resolve(libName).toAbsolutePath().toString();

				// A missing dependency file is skipped without any message. Loading happens before
				// efInitEyeFace, so the library is already in the process when native init runs.
				if (new File(libraryPath).exists()) {
					System.load(libraryPath);
					System.out.println("Library loaded: " + libraryPath);
				}
				
			}
		}

		synchronized (initSyncObj) {
			efState = efInitEyeFace(moduleDir, iniDir, configFile);
		}

		// A handle that GalrizaLibUtils reports as a null pointer means native init failed;
		// throwing here leaves the instance without a shutdown hook.
		if (GalrizaLibUtils.cPointerIsNull(efState)) {
			throw new EfException.EfInitException();
		}

		// The hook is registered per instance, so each successful construction adds one hook that
		// disposes its own state at JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				unloadAll();
			}
		}));
	}

	@Override
	public void dispose()
	{
		// The null check and the reset make a second sequential call, whether from the hook,
		// finalize or user code, do nothing.
		if (efState != null) {
			efFreeEyeFace(efState);
			efState = null;
		}
	}

	private void unloadAll()
	{
		dispose();

		// Nothing was recorded, so no removal is scheduled.
		if (pathsToDeleteOnExit.isEmpty()) {
			return;
		}

		String[] filesToRemove = pathsToDeleteOnExit.toArray(new String[pathsToDeleteOnExit.size()]);

		// An IOException from scheduling removal is swallowed, so teardown inside a shutdown hook
		// or finalizer does not throw.
		try {
			PostRunFileRemover.startFileRemover(PACKAGE_NAME, filesToRemove);
		} catch (IOException e) {
			// failure to schedule the cleanup is ignored
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Releases native state and schedules file removal when the object is finalized without an
		// explicit dispose.
		unloadAll();
		super.finalize();
	}

	@Override
	public void efShutdownEyeFace()
	{
		// Each wrapper like this one forwards to its static native twin with the current efState;
		// results and side effects come entirely from the native library.
		efShutdownEyeFace(efState);
	}

	@Override
	public void efResetEyeFace()
	{
		efResetEyeFace(efState);
	}

	@Override
	public int efGetLibraryVersion()
	{
		return efGetLibraryVersion(efState);
	}

	@Override
	public boolean efMain(ERImage frame, EfBoundingBox bounding_box, double frame_timestamp)
	{
		// efMain takes the frame, a bounding box and a timestamp in one call; efRunFaceDetector,
		// efUpdateTracker, efRunFaceLandmark and efRecognizeFaceAttributes below are separate
		// native entry points on the same state.
		return efMain(frame, bounding_box, frame_timestamp, efState);
	}

	@Override
	public EfTrackInfoArray efGetTrackInfo()
	{
		return efGetTrackInfo(efState);
	}

	@Override
	public EfLogToServerStatus efLogToServerGetConnectionStatus()
	{
		return efLogToServerGetConnectionStatus(efState);
	}
	
	@Override
	public EfDetectionArray efRunFaceDetector(ERImage frame)
	{
		return efRunFaceDetector(frame, efState);
	}

	@Override
	public boolean efUpdateTracker(ERImage frame, EfDetectionArray detection_array, double frame_timestamp)
	{
		return efUpdateTracker(frame, detection_array, frame_timestamp, efState);
	}

	@Override
	public EfLandmarksArray efRunFaceLandmark(ERImage frame, EfDetectionArray detection_array, boolean[] detections_to_process)
	{
		return efRunFaceLandmark(frame, detection_array, detections_to_process, efState);
	}

	@Override
	public EfFaceAttributesArray efRecognizeFaceAttributes(ERImage frame, EfDetectionArray detection_array, EfLandmarksArray landmarks_array, boolean[] detections_to_process, 
														int request_flag, double frame_timestamp, boolean process_sequentially)
	{
		// All seven caller arguments pass through unchanged and in order, with efState appended
		// last as in every native signature.
		return efRecognizeFaceAttributes(frame, detection_array, landmarks_array, detections_to_process, request_flag, frame_timestamp, process_sequentially, efState);
	}

	@Override
	public boolean efLogToFileWriteTrackInfo()
	{
		return efLogToFileWriteTrackInfo(efState);
	}
	
	@Override
	public boolean efLogToServerSendPing() {
		return efLogToServerSendPing(efState);
	}

	@Override
	public boolean efLogToServerSendTrackInfo() {
		return efLogToServerSendTrackInfo(efState);
	}
	
}
