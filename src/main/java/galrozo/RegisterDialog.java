/*
 * Shows a modal dialog where the user enters a license owner and key, then passes both to the
 * license held by AppManager. run pre-fills the owner from the current license, clears the key and
 * shows the dialog, which blocks until it is hidden. actionPerformed hides the dialog on Cancel,
 * and on OK trims both fields and tries to register. A rejected registration leaves the dialog
 * open with the entered text so the user can correct it.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class RegisterDialog extends JDialog implements ActionListener {

	private JButton mButtonOK;
	private JButton mButtonCancel;
	private JTextField mLicenseOwner;
	private JTextField mLicenseKey;
	private AppManager mManager;
	
	private static final long serialVersionUID = 1L;

	private String tr (String key)
	{
		return this.mManager.tr(key);
	}
	
	public RegisterDialog(JFrame frame, AppManager mgr)
	{
		// The true flag makes the dialog modal, so setVisible(true) in run does not return until a
		// button hides it.
		super(frame, true);
		mManager= mgr;
		this.setLayout(new BorderLayout());
		this.setTitle(tr("register_dialog"));
		
		// Dialog buttons
		JPanel bp= new JPanel();
		new BoxLayout(bp, BoxLayout.LINE_AXIS);
		mButtonOK= new JButton(tr("register_ok"));
		mButtonCancel= new JButton(tr("register_cancel"));
		mButtonOK.addActionListener(this);
		mButtonCancel.addActionListener(this);
		bp.add(mButtonCancel);
		bp.add(mButtonOK);
		add(bp, BorderLayout.SOUTH);
		
		JPanel p= new JPanel();
		p.setLayout(new SpringLayout());
		
		JLabel label0= new JLabel(tr("license_owner"), SwingConstants.TRAILING);
		label0.setPreferredSize(new Dimension(120, 20));
		mLicenseOwner= new JTextField(32);
		p.add(label0);
		label0.setLabelFor(mLicenseOwner);
		p.add(mLicenseOwner);
		
		JLabel label1= new JLabel(tr("license_key"), SwingConstants.TRAILING);
		label1.setPreferredSize(new Dimension(120, 20));
		mLicenseKey= new JTextField(32);
		p.add(label1);
		label1.setLabelFor(mLicenseKey);
		p.add(mLicenseKey);
		

	    //Lay out the panel.
	    SpringUtilities.makeCompactGrid(p,
	                                    2, 2,        //rows, cols
	                                    6, 6,        //initX, initY
	                                    6, 6);       //xPad, yPad

		add(p, BorderLayout.CENTER);
	    pack();
		setLocationRelativeTo(frame);

		// Pressing Enter in either field triggers OK.
		this.getRootPane().setDefaultButton(mButtonOK);
	}

	public void run()
	{
		AppLicense lic= mManager.getLicense();
		mLicenseOwner.setText(lic.getOwner());
		mLicenseKey.setText("");
		setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == mButtonCancel) {
			setVisible(false);
		}
		if (event.getSource() == mButtonOK) {
			String owner, key;
			owner= mLicenseOwner.getText();
			key= mLicenseKey.getText();
			owner= stripSpaces(owner);
			key= stripSpaces(key);
			// Only a successful register closes the dialog and shows the acceptance message.
			if (mManager.getLicense().register(owner, key)) {
				setVisible(false);
				JOptionPane.showMessageDialog(null, "GALROZO -- 1.0.5\n"+
						tr("license_accepted")+"\n\n");
			}
		}
	}

	private static String stripSpaces(String s)
	{
		// Only leading and trailing whitespace is removed and inner spaces stay, so "  ab c "
		// becomes "ab c".
		s = s.replaceFirst("^\\s+", "");
		s = s.replaceFirst("\\s+$", "");
		return s;
	}
	
}
