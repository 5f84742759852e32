/*
 * Exercises EfJavaSDK end to end. Each test writes a config file into a fresh temporary directory,
 * creates the SDK on it and feeds it synthetic frames in which light discs on black are found as
 * faces. The tests cover detector positions and confidence, tracking across timestamped efMain
 * calls, landmarks and attributes for chosen detections, track logs to a file and to a local
 * socket server, and clearing by reset and dispose. The asserted numbers follow from the disc
 * sizes and the times given, so changing a disc changes the expected values.
 */
package cz.galriza.eyeface.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.galriza.er.java.structures.ERImage;
import cz.galriza.eyeface.java.structures.EfBoundingBox;
import cz.galriza.eyeface.java.structures.EfDetection;
import cz.galriza.eyeface.java.structures.EfDetectionArray;
import cz.galriza.eyeface.java.structures.EfException.EfInitException;
import cz.galriza.eyeface.java.structures.EfFaceAttributes;
import cz.galriza.eyeface.java.structures.EfLandmarks;
import cz.galriza.eyeface.java.structures.EfLandmarks.EfLandmarksIndices;
import cz.galriza.eyeface.java.structures.EfTrackInfo;
import cz.galriza.eyeface.java.structures.EfTrackInfo.EfTrackStatus;

class EfJavaSDKTest
{
	private static final int WIDTH = 120, HEIGHT = 80;

	/**
	 * JUnit creates a fresh empty directory for each test; it holds test.ini and also serves as
	 * the module directory.
	 */
	@TempDir
	Path dir;

	/** A dark frame with light discs, each given as centre column, centre row and radius. */
	private static ERImage frame(Color color, int... discs) throws Exception
	{
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		for (int i = 0; i < discs.length; i += 3) {
			// fillOval takes a top-left corner and a size, so a disc centred at 30,30 with radius
			// 10 is drawn from 20,20 with a width of 21, covering columns 20 to 40.
			graphics.fillOval(discs[i] - discs[i + 2], discs[i + 1] - discs[i + 2], 2 * discs[i + 2] + 1, 2 * discs[i + 2] + 1);
		}
		graphics.dispose();
		return new ERImage(image);
	}

	private EfJavaSDK sdk(String... settings) throws Exception
	{
		// Each setting becomes one line of test.ini. With no settings the file is empty but still
		// exists, which differs from the missing-file case refused below.
		Files.write(dir.resolve("test.ini"), Arrays.asList(settings));
		return new EfJavaSDK(dir.toString(), dir.toString(), "test.ini");
	}

	@Test
	void initIsRefusedWithoutConfigFile()
	{
		assertThrows(EfInitException.class, () -> new EfJavaSDK(dir.toString(), dir.toString(), "missing.ini"));
	}

	@Test
	void detectorFindsLightDiscsOnly() throws Exception
	{
		EfJavaSDK sdk = sdk();
		// The discs have radii 10, 8 and 1; the 3-pixel disc is expected to go undetected, which
		// leaves two detections.
		ERImage frame = frame(Color.WHITE, 30, 30, 10, 90, 40, 8, 60, 70, 1);
		EfDetection[] detections = sdk.efRunFaceDetector(frame).detections;

		assertEquals(2, detections.length);
		assertEquals(30, detections[0].position.center_col, 0.5);
		assertEquals(30, detections[0].position.center_row, 0.5);
		// Size 21 is the disc width, 2 times 10 plus 1, and the box runs from 20 to 40 around the
		// centre.
		assertEquals(21, detections[0].position.size, 1);
		assertEquals(20, detections[0].position.bounding_box.top_left_col, 1);
		assertEquals(40, detections[0].position.bounding_box.bot_right_row, 1);
		// pi/4 is the area of a disc divided by the area of its enclosing square, pi r squared
		// over (2r) squared.
		assertEquals(Math.PI / 4, detections[0].confidence, 0.1);
		assertEquals(90, detections[1].position.center_col, 0.5);
		// A black frame gives an empty array, not null.
		assertEquals(0, sdk.efRunFaceDetector(frame(Color.BLACK)).getNumDetections());
		// The detector returns null for a gray float image instead of throwing.
		assertNull(sdk.efRunFaceDetector(new ERImage(2, 2, ERImage.ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY,
				ERImage.ERImageDataType.ER_IMAGE_DATATYPE_FLOAT, new byte[16])));
	}

