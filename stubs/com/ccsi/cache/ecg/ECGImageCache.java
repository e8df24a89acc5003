// Stand-in for the missing library class com.ccsi.cache.ecg.ECGImageCache,
// written from the project's calls.
package com.ccsi.cache.ecg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Base of the ECG image caches: writes the rendered images as PNG files.
 */
public class ECGImageCache
{
	/**
	 * A cache.
	 */
	public ECGImageCache()
	{
	}

	/**
	 * Writes image to filename + ".png", scaled when its size is not width x height; a non-zero
	 * icon size also writes filename + "-icon.png" at that size.
	 * @param image rendered image
	 * @param filename path without ".png"
	 * @param width width of the PNG
	 * @param height height of the PNG
	 * @param iconWidth icon width, 0 for no icon
	 * @param iconHeight icon height, 0 for no icon
	 * @throws IOException when the file cannot be written
	 */
	protected void createPNGImage(BufferedImage image, String filename, int width, int height, int iconWidth, int iconHeight) throws IOException
	{
		ImageIO.write(scale(image, width, height), "png", new File(filename+".png"));
		if ( iconWidth > 0 && iconHeight > 0 )
			ImageIO.write(scale(image, iconWidth, iconHeight), "png", new File(filename+"-icon.png"));
	}

	/** The image itself when it has the size, else a scaled copy. */
	protected static BufferedImage scale(BufferedImage image, int width, int height)
	{
		if ( image.getWidth() == width && image.getHeight() == height )
			return image;
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return out;
	}
}
