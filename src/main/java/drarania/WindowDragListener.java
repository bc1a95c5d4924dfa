/*
 * Lets the borderless main window be dragged with the left button and paints its background image
 * on each Paint event. A left-button press stores the pointer's offset inside the widget, and each
 * move with that button held maps the pointer to display coordinates and subtracts the offset.
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

// ---------------------------------------------------------------------
// Enable window dragging and paint the background image.
// ---------------------------------------------------------------------
final class WindowDragListener implements Listener {
    private int mouseX, mouseY;
    private Shell shell;
    private Image image;
    private ImageData imageData;

    WindowDragListener(MainWindow mainTop, Shell shell, Image background,
                       ImageData imageData) {
        this.shell = shell;
        this.image = background;
        this.imageData = imageData;
    }

    public final void handleEvent(Event e) {
        if (e.type == SWT.MouseDown && e.button == 1) {
            mouseX = e.x;
            mouseY = e.y;
        }
        if (e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON1) != 0) {
            Point pos = shell.toDisplay(e.x, e.y);
            // Example: pressed at (40, 20), pointer now at display (500, 300), so the shell's
            // top-left moves to (460, 280).
            pos.x -= mouseX;
            pos.y -= mouseY;
            shell.setLocation(pos);
        }
        if (e.type == SWT.Paint) e.gc.drawImage(image, imageData.x, imageData.y);
    }
}
