/*
 * A modal dialog in which the user picks the application's language. run() reads the current
 * language from the AppManager, preselects it in the combo box and shows the dialog, which blocks
 * until OK or Cancel hides it. Picking an entry only updates mLanguage; OK writes that value back
 * through setLanguage, and Cancel just hides the dialog.
 */
package galrozo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * The preferences dialog window
 */
public class PreferencesDialog extends JDialog implements ActionListener {

    private String tr(String s) {
        return mManager.tr(s);
    }

    private AppManager mManager;

    private JButton mButtonOK, mButtonCancel;
    private JComboBox mLanguageBox;
    private String mLanguage;

    public PreferencesDialog(JFrame w, AppManager manager) {
        // Passing true makes the dialog modal, so the setVisible(true) call in run() returns only
        // after the dialog is hidden.
        super(w, true);
        // This must be set before the first tr() call below, because tr() delegates to the
        // manager.
        mManager = manager;
        setLayout(new BorderLayout());
        setTitle(tr("preferences_dialog"));

        JPanel controlPanel = new JPanel();
        BoxLayout cpLayout = new BoxLayout(controlPanel, BoxLayout.LINE_AXIS);
        mButtonOK = new JButton(tr("preferences_ok"));
        mButtonCancel = new JButton(tr("preferences_cancel"));
        mButtonOK.addActionListener(this);
        mButtonCancel.addActionListener(this);

        // Cancel is added before OK, so it appears first in the panel.
        controlPanel.add(mButtonCancel);
        controlPanel.add(mButtonOK);
        add(controlPanel, BorderLayout.SOUTH);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new SpringLayout());
        JLabel label = new JLabel(tr("preferences_language"), JLabel.TRAILING);
        label.setPreferredSize(new Dimension(120, 20));
        // The display names are built in the same order as ALL_LANGUAGES, so a combo index maps
        // directly to a language code. Each name is the translation of the key "language_"
        // followed by the code.
        int nbrLanguages = AppTranslator.ALL_LANGUAGES.length;
        String[] languagesNames = new String[nbrLanguages];
        for(int i = 0; i < nbrLanguages; ++i)
            languagesNames[i] = tr("language_"+AppTranslator.ALL_LANGUAGES[i]);
        mLanguageBox = new JComboBox(languagesNames);
        mLanguageBox.addActionListener(this);

        centerPanel.add(label);
        label.setLabelFor(mLanguageBox);
        mLanguageBox.setPreferredSize(new Dimension(120, 24));
        centerPanel.add(mLanguageBox);
        // Lays out the label and the combo box as one row of two cells.
        SpringUtilities.makeCompactGrid(centerPanel, 1, 2, 6, 6, 6, 6);
        add(centerPanel, BorderLayout.CENTER);

        pack();
        setLocationRelativeTo(w);
        // Makes Enter trigger OK and commit the selection.
        getRootPane().setDefaultButton(mButtonOK);
    }

    /**
     * Each call re-reads the language from the manager, so a choice left by an earlier cancelled
     * run is discarded. A language not in ALL_LANGUAGES leaves the box on its previous selection.
     */
    public void run() {
        getPreferences();
        int idx = -1;
        int nbrLanguages = AppTranslator.ALL_LANGUAGES.length;
        for (int i = 0; i < nbrLanguages; ++i) {
            if (mLanguage.compareTo(AppTranslator.ALL_LANGUAGES[i]) == 0) {
                idx = i;
                break;
            }
        }
        if (idx >= 0)
            mLanguageBox.setSelectedIndex(idx);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mButtonCancel)
            setVisible(false);
        if (e.getSource() == mButtonOK) {
            setVisible(false);
            setPreferences();
        }
        if (e.getSource() == mLanguageBox) {
            // The range check skips the -1 index that JComboBox reports when nothing is selected.
            int idx = mLanguageBox.getSelectedIndex();
            int nbrLanguages = AppTranslator.ALL_LANGUAGES.length;
            if (idx >= 0 && idx < nbrLanguages) {
                mLanguage = AppTranslator.ALL_LANGUAGES[idx];
            }
        }
    }

    private void getPreferences() {
        mLanguage = mManager.getLanguage();
    }

    private void setPreferences() {
        mManager.setLanguage(mLanguage);
    }

    private static final long serialVersionUID = 1L;
}
