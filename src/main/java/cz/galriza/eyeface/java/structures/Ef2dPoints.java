package cz.galriza.eyeface.java.structures;

/**
 * Points of EfLandmarks, filled by the native library; point i is [cols[i];rows[i]].
 */
public class Ef2dPoints
{
	public int length;
	public double[] cols;
	public double[] rows;
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		for (int i=0;i<length;i++){
			if (i > 0)
				s.append(",");
			s.append("[" + cols[i] + ";" + rows[i] + "]");
		}
		return s.toString();
	}
}
