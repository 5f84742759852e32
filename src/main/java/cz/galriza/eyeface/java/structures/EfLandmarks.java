/*
 * Holds one landmark result: a recognized flag, a point set and three angles.
 */
package cz.galriza.eyeface.java.structures;

public class EfLandmarks
{
	/**
	 * Each constant's id equals its declaration position, from 0 for FACE_CENTER to 19 for CHIN.
	 */
	public static enum EfLandmarksIndices
	{
		FACE_CENTER(0),
		
		L_CANTHUS_R_EYE(1),
		R_CANTHUS_L_EYE(2),
		
		MOUTH_R		(3),
		MOUTH_L		(4),
		
		R_CANTHUS_R_EYE(5),
		L_CANTHUS_L_EYE(6),
		
		NOSE_TIP(7),
		
		L_EYEBROW_L(8),
		L_EYEBROW_C(9),
		L_EYEBROW_R(10),
		
		R_EYEBROW_L(11),
		R_EYEBROW_C(12),
		R_EYEBROW_R(13),
		
		NOSE_ROOT(14),
		NOSE_L(15),
		NOSE_R(16),
		
		MOUTH_T(17),
		MOUTH_B(18),
		
		CHIN(19);
		
		public final int id;
		
		EfLandmarksIndices(int id){this.id = id;}
	}
	
	public boolean recognized;
	public Ef2dPoints points;
	public double[] angles = new double[3];
	
	/**
	 * Needs points to be non-null, since its length and text are read directly, and reads all
	 * three angle slots by index.
	 */
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("	Recognized: " + (recognized ? "Yes" : "No") + "\n");
		s.append("	Points: " + points.length + " points\n" + points.toString() + "\n");
		s.append("	Angles: " + "[" + angles[0] + ";" + angles[1] + ";" + angles[2] + "]\n");
		return s.toString();
	} 	
}
