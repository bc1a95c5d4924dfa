package drarania;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

/**
 * Paints the current image of the button.
 */
final class ImagePaintListener implements PaintListener {
	
	/** button being painted */
	private ImageButton button;
	
	ImagePaintListener(ImageButton b) {
		button = b;
	}
	
	/**
	 * Draws at the origin without scaling; the canvas was sized to the first normal image.
	 */
	public final void paintControl(PaintEvent e) {
		//draw current button image as the background of this canvas
		e.gc.drawImage(button.currentImage, 0, 0);
	}
}
