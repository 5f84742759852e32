/*
 * Carries one detection's confidence, position and three angles; toString calls the position's
 * toString directly, so position must be non-null.
 */
package cz.galriza.eyeface.java.structures;

public class EfDetection
{
	public double confidence;
	public EfPosition position;
	public double[] angles =  new double[3];
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("	Confidence: " + confidence + "\n");
		s.append(position.toString());
		s.append("	Angles: ");
		s.append(angles[0] + ", " + angles[1] + ", " + angles[2]);
		
		return s.toString();
	}
}
