/*
 * Starts the application: sets the system look and feel, ignoring any failure, then on the Swing
 * event thread builds AppMain and opens the file named by the first argument, reporting any
 * startup error in a message dialog.
 */
package galrozo;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AppLauncher {
	public static void main(String[] args) {
		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		    JFrame.setDefaultLookAndFeelDecorated(false);

		} catch (Exception e) {}

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    AppMain m = new AppMain();
                    if(args.length > 0){
                    	m.openFile(args[0]);
                    }
               	} catch (Throwable e) {
                    JOptionPane.showMessageDialog(null, "Internal error:\n" + e);
                }
            }
        });
	}
}
