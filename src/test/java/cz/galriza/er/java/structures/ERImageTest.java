/*
 * Checks how ERImage converts between Java BufferedImages and its own pixel buffer with a color
 * model and data type. Each test builds its images in memory, or reads a file that holds no image,
 * and checks the resulting color model, data type, row step and bytes. It then converts back with
 * getBufferedImage and reads the pixels for byte and float data in BGR and gray. No state is
 * shared between tests.
 */
package cz.galriza.er.java.structures;

import static cz.galriza.er.java.structures.ERImage.ERImageColorModel.ER_IMAGE_COLORMODEL_BGR;
import static cz.galriza.er.java.structures.ERImage.ERImageColorModel.ER_IMAGE_COLORMODEL_GRAY;
import static cz.galriza.er.java.structures.ERImage.ERImageDataType.ER_IMAGE_DATATYPE_FLOAT;
import static cz.galriza.er.java.structures.ERImage.ERImageDataType.ER_IMAGE_DATATYPE_UCHAR;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.galriza.er.java.structures.ERException.NoImageException;
import cz.galriza.er.java.structures.ERException.UnsupportedImageColorModelException;

class ERImageTest
{
	@Test
	void packedRgbBecomesBgrBytes() throws Exception
	{
		// TYPE_INT_RGB packs each pixel as 0xRRGGBB, so 0x102030 has red 0x10, green 0x20 and blue
		// 0x30.
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x102030);
		image.setRGB(1, 0, 0x405060);
		ERImage erImage = new ERImage(image);
		assertEquals(ER_IMAGE_COLORMODEL_BGR, erImage.getColorModel());
		assertEquals(ER_IMAGE_DATATYPE_UCHAR, erImage.getDataType());
		// Step is the number of bytes per row: 2 pixels times 3 one-byte channels gives 6, with no
		// padding.
		assertEquals(6, erImage.getStep());
		// Each pixel's channels come out reversed to blue, green, red, so 0x102030 becomes 0x30,
		// 0x20, 0x10.
		assertArrayEquals(new byte[] { 0x30, 0x20, 0x10, 0x60, 0x50, 0x40 }, erImage.getData());
	}

	@Test
	void grayStaysGrayAndOtherImagesAreRefused(@TempDir Path dir) throws Exception
	{
		ERImage gray = new ERImage(new BufferedImage(5, 2, BufferedImage.TYPE_BYTE_GRAY));
		assertEquals(ER_IMAGE_COLORMODEL_GRAY, gray.getColorModel());
		// A gray pixel takes one byte, so a row 5 pixels wide takes 5 bytes.
		assertEquals(5, gray.getStep());
		// A one-bit binary image is expected to be refused with
		// UnsupportedImageColorModelException rather than converted.
		assertThrows(UnsupportedImageColorModelException.class,
				() -> new ERImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_BINARY)));
		// The file has an image name but text content, so the path constructor is expected to
		// throw NoImageException.
		Path noImage = Files.write(dir.resolve("no-image.png"), "no image".getBytes());
		assertThrows(NoImageException.class, () -> new ERImage(noImage.toString()));
	}

	@Test
	void ucharImageComesBackWithItsPixels() throws Exception
	{
		BufferedImage bgr = new ERImage(2, 1, ER_IMAGE_COLORMODEL_BGR, ER_IMAGE_DATATYPE_UCHAR,
				new byte[] { 10, 20, 30, 40, 50, 60 }).getBufferedImage();
		// Bytes 10, 20, 30 are blue, green and red, so the packed RGB read back is 0x1e140a (red
		// 30, green 20, blue 10); the mask drops the alpha byte.
		assertEquals(0x1e140a, bgr.getRGB(0, 0) & 0xffffff);
		assertEquals(0x3c3228, bgr.getRGB(1, 0) & 0xffffff);
		BufferedImage gray = new ERImage(2, 1, ER_IMAGE_COLORMODEL_GRAY, ER_IMAGE_DATATYPE_UCHAR,
				new byte[] { 7, (byte) 200 }).getBufferedImage();
		// The byte 200 is stored as -56 in Java, but the raster reads it back as the unsigned
		// value 200.
		assertArrayEquals(new int[] { 7, 200 }, gray.getRaster().getPixels(0, 0, 2, 1, (int[]) null));
	}

	@Test
	void floatImageComesBackWithItsValues() throws Exception
	{
		BufferedImage bgr = new ERImage(2, 1, ER_IMAGE_COLORMODEL_BGR, ER_IMAGE_DATATYPE_FLOAT,
				floats(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f)).getBufferedImage();
		// Float data keeps its values unscaled, and the raster returns the bands in the reverse of
		// their stored order, so the stored 0.1, 0.2, 0.3 read back as 0.3, 0.2, 0.1.
		assertArrayEquals(new float[] { 0.3f, 0.2f, 0.1f }, bgr.getRaster().getPixel(0, 0, (float[]) null));
		assertArrayEquals(new float[] { 0.6f, 0.5f, 0.4f }, bgr.getRaster().getPixel(1, 0, (float[]) null));
		BufferedImage gray = new ERImage(2, 1, ER_IMAGE_COLORMODEL_GRAY, ER_IMAGE_DATATYPE_FLOAT,
				floats(0.25f, 0.75f)).getBufferedImage();
		assertArrayEquals(new float[] { 0.25f, 0.75f }, gray.getRaster().getPixels(0, 0, 2, 1, (float[]) null));
	}

	/**
	 * Packs four bytes per float in the platform's native byte order, which is the layout these
	 * tests hand to the float ERImage constructor.
	 */
	private static byte[] floats(float... values)
	{
		ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
		bytes.asFloatBuffer().put(values);
		return bytes.array();
	}
}
