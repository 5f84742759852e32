/*
 * Wraps an array of detections; the count and the text dump both read detections directly, so it
 * must be set, though it may be empty.
 */
package cz.galriza.eyeface.java.structures;

public class EfDetectionArray
{
	public EfDetection[] detections;
	
	public int getNumDetections()
	{
		return detections.length;
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("Detection array:");
		s.append(" - number of detections: " + detections.length + "\n");
		for (int i=0;i<detections.length;i++){
			s.append(" Detection " + i + ":" + "\n");
			s.append(detections[i].toString());
		}
		s.append("\n");
		return s.toString();
	}
}