	@Test
	void efMainTracksDiscsInsideTheBoxAcrossFrames() throws Exception
	{
		EfJavaSDK sdk = sdk();
		// The disc centred at row 70 lies outside this upper box, so only the other two discs give
		// tracks.
		EfBoundingBox upperPart = new EfBoundingBox(0, 0, WIDTH, 60);
		assertTrue(sdk.efMain(frame(Color.WHITE, 30, 30, 10, 90, 40, 8, 60, 70, 5), upperPart, 1.0));
		// Two seconds later only the first disc remains, shifted by 3 columns and 1 row, so track
		// 1 goes on and track 2 finishes.
		assertTrue(sdk.efMain(frame(Color.WHITE, 33, 31, 10), upperPart, 3.0));
		EfTrackInfo[] tracks = sdk.efGetTrackInfo().track_info;

		assertEquals(2, tracks.length);
		assertEquals(1, tracks[0].track_id);
		assertEquals(EfTrackStatus.EF_TRACKSTATUS_LIVE, tracks[0].status);
		// total_time is the span between the two timestamps: 3.0 minus 1.0.
		assertEquals(2.0, tracks[0].total_time);
		assertTrue(tracks[0].attention_now);
		assertTrue(tracks[0].landmarks.recognized);
		assertEquals(21, tracks[0].face_attributes.age.value, 1);
		assertEquals(2, tracks[1].track_id);
		assertEquals(EfTrackStatus.EF_TRACKSTATUS_FINISHED, tracks[1].status);
		assertFalse(tracks[1].attention_now);
		// A later frame with no discs at time 4.0 brings the count of reported tracks down from
		// two to one.
		assertTrue(sdk.efMain(frame(Color.WHITE), upperPart, 4.0));
		assertEquals(1, sdk.efGetTrackInfo().getNumTrackInfos());
	}

	@Test
	void landmarksOnlyForDetectionsToProcess() throws Exception
	{
		EfJavaSDK sdk = sdk();
		ERImage frame = frame(Color.WHITE, 30, 30, 10, 90, 40, 8);
		EfDetectionArray detections = sdk.efRunFaceDetector(frame);
		EfLandmarks[] landmarks = sdk.efRunFaceLandmark(frame, detections, new boolean[] { true, false }).landmarks;

		assertTrue(landmarks[0].recognized);
		assertEquals(20, landmarks[0].points.length);
		// Both points are compared exactly: the face centre with the detection centre, and the
		// chin row with the box's bottom row.
		assertEquals(detections.detections[0].position.center_col, landmarks[0].points.cols[EfLandmarksIndices.FACE_CENTER.id]);
		assertEquals(detections.detections[0].position.bounding_box.bot_left_row, landmarks[0].points.rows[EfLandmarksIndices.CHIN.id]);
		// A skipped detection still gets an entry, marked unrecognized and with no points.
		assertFalse(landmarks[1].recognized);
		assertEquals(0, landmarks[1].points.length);
	}

	@Test
	void onlyRequestedAttributesAreRecognized() throws Exception
	{
		EfJavaSDK sdk = sdk();
		ERImage frame = frame(new Color(250, 200, 60), 30, 30, 10);
		EfDetectionArray detections = sdk.efRunFaceDetector(frame);
		// The flags OR together age and gender only, so emotion and ancestry must come back
		// unrecognized.
		EfFaceAttributes attributes = sdk.efRecognizeFaceAttributes(frame, detections, null, null,
				EfFaceAttributes.EF_FACEATTRIBUTES_AGE | EfFaceAttributes.EF_FACEATTRIBUTES_GENDER, 0, false).face_attributes[0];

		assertTrue(attributes.age.recognized);
		assertEquals(21, attributes.age.value, 1);
		assertEquals(EfFaceAttributes.EfGenderClass.EF_GENDER_FEMALE, attributes.gender.value);
		assertFalse(attributes.emotion.recognized);
		// An attribute that was not requested keeps the UNKNOWN value as well as recognized false.
		assertEquals(EfFaceAttributes.EfEmotionClass.EF_EMOTION_UNKNOWN, attributes.emotion.value);
		assertFalse(attributes.ancestry.recognized);
	}

