package drarania.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

import drarania.util.i18n.Localizer;
import drarania.util.i18n.TranslationBundle;

/**
 * The user interface context: images read from the classpath under a base path, and the
 * translator. An image that is not there comes back as null.
 */
public final class ImageUtil {

	private final Display display;
	private final boolean cached;
	private final Map<String, Image> images = new HashMap<String, Image>();
	private String basePath = "";
	private Localizer translator;

	/**
	 * @param cached true to keep each loaded image and hand out the same one again
	 */
	public ImageUtil(final Display display, final boolean cached) {
		this.display = display;
		this.cached = cached;
	}

	public final void setBasePath(final String basePath) {
		this.basePath = basePath;
	}

	public final void setTranslator(final Localizer translator) {
		this.translator = translator;
	}

	public final TranslationBundle getBundle() {
		return translator.getTranslator();
	}

	public final TranslationBundle getStrings() { return getBundle(); }

	public final TranslationBundle getTranslations() { return getBundle(); }

	public final TranslationBundle getMessages() { return getBundle(); }

	private InputStream open(final String file) {
		return ImageUtil.class.getClassLoader().getResourceAsStream(basePath + "/" + file);
	}

	/**
	 * Returns the image basePath/name.png, or null when there is none.
	 */
	public final synchronized Image getImage(final String name) {
		Image image = images.get(name);
		if (image != null && !image.isDisposed())
			return image;
		InputStream in = open(name + ".png");
		if (in == null)
			return null;
		try {
			image = new Image(display, in);
		} catch (SWTException e) {
			return null;
		} finally {
			close(in);
		}
		if (cached)
			images.put(name, image);
		return image;
	}

	public final Image loadImage(final String name) { return getImage(name); }

	/**
	 * Returns the frames of the animated image basePath/name.gif, or null when there is none.
	 */
	public final ImageData[] getImageFrames(final String name) {
		InputStream in = open(name + ".gif");
		if (in == null)
			return null;
		try {
			return new ImageLoader().load(in);
		} catch (SWTException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static void close(final InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// nothing was left to read
		}
	}

	/**
	 * Creates a blank image of the given size.
	 */
	public static Image createImage(final Display display, final int width, final int height) {
		return new Image(display, width, height);
	}

	public static Image createBlankImage(final Display display, final int width, final int height) {
		return createImage(display, width, height);
	}

	public final synchronized void dispose() {
		for (Image image : images.values())
			image.dispose();
		images.clear();
	}
}
