/*
 * Builds the main window around an AppManager and routes user actions to it. The constructor
 * checks the installation and creates the tabbed pane and the manager. It then builds File, Edit
 * and Help menus whose items call back into processMenuCommand, puts an expression entry row above
 * the tabs, and makes itself the frame's drop target. Typed or dialog-edited expressions go to
 * AppManager.processUserInput. The file actions share mFile and call checkDirty before replacing
 * the manager's state. Menu enablement is recomputed from the manager's activity and the license
 * running state on tab changes and after dialogs.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AppMain creates AppManager and takes its orders.
 *
 * It creates the main JFrame holding AppManager's tabbed pane, the Icon,
 * and the Menu Bar with File, Edit and Help menu items.
 * A row for editing expressions is placed at the top of the frame.
 * Files can also be opened by drag-n-drop.
 */


public class AppMain implements ActionListener, ChangeListener, DropTargetListener, MenuFactory.MenuHandler {

	private JFrame mFrame;
	private JTextField mTextField;
	private JButton mEditorButton;
	private JTabbedPane mTabbedPane;

	private AppManager mManager;
	/**
	 * Current document path. Null means the document has never been saved or opened, which turns
	 * FILE_SAVE into Save As and shows the default title.
	 */
	private File mFile;

	public AppMain() {

		// Runs before anything else is built. A non-null string describes why the installation
		// cannot be used; it is shown and the process exits.
		String errorString = AppRegistry.isUsable(); // handle this first
		if (errorString != null) {
			JOptionPane.showMessageDialog(null, "Check installation:\n" + errorString);
			System.exit(0);
		}

		mFile = null;

		mTabbedPane = new JTabbedPane();
		// The manager must exist before the menus, because MenuFactory takes its translator for
		// the item labels.
		mManager = new AppManager(mTabbedPane, false);

		// Every tab switch re-evaluates which menu items are enabled.
		mTabbedPane.addChangeListener(this);

		JMenuBar menuBar = new JMenuBar();
		MenuFactory mf = new MenuFactory(mManager.getTranslator());
		JMenu item;

		item = mf.createMenu(MenuFactory.MenuCommand.FILE_MENU);
		menuBar.add(item);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.FILE_NEW);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.FILE_OPEN);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.FILE_SAVE);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.FILE_SAVE_AS);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.FILE_QUIT);

		item = mf.createMenu(MenuFactory.MenuCommand.EDIT_MENU);
		menuBar.add(item);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.EDIT_PREFERENCES);

		item = mf.createMenu(MenuFactory.MenuCommand.HELP_MENU);
		menuBar.add(item);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.HELP_REGISTER);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.HELP_UNREGISTER);
		mf.insertMenuItem(item, this, MenuFactory.MenuCommand.HELP_ABOUT);

		{ // create main frame

			mFrame = new JFrame();

			mFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			mFrame.setJMenuBar(menuBar);

			BorderLayout layout = new BorderLayout();

			mFrame.setLayout(layout);

			Box hBox = new Box(BoxLayout.X_AXIS);

			{ // edit expression
				mTextField = new JTextField();
				mTextField.addActionListener(this);

				mEditorButton = new JButton(mManager.tr("edit_expression"));
				mEditorButton.addActionListener(this);

				hBox.add(mEditorButton);
				hBox.add(Box.createHorizontalStrut(12));
				hBox.add(new JLabel(mManager.tr("quick_edit_expression")));
				hBox.add(mTextField);
			}

			mFrame.add(hBox, BorderLayout.NORTH);

			// The frame itself is the drop target, so files dropped anywhere on it reach drop().
			// addDropTargetListener throws only when a listener is already registered, which a new
			// DropTarget lacks.
			DropTarget drop = new DropTarget();
			try {

				drop.addDropTargetListener(this);

			} catch (TooManyListenersException except) { }

			mFrame.setDropTarget(drop);

			mFrame.add(mTabbedPane, BorderLayout.CENTER);

			mFrame.pack();
			mFrame.setLocation(100, 20);
			URL url = AppMain.class.getResource("images/app_icon.png");
			if (url != null) {
				ImageIcon im = new ImageIcon(url);
				if (im != null) {
					mFrame.setIconImage(im.getImage());
				}
			}
			mFrame.setVisible(true);
		}

		// These run only after the frame and its menu bar exist, since both write into mFrame and
		// getMenuItem searches its menu bar.
		updateTitleBar();
		updateMenuState();

		mManager.updateLayout();

		AppLicense license = mManager.getLicense();
		// When bit value 4 of the running state is set, a message is shown and the application
		// exits before any interaction.
		boolean isExpired = ((license.getRunningState() & 4) != 0);

		if (isExpired) {
			JOptionPane.showMessageDialog(
				mFrame,
				"GALROZO -- 1.0.5\n" +
				tr("license_expired") + "\n\n" +
				tr("visit_homepage") + "\n\n"
			);
			System.exit(0);
		}

		// A license type of -1 opens the About dialog at start-up, which may in turn lead to
		// registration.
		if (license.getType() == -1) {
			runAboutDialog();
		}
	}

	public void actionPerformed(ActionEvent evt) {

		// Pressing Enter in the quick-edit field parses its text, hands the expression to the
		// manager and empties the field for the next entry.
		if (evt.getSource() == mTextField) {

			Expression next = Expression.parse(mTextField.getText());
			mManager.processUserInput(next);
			mTextField.setText(null);
		}

		if (evt.getSource() == mEditorButton) {

			// The dialog is shown with setVisible, and getExpression is read after that call
			// returns. A null expression is ignored.
			EDDialog dialog = new EDDialog(mFrame, mManager);
			dialog.setVisible(true);
			Expression next = dialog.getExpression();
			if (next != null) {
				mManager.processUserInput(next);
			}
		}
	}

	public void stateChanged(ChangeEvent evt) {

		updateMenuState();
	}

	public void updateMenuState() {

		// Items are looked up by action command. Any command not present in the menu bar comes
		// back null and is skipped, so this works with whatever subset of items was inserted.
		boolean isAMActive = mManager.isAMActive();

		//---------------------------------------------------
		// Based on current state/purpose of AM

		JMenuItem item;

		item = getMenuItem(MenuFactory.MenuCommand.USERRULE_OPEN);
		if (item != null) {
			item.setEnabled(isAMActive);
		}

		item = getMenuItem(MenuFactory.MenuCommand.USERRULE_SAVE);
		if (item != null) {
			item.setEnabled(isAMActive);
		}

		item = getMenuItem(MenuFactory.MenuCommand.USERRULE_CLEAR);
		if (item != null) {
			item.setEnabled(isAMActive);
		}

		AppLicense license = mManager.getLicense();

		// Bit value 1 of the running state disables both save commands. checkDirty reads the same
		// bit to skip its prompt.
		boolean isReadOnly = ((license.getRunningState() & 1) != 0);

		item = getMenuItem(MenuFactory.MenuCommand.FILE_SAVE);
		if (item != null) {
			item.setEnabled(!isReadOnly);
		}

		item = getMenuItem(MenuFactory.MenuCommand.FILE_SAVE_AS);
		if (item != null) {
			item.setEnabled(!isReadOnly);
		}

		// license

		boolean mayRegister = (license.getType() == -1);

		// Register is enabled only for license type -1, the same case that opens About at
		// start-up.
		item = getMenuItem(MenuFactory.MenuCommand.HELP_REGISTER);
		if (item != null) {
			item.setEnabled(mayRegister);
		}
	}

	public JMenuItem getMenuItem(MenuFactory.MenuCommand command) {

		// Builds a throwaway MenuFactory only to get the command's action-command string. It then
		// scans every item of every menu for an exact match, skipping null entries, and returns
		// the first match or null.
		MenuFactory mf = new MenuFactory(mManager.getTranslator());

		String str = mf.getCommandString(command);

		JMenuBar bar = mFrame.getJMenuBar();

		int nbrMenus = bar.getMenuCount();

		for (int index = 0; index < nbrMenus; ++index) {

			JMenu menu = bar.getMenu(index);

			int nbrItems = menu.getItemCount();

			for (int ii = 0; ii < nbrItems; ++ii) {

				JMenuItem item = menu.getItem(ii);

				if (item == null) continue;

				if (str.compareTo(item.getActionCommand()) != 0) continue;

				return item;
			}
		}

		return null;
	}

	public void updateTitleBar() {

		// With a file, the title shows the application name followed by the file path.
		if (mFile != null) {
			mFrame.setTitle("GALROZO" + " - " +  mFile.toString());
		} else {
			mFrame.setTitle("A L N U S E T");
		}
	}

	public String tr(String key) {

		return mManager.tr(key);
	}

	/**
	 * Returns true when the caller may go on and false on cancel or a failed save. Any result other
	 * than cancel (2) or discard (1) falls through to saving, including closing the dialog (-1).
	 */
	public boolean checkDirty(String message) {

		AppLicense license = mManager.getLicense();
		boolean isReadOnly = ((license.getRunningState() & 1) != 0);

		// Read-only mode never prompts and always lets the caller proceed, since saving is
		// disabled there.
		if (isReadOnly) return true;

		if (!mManager.isDirty()) return true;

		Object[] options = {tr("confirm_save"), tr("confirm_discard"), tr("confirm_cancel")};

		int result = JOptionPane.showOptionDialog(
			mFrame,
			tr("check_save_current_state"),
			message,
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			options,
			options[0] // default selected value
		);

		// return false for cancel
		if (result == 2) return false; // confirm_cancel
		if (result == 1) return true; // confirm_discard

		// When the known file is writable, saving goes straight to it. Otherwise, including a
		// document with no file yet, the Save As chooser picks the target, and its result decides
		// whether the caller continues.
		if ((mFile != null) && mFile.canWrite()) {

			return fileSave();
		}

		return fileSaveAs();
	}

	/**
	 * Opens a path given by name. Unlike fileOpen it does not call checkDirty, so unsaved changes
	 * are replaced without a prompt. If the file cannot be read, it returns false and leaves the
	 * state unchanged.
	 */
	public boolean openFile(String name) {

		File nextFile = new File(name);

		if (!nextFile.canRead()) return false;

		// mFile is set before reading so the title and later saves refer to the new file.
		// clearDirty follows readState so the freshly loaded state does not count as modified.
		mFile = nextFile;
		mManager.readState(mFile);
		mManager.clearDirty();
		updateTitleBar();

		return true;
	}

	public boolean fileOpen() {

		// A cancel in the save prompt, a cancelled chooser or an unreadable file each return false
		// and keep the current document.
		if (!checkDirty(tr("check_open"))) {

			return false;
		}

		JFileChooser fc = new JFileChooser();

		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new GalrozoFilter());

		if (fc.showOpenDialog(mFrame) != JFileChooser.APPROVE_OPTION) {

			return false;
		}

		File nextFile = fc.getSelectedFile();

		if (!nextFile.canRead()) return false;

		mFile = nextFile;
		mManager.readState(mFile);
		mManager.clearDirty();
		updateTitleBar();

		return true;
	}

	public boolean fileSave() {

		// Writes to mFile as it stands, so callers must set it first. On an IOException the
		// message is shown, the dirty flag stays set and false is returned, which lets checkDirty
		// stop the pending action.
		try {
			mManager.writeState(mFile);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mFrame, e.getLocalizedMessage());
			return false;
		}
		mManager.clearDirty();
		return true;
	}

	public boolean fileSaveAs() {

		JFileChooser fc = new JFileChooser();

		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new GalrozoFilter());

		if (fc.showSaveDialog(mFrame) != JFileChooser.APPROVE_OPTION) {

			return false;
		}

		File nextFile = fc.getSelectedFile();

		if (nextFile == null) return false;

		String ext = Utils.ExtFileFilter.getExtension(nextFile);

		if (ext == null) {
			// With no extension, ".galrozo" is appended; for example "work" becomes
			// "work.galrozo".
			nextFile = new File(nextFile.getPath() + ".galrozo");
		} else {

			// Files are always saved with the .galrozo extension

			if (ext.compareTo("galrozo") != 0) {
				// With extension "txt", "work.txt" becomes "work.galrozo".
				nextFile = new File(nextFile.getPath().replace("." + ext, ".galrozo"));
			}
		}

		// mFile is switched before fileSave, which writes to it. The title is updated only when
		// the write succeeded.
		mFile = nextFile;
		if (!fileSave()) return false;
		updateTitleBar();

		return true;
	}

	public void processMenuCommand(MenuFactory.MenuCommand command, int subindex) { // MenuFactory.MenuHandler

		// Save on a document without a file becomes Save As, so this path never reaches fileSave
		// with a null mFile.
		if (command == MenuFactory.MenuCommand.FILE_SAVE) {
			if (mFile == null) {
				command = MenuFactory.MenuCommand.FILE_SAVE_AS;
			}
		}

		switch (command) {

			case FILE_NEW :
				{
					if (!checkDirty(tr("check_new"))) {
						return;
					}

					mFile = null;
					mManager.clear();
					mManager.clearDirty();

					updateTitleBar();

					break;
				}

			case FILE_OPEN : {

					fileOpen();

					break;
				}

			case FILE_SAVE :
				{
					fileSave();

					break;
				}

			case FILE_SAVE_AS :
				{
					fileSaveAs();

					break;
				}

			case OPTIONS_EN :
			case OPTIONS_FR :
			case OPTIONS_IT :
			{
				// The chosen language code is stored through AppRegistry under the key "language".
				String lang = "en";
				if (command == MenuFactory.MenuCommand.OPTIONS_EN) lang = "en";
				if (command == MenuFactory.MenuCommand.OPTIONS_FR) lang = "fr";
				if (command == MenuFactory.MenuCommand.OPTIONS_IT) lang = "it";
				AppRegistry.writeKey("language", lang);
				break;
			}

			case FILE_QUIT : {

					// Quitting goes through the same save prompt, and a cancel keeps the
					// application running.
					if (!checkDirty(tr("check_quit"))) {
						return;
					}

					System.exit(0);

					break;
				}

			case EDIT_PREFERENCES : {

					// Each dialog may change settings or the license, so menu enablement is
					// refreshed after it closes.
					runPreferencesDialog();
					updateMenuState();

					break;
				}

			case HELP_ABOUT : {

					runAboutDialog();
					updateMenuState();

					break;
				}

			case HELP_REGISTER : {

					runRegisterDialog();
					updateMenuState();

					break;
				}

			case HELP_UNREGISTER : {

					// Unregistering changes the license, and the refresh that follows re-enables
					// Register when the license type becomes -1.
					mManager.getLicense().unregister();
					updateMenuState();

					break;
				}

			case EDIT_EXPRESSION : {

					EDDialog dialog = new EDDialog(mFrame, mManager);
					dialog.setVisible(true);
					Expression next = dialog.getExpression();
					if (next != null) {
						mManager.processUserInput(next);
					}

					break;
				}

			case TOOL_ARROW : {

					// Tool commands only switch the manager's interaction mode, passing null as
					// the second argument for every tool.
					mManager.setALInteractionMode(ALManager.InteractionMode.ARROW_MODE, null);

					break;
				}

			case TOOL_ADD : {

					mManager.setALInteractionMode(ALManager.InteractionMode.ADD_MODE, null);

					break;
				}

			case TOOL_MUL : {

					mManager.setALInteractionMode(ALManager.InteractionMode.MUL_MODE, null);

					break;
				}

			case TOOL_POW : {

					mManager.setALInteractionMode(ALManager.InteractionMode.POW_MODE, null);

					break;
				}

			case TOOL_ROOT : {

					mManager.setALInteractionMode(ALManager.InteractionMode.ROOT_MODE, null);

					break;
				}

			case TOOL_CMP : {

					mManager.setALInteractionMode(ALManager.InteractionMode.CMP_MODE, null);

					break;
				}

			// Commands without a case here, including the user-rule ones, are ignored.
			default :
				{
					break;
				}
		}
	}

	private void runAboutDialog() {

		// When the About dialog's run returns true, registration follows immediately.
		if (new AboutDialog(mFrame, mManager).run()) {

			runRegisterDialog();
		}
	}

	private void runRegisterDialog() {

		new RegisterDialog(mFrame, mManager).run();
	}

	private void runPreferencesDialog() {

		new PreferencesDialog(mFrame, mManager).run();
	}

	//----------------------------------------------------------
	//
	//  File open by drag-n-drop
	//
	//----------------------------------------------------------

	public void dragEnter(DropTargetDragEvent posizione) { }

	public void dragOver(DropTargetDragEvent posizione) { }

	public void dropActionChanged(DropTargetDragEvent posizione) { }

	public void dragExit(DropTargetEvent posizione) { }

	public void drop(DropTargetDropEvent dropState) {

		// The drop is accepted as a copy before the data is inspected, and dropComplete(true) is
		// signalled once the file list is read. Any exception while reading the list or opening
		// the file reports the drop as failed.
		dropState.acceptDrop(DnDConstants.ACTION_COPY);

		Transferable transferable = dropState.getTransferable();

		if (transferable == null) return;

		try {
			// Only the standard file-list flavor is requested. A drop carrying other data makes
			// getTransferData throw, which ends in the catch.
			List<File> list = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
			dropState.dropComplete(true);

			if (list == null) return;

			for (File ff: list) {

				// Only the first file whose name contains ".galrozo" anywhere is opened; the rest
				// are ignored. If none match, no prompt appears and nothing changes.
				if (ff == null || !ff.getName().contains(".galrozo")) {
					continue;
				}

				if (!checkDirty(tr("check_drop"))) {
					return;
				}

				// Same sequence as openFile, but run after the dirty check has passed.
				mFile = ff;
				mManager.readState(mFile);
				mManager.clearDirty();
				updateTitleBar();
				return;
			}

		} catch (Exception e) {
			dropState.dropComplete(false);
			return;
		}
	}

	//====================================================================================
	//  GalrozoFilter
	//====================================================================================

	private static class GalrozoFilter extends Utils.ExtFileFilter {

	   /**
	    * Restricts the file choosers to the galrozo extension, with the description shown in their
	    * filter list.
	    */
	   public GalrozoFilter() {

	       super("GALROZO Files", "galrozo");
	    }
	}
}
