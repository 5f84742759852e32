/*
 * Holds a detection's bounding box plus its center and size; toString embeds the box text and
 * prints null if the box is absent.
 */
package cz.galriza.eyeface.java.structures;

public class EfPosition
{
	public EfBoundingBox bounding_box;
	public double center_col, center_row, size;
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("	Bounding box: " + bounding_box + "\n");
		s.append("	Center: " + "[" + center_col + ";" + center_row + "]\n");
		s.append("	Size: " + size + "\n");
		
		return s.toString();
	}
}
