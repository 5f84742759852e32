/*
 * Wraps an array of face attribute sets; the count and toString read the array directly, so it
 * must be non-null, and toString ends each entry with a newline.
 */
package cz.galriza.eyeface.java.structures;

public class EfFaceAttributesArray
{
	public EfFaceAttributes[] face_attributes;
	
	public int getNumFaceAttributes()
	{
		return face_attributes.length;
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("EfFaceAttributesArray:");
		s.append(" - number of EfFaceAttributes: " + face_attributes.length + "\n");
		for (int i=0;i<face_attributes.length;i++){
			s.append(" EfFaceAttributes " + i + ":" + "\n");
			s.append(face_attributes[i].toString());
			s.append("\n");
		}
		
		return s.toString();
	}
}
