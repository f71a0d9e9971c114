/*
 * Grabs the desktop as a scaled raw image for video. setCurrentScreenForShowDesktop stores the
 * monitor under the mouse pointer in static fields. getImageMulti then captures that monitor, or
 * the default screen if none was stored, scales it to the requested size and packs it into
 * three-byte pixels. The choice is shared by all callers and holds until the setter runs again.
 */
package smile.cti.phone.video;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import smile.util.ResourceStore;

public class ShowDesktop {
	private static GraphicsDevice currentGraphicsDevice;
	private static Rectangle currentScreen;
	public static void setCurrentScreenForShowDesktop() {
		// Cleared first so that, if the pointer lies on no configuration, capture falls back to
		// the default screen; currentGraphicsDevice keeps its old value but is ignored while
		// currentScreen is null.
		currentScreen = null;
		Point p = MouseInfo.getPointerInfo().getLocation();		
		ResourceStore.toLog("setShowDesktop MouseInfo =" + p);		
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] allScreens = env.getScreenDevices();
        for (int i = 0; i < allScreens.length; i++) {
        	GraphicsDevice graphicsDevice = allScreens[i];		
        	ResourceStore.toLog("setShowDesktop graphicsDevice =" + graphicsDevice);	
        	GraphicsConfiguration[] graphicsConfigurations = graphicsDevice.getConfigurations();
	        for (int index = 0; index < graphicsConfigurations.length; index++) {
	        	GraphicsConfiguration graphicsConfiguration = graphicsConfigurations[index];		
	        	ResourceStore.toLog("setShowDesktop graphicsConfiguration =" + graphicsConfiguration.getBounds());	
	        	ResourceStore.toLog("setShowDesktop contains(p.x, p.y) =" + graphicsConfiguration.getBounds().contains(p.x, p.y));	
	        	// Every configuration is checked with no early exit, so if bounds overlap the last
	        	// match wins.
	        	if (graphicsConfiguration.getBounds().contains(p.x, p.y)) {
	        		currentScreen = graphicsConfiguration.getBounds();
	        		currentGraphicsDevice = graphicsDevice;
	        	}
	        }
        }
	}
	public static byte[] getImageMulti(int width, int height) throws Exception{
		Robot robot = null;
		Rectangle screen = null;
        if (currentScreen != null) {
	        robot = new Robot(currentGraphicsDevice);	
	        screen = currentScreen;
        } else {
	        robot = new Robot();
	        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	        screen = new Rectangle(0, 0, (int)dim.getWidth(), (int)dim.getHeight());
        }
		BufferedImage desktop = robot.createScreenCapture(screen);
		// Drawing into a fixed width by height image stretches the capture, so the aspect ratio is
		// not kept.
		BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
		Graphics2D graphics2D = scaledImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.drawImage(desktop, 0, 0, width, height, null);
        graphics2D.dispose();
        // getRGB yields default-model ints with blue in bits 0 to 7, green in 8 to 15 and red in
        // 16 to 23; each int becomes three bytes in blue, green, red order and alpha is dropped,
        // so a 2 by 2 image gives 4 ints and 12 bytes.
        int[] rgb = scaledImage.getRGB(0, 0, width, height, null, 0, width);
        byte[] img = new byte[rgb.length*3];
        for (int k = 0, i = 0; i < rgb.length; i++) {
        	img[k++] = (byte)rgb[i];
        	img[k++] = (byte)(rgb[i] >> 8);
        	img[k++] = (byte)(rgb[i] >> 16);
        }
        return img;
	}
}
