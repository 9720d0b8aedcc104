/*
 * Coordinates a tabbed window holding an algebraic line view and a cartesian plane view (both
 * served by one ALManager), an algebraic manipulator, and optionally an expression editor tab. The
 * constructor resolves the UI language from the registry, falling back to English, then builds the
 * managers and adds their tabs. Expressions the user enters are routed to whichever tab is
 * selected; while the editor is open they go to the tab that was active before it. State is saved
 * and loaded as text lines tagged "AL " or "AM ", and expressions are copied to the system
 * clipboard as MathML. The editor workflow relies on shared state: activateED remembers the
 * previous tab, the editor's action event returns to it, and leaving the editor tab disables it
 * again.
 */
package galrozo;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AppManager implements ClipboardOwner, ChangeListener, ActionListener
{
    private AMManager mAM;
    private ALManager mAL;
    private EDDisplayComponent mEditor;
    private AppTranslator mTranslator;
    /**
     * Initialised before the constructor body runs; "none" matches no translator, so a missing
     * registry value makes the constructor fall back to "en".
     */
    private String mLanguage = AppRegistry.readKey(AppRegistry.LANGUAGE_KEY, "none");
        
    public AppTranslator getTranslator() { return this.mTranslator; }
    /**
     * Returns a "TR?: " marker when no translator exists, distinct from the translator's own "TR:
     * " marker for unknown ids.
     */
    public String tr(final String id)
    {
        if (this.mTranslator != null) return this.mTranslator.translate(id);
        else return "TR?: " + id;
    }
    
    private AppLicense mLicense;
    public AppLicense getLicense() { return mLicense; }
    
    private JTabbedPane mPane;
    private ActionListener mActionListener;
    /**
     * Tab selected before the editor was opened; set by activateED, read by processUserInput and
     * actionPerformed, and cleared whenever the selection leaves the editor.
     */
    private Component mActiveBeforeDialog;
    /**
     * Only tracked here; callers set and clear it, nothing in this class reads it besides isDirty.
     */
    private boolean mDirty;
    /**
     * Matches the editor's position only when the pane is empty on entry: the algebraic line,
     * manipulator and cartesian plane take tabs 0, 1 and 2.
     */
    private static final int EDITOR_INDEX = 3;
        
    public AppManager(JTabbedPane pane, boolean createEditor)
    {
        // Permanent settings
        mTranslator = AppTranslator.createTranslator(mLanguage);
        // An unknown stored language yields null, so the default is reset to English.
        if (mTranslator == null)
        {
            mLanguage = "en";
            // Persisting the fallback means the next start reads "en" directly.
            AppRegistry.writeKey(AppRegistry.LANGUAGE_KEY, mLanguage);
            mTranslator = AppTranslator.createTranslator(mLanguage);
        }

        mPane = pane;
        mDirty = false;
        mActionListener = null;
        mActiveBeforeDialog = null;

        mLicense = new AppLicense();

        // Create managers

        mAM = new AMManager(this);
        mAL = new ALManager(this);
        // Starts in arrow mode; stateChanged restores this mode on every tab switch.
        mAL.setInteractionMode(ALManager.InteractionMode.ARROW_MODE, null);
        mEditor = null;
        if (createEditor)
            mEditor = new EDDisplayComponent(this);

        // Tab panel
        
        mPane.addTab(tr("algebraic_line"), mAL.getToplevel(ALManager.DisplayMode.AL_DISPLAY));
        mPane.addTab(tr("algebraic_manipulator"), mAM.getToplevel());
        mPane.addTab(tr("cartesian_plane"), mAL.getToplevel(ALManager.DisplayMode.CP_DISPLAY));
        if (mEditor != null)
        {
            mPane.addTab(tr("editor"), mEditor.getToplevel()); // EDITOR_INDEX
            // The editor tab stays disabled until activateED enables it.
            mPane.setEnabledAt(EDITOR_INDEX, false);
            // The editor reports completion through actionPerformed, which returns to the previous
            // tab.
            mEditor.setActionListener(this);
        }
        mAL.setWorkingDomain(Expression.FULL_DOMAIN);

        // Registered after the tabs are added, so selection changes caused by adding tabs never
        // reach stateChanged.
        mPane.addChangeListener(this);
    }

    public void setLanguage(final String name)
    {
        // Same language: nothing is written and no restart prompt appears.
        if (mLanguage.compareTo(name) == 0) return;
        // Unknown codes are rejected before anything is stored.
        if (AppTranslator.createTranslator(name) == null) return;
        mLanguage = name;
        AppRegistry.writeKey(AppRegistry.LANGUAGE_KEY, mLanguage);
        // mTranslator is not replaced, so the new language only takes effect after a restart; the
        // message appears in the current language.
        JOptionPane.showMessageDialog(null, tr("restart_application"));
    }

    public String getLanguage() { return mLanguage; }

    public void updateLayout()
    {
        mAM.updateLayout();
        mAL.updateLayout(ALManager.DisplayMode.AL_DISPLAY);
        mAL.updateLayout(ALManager.DisplayMode.CP_DISPLAY);
    }

    public void clear()
    {
        mAM.clear();
        mAL.clear();
        mAL.resetProjection();
        updateLayout();
    }

    public void stateChanged(ChangeEvent e)
    {
        final Component c = mPane.getSelectedComponent();
        // Any move away from the editor tab disables it and forgets the tab to return to. Every
        // tab change resets the algebraic line to arrow mode.
        if (mEditor != null && c != mEditor.getToplevel()) { mPane.setEnabledAt(EDITOR_INDEX, false); mActiveBeforeDialog = null; }
        mAL.setInteractionMode(ALManager.InteractionMode.ARROW_MODE, null);
    }
    
    /**
     * A missing file results in an empty state; other I/O errors, such as a failing close, are
     * ignored.
     */
    public void readState(File file)
    {
        try (FileReader src = new FileReader(file))
        {
            readState(src);
        }
        catch(FileNotFoundException e)
        {
            clear();
            updateLayout();
        }
        catch(IOException e) {}
    }
    
    /**
     * Reads one character at a time, building lines and dispatching each by its three-character
     * prefix; unknown prefixes are skipped, and lines of three or fewer characters such as "AM "
     * alone are dropped.
     */
    private void readState(Reader src)
    {
        clear();
        String line = new String("");
        try
        {
            while (true)
            {
                final int ch = src.read();
                if (ch == '\n' || ch < 0)
                {
                    if (line.length() > 3)
                    {
                        // AL lines go to the line manager whole, prefix included, while AM lines
                        // are stripped of "AM " and parsed; a null parse result is skipped.
                        if (line.substring(0, 3).compareTo("AL ") == 0) mAL.readStateLine(line);
                        if (line.substring(0, 3).compareTo("AM ") == 0)
                        {
                            final AMManager.AMExpression e = AMManager.parseAMExpression(new StringReader(line.substring(3)));
                            if (e != null) mAM.add(e);
                        }
                    }
                    line = new String("");
                }
                else
                {
                    // Characters below a space, including '\r' and tabs, are discarded, so files
                    // with CRLF line endings parse the same as LF.
                    if (ch < ' ') { continue; }
                    line += (char)ch;
                }
                // The break comes after the line is handled, so a final line without a newline is
                // still processed at end of input.
                if (ch < 0) break;
            }
        }
        catch(IOException e) {}
        updateLayout();
    }
    
    public void writeState(File file) throws IOException
    {
        try (FileWriter dest = new FileWriter(file))
        {
            writeState(dest);
        }
    }
    
    /**
     * The AL section is written before the AM section, but reading dispatches by prefix, so the
     * section order does not matter for the manipulator.
     */
    private void writeState(Writer dest) throws IOException
    {
        mAL.writeState(dest);
        mAM.writeState(dest);
    }

    /**
     * Builds a MathML semantics element: content markup first, then presentation markup and the
     * internal text form as annotations. Empty or null outputs become XML comments so the element
     * still has a body. If the security manager denies clipboard access, nothing is copied.
     */
    public void copyToClipboard(Expression e)
    {
        if (e == null) return;
        final SecurityManager s = System.getSecurityManager();
        if (s != null)
        {
            try { s.checkSystemClipboardAccess(); }
            catch (Exception ex) { return; }
        }
        final Toolkit toolkit = Toolkit.getDefaultToolkit();

        String data = "";
        String str = null;

        // MathML content
        data += "<math xmlns=\"http://www.w3.org/1998/Math/MathML\">\n";
        data += "<semantics>\n";
        data += ((str = e.toMathMLContent()) == null || str.length() == 0) ? "<!-- EMPTY MATHML CONTENT -->" : str;
        data += "\n";

        // MathML presentation
        data += "<annotation encoding=\"MathML-Presentation\">\n";
        data += ((str = e.toMathMLPresentation()) == null || str.length() == 0) ? "<!-- EMPTY MATHML PRESENTATION -->" : str;
        data += "\n";
        data += "</annotation>\n";

        // GALROZO internal format
        data += "<annotation encoding=\"GALROZO\">";
        // '&' is escaped first so the entities produced by the later replacements are not escaped
        // again; for example "a<b&c" becomes "a&lt;b&amp;c".
        data += e.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        data += "</annotation>\n";

        data += "</semantics>\n";
        data += "</math>\n";

        // Send data to clipboard
        final StringSelection value = new StringSelection(data);
        toolkit.getSystemClipboard().setContents(value, this);
    }
    
    public void lostOwnership(Clipboard c, Transferable t) {}

    /**
     * When the editor is selected, input is redirected to the tab that was active before it; both
     * algebraic line views feed the same manager.
     */
    public void processUserInput(Expression e)
    {
        if (e == null) return;
        Component c = mPane.getSelectedComponent();
        if (mEditor != null && c == mEditor.getToplevel()) c = mActiveBeforeDialog;
        if (c == mAL.getToplevel(ALManager.DisplayMode.AL_DISPLAY)) { mAL.add(e); mAL.notifySetUpdated(); }
        if (c == mAL.getToplevel(ALManager.DisplayMode.CP_DISPLAY)) { mAL.add(e); mAL.notifySetUpdated(); }
        if (c == mAM.getToplevel())
        {
            // A two-way arrow is stored as a user rule from its first two operands. Anything else replaces the manipulator content.
            if (e.hasNodeType(Expression.ARROW_NODE) && e.hasNodeVariant(Expression.VARIANT_ARROW_LR))
            {
                mAM.addUserRule(e.getOp(0), e.getOp(1));
                // Switches the rules panel to user rules so the rule just added is visible.
                mAM.setRulesDisplayMode(AMManager.SHOW_USER_RULES);
                mAM.updateRulesButtonsState();
            }
            else
                mAM.setTo(e);
            mAM.updateLayout();
            mAM.repaint();
        }
        if (mEditor != null && c == mEditor.getToplevel())
        {
            mEditor.setTo(e);
            mEditor.repaint();
        }
    }
    
    public void setDirty() { mDirty = true; }
    public void clearDirty() { mDirty = false; }
    public boolean isDirty() { return mDirty; }

    //
    // Algebraic line management
    //
    
    public void setALInteractionMode(final ALManager.InteractionMode mode, final Expression e) { mAL.setInteractionMode(mode, e); }
    /**
     * Only the algebraic line display is laid out again, not the cartesian plane.
     */
    public void insertALValue(Expression e) { mAL.add(e); mAL.updateLayout(ALManager.DisplayMode.AL_DISPLAY); }
    public void setALWorkingDomain(int domain) { mAL.setWorkingDomain(domain); }
    public boolean isALActive() { return mPane.getSelectedComponent() == mAL.getToplevel(ALManager.DisplayMode.AL_DISPLAY); }
    /**
     * Selecting a tab fires stateChanged, which resets the algebraic line to arrow mode.
     */
    public void activateAL() { if (this.isALActive()) return; mPane.setSelectedComponent(mAL.getToplevel(ALManager.DisplayMode.AL_DISPLAY)); }
    public Expression getALVariableValue(char c) { return mAL.getVariableValue(c); }
    public boolean isCPActive() { return mPane.getSelectedComponent() == mAL.getToplevel(ALManager.DisplayMode.CP_DISPLAY); }
    public void activateCP() { if (this.isCPActive()) return; mPane.setSelectedComponent(mAL.getToplevel(ALManager.DisplayMode.CP_DISPLAY)); }

    public boolean providesALRationalRoots(IntPolynomial p) { return mAL.providesRationalRoots(p); }
    public ArrayList<Expression> getALRootsOf(IntPolynomial p) { return mAL.getRootsOf(p); }
    public Expression reduceALRationalRoots(IntPolynomial p, char var) { return mAL.reduceRationalRoots(p, var); }
    public Expression getALAssociatedSet(Expression e) { return mAL.getAssociatedSet(e); }

    //
    // Algebraic manipulator management
    //

    public void setAMTo(Expression e) { if (e == null) return; mAM.setTo(e); mAM.updateLayout(); }
    public boolean isAMActive() { return mPane.getSelectedComponent() == mAM.getToplevel(); }
    /**
     * Clears the manipulator's user rules by reusing its menu command handler with argument 0.
     */
    public void clearAMUserRules() { mAM.processMenuCommand(MenuFactory.MenuCommand.USERRULE_CLEAR, 0); }
    public void activateAM() { if (this.isAMActive()) return; mPane.setSelectedComponent(mAM.getToplevel()); }

    //
    // Editor management
    //

    public EDDisplayComponent getEDComponent() { return mEditor; }
    public boolean isEDActive() { if (mEditor == null) return false; return mPane.getSelectedComponent() == mEditor.getToplevel(); }
    /**
     * The editor tab is enabled, then selected; because the editor is now the selection,
     * stateChanged leaves it enabled. The editor is cleared last.
     */
    public void activateED()
    {
        if (mEditor == null) return;
        if (this.isEDActive()) return;
        // Keeps the first remembered tab if one is already stored, rather than overwriting it.
        if (mActiveBeforeDialog == null) mActiveBeforeDialog = mPane.getSelectedComponent();
        mPane.setEnabledAt(EDITOR_INDEX, true);
        mPane.setSelectedComponent(mEditor.getToplevel()); mEditor.requestFocusInWindow();
        mEditor.clear();
    }
    
    public void setActionListener(ActionListener l) { mActionListener = l; }
    
    /**
     * Returns to the remembered tab before forwarding the event, so a listener that calls
     * processUserInput finds the original tab selected. That selection also fires stateChanged,
     * which disables the editor tab.
     */
    public void actionPerformed(ActionEvent e)
    {   
        if (mActiveBeforeDialog != null) mPane.setSelectedComponent(mActiveBeforeDialog);
        mActiveBeforeDialog = null;

        if (mActionListener != null)
        {
            mActionListener.actionPerformed(e);
        }
    }
}
