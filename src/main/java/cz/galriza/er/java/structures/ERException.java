package cz.galriza.er.java.structures;

/**
 * Exception class for ERImage.
 * 
 * 
 */
public class ERException extends Exception
{
	/**
	 * Fixed so serialized instances keep matching this class while its fields stay the same.
	 */
	private static final long serialVersionUID = 8309768353038050418L;

	/**
	 * Base for the nested exceptions below, so a caller can catch ERException to handle all of
	 * them.
	 */
	public ERException(String errorMessage)
	{
		super(errorMessage);
	}

	/**
	 * Thrown when BufferedImage is not valid or is null.
	 *
	 */
	public static class NoImageException extends ERException
	{
		private static final long serialVersionUID = -7924695487003367383L;

		/**
		 * ERImage throws this both for a null image and for a zero width or height.
		 */
		public NoImageException()
		{
			super("Image is not valid!");
		}
	}

	/**
	 * Thrown when the color model of the passed BufferedImage is not supported.
	 *
	 */
	public static class UnsupportedImageColorModelException extends ERException
	{
		private static final long serialVersionUID = -8041691848466166701L;

		public UnsupportedImageColorModelException()
		{
			super("Unsupported image model space!");
		}
	}
	
	/**
	 * Thrown when the data type of the passed BufferedImage is not supported.
	 *
	 */
	public static class UnsupportedImageDataTypeException extends ERException
	{
		private static final long serialVersionUID = 7571650572009423206L;

		public UnsupportedImageDataTypeException()
		{
			super("Unsupported image data type!");
		}
	}
}
