package cz.galriza.er.java.structures;

import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import cz.galriza.er.java.structures.ERException.NoImageException;
import cz.galriza.er.java.structures.ERException.UnsupportedImageColorModelException;
import cz.galriza.er.java.structures.ERException.UnsupportedImageDataTypeException;

/**
 * A structure that holds image information that is necessary for
 * the native recognition calculations.
 * 
 * 
 */
public class ERImage
{
	/**
	 * All fields are final and set once by a constructor. The pixel bytes sit in a direct buffer
	 * whose capacity, fixed at construction, is the byte count that getData returns.
	 */
	private final int width;
	private final int height;

	private final ERImageColorModel color_model;
	private final ERImageDataType data_type;

	private final ByteBuffer data;
	/**
	 * Bytes per row. The derived constructors compute it as width times channels, times 4 for
	 * float. For example, a BGR float image 10 pixels wide gives 120.
	 */
	private final int step;

	/**
	 * Possible color models of the image.
	 *
	 */
	public static enum ERImageColorModel
	{
		/**
		 * Undefined color model.
		 */
		ER_IMAGE_COLORMODEL_UNK(0), 
		
		/**
		 * Gray color model.
		 */
		ER_IMAGE_COLORMODEL_GRAY(1), 
		
		/**
		 * BGR color model.
		 */
		ER_IMAGE_COLORMODEL_BGR(2), 
		
		/**
		 * YUV420 planar format.
		 */
		ER_IMAGE_COLORMODEL_YCBCR420(3);	/* Planar format Y,U,V420 */

		/**
		 * Value of the color model used internally by the native library.
		 */
		public final int val;

		private ERImageColorModel(int val)
		{
			this.val = val;
		}

		/**
		 * Gets the ERImageColorModel instance corresponding to the passed "val".
		 */
		public static ERImageColorModel getInstance(int val)
		{
			// Values outside 0..3 give null rather than ER_IMAGE_COLORMODEL_UNK, so callers must
			// check for null.
			switch (val) {
				case 0:
					return ER_IMAGE_COLORMODEL_UNK;
				case 1:
					return ER_IMAGE_COLORMODEL_GRAY;
				case 2:
					return ER_IMAGE_COLORMODEL_BGR;
				case 3:
					return ER_IMAGE_COLORMODEL_YCBCR420;
			}

			return null;
		}
	}

	/**
	 * Image data type enum.
	 *
	 */
	public static enum ERImageDataType
	{
		/**
		 * Undefined data type.
		 */
		ER_IMAGE_DATATYPE_UNK	(0), 
		
		/**
		 * Unsigned char data type.
		 */
		ER_IMAGE_DATATYPE_UCHAR	(1),
		
		/**
		 * Floating point data type.
		 */
		ER_IMAGE_DATATYPE_FLOAT	(2);

		/**
		 * Value of the data type used internally by the native library.
		 */
		public final int val;

		private ERImageDataType(int val)
		{
			this.val = val;
		}

		/**
		 * Gets the ERImageDataType instance corresponding to the passed "val".
		 */
		public static ERImageDataType getInstance(int val)
		{
			// Values outside 0..2 give null rather than ER_IMAGE_DATATYPE_UNK.
			switch (val) {
				case 0:
					return ER_IMAGE_DATATYPE_UNK;
				case 1:
					return ER_IMAGE_DATATYPE_UCHAR;
				case 2:
					return ER_IMAGE_DATATYPE_FLOAT;
			}

			return null;
		}
	}

	/**
	 * Creates an ERImage with the given parameters.
	 * 
	 * @param width
	 * 		The width of the image in pixels.
	 * @param height
	 * 		The height of the image in pixels.
	 * @param color_model
	 * 		Color model of the image.
	 * @param data_type
	 * 		Data type of the image.
	 * @param step
	 * 		The size of a horizontal line in bytes.
	 */
	public ERImage(int width, int height, ERImageColorModel color_model, ERImageDataType data_type, int step)
	{
		this.color_model = color_model;
		this.data_type = data_type;
		this.width = width;
		this.height = height;
		this.step = step;

		// Rows times step. Width only matters through step.
		int dataLength = height * step;

		// in case of YUV420 the chroma planes add half the size of the luma plane
		if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_YCBCR420) { 
			// Step 640 and height 480 give 307200 luma bytes plus 153600 chroma bytes, 460800 in
			// all. Integer division drops a half byte when step times height is odd.
			dataLength = step * height + step * height / 2;
		}

