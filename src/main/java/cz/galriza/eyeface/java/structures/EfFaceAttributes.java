/*
 * Groups four face attribute results, age plus three classified ones, each holding a recognized
 * flag, a value and a response score. The three class enums map plain integer codes to constants
 * through getInstance and give readable names in toString. Each result holder prints its value and
 * response only when recognized is true, and otherwise a fixed not-recognized text.
 */
package cz.galriza.eyeface.java.structures;

public class EfFaceAttributes
{
	/**
	 * Distinct single bits, so several can be combined with bitwise OR and tested with AND; ALL,
	 * being ~0, has every bit set.
	 */
	public static final int EF_FACEATTRIBUTES_AGE = 0x01;
	public static final int EF_FACEATTRIBUTES_GENDER = 0x02;
	public static final int EF_FACEATTRIBUTES_EMOTION = 0x04;
	public static final int EF_FACEATTRIBUTES_ANCESTRY = 0x08;
	public static final int EF_FACEATTRIBUTES_SMARTTRACKING = 0x10;
	public static final int EF_FACEATTRIBUTES_ALL = ~(0);

	
	public static class EfAge
	{
		public boolean recognized;
		public double value   ;
		public double response;
		
		public String toString()
		{
			if (recognized)
				return value + " years, response: " + response;
			return "Not recognized.";
		}
	}
	
	public static enum EfGenderClass
	{
		EF_GENDER_MALE(-1),
		EF_GENDER_UNKNOWN( 0),
		EF_GENDER_FEMALE( 1);
		
		public final int val;
		
		EfGenderClass(int val){this.val=val;}
		
		/**
		 * Codes outside -1, 0 and 1 return null rather than throwing, so callers must check the
		 * result; for example 1 yields EF_GENDER_FEMALE, which prints as Female.
		 */
		public static EfGenderClass getInstance(int value)
		{
			switch (value)
			{
			case -1:
				return EF_GENDER_MALE;
			case 1:
				return EF_GENDER_FEMALE;
			case 0:
				return EF_GENDER_UNKNOWN;
			default:
				return null;
			}
		}
		
		public String toString()
		{
			// The 0 code matches neither test and falls through to Unknown.
			if (val == EF_GENDER_MALE.val)
				return "Male";
			if (val == EF_GENDER_FEMALE.val)
				return "Female";
			return "Unknown";
		}
	}
	
	public static class EfGender
	{
		public boolean recognized;
		public EfGenderClass value;
		public double response;
		
		public String toString()
		{
			// When recognized is false the value and response are ignored; a null value with
			// recognized true prints as null through string concatenation.
			if (recognized)
				return value + ", response: " + response;
			return "Not recognized.";
		}
	}
	
	public static enum EfEmotionClass
	{
		EF_EMOTION_NOTSMILING(-1),
		EF_EMOTION_UNKNOWN( 0),
		EF_EMOTION_SMILING( 1);
		
		public final int val;
		
		EfEmotionClass(int val){this.val=val;}
		
		/**
		 * Same mapping scheme as gender: -1 not smiling, 0 unknown, 1 smiling, anything else null.
		 */
		public static EfEmotionClass getInstance(int value)
		{
			switch (value)
			{
			case -1:
				return EF_EMOTION_NOTSMILING;
			case 1:
				return EF_EMOTION_SMILING;
			case 0:
				return EF_EMOTION_UNKNOWN;
			default:
				return null;
			}
		}
		
		public String toString()
		{
			if (val == EF_EMOTION_NOTSMILING.val)
				return "Not smiling";
			if (val == EF_EMOTION_SMILING.val)
				return "Smiling";
			return "Unknown";
		}
	}
	
	public static class EfEmotion
	{
		public boolean recognized;
		public EfEmotionClass value;
		public double response;
		
		public String toString()
		{
			if (recognized)
				return value + ", response: " + response;
			return "Not recognized.";
		}
	}
	
	public static enum EfAncestryClass
	{
		EF_ANCESTRY_UNKNOWN(0),
		EF_ANCESTRY_CAUCASIAN(1),
		EF_ANCESTRY_ASIAN(2),
		EF_ANCESTRY_AFRICAN(3);
		
		public final int val;
		
		EfAncestryClass(int val){this.val=val;}
		
		/**
		 * Accepts codes 0 to 3; any other code returns null.
		 */
		public static EfAncestryClass getInstance(int value)
		{
			switch (value)
			{
			case 0:
				return EF_ANCESTRY_UNKNOWN;
			case 1:
				return EF_ANCESTRY_CAUCASIAN;
			case 2:
				return EF_ANCESTRY_ASIAN;
			case 3:
				return EF_ANCESTRY_AFRICAN;
			default:
				return null;
			}
		}
		
		public String toString()
		{
			if (val == EF_ANCESTRY_CAUCASIAN.val)
				return "Caucasian";
			if (val == EF_ANCESTRY_ASIAN.val)
				return "Asian";
			if (val == EF_ANCESTRY_AFRICAN.val)
				return "African";
			return "Unknown";
		}
	}
	
	public static class EfAncestry
	{
		public boolean recognized;
		public EfAncestryClass value;
		public double response;
				
		public String toString()
		{
			if (recognized)
				return value + ", response: " + response;
			return "Not recognized.";
		}
	}
	
	public EfAge age;
	public EfGender gender;
	public EfEmotion emotion;
	public EfAncestry ancestry;
	
	/**
	 * Each holder goes through string concatenation, so a missing one prints as null instead of
	 * failing.
	 */
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("	Age: " + age + "\n");
		s.append("	Gender: " + gender + "\n");
		s.append("	Emotion: " + emotion + "\n");
		s.append("	Ancestry: " + ancestry + "\n");
		return s.toString();
	} 
}
