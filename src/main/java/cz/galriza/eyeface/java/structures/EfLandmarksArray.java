/*
 * Wraps an array of landmark results; the count and toString read landmarks directly, so it must
 * be non-null, and toString ends with one newline.
 */
package cz.galriza.eyeface.java.structures;

public class EfLandmarksArray
{
	public EfLandmarks[] landmarks;
	
	public int getNumLandmarks()
	{
		return landmarks.length;
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("Landmarks result:");
		s.append(" - number of landmarks: " + landmarks.length + "\n");
		for (int i=0;i<landmarks.length;i++){
			s.append(" Landmarks " + i + ":" + "\n");
			s.append(landmarks[i].toString());
		}
		s.append("\n");
		return s.toString();
	}
}
