/*
 * Shows the 2D expression editor in a modal dialog and holds the expression it produces once
 * confirmed.
 */
package galrozo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * A modal dialog box for input of a new expression.
 */
public class EDDialog extends JDialog implements ActionListener
{
	private EDDisplayComponent m2DEditor;
	private Expression mE = null;

	public EDDialog(Frame parent, AppManager mgr)
	{
		super(parent);

		m2DEditor = new EDDisplayComponent(mgr);

		JComponent pane = m2DEditor.getToplevel();
		m2DEditor.setActionListener(this);

		pane.setPreferredSize(new Dimension(580, 400));

		add(pane);
		pack();

		// Because it is modal, setVisible(true) blocks the caller until actionPerformed hides the
		// dialog.
		setModal(true);
		setTitle(mgr.tr("editor_dialog"));

		setLocationRelativeTo(parent);
	}

	/**
	 * The dialog closes only when the editor yields a non-null expression, so bad input keeps it
	 * open and getExpression stays null.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		mE = m2DEditor.getExpression();

		if (mE != null)
			setVisible(false);
	}

	public Expression getExpression()
	{
		return mE;
	}

	static final long serialVersionUID = 1L;
}