	@Test
	void trackInfoIsWrittenToTheLogFile() throws Exception
	{
		Path log = dir.resolve("tracks.txt");
		// The ; line must be skipped by the config reader; log_file points into the temporary
		// directory.
		EfJavaSDK sdk = sdk("[log]", "; the stand-in's settings", "log_file = " + log);
		sdk.efMain(frame(Color.WHITE, 30, 30, 10, 90, 40, 8), new EfBoundingBox(WIDTH, HEIGHT), 1.0);
		assertTrue(sdk.efLogToFileWriteTrackInfo());

		List<String> lines = Files.readAllLines(log);
		assertEquals(2, lines.size());
		// Each track takes one line, and the time field is the efMain timestamp printed with three
		// decimals.
		assertTrue(lines.get(0).matches("track 1 person 1 LIVE center [0-9.]+ [0-9.]+ size [0-9.]+ time 1\\.000"), lines.get(0));
		assertTrue(lines.get(1).startsWith("track 2 person 2 LIVE"), lines.get(1));
		// sdk() rewrites test.ini with no settings, so this SDK has no log file and returns false.
		assertFalse(sdk().efLogToFileWriteTrackInfo());
	}

	@Test
	void pingAndTrackInfoReachTheLogServer() throws Exception
	{
		// Port 0 takes any free loopback port; the backlog of 5 holds the SDK's connections until
		// readLine accepts them.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		EfJavaSDK sdk = sdk("log_server_host=127.0.0.1", "log_server_port=" + server.getLocalPort());
		sdk.efMain(frame(Color.WHITE, 30, 30, 10), new EfBoundingBox(WIDTH, HEIGHT), 1.0);

		// readLine accepts a new connection on each call, so the test expects each message on its
		// own connection, with the ping first.
		assertTrue(sdk.efLogToServerSendPing());
		assertTrue(sdk.efLogToServerSendTrackInfo());
		assertEquals("PING", readLine(server));
		assertTrue(readLine(server).startsWith("track 1 person 1 LIVE"));
		server.close();
		// Once the server is closed the ping fails, so the status shows 2 messages sent, 1 failed
		// and the server unreachable.
		assertFalse(sdk.efLogToServerSendPing());
		String status = sdk.efLogToServerGetConnectionStatus().toString();
		assertTrue(status.contains("Server reachable: No") && status.contains("Num messages OK: 2")
				&& status.contains("Num messages failed: 1"), status);
	}

	/**
	 * Blocks until a queued connection is accepted, returns its first line and closes the socket.
	 */
	private static String readLine(ServerSocket server) throws Exception
	{
		try (Socket socket = server.accept()) {
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	@Test
	void resetEmptiesTheTracksAndTrackIdsStartAgain() throws Exception
	{
		EfJavaSDK sdk = sdk();
		ERImage frame = frame(Color.WHITE, 30, 30, 10, 90, 40, 8);
		sdk.efMain(frame, new EfBoundingBox(WIDTH, HEIGHT), 1.0);
		// Reset empties the tracks, and ids restart from 1, so the second disc's track is 2 again.
		sdk.efResetEyeFace();
		assertEquals(0, sdk.efGetTrackInfo().getNumTrackInfos());

		// efUpdateTracker only tracks the given detections, so the new track has no landmarks or
		// attributes.
		assertTrue(sdk.efUpdateTracker(frame, sdk.efRunFaceDetector(frame), 2.0));
		EfTrackInfo track = sdk.efGetTrackInfo().track_info[1];
		assertEquals(2, track.track_id);
		assertFalse(track.landmarks.recognized);
		assertFalse(track.face_attributes.age.recognized);
		// After dispose the track info is null rather than an exception.
		sdk.dispose();
		assertNull(sdk.efGetTrackInfo());
	}
}
