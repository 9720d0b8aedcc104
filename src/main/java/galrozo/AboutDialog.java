/*
 * Modal about box with the splash image on top, a four-row read-only form of version and license
 * details, and Register and OK buttons. The constructor reads the license once from the manager
 * and builds everything. run() shows the dialog, blocks until it closes, and reports whether
 * Register was pressed. A license type of -1 is treated as unregistered: its owner shows as "-",
 * its type field is yellow and run() enables Register.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class AboutDialog extends JDialog implements ActionListener {
	private AppManager mManager;
	private JButton mButtonOK;
	private JButton mButtonRegister;
	private boolean mRegisterRequested;
	
	/**
	 * Every visible string goes through the manager's translator.
	 */
	private String tr(String s){
		return mManager.tr(s);
	}
	
	public AboutDialog(JFrame parent, AppManager m){
		super(parent, true);
		mManager = m;
		setLayout(new BorderLayout());
		setTitle(tr("about_dialog"));
        
        JPanel buttonPane = new JPanel();
        new BoxLayout(buttonPane, BoxLayout.LINE_AXIS);
        
        mButtonOK = new JButton(tr("about_ok"));
        mButtonRegister = new JButton(tr("about_register"));
        
        mButtonOK.addActionListener(this);
        mButtonRegister.addActionListener(this);
        
        buttonPane.add(mButtonRegister);
        buttonPane.add(mButtonOK);
        add(buttonPane, BorderLayout.SOUTH);
        add(new ImageCanvas(), BorderLayout.NORTH);
        
        AppLicense lic = mManager.getLicense();
        
        String lictext = "";
        int licn = lic.getType();
        // Types 0, 1 and 2 have their own labels; every other value, -1 included, shows the demo
        // label.
        switch(licn){
        	case 0:
        		lictext = tr("single_license_type");
        		break;
        		
        	case 1:
        		lictext = tr("site_license_type");
        		break;
        		
        	case 2:
        		lictext = tr("extsite_license_type");
        		break;
        		
        	default:
        		lictext = tr("demo_license_type");
        }
            
        String licowner = "-";
        // The owner is shown only for a registered license with a non-empty owner; otherwise it
        // shows "-".
        if(licn != -1 && !lic.getOwner().isEmpty()){	
        	licowner = lic.getOwner();
        }
        
        Date d = lic.getExpirationDate();
        String licdate = "-";
        Locale locale = mManager.getTranslator().getLocale();
        if(d != null){
        	// The expiration date uses the long date style of the translator's locale, so it
        	// follows the interface language; a missing date shows "-".
        	licdate = DateFormat.getDateInstance(DateFormat.LONG, locale).format(d);
        }
        
        /* Create a form with the following labels and corresponding text fields. */
        JPanel licpanel = new JPanel();
        licpanel.setLayout(new SpringLayout());
        final int num = 4;
        // Each pass adds one label and its read-only field, giving the num-by-2 grid that
        // makeCompactGrid lays out.
        for (int i = 0; i < num; i++) {
        	String slabel = "", stext = "";
        	switch(i){
        	case 0:
        		slabel = tr("about_version");
        		stext = "1.0.5";
        		break;
        		
        	case 1:
        		slabel = tr("license_type");
        		stext = lictext;
        		break;
        		
        	case 2:
        		slabel = tr("license_owner");
        		stext = licowner;
        		break;
        		
        	case 3:
        		slabel = tr("license_expiration");
        		stext = licdate;
        		break;
        	}
        	
            JLabel l = new JLabel(slabel, JLabel.TRAILING);
            l.setPreferredSize(new Dimension(120, 20));
            licpanel.add(l);
            JTextField textField = new JTextField(stext, 32);
            textField.setEditable(false);
            textField.setBackground(Color.white);
            if(i == 1 && licn == -1){
            	textField.setBackground(Color.yellow);
            }
            l.setLabelFor(textField);
            licpanel.add(textField);
        }

        /* Lay out the panel. */
        SpringUtilities.makeCompactGrid(licpanel,
            num, 2,        //rows, cols
            6, 6,        //initX, initY
            6, 6);       //xPad, yPad

        add(licpanel, BorderLayout.CENTER);
        
		pack();
		setLocationRelativeTo(parent);
		// Enter triggers OK.
		getRootPane().setDefaultButton(mButtonOK);
	}
	
	public boolean run(){
		boolean unreg = (mManager.getLicense().getType() == -1);
		mButtonRegister.setEnabled(unreg);
		// The flag is reset on every call, so each run reports only its own choice; setVisible
		// blocks because the dialog is modal.
		mRegisterRequested = false;
		setVisible(true);
		return mRegisterRequested;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Both buttons close the dialog; only Register sets the flag that run() returns.
		if(e.getSource() == mButtonRegister){
			mRegisterRequested = true;
			setVisible(false);
		}
		if(e.getSource() == mButtonOK){
			setVisible(false);
		}
	}
	
	/**************************************************/
	private class ImageCanvas extends Canvas {
		private Image mImage = null;
		private final int IMAGE_WIDTH = 502;
		private final int IMAGE_HEIGHT = 402;
		
		public ImageCanvas(){
			super();
			// The image is loaded relative to SplashWindow's class. The MediaTracker wait holds
			// the constructor until loading finishes, so the first paint has the full image; an
			// interrupt just ends the wait early.
			URL url = SplashWindow.class.getResource("images/splash.png");
			if(url != null){
				mImage = Toolkit.getDefaultToolkit().createImage(url);
			}
			if(mImage != null){
				MediaTracker tracker = new MediaTracker(this);
				tracker.addImage(mImage, 0);
				try {
					tracker.waitForID(0);
				} catch (InterruptedException e) {}
			}
			
			setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
		}

		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D)(g.create());
			Rectangle clip = g2d.getClipBounds();
			
			// Without an image the clipped area is filled grey. Either way a black line is drawn
			// along the bottom edge of the clip, which is the canvas bottom on a full repaint.
			if(mImage == null){
				g2d.setColor(Color.lightGray);
				g2d.fillRect(clip.x, clip.y, clip.width, clip.height);
			} else {
				g2d.drawImage(mImage, 0, 0, null);
			}
			g2d.setColor(Color.black);
			int h = clip.y + clip.height - 1;
			g2d.drawLine(clip.x, h, clip.x + clip.width, h);
			g2d.dispose();
		}
		private static final long serialVersionUID = 1L;
	}
	
	private static final long serialVersionUID = 1L;
}
