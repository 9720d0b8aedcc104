// Example: does an applet host's part for AppletMain, since JDK 17 has no applet viewer. It puts
// the applet in a frame, calls init() and then start(). Run it as the README says.
import javax.swing.JFrame;

import galrozo.AppletMain;

public class AppletHost {
	public static void main(String[] args) {
		AppletMain applet = new AppletMain();
		JFrame frame = new JFrame("AppletMain");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setVisible(true);
		applet.start();
	}
}
