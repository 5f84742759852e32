/*
 * Wraps an array of track records; the count and toString read track_info directly, so it must be
 * non-null, and toString ends every entry with a newline.
 */
package cz.galriza.eyeface.java.structures;

public class EfTrackInfoArray
{
	public EfTrackInfo[] track_info;
	
	public int getNumTrackInfos()
	{
		return track_info.length;
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("EfTrackInfoArray:");
		s.append(" - number of TrackInfos: " + track_info.length + "\n");
		for (int i=0;i<track_info.length;i++){
			s.append(" TrackInfo " + i + ":" + "\n");
			s.append(track_info[i].toString());
			s.append("\n");
		}
		
		return s.toString();
	}
}
