/*
 * Describes one track: its live or finished status, identifiers, image and world position, angles,
 * nested landmarks and face attributes, energy, timing and attention values, and a detection
 * index. toString writes every field in a fixed order, with dashed rules framing the nested
 * landmark and attribute dumps.
 */
package cz.galriza.eyeface.java.structures;

public class EfTrackInfo
{
	public static enum EfTrackStatus
	{
		EF_TRACKSTATUS_LIVE(0),
		EF_TRACKSTATUS_FINISHED(1);
		
		public final int val;
		
		EfTrackStatus(int val){this.val = val;}
		
		/**
		 * Only 0 and 1 map to constants; any other code returns null, which toString then prints
		 * as null in the Status line.
		 */
		public static EfTrackStatus getInstance(int value)
		{
			switch (value)
			{
			case 0:
				return EF_TRACKSTATUS_LIVE;
			case 1:
				return EF_TRACKSTATUS_FINISHED;
			default:
				return null;
			}
		}
		
		public String toString()
		{
			if (val == EF_TRACKSTATUS_LIVE.val)
				return "Live";
			else if (val == EF_TRACKSTATUS_FINISHED.val)
				return "Finished";
			else
				return "Unknown";
		}
	}
	
	public EfTrackStatus status;
	
	public int track_id;
	public int person_id;
	
	public EfBoundingBox image_position;
	/**
	 * toString reads two world coordinates and three angles by index, so replacing these arrays
	 * with shorter ones makes it throw.
	 */
	public double[] world_position= new double[2];
	public double[] angles= new double[3];
	
	public EfLandmarks landmarks;
	public EfFaceAttributes face_attributes;
	
	public double energy;
	
	public double start_time   ;
	public double current_time ;
	public double total_time   ;
	public double attention_time;
	public boolean attention_now;
	
	public int detection_index;

	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("	Status: "+ status + "\n");
		s.append("	Track ID: " + track_id + "\n");
		s.append("	Person ID: " + person_id + "\n");
		// image_position, landmarks and face_attributes are dereferenced directly and must be
		// non-null here.
		s.append("	Image position: " + image_position.toString() + "\n");
		s.append("	World position: " + "[" + world_position[0] + ";" + world_position[1] + "]\n");
		s.append("	Angles: " + "[" + angles[0] + ";" + angles[1] + ";" + angles[2] + "]\n");
		s.append("	----------\n");
		s.append("	Landmarks:\n");
		s.append("	----------\n");
		s.append(landmarks.toString());
		s.append("	----------\n");
		s.append("	Face Attributes:\n");
		s.append("	----------------\n");
		s.append(face_attributes.toString());
		s.append("	----------------\n");
		s.append("	Energy: " + energy + "\n");
		s.append("	Start time: " +  start_time + "\n");
		s.append("	Current time: " +  current_time + "\n");
		s.append("	Total time: " +  total_time + "\n");
		s.append("	Attention time: " +  attention_time + "\n");
		s.append("	Attention now: " + (attention_now ? "Yes" : "No") + "\n");
		s.append("	Detection index: " +  detection_index);
		return s.toString();
	}
}
