/*
 * Switches an ImageButton's painted image to its hover image on mouse enter and back to its normal
 * image on exit, and redraws after each change.
 */
package drarania;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

final class HoverTrackListener extends MouseTrackAdapter {
	
	/** button whose image follows the hover state */
	private ImageButton button;
	
	HoverTrackListener(ImageButton button) {
		this.button = button;
	}
	
	/** enter */
	public final void mouseEnter(MouseEvent e) {
		// A disabled button keeps its image on enter, but exit still restores the normal image.
		if (!button.isEnabled()) {
			return;
		}
		if (button.hoverImage != null) {
			button.currentImage = button.hoverImage;
		}
		button.redraw();
	}
	
	/** exit */
	public final void mouseExit(MouseEvent e) {
		if (button.normalImage != null) {
			button.currentImage = button.normalImage;
		}
		button.redraw();
	}
}
