/*
 * Shows an ImageButton's pressed image on mouse down and its normal image on mouse up, and redraws
 * after each change.
 */
package drarania;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class PressListener extends MouseAdapter {
	
	/** button whose image follows the press state */
	private ImageButton button;
	
	PressListener(ImageButton b) {
		super();
		button = b;
	}
	
	/** down */
	public final void mouseDown(MouseEvent e) {
		// A disabled button ignores presses, but mouse up still resets it to the normal image.
		if (!button.isEnabled()) {
			return;
		}
		if (button.pressedImage != null) {
			button.currentImage = button.pressedImage;
		}
		button.redraw();
	}
	
	/** up */
	public final void mouseUp(MouseEvent e) {
		if (button.normalImage != null) {
			button.currentImage = button.normalImage;
		}
		button.redraw();
	}
}
