package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
  	** A button that uses images to show its different states ***
 */
final class ImageButton extends Canvas {
	
	/** used to display the default image */
	Image normalImage;
	
	/** shown while pressed */
	Image pressedImage;
	
	/** shown while hovered */
	Image hoverImage;
	
	/**
	 * The image currently painted
	 * */
	Image currentImage;
	
	/** plain button used when no normal image is given */
	private Button textButton = null;
	
	/**
	 * Without a normal image, the canvas hosts a plain text button and forwards enabling and
	 * listeners to it. Otherwise it paints its images itself.
	 */
	public ImageButton(Composite parent, Image n, Image p, Image h,String text) {
		
		super(parent, SWT.NULL);
		//defaults
		normalImage = n;
		pressedImage = p;
		hoverImage = h;
		
		currentImage = normalImage;
		
		// Only the normal image picks the mode; pressed and hover images may be null.
		if (currentImage == null) {
			//fake button for missing images
			setLayout(new RowLayout());
			textButton = new Button(this,SWT.NONE);
			textButton.setText(text);
			// SWT.DEFAULT makes the text button take its preferred size.
			Point size = textButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			setSize(size.x,size.y);
		} else {
			// sizes to the image
			setSize(currentImage.getBounds().width, currentImage.getBounds().height);
			
			addPaintListener(new ImagePaintListener(this));
			addMouseTrackListener(new HoverTrackListener(this));
			addMouseListener(new PressListener(this));
		}
	}
	
	/**
	 * Sneaky control over the fake button if it is used
	 */
	@Override
	public final void setEnabled(boolean enabled) {
		if (textButton != null) {
			textButton.setEnabled(enabled);
		} else {
			super.setEnabled(enabled);
		}
	}
	
	/**
	 * sizes the button to the its image which is its content
	 * @param wHint not used
	 * @param hHint not used
	 * @param changed not used
	 */
	public final Point computeSize(int wHint, int hHint, boolean changed) {
		// A 32x20 image gives 32x22; with no image the hosted text button's size is used.
		if (textButton != null) {
			return textButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		}
		int width = 0;
		int height = 0;
		if (currentImage != null) {
			Rectangle bounds = currentImage.getBounds();
			width = bounds.width;
			height = bounds.height;
		}
		//2 pixels larger
		return new Point(width, height + 2);
	}

	public final void setHoverImage(Image i) {
		hoverImage = i;
	}
	
	/**
	 *  
	 * BEWARE!! you will likely have to update() the Composite 
	 * this canvas is painted upon if you wish the user to see this change before 
	 * some other paint or update() is called.
	 */
	public final void setImages(Image n,String text) {
		// The mode set in the constructor never changes. A null image here does not create a text
		// button, and the text is ignored in image mode.
		if (textButton != null) {
			textButton.setText(text);
		}
		normalImage = n;
		currentImage = normalImage;
	}
	
	public final void setPressedImage(Image image) {
		pressedImage = image;
	}
	
	public final void refresh() {
		update();
		redraw();
	}
	
	/**
	 * Sneaky control over the fake button if it is used.
	 * Proxy events from the attached button.
	 */
	@Override
	public final void addListener(int event, Listener listener) {
		// With a text button present, listeners go to it, so they see its events rather than the
		// canvas's.
		if (textButton != null) {
			textButton.addListener(event,listener);
		} else {
			super.addListener(event,listener);
		}
	}
	 
	@Override
	public final void removeListener(int event, Listener listener) {
		if (textButton != null) {
			textButton.removeListener(event,listener);
		} else {
			super.removeListener(event,listener);
		}
	}
	
	@Override
	public final void notifyListeners(int event, Event e) {
		if (textButton != null) {
			textButton.notifyListeners(event,e);
		} else {
			super.notifyListeners(event,e);
		}
	}
	
	@Override
	public final Listener[] getListeners(int eventType) {
		if (textButton != null) {
			return textButton.getListeners(eventType);
		} else {
			return super.getListeners(eventType);
		}
	}
}