		// The new buffer is zero-filled. This constructor writes no pixels.
		data = ByteBuffer.allocateDirect(dataLength);
	}

	/**
	 * Creates an ERImage with the given parameters.
	 * 
	 * @param width
	 * 		The width of the image in pixels.
	 * @param height
	 * 		The height of the image in pixels.
	 * @param color_model
	 * 		Color model of the image.
	 * @param data_type
	 * 		Data type of the image.
	 * @param data
	 * 		The byte array containing image data.
	 */
	public ERImage(int width, int height, ERImageColorModel color_model, ERImageDataType data_type, byte[] data)
	{
		this.color_model = color_model;
		this.data_type = data_type;
		this.width = width;
		this.height = height;

		// put leaves the position at the end of the buffer. Readers reset it to 0 before reading.
		this.data = ByteBuffer.allocateDirect(data.length);
		this.data.put(data);

		// Step stays 0 when either the color model or the data type is unknown. Otherwise it is
		// width, times 3 for BGR, times 4 for float, so width 100 BGR float gives 1200. YCBCR420
		// gets step equal to width.
		int step = 0;
		if (color_model != ERImageColorModel.ER_IMAGE_COLORMODEL_UNK
				&& data_type != ERImageDataType.ER_IMAGE_DATATYPE_UNK) {
			step = width;
			if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_BGR) {
				step *= 3;
			}
			if (data_type == ERImageDataType.ER_IMAGE_DATATYPE_FLOAT) {
				step *= 4;
			}
		}
		this.step = step;
	}

	/**
	 * Creates an ERImage with the given parameters.
	 * 
	 * @param width
	 * 		The width of the image in pixels.
	 * @param height
	 * 		The height of the image in pixels.
	 * @param color_model
	 * 		Color model of the image.
	 * @param data_type
	 * 		Data type of the image.
	 * @param data
	 * 		The byte array containing image data.
	 * @param step
	 * 		The size of a horizontal line in bytes.
	 */
	public ERImage(int width, int height, ERImageColorModel color_model, ERImageDataType data_type, byte[] data, int step)
	{
		this.color_model = color_model;
		this.data_type = data_type;
		this.width = width;
		this.height = height;

		// The given step is kept as it is and is not checked against data.length.
		this.data = ByteBuffer.allocateDirect(data.length);
		this.data.put(data);
		this.step = step;
	}

	/**
	 * Creates an ERImage from a BufferedImage. One should always check if all type mappings are correct!
	 * 
	 * @param image
	 * 		Buffered image to be converted into ERImage.
	 * 
	 * @throws NoImageException
	 * 			In case of missing or not valid image.
	 * @throws UnsupportedImageColorModelException
	 * 			When trying to pass an unsupported image color model.
	 */
	public ERImage(BufferedImage image) throws NoImageException, UnsupportedImageColorModelException
	{
		// ImageIO.read returns null when no reader handles a file, so an unreadable file also ends
		// here.
		if (image == null) {
			throw new NoImageException();
		}

		width = image.getWidth();
		height = image.getHeight();

		// Empty images are rejected. A zero width would also give a zero step.
		if (width == 0 || height == 0) {
			throw new NoImageException();
		}

		// Setup color model
		ERImageColorModel color_model = ERImageColorModel.ER_IMAGE_COLORMODEL_UNK;
		int step = 0;
		int imgT = image.getType();
		// These packed or alpha types are redrawn onto a 3-byte BGR image, so the copied bytes are
		// interleaved B,G,R with step 3*width. Alpha is not kept.
		if (imgT == BufferedImage.TYPE_4BYTE_ABGR
				|| imgT == BufferedImage.TYPE_4BYTE_ABGR_PRE
				|| imgT == BufferedImage.TYPE_INT_ARGB
				|| imgT == BufferedImage.TYPE_INT_ARGB_PRE
				|| imgT == BufferedImage.TYPE_INT_BGR
				|| imgT == BufferedImage.TYPE_INT_RGB
				|| imgT == BufferedImage.TYPE_USHORT_555_RGB
				|| imgT == BufferedImage.TYPE_USHORT_565_RGB) {
			BufferedImage imgCvt = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics imgCvtG = imgCvt.getGraphics();
			imgCvtG.drawImage(image, 0, 0, null);
			imgCvtG.dispose();
			image = imgCvt;
			color_model = ERImageColorModel.ER_IMAGE_COLORMODEL_BGR;
			step = 3 * width;
		} else if (imgT == BufferedImage.TYPE_BYTE_INDEXED
				|| imgT == BufferedImage.TYPE_USHORT_GRAY) {
			// Indexed and 16-bit gray inputs are reduced to 8-bit gray by the same redraw. Step is
			// then width.
			BufferedImage imgCvt = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics imgCvtG = imgCvt.getGraphics();
			imgCvtG.drawImage(image, 0, 0, null);
			imgCvtG.dispose();
			image = imgCvt;
			color_model = ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY;
			step = width;
		} else if (imgT == BufferedImage.TYPE_3BYTE_BGR) {
			// Already in the target layout, so the raster bytes are used without a redraw.
			color_model = ERImageColorModel.ER_IMAGE_COLORMODEL_BGR;
			step = 3 * width;
		} else if (imgT == BufferedImage.TYPE_BYTE_GRAY) {
			color_model = ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY;
			step = width;
		} else {
			// Every other type, including TYPE_CUSTOM and TYPE_BYTE_BINARY, is rejected.
			throw new UnsupportedImageColorModelException();
		}

		// getData returns the raster's backing array. It is copied into the direct buffer, so
		// later changes to the BufferedImage do not reach this ERImage.
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		this.data = ByteBuffer.allocateDirect(data.length);
		this.data.put(data);

		ERImageDataType data_type = ERImageDataType.ER_IMAGE_DATATYPE_UCHAR;

		if (image.getSampleModel().getDataType() == DataBuffer.TYPE_FLOAT) {
			data_type = ERImageDataType.ER_IMAGE_DATATYPE_FLOAT;
			step *= 4;
		}

		this.color_model = color_model;
		this.step = step;
		this.data_type = data_type;
	}

	/**
	 * Creates an ERImage from the image file.
	 * 
	 * @param imageFile
	 * 			The BufferedImage file to load.
	 * 
	 * @throws IOException
	 * 			If any I/O exception occurs.
	 * @throws IllegalArgumentException
	 * 			If the input stream is null.
	 * @throws NoImageException
	 * 			If the BufferedImage could not be created from image file.
	 * @throws UnsupportedImageColorModelException
	 * 			If the BufferedImage color model is not supported.
	 */
	public ERImage(File imageFile) throws IllegalArgumentException, IOException,
											NoImageException, UnsupportedImageColorModelException
	{
		// A null result from ImageIO.read becomes NoImageException in the BufferedImage
		// constructor.
		this(ImageIO.read(imageFile));
	}

	/**
	 * Creates an ERImage from the image file.
	 * 
	 * @param imagePath
	 * 			The file path to a BufferedImage file to load.
	 * 
	 * @throws IOException
	 * 			If any I/O exception occurs
	 * @throws NoImageException
	 * 			If the BufferedImage could not be created from image file
	 * @throws IllegalArgumentException
	 * 			If the input stream is null
	 * @throws NullPointerException
	 * 			If the image path is null
	 * @throws UnsupportedImageColorModelException 
	 * 			If the BufferedImage color model is not supported.
	 */
	public ERImage(String imagePath) throws NullPointerException, IllegalArgumentException, IOException,
											NoImageException, UnsupportedImageColorModelException
	{
		this(new File(imagePath));
	}

	/**
	 * Get image width in pixels.
	 * @return pixel width as int
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Get image height in pixels.
	 * @return pixel height as int
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * Get image color model as defined in enum ERImageColorModel.
	 * @return image color model as enum ERImageColorModel
	 */
	public ERImageColorModel getColorModel()
	{
		return color_model;
	}

	/**
	 * Get data type of ERImage as defined by enum ERImageDataType.
	 * @return image data type as enum ERImageDataType
	 */
	public ERImageDataType getDataType()
	{
		return data_type;
	}

	/**
	 * Gets image data buffer.
	 * @return image data in byte array
	 */
	public byte[] getData()
	{
		// Copies by buffer capacity, not by width, height or step. This moves the shared buffer
		// position, so calls on one instance must not overlap.
		byte[] data = new byte[this.data.capacity()];
		this.data.position(0);
		this.data.get(data);
		return data;
	}

	/**
	 * Get row step in bytes.
	 * @return row step in bytes as int
	 */
	public int getStep()
	{
		return step;
	}

	/**
	 * Get number of color channels represented in image.
	 * @return number of color channels
	 */
	public int getNumChannels()
	{
		if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY) {
			return 1;
		} else if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_BGR) {
			return 3;
		} else if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_YCBCR420) {
			return 3;				// there are 3 channels in mathematical sense (YUV)
		} else {
			// ER_IMAGE_COLORMODEL_UNK gives 0, which makes getPixelDepth 0 as well.
			return 0;
		}
	}

	/**
	 * Get size of a single pixel in bytes.
	 * @return size of a single pixel in bytes as int
	 */
	public int getPixelDepth()
	{
		// BGR float gives 3 channels times 4 bytes, which is 12. YCBCR420 uchar reports 3,
		// although its planes average 1.5 bytes per pixel.
		int numChannels = getNumChannels();
		int pixelDepth = 0;
		if (data_type == ERImageDataType.ER_IMAGE_DATATYPE_UCHAR) {
			pixelDepth = numChannels;
		} else if (data_type == ERImageDataType.ER_IMAGE_DATATYPE_FLOAT) {
			pixelDepth = numChannels * 4;
		}
		return pixelDepth;
	}

	/**
	 * Create a BufferedImage representation of this image.
	 * 
	 * @return new BufferedImage converted from &lt;image&gt;
	 * @throws UnsupportedImageColorModelException 
	 * 			If the BufferedImage color model is not supported.
	 * @throws UnsupportedImageDataTypeException
	 * 			If the BufferedImage data type is not supported.
	 */
	public BufferedImage getBufferedImage() throws UnsupportedImageColorModelException, UnsupportedImageDataTypeException
	{
		// A UCHAR image maps to TYPE_BYTE_GRAY or TYPE_3BYTE_BGR. The YCBCR420 and UNK color
		// models throw UnsupportedImageColorModelException.
		BufferedImage bufferedImage = null;

		if (data_type == ERImageDataType.ER_IMAGE_DATATYPE_UCHAR)
		{
			int imageType = 0;

			if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY) {
				imageType = BufferedImage.TYPE_BYTE_GRAY;
			} else if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_BGR) {
				imageType = BufferedImage.TYPE_3BYTE_BGR;
			} else {
				throw new UnsupportedImageColorModelException();
			}

			// This image's byte array holds width*height*channels bytes with no row padding. data
			// must hold at least that many bytes, or get throws BufferUnderflowException.
			bufferedImage = new BufferedImage(width, height, imageType);
		}
		else if (data_type == ERImageDataType.ER_IMAGE_DATATYPE_FLOAT)
		{
			int[] bandOffsets = null;
			ColorSpace colorSpace = null;

			if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY) {
				bandOffsets = new int[] { 0 };
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			} else if (color_model == ERImageColorModel.ER_IMAGE_COLORMODEL_BGR) {
				bandOffsets = new int[] { 2, 1, 0 };
				colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			} else {
				throw new UnsupportedImageColorModelException();
			}

			SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, getNumChannels(), width * getNumChannels(), bandOffsets);
			DataBuffer buffer = new DataBufferFloat(width * height * getNumChannels());
			WritableRaster raster = Raster.createWritableRaster(sampleModel, buffer, null);

			ColorModel colorModel = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
			bufferedImage = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
		}
		else {
			throw new UnsupportedImageDataTypeException();
		}

		// copy data to bufferedImage; float pixels are in the machine's native byte order
		DataBuffer bufferedImageData = bufferedImage.getRaster().getDataBuffer();
		// Reset because the constructors leave the position at the end after put.
		data.position(0);
		if (bufferedImageData instanceof DataBufferFloat) {
			data.order(ByteOrder.nativeOrder()).asFloatBuffer().get(((DataBufferFloat) bufferedImageData).getData());
		} else {
			data.get(((DataBufferByte) bufferedImageData).getData());
		}

		return bufferedImage;
	}
}
