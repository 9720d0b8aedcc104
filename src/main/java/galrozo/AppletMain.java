/*
 * Runs the program as a Swing applet. init builds the interface on the event dispatch thread and
 * waits for it to finish. The interface is a menu bar, an editor button and a quick-edit field
 * above a tabbed pane that AppManager manages. start then lays out the panes and activates the
 * algebraic line. Afterwards every menu command, field entry, button press and editor insert is
 * routed to the shared AppManager. Tab changes re-evaluate which user-rule menu items are enabled.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AppletMain
	extends JApplet
		implements ActionListener, ChangeListener, MenuFactory.MenuHandler {
	//[ Inner Classes
	private class AppletRun implements Runnable {
		/**
		 * The applet whose fields the GUI is built into, handed over from init.
		 */
		private AppletMain mApplet;
		public AppletRun(AppletMain applet) {
			mApplet = applet;
		}
		public void run() {
			// mGUI is assigned only after the AppletGUI constructor returns. Until then,
			// stateChanged has no GUI to update.
			mApplet.mGUI = new AppletGUI(mApplet);
			mApplet.mGUI.updateMenuState();
		}
	}
	/**
	 * The constructor writes straight into the applet's fields: tabbed pane, manager, text field
	 * and button. Because the class is inner, the manager, field and button it assigns belong to
	 * the enclosing applet.
	 */
	private class AppletGUI {
		public AppletGUI(AppletMain applet) {
			applet.mTabbedPane = new JTabbedPane();
			// The manager is created before the menus because MenuFactory takes its translator for
			// the labels.
			mManager = new AppManager(applet.mTabbedPane, true);
			applet.mTabbedPane.addChangeListener(applet);
			JMenuBar menuBar = new JMenuBar();
			MenuFactory menuFactory = new MenuFactory(mManager.getTranslator());
			
			JMenu file = menuFactory.createMenu(MenuFactory.MenuCommand.FILE_MENU);
			menuBar.add(file);
			menuFactory.insertMenuItem(file, applet, MenuFactory.MenuCommand.FILE_NEW);
			
			JMenu editor = menuFactory.createMenu(MenuFactory.MenuCommand.EDIT_MENU);
			menuBar.add(editor);
			// Undo and redo start disabled, and nothing in this class enables them again.
			menuFactory.insertMenuItem(editor, applet, MenuFactory.MenuCommand.EDIT_UNDO).setEnabled(false);
			menuFactory.insertMenuItem(editor, applet, MenuFactory.MenuCommand.EDIT_REDO).setEnabled(false);
			menuFactory.insertMenuItem(editor, applet, MenuFactory.MenuCommand.USERRULE_CLEAR);
			menuFactory.insertMenuItem(editor, applet, MenuFactory.MenuCommand.EDIT_EXPRESSION);
			
			JMenu domain = menuFactory.createMenu(MenuFactory.MenuCommand.DOMAIN_MENU);
			menuBar.add(domain);
			ButtonGroup group = new ButtonGroup();
			menuFactory.insertRBMenuItem(domain, group, applet, MenuFactory.MenuCommand.DOMAIN_N);
			menuFactory.insertRBMenuItem(domain, group, applet, MenuFactory.MenuCommand.DOMAIN_Z);
			menuFactory.insertRBMenuItem(domain, group, applet, MenuFactory.MenuCommand.DOMAIN_Q);
			menuFactory.insertRBMenuItem(domain, group, applet, MenuFactory.MenuCommand.DOMAIN_FULL);
			(domain.getItem(3)).setSelected(true);
			
			// The menu bar is installed before updateMenuState runs, since getMenuItem searches
			// the installed bar.
			applet.setJMenuBar(menuBar);
			Box box = new Box(BoxLayout.X_AXIS);
			
			mTextField = new JTextField();
			mTextField.addActionListener(applet);
			
			mEditorButton = new JButton("Edit...");
			mEditorButton.addActionListener(applet);
			
			box.add(mEditorButton);
			box.add(Box.createHorizontalStrut(12));
			box.add(new JLabel("Quick Edit: "));
			box.add(mTextField);
			applet.add(box, BorderLayout.NORTH);
			
			applet.add(applet.mTabbedPane, BorderLayout.CENTER);
			
			// Called after the tabbed pane is added, so the layout covers the components now in
			// place.
			mManager.updateLayout();
			
			// The applet receives the manager's actions, including the ed.insert command handled
			// in actionPerformed.
			mManager.setActionListener(applet);
		}
		/**
		 * Enables the user-rule items only while the manager reports the manipulator as active.
		 * Items that are not in the menu bar come back as null and are skipped. Here only
		 * USERRULE_CLEAR was inserted, so open and save are never found.
		 */
		public void updateMenuState() {
			boolean isAMActive = mManager.isAMActive();
			JMenuItem item;
			item = getMenuItem(MenuFactory.MenuCommand.USERRULE_OPEN);
			if(item != null) { item.setEnabled(isAMActive); }
			item = getMenuItem(MenuFactory.MenuCommand.USERRULE_SAVE);
			if(item != null) { item.setEnabled(isAMActive); }
			item = getMenuItem(MenuFactory.MenuCommand.USERRULE_CLEAR);
			if(item != null) { item.setEnabled(isAMActive); }
		}
		/**
		 * Finds an item by comparing action-command strings. A fresh MenuFactory with the same
		 * translator produces the command string that was set when the item was built. The search
		 * runs over every item of every top-level menu and returns the first match. Submenu
		 * contents are not searched.
		 */
		public JMenuItem getMenuItem(MenuFactory.MenuCommand command) {
			String cmd = (new MenuFactory(mManager.getTranslator())).getCommandString(command);
			JMenuBar menubar = getJMenuBar();
			int menuCount = menubar.getMenuCount();
			for(int i=0; i<menuCount; i++) {
				JMenu m = menubar.getMenu(i);
				int itemCount = m.getItemCount();
				for(int j=0; j<itemCount; ++j) {
					JMenuItem item = m.getItem(j);
					if(cmd.compareTo(item.getActionCommand()) == 0) {
						return item;
					}
				}
			}
			return null;
		}
	}
	//] Inner Classes
	
	//[ Members
	private JTabbedPane mTabbedPane;
	private JTextField mTextField;
	private JButton mEditorButton;
	
	private AppManager mManager;
	private AppletGUI mGUI;
	static final long serialVersionUID = 1L;
	//] Members
	
	//[ Methods
	public void processMenuCommand(MenuFactory.MenuCommand command, int arg) {
		switch(command) {
		case FILE_NEW:
			// Clears the content first, then resets the manager's modified state, so a new
			// document starts out unmodified.
			mManager.clear();
			mManager.clearDirty();
			break;
		case TOOL_ARROW:
			mManager.setALInteractionMode(ALManager.InteractionMode.ARROW_MODE, null);
			break;
		case TOOL_ADD:
			mManager.setALInteractionMode(ALManager.InteractionMode.ADD_MODE, null);
			break;
		case TOOL_MUL:
			mManager.setALInteractionMode(ALManager.InteractionMode.MUL_MODE, null);
			break;
		case TOOL_POW:
			mManager.setALInteractionMode(ALManager.InteractionMode.POW_MODE, null);
			break;
		case TOOL_ROOT:
			mManager.setALInteractionMode(ALManager.InteractionMode.ROOT_MODE, null);
			break;
		case TOOL_CMP:
			mManager.setALInteractionMode(ALManager.InteractionMode.CMP_MODE, null);
			break;
		case EDIT_EXPRESSION:
			mManager.activateED();
			break;
		case DOMAIN_N:
			mManager.setALWorkingDomain(Expression.NATURAL_INT_DOMAIN);
			break;
		case DOMAIN_Z:
			mManager.setALWorkingDomain(Expression.RELATIVE_INT_DOMAIN);
			break;
		case DOMAIN_Q:
			mManager.setALWorkingDomain(Expression.RATIONAL_DOMAIN);
			break;
		case DOMAIN_FULL:
			mManager.setALWorkingDomain(Expression.FULL_DOMAIN);
			break;
		case USERRULE_CLEAR:
			mManager.clearAMUserRules();
			break;
		}
	}
	/**
	 * Pressing Enter in the quick-edit field parses its text, hands the expression to the manager
	 * and empties the field. The editor button opens the editor. An ed.insert action takes the
	 * editor's current expression, and a missing editor or missing expression is ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		if(event.getSource() == mTextField) {
			Expression exp = Expression.parse(mTextField.getText());
			mManager.processUserInput(exp);
			mTextField.setText(null);
		}
		else if(event.getSource() == mEditorButton) {
			mManager.activateED();
		}
		else if(event.getActionCommand().compareTo("ed.insert") == 0) {
			EDDisplayComponent ed = mManager.getEDComponent();
			if(ed != null) {
				Expression exp = ed.getExpression();
				if(exp != null) {
					mManager.processUserInput(exp);
				}
			}
		}
	}
	/**
	 * Registered on the tabbed pane, so switching tabs re-evaluates which user-rule items are
	 * enabled.
	 */
	public void stateChanged(ChangeEvent event) {
		mGUI.updateMenuState();
	}
	
	//[ Applet Methods
	public void init() {
		// the GUI is built on the event dispatch thread
		Runnable r = new AppletRun(this);
		// Waits for it, so the GUI and mManager exist when start() is called.
		try {
			// Any failure while building the GUI is wrapped in a RuntimeException, so the applet
			// does not start half-built.
			SwingUtilities.invokeAndWait(r);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Relies on init having created mManager. It lays out again before activating the algebraic
	 * line.
	 */
	public void start() {
		mManager.updateLayout();
		mManager.activateAL();
	}
	//] Applet Methods
	//] Methods
}
