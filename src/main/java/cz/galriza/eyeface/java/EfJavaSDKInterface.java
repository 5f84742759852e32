/*
 * Declares the face analysis operations with the native state hidden: callers pass frames,
 * detection and landmark arrays and timestamps, and the implementation supplies its own handle.
 * EfJavaSDK implements each method as a one-line forward to a native call.
 */
package cz.galriza.eyeface.java;

import cz.galriza.er.java.structures.ERImage;
import cz.galriza.eyeface.java.structures.EfBoundingBox;
import cz.galriza.eyeface.java.structures.EfDetectionArray;
import cz.galriza.eyeface.java.structures.EfFaceAttributesArray;
import cz.galriza.eyeface.java.structures.EfLandmarksArray;
import cz.galriza.eyeface.java.structures.EfLogToServerStatus;
import cz.galriza.eyeface.java.structures.EfTrackInfoArray;

public interface EfJavaSDKInterface
{
	public static final int EYEFACE_VERSION_NUMBER = 40040615;
	
	/**
	 * In EfJavaSDK this frees the native state and clears the handle, so any later call passes a
	 * null handle to native code.
	 */
	public void dispose();
	
	public void efShutdownEyeFace();
	
	public void efResetEyeFace();
	
	public int efGetLibraryVersion();
	
	public boolean efMain(ERImage frame, EfBoundingBox bounding_box, double frame_timestamp);
	
	public EfTrackInfoArray efGetTrackInfo();
	
	public EfLogToServerStatus efLogToServerGetConnectionStatus();
	
	public EfDetectionArray efRunFaceDetector(ERImage frame);
	
	public boolean efUpdateTracker(ERImage frame, EfDetectionArray detection_array, double frame_timestamp);
	
	public EfLandmarksArray efRunFaceLandmark(ERImage frame, EfDetectionArray detection_array, boolean[] detections_to_process);
	
	/**
	 * landmarks_array has the type that efRunFaceLandmark returns, so that output can be passed
	 * here together with the same detection array.
	 */
	public EfFaceAttributesArray efRecognizeFaceAttributes(ERImage frame, EfDetectionArray detection_array, EfLandmarksArray landmarks_array, boolean[] detections_to_process, int request_flag, double frame_timestamp, boolean process_sequentially);
	
	public boolean efLogToFileWriteTrackInfo();
	
	public boolean efLogToServerSendPing();

	public boolean efLogToServerSendTrackInfo();

}
