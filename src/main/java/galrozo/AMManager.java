package galrozo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;

/**
 * Manages data and user interactions with the algebraic manipulator.<P>
 * This class:
 * <UL><LI>Handles user interaction in the two scrolling panels of the algebraic manipulator
 * (Display + Rules).</LI>
 * <LI>Provides access to the functionalities of the algebraic manipulator to the other components.</LI>
 * <LI>Groups or calls all of the higher level algebra transformations
 * (new rules are registered in the setupRules method).</LI>
 * <LI>Holds the history of the operations performed and of the expressions created with
 * the algebraic manipulator.</LI></UL>
 */
public class AMManager implements MenuFactory.MenuHandler {

    /** Display mode of the rules Panel: default rules only. */
    static final int SHOW_DEFAULT_RULES = 1;

    /** Display mode of the rules Panel: default rules along with the User Rules. */
    static final int SHOW_USER_RULES = 2;

    /** Reference to the main application manager. */
    private AppManager mManager;

    /** Reference to the rendering context of the application. */
    private ExpressionRenderContext mContext;

    /** Reference to the display panel of the algebraic manipulator. This panel displays
     * the history of the expression currently worked on. */
    private AMDisplayComponent mAMDisplayComponent;

    /** Reference to the scroller for the display Panel. */
    private JScrollPane mAMDisplaySP;

    /** Reference to the scroller for the rules Panel. This panel displays all of the
     * transformation proposed by the different rulesets. */
    private JScrollPane mAMRulesSP;

    /** Reference to the rules Panel of the algebraic manipulator. */
    private AMRulesComponent mAMRulesComponent;

    /** Reference to the component inside which the algebraic manipulator lives. */
    private JComponent mToplevel;

    /** Reference to the button to toggle User Rules display mode. */
    private JButton mRulesDisplayModeButton;

    /** Reference to the button to save User Rules to disk. */
    private JButton mRulesSaveButton;

    /** Reference to the button to clear User Rules. */
    private JButton mRulesClearButton;

    /** Reference to the current User Rules display mode. */
    private int mRulesDisplayMode;

    /** Reference to the mouse listener which performs most actions on the algebraic
     * manipulator. */
    private AMTool mTool;

    /** Reference to the history of the transformations done on the expression being worked on. */
    private ArrayList<AMExpression> mValues;

    /** Reference to the subset currently highlighted in the canvas. */
    private ExpressionSubset mHighlightedSubset;

    /** Reference to the subset currently selected in the canvas. */
    private ExpressionSubset mSelectedSubset;

    /** Reference to the rule currently highlighted in the rulebook. */
    private int mHighlightedRule;

    /** Reference to the value currently highlighted in the canvas. */
    private Expression mHighlightedValue;

    /** Reference to the array of rules displayed in the rules panel. */
    private ArrayList<AMRule> mRules;

    /** Reference to the array of user rules. */
    private ArrayList<AMRule> mUserRules;

    /** Reference to last selected expression. */
    private Expression mPopupTarget;

    /**
     * Constructor for the algebraic manipulator.
     * @param manager Reference to the main application component.
     */
    AMManager(AppManager manager) {
        int component_width;

        mManager = manager;

        mContext = new ExpressionRenderContext(16);
        mValues = new ArrayList<AMExpression>();

        mRules = new ArrayList<AMRule>();
        mUserRules = new ArrayList<AMRule>();

        mHighlightedSubset = null;
        mSelectedSubset = null;
        // -1 means no rule is highlighted, the same value pickRule returns for a miss.
        mHighlightedRule = -1;

        mToplevel = new JPanel();
        mToplevel.setLayout(new BorderLayout());

        mAMDisplayComponent = new AMDisplayComponent(this);
        mAMRulesComponent = new AMRulesComponent(this);

        JPanel west_panel = new JPanel();
        west_panel.setLayout(new BorderLayout());

        JToolBar rules_toolbar = new JToolBar();
        west_panel.add(rules_toolbar, BorderLayout.NORTH);
        rules_toolbar.setFloatable(false);

        rules_toolbar.add(new JLabel("  User Rules  "));
        rules_toolbar.addSeparator(new Dimension(6, 24));

        MenuFactory menu_factory = new MenuFactory(mManager.getTranslator());

        JButton button;

        button = menu_factory.insertButton(rules_toolbar, this,
                MenuFactory.MenuCommand.USERRULE_TOGGLE_DISPLAY_MODE);
        button.setFocusable(false);
        mRulesDisplayModeButton = button;

        button = menu_factory.insertButton(rules_toolbar, this, MenuFactory.MenuCommand.USERRULE_OPEN);
        button.setFocusable(false);

        button = menu_factory.insertButton(rules_toolbar, this, MenuFactory.MenuCommand.USERRULE_SAVE);
        button.setFocusable(false);
        mRulesSaveButton = button;

        button = menu_factory.insertButton(rules_toolbar, this, MenuFactory.MenuCommand.USERRULE_CLEAR);
        button.setFocusable(false);
        mRulesClearButton = button;

        // This call must follow the assignment of all three buttons it enables or disables. The
        // open button is not stored and always stays enabled.
        updateRulesButtonsState();

        /* Set size of canvas at 800x500. */
        mAMDisplayComponent.setPreferredSize(new Dimension(800, 500));
        /* Set size of rules panel at 320x500. */
        component_width = 320;
        mAMRulesComponent.setPreferredSize(new Dimension(component_width, 500));

        mAMDisplaySP = new JScrollPane(mAMDisplayComponent);
        mAMRulesSP = new JScrollPane(mAMRulesComponent);
        // The rules panel keeps a fixed preferred width and scrolls only vertically.
        mAMRulesSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mAMRulesSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        mToplevel.add(mAMDisplaySP, BorderLayout.CENTER);

        west_panel.add(mAMRulesSP, BorderLayout.CENTER);
        mToplevel.add(west_panel, BorderLayout.WEST);

        mTool = new AMTool(this);
        // A single AMTool handles events from both panels; the pick methods tell them apart by the
        // event's source component.
        mAMDisplayComponent.addMouseListener(mTool);
        mAMDisplayComponent.addMouseMotionListener(mTool);
        mAMDisplayComponent.addMouseWheelListener(mTool);

        mAMRulesComponent.addMouseListener(mTool);
        mAMRulesComponent.addMouseMotionListener(mTool);
        mAMRulesComponent.addMouseWheelListener(mTool);

        // setupRules calls mAMRulesComponent.updateLayout and mToplevel.repaint, so it can only
        // run after both exist.
        setupRules();
        mAMRulesComponent.updateLayout();
    }

    /**
     * Accesses the Java/String translator.
     * @return Reference to the Java/String translator.
     */
    public AppTranslator getTranslator() {
        return mManager.getTranslator();
    }

    /**
     * Gets the string (across the whole program) associated with a particular resource key.
     * @param key Resource key.
     * @return String corresponding to the key.
     */
    public String tr(String key) {
        return mManager.tr(key);
    }


    // -------------------------------- Creation of rules -------------------------

    /**
     * Fills the add/subtract palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupAddRuleset(int level) {
        String rule_section = tr("rules_add");
        addRule(rule_section, new AMAddMulRules.SwapSum());
        addRule(rule_section, new AMAddMulRules.Associative(AMAddMulRules.Associative.SWAP_SUM));
        addRule(rule_section, new AMAddMulRules.RemoveInsertZero());
        if(level == 0) {
            addRule(rule_section, new AMAddMulRules.RemoveInsertAMinusA());
            addRule(rule_section, new AMComputationRules.EvalToInteger(1, true));
        } else if(level == 1) {
            addRule(rule_section, new AMAddMulRules.RemoveInsertAPlusMinusA());
            addRule(rule_section, new AMAddMulRules.AMinusB());
            addRule(rule_section, new AMComputationRules.EvalToInteger(1, false));
        }
        else {
            addRule(rule_section, new AMAddMulRules.RemoveInsertAPlusMinusA());
            addRule(rule_section, new AMAddMulRules.AMinusB());
            addRule(rule_section, new AMComputationRules.EvalToRational(1));
        }
        addRule(rule_section, new AMAddMulRules.SplitInteger());
    }

    /**
     * Fills the multiplications/divisions palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupMulRuleset(int level) {
        String rule_section = tr("rules_mul");
        addRule(rule_section, new AMAddMulRules.SwapProduct());
        addRule(rule_section, new AMAddMulRules.Associative(AMAddMulRules.Associative.SWAP_PRODUCT));
        addRule(rule_section, new AMAddMulRules.RemoveInsertOne());
        addRule(rule_section, new AMAddMulRules.ZeroProduct());

        if(level == 0) {
            addRule(rule_section, new AMAddMulRules.RemoveADivAEx());
            addRule(rule_section, new AMComputationRules.EvalToInteger(2, true));
        } else if(level == 1) {
            addRule(rule_section, new AMAddMulRules.RemoveInsertMinusOne());
            addRule(rule_section, new AMAddMulRules.DoubleMinusOne());
            addRule(rule_section, new AMComputationRules.EvalToInteger(2, false));
        }
        else {
            addRule(rule_section, new AMAddMulRules.RemoveInsertMinusOne());
            addRule(rule_section, new AMAddMulRules.DoubleMinusOne());
            addRule(rule_section, new AMAddMulRules.RemoveInsertATimesInverseA());
            addRule(rule_section, new AMAddMulRules.ADivB());
            addRule(rule_section, new AMAddMulRules.CombineExpandInverseProduct());
            addRule(rule_section, new AMComputationRules.EvalToRational(2));
        }
        addRule(rule_section, new AMAddMulRules.FactorInteger());
    }

    /**
     * Fills the distributivity/factorization palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupDistFactRuleset(int level) {
        String rule_section = tr("rules_dist_factor");
        addRule(rule_section, new AMAddMulRules.ExpandFactorSumProduct());
    }

    /**
     * Fills the exponents palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupPowRuleset(int level) {
        String rule_section = tr("rules_pow");
        addRule(rule_section, new AMPowerRules.CombineExpandIntPower());
        addRule(rule_section, new AMPowerRules.CombineExpandSumPower());
        addRule(rule_section, new AMPowerRules.CombineExpandProductSamePower());
        addRule(rule_section, new AMPowerRules.CombineExpandPowerOfPower());
        if(level >= 2) {
            addRule(rule_section, new AMPowerRules.RemoveInsertNegPower());
        }
        if(level >= 3) {
            addRule(rule_section, new AMPowerRules.ConvertRootPower());
        }
    }

    /**
     * Fills the computation palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupCompRuleset(int level) {
        String rule_section = tr("rules_compute");
        addRule(rule_section, new AMComputationRules.InsertParentheses());
        addRule(rule_section, new AMComputationRules.CleanupParentheses());

        if(level == 0) {
            addRule(rule_section, new AMComputationRules.EvalToInteger(0, true));
        }
        else if(level == 1) {
            addRule(rule_section, new AMComputationRules.EvalToInteger(0, false));
        }
        else {
            addRule(rule_section, new AMComputationRules.SimplifyFull());
            addRule(rule_section, new AMComputationRules.CollectMVRPolynomial());
            addRule(rule_section, new AMComputationRules.EliminateVariable(mManager));
        }
    }

    /**
     * Fills the solving palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupSolvingRuleset(int level) {
        String rule_section = tr("rules_solve");
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.SwapCMP()));
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.MoveAllTermsLeftCMP()));
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.MoveLastTermLeftCMP()));
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.MoveLastTermRightCMP()));
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.ReduceProductCMP()));
        if(level == 3) {
            addRule(rule_section, new AMSystemRule(new AMSolvingRules.ReducePowerCMP()));
        }
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.ReduceSquareCMP()));
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.ReduceZeroProductCMP()));
        if(level >= 2) {
            addRule(rule_section, new AMSystemRule(new AMSolvingRules.ReduceZeroQuotientCMP()));
        }
    }

    /**
     * Fills the logic/sets palette of transformations with rules.
     * @param level Level at which the rulebook must be created.
     */
    private void setupLogicRuleset(int level) {
        String rule_section = tr("rules_logic_set");
        addRule(rule_section, new AMComputationRules.SimplifyBooleanExp());
        addRule(rule_section, new AMComputationRules.SimplifySetExp());
        addRule(rule_section, new AMSystemRule(new AMSolvingRules.CMPToFromSet()));
        addRule(rule_section, new AMSolvingRules.FactorInSet(Expression.OR_NODE));
        addRule(rule_section, new AMSolvingRules.FactorInSet(Expression.AND_NODE));
    }

    /**
     * Fills the AL palette of transformations with rules.
     * @param level Level at which the rulebook must be created. The level determines
     * which rules are added.
     */
    private void setupALRuleset(int level) {
        String rule_section = tr("rules_al");
        if(level == 3) {
            addRule(rule_section, new AMSolvingRules.ReducePolyRoots(mManager));
        } else {
            addRule(rule_section, new AMSolvingRules.ReduceRationalRoots(mManager));
        }
        addRule(rule_section, new AMSolvingRules.InsertSolutionSet(mManager));
        addRule(rule_section, new AMComputationRules.InstanciateVariable(mManager));
    }

    /**
     * Creates the rules in this algebraic manipulator.
     */
    public void setupRules() {
        /* Level passed to every ruleset; user rules come first. */
        int level = 3;

        // The rule list is rebuilt from scratch each time. The default rulesets follow in the
        // order of the calls below, which is also their order in the rules panel. Any rule index
        // held elsewhere, such as mHighlightedRule, refers to the order before the rebuild.
        mRules.clear();
        String rule_section = tr("rules_user");
        for(AMRule rule: mUserRules) {
            addRule(rule_section, rule, true);
        }

        // With level 3, each ruleset takes its highest branch. For example, rational evaluation is
        // used rather than integer evaluation, ReducePowerCMP and ReduceZeroQuotientCMP join the
        // solving set, and ReducePolyRoots is used in the AL set.
        setupAddRuleset(level);
        setupPowRuleset(level);
        setupCompRuleset(level);
        setupLogicRuleset(level);
        setupMulRuleset(level);
        setupDistFactRuleset(level);
        setupSolvingRuleset(level);
        setupALRuleset(level);

        // Default rule objects are created anew on every rebuild, while user rule objects are
        // reused from mUserRules.
        mAMRulesComponent.updateLayout();
        mToplevel.repaint();
    }

    // -------------------------------- Interfaces and Accesses to Application Manager -----------------------------

    /**
     * Fetches the value (if existing) corresponding to a given variable in the Application
     * Manager.
     * @param the_variable Character corresponding to the name of the variable to get the value of.
     * @return Reference to the value corresponding to the variable received as a parameter or <CODE>null</CODE>
     * if no value is stored for this variable.
     */
    public Expression getALVariableValue(char the_variable) {
        return mManager.getALVariableValue(the_variable);
    }

    // -------------------------------- Access to History -------------------------

    /**
     * Accesses a copy of the AMExpression 's stored in the history.
     * @return List of the AMExpressions stored in the history.
     */
    public synchronized List<AMExpression> getValues() {
        // Only the list is new. The AMExpression entries are the same objects as in the history,
        // so changing one changes the history.
        List<AMExpression> values = new ArrayList<AMExpression>();
        values.addAll(mValues);
        return values;
    }

    // -------------------------------- Expressions Editing Functionalities -------------------------

    /**
     * Clears the algebraic manipulator (clears the history).
     */
    public synchronized void clear() {
        mValues.clear();
        // The highlighted rule and highlighted value are left as they are.
        mHighlightedSubset = null;
        mSelectedSubset = null;
        mManager.setDirty();
    }

    /**
     * Sets the algebraic manipulator up with the input expression and it's implicit existence
     * condition (if any).
     * @param value_expression Expression to which the algebraic manipulator must be set up to.
     */
    public synchronized void setTo(Expression value_expression) {
        // clear runs first, so afterwards the history holds exactly one entry.
        this.clear();
        // When existence conditions exist, the expression and its conditions become the two
        // children of one new canonicalized node, so that single entry carries both.
        Expression cond = value_expression.getExistenceConditions();
        if (cond == null) {
            this.addValue(value_expression);
        } else {
            ArrayList<Expression> ld_children = new ArrayList<Expression>();
            ld_children.add(value_expression);
            ld_children.add(cond);
            Expression value = new Expression(Expression.CASE_NODE, ld_children);
            value.canonicalize();
            this.addValue(value);
        }
    }

    /**
     * Adds a copy of a value at the end the history.
     * @param value_expression Expression to add to the history.
     */
    public synchronized void addValue(Expression value_expression) {

        if (value_expression == null) {
            return;
        }

        // The history keeps its own clone, so later changes to the caller's expression do not
        // alter it. Two additions of the same expression become two distinct entries.
        AMExpression amExp = new AMExpression(value_expression.clone());
        mValues.add(amExp);
        mManager.setDirty();
    }

    /**
     * Deletes a value from the history.
     * @param old_value Expression to delete from the history.
     */
    public synchronized void removeValue(Expression old_value) {
        int iter_i = -1;
        int pos = -1;

        if (old_value == null) {
            return;
        }

        // Matching is by identity, not equality. Only the stored clone itself, as returned by
        // pickValue, is found, and only its first occurrence is removed. An expression equal in
        // content but created elsewhere matches nothing.
        for (AMExpression i : mValues) {
            ++iter_i;
            if (i.expression == old_value) {
                pos = iter_i;
                break;
            }
        }

        if (pos >= 0) {
            mValues.remove(pos);
        }
        // The subset on an entry records the part that was transformed to produce the next entry.
        // Once that next entry is gone the record describes no step, so it is dropped. Removing
        // the first entry (pos 0) leaves nothing to clear.
        if (pos > 0) {
            mValues.get(pos - 1).subset = null;
        }

        // The history is marked dirty even when no entry matched.
        mManager.setDirty();
    }

    /**
     * Adds an entry at the end of the history.
     * @param amExpression <code>AMExpression</code> object to be added to the history.
     */
    public synchronized void add(AMExpression amExpression) {

        if (amExpression == null) {
            return;
        }

        // Unlike addValue, the entry is stored as given, without cloning and without marking the
        // application dirty.
        mValues.add(amExpression);
    }

    // -------------------------------- Editing/managing rules -------------------------

    /**
     * Adds a new user rule to the algebraic manipulator.
     * @param old_expression Expression of the original object of the rule.
     * @param new_expression Expression of the image of the rule.
     */
    public synchronized void addUserRule(Expression old_expression, Expression new_expression) {
        AMRule rule = new AMPatternRule(old_expression, new_expression);
        mUserRules.add(rule);
        setupRules();
    }

    /**
     * Deletes the existing user rules.
     */
    public void clearUserRules() {
        mUserRules.clear();
        setupRules();
    }

    /**
     * Imports the user-defined rules from a given readable file in the <code>Expression</code>
     * format (one character string-converted <code>Expression</code> per line).
     * @param filename Pathname of the file to be read (as a <code>File</code> object).
     * @throws IOException on a read error; the rules read before it are kept.
     */
    public void readUserRules(File filename) throws IOException {
        try (FileReader rules_file = new FileReader(filename)) {
            String read_line = "";
            // Characters are read one at a time, and a line ends at '\n' or at the end of the
            // file. Other control characters, including tabs and the '\r' that writeUserRules
            // writes, are dropped. Files with CRLF line ends therefore parse the same as LF files.
            int rules_char = 0;
            while (rules_char >= 0) {
                rules_char = rules_file.read();
                if (rules_char == 10 || rules_char < 0) { // end of line char, or end of file
                    // Lines that do not parse are skipped. A parsed line becomes a rule only if it
                    // has the node type and variant tested below, with operand 0 as the pattern
                    // and operand 1 as its image.
                    Expression rules_word_expr = Expression.parse(read_line);
                    if (rules_word_expr == null) {
                        read_line = "";
                        continue;
                    }
                    if (rules_word_expr.hasNodeType(Expression.ARROW_NODE) && rules_word_expr.hasNodeVariant(Expression.VARIANT_ARROW_LR)) {
                        // Each rule added rebuilds the whole rulebook through setupRules, once per
                        // line read.
                        addUserRule(rules_word_expr.getOp(0), rules_word_expr.getOp(1));
                    }
                    read_line = "";
                } else if (rules_char < 32) {
                    /* ignore the control characters */
                } else {
                    read_line += "" + (char) rules_char;
                }
            }
        }
    }

    /**
     * Writes the user rules into a writable file in the <code>Expression</code> format (one
     * <code>Expression</code> per line). No file is created (or overwritten) if no rules.
     * @param filename Pathname of the file to be written to (as a <code>File</code> component).
     * @throws IOException when the file can't be written.
     */
    public void writeUserRules(File filename) throws IOException {
        // With no user rules the method returns before the FileWriter is opened, so an existing
        // file keeps its content.
        if (mUserRules.isEmpty()) {
            return;
        }

        try (FileWriter rules_file = new FileWriter(filename)) {
            for (AMRule rule : mUserRules) {
                // Each rule is written as one description expression per line, ended with "\r\n".
                // readUserRules drops the '\r' when reading it back.
                rules_file.write(rule.descriptionExpression().toString());
                rules_file.append('\r');
                rules_file.append('\n');
            }
        }
    }

    /**
     * Adds a rule to the algebraic manipulator.
     * @param rule_set_name String to display as the name of the ruleset in the rules Panel.
     * @param rule Reference to the <code>AMRule</code> object to be added to the rulebook.
     */
    public synchronized void addRule(String rule_set_name, AMRule rule) {
        addRule(rule_set_name, rule, false);
    }

    /**
     * Adds a rule to the algebraic manipulator.
     * @param rule_set_name String to display as the name of the ruleset in the rules Panel.
     * @param rule Reference to the <code>AMRule</code> object to be added to the rulebook.
     * @param is_user_rule <CODE>true</CODE> if User Rules, <CODE>false</CODE> otherwise.
     */
    public synchronized void addRule(String rule_set_name, AMRule rule, boolean is_user_rule) {
        rule.setRuleset(rule_set_name, is_user_rule);
        mRules.add(rule);
    }

    /**
     * Accesses a copy of the rules.
     * @return List of the rules in <code>mRules</code>.
     */
    public synchronized List<AMRule> getRules() {
        // Only the list is new; the rule objects are shared with the rulebook.
        List<AMRule> rules = new ArrayList<AMRule>();
        rules.addAll(mRules);
        return rules;
    }

    /**
     * Sets the display mode for the User Rules (among the remaining default rules in the
     * rulebook for the manipulator) in the rules Panel of the algebraic manipulator.
     * @param new_rules_display_mode Required display mode (<code>SHOW_DEFAULT_RULES</code> for the default rules only
     * or <code>SHOW_USER_RULES</code> for the default rules along with the User Rules).
     */
    public void setRulesDisplayMode(int new_rules_display_mode) {
        // With no user rules only the default mode can be shown, whatever was asked for. Callers
        // that add user rules must therefore switch mode after adding them.
        if (mUserRules.size() == 0) {
            new_rules_display_mode = SHOW_DEFAULT_RULES;
        }
        // mRulesDisplayMode starts at 0, which matches neither mode, so the first call with either
        // mode always goes through and sets the button text.
        if (new_rules_display_mode == mRulesDisplayMode) {
            return;
        }

        mRulesDisplayMode = new_rules_display_mode;
        if (new_rules_display_mode == SHOW_DEFAULT_RULES) {
            mRulesDisplayModeButton.setText(tr("menu_show"));
        } else {
            mRulesDisplayModeButton.setText(tr("menu_hide"));
        }

        mAMRulesComponent.updateLayout();
    }

    /**
     * Updates the state of the User Rules-related buttons.
     */
    public void updateRulesButtonsState() {
        // The three buttons are enabled only while at least one user rule exists.
        boolean b = (mUserRules.size() > 0);
        mRulesDisplayModeButton.setEnabled(b);
        mRulesSaveButton.setEnabled(b);
        mRulesClearButton.setEnabled(b);
    }

    /**
     * Gets the current User Rules display mode.
     * @return Current User Rules display mode (<code>SHOW_DEFAULT_RULES</code> for default rules only
     * or <code>SHOW_USER_RULES</code> for default rules and user rules).
     */
    public int getRulesDisplayMode() {
        return mRulesDisplayMode;
    }

    // -------------------------------- Application of transformations -------------------------

    /**
     * Clears the rule highlighting and the highlighted and selected subsets, then adds
     * the input expression at the end of the history.
     *
     * @param input_expression Expression to add to the history; if <code>null</code>, nothing is added.
     */
    public synchronized void applyRule(Expression input_expression) {

        // Clear AMRulesComponent highlighting
        mHighlightedRule = -1;


        // Clear selected and highlighted subsets
        mHighlightedSubset = null;
        mSelectedSubset = null;
        // A null input still clears the highlights and the selection but adds nothing.
        this.addValue(input_expression);
    }

    /**
     * Applies a rule of the rules Panel to the currently selected subset and adds the
     * resulting expression to the history.
     *
     * @param rule_num Number of the rule to be applied.
     */
    public synchronized void applyRuleNoArg(int rule_num) {
        // The selection is captured before the fields are cleared. Selection and highlights are
        // consumed on every call, even when the rule index is out of range or the rule returns
        // null.
        ExpressionSubset local_selected_subset = mSelectedSubset;

        mHighlightedRule = -1;
        mHighlightedSubset = null;
        mSelectedSubset = null;

        if (rule_num < 0 || rule_num >= mRules.size() || local_selected_subset == null) {
            return;
        }

        AMRule rule = mRules.get(rule_num);
        Expression value = local_selected_subset.root;

        if (value == null) {
            return;
        }

        Expression new_subexpression = rule.apply(local_selected_subset.getExpression());
        if (new_subexpression == null) {
            return;
        }

        new_subexpression.canonicalize();

        // The selected subset is recorded on the latest entry only when it was picked from that
        // entry; pickOp sets its root to the latest expression. A subset whose root is an older
        // entry leaves the history records unchanged.
        if (((mValues.size() > 0) ? mValues.get(mValues.size() - 1) : null) != null
                && mValues.get(mValues.size() - 1).expression == value) {
            mValues.get(mValues.size() - 1).subset = local_selected_subset;
        }

        // The result is a new expression built from the root with the subset replaced, added as a
        // new history entry; earlier entries stay as they were.
        Expression final_expression = value.replaceSubset(local_selected_subset, new_subexpression);
        final_expression.canonicalize();
        this.addValue(final_expression);
    }

    /**
     * Applies a rule of the rules Panel with an integer argument to the currently selected
     * subset and adds the resulting expression to the history.
     *
     * @param rule_num Number of the rule to be applied.
     * @param int_arg Integer argument passed to the rule.
     */
    public synchronized void applyRuleInt(int rule_num, long int_arg) {
        // Same steps as applyRuleNoArg; only the call to the rule differs.
        ExpressionSubset local_selected_subset = mSelectedSubset;

        mHighlightedRule = -1;
        mHighlightedSubset = null;
        mSelectedSubset = null;

        if (rule_num < 0 || rule_num >= mRules.size() || local_selected_subset == null) {
            return;
        }

        AMRule rule = mRules.get(rule_num);
        Expression value = local_selected_subset.root;

        if (value == null) {
            return;
        }

        Expression new_subexpression = rule.applyInt(local_selected_subset.getExpression(), int_arg);
        if (new_subexpression == null) {
            return;
        }

        new_subexpression.canonicalize();

        if (((mValues.size() > 0) ? mValues.get(mValues.size() - 1) : null) != null
                && mValues.get(mValues.size() - 1).expression == value) {
            mValues.get(mValues.size() - 1).subset = local_selected_subset;
        }

        Expression final_expression = value.replaceSubset(local_selected_subset, new_subexpression);
        final_expression.canonicalize();
        this.addValue(final_expression);
    }

    /**
     * Applies a rule of the rules Panel with a variable argument to the currently selected
     * subset and adds the resulting expression to the history.
     * @param rule_num Number of the rule to be applied.
     * @param string_arg Variable name (character) passed to the rule.
     */
    public synchronized void applyRuleVar(int rule_num, char string_arg) {
        // Same steps as applyRuleNoArg; only the call to the rule differs.
        ExpressionSubset local_selected_subset = mSelectedSubset;

        mHighlightedRule = -1;
        mHighlightedSubset = null;
        mSelectedSubset = null;

        if (rule_num < 0 || rule_num >= mRules.size() || local_selected_subset == null) {
            return;
        }

        AMRule rule = mRules.get(rule_num);
        Expression value = local_selected_subset.root;

        if (value == null) {
            return;
        }

        Expression new_subexpression = rule.applyVar(local_selected_subset.getExpression(), string_arg);
        if (new_subexpression == null) {
            return;
        }

        new_subexpression.canonicalize();

        if (((mValues.size() > 0) ? mValues.get(mValues.size() - 1) : null) != null
                && mValues.get(mValues.size() - 1).expression == value) {
            mValues.get(mValues.size() - 1).subset = local_selected_subset;
        }

        Expression final_expression = value.replaceSubset(local_selected_subset, new_subexpression);
        final_expression.canonicalize();
        this.addValue(final_expression);
    }

    /**
     * Applies a rule of the rules Panel with an expression argument to the currently
     * selected subset and adds the resulting expression to the history.
     * @param rule_num Number of the rule to be applied.
     * @param exp_arg Expression argument passed to the rule.
     */
    public synchronized void applyRuleExp(int rule_num, Expression exp_arg) {
        // Same steps as applyRuleNoArg; only the call to the rule differs.
        ExpressionSubset local_selected_subset = mSelectedSubset;

        mHighlightedRule = -1;
        mHighlightedSubset = null;
        mSelectedSubset = null;

        if (rule_num < 0 || rule_num >= mRules.size() || local_selected_subset == null) {
            return;
        }

        AMRule rule = mRules.get(rule_num);
        Expression value = local_selected_subset.root;

        if (value == null) {
            return;
        }

        Expression new_subexpression = rule.applyExp(local_selected_subset.getExpression(), exp_arg);

        if (new_subexpression == null) {
            return;
        }

        new_subexpression.canonicalize();

        if (((mValues.size() > 0) ? mValues.get(mValues.size() - 1) : null) != null
                && mValues.get(mValues.size() - 1).expression == value) {
            mValues.get(mValues.size() - 1).subset = local_selected_subset;
        }

        Expression final_expression = value.replaceSubset(local_selected_subset, new_subexpression);
        final_expression.canonicalize();
        this.addValue(final_expression);
    }

    /**
     * Picks the value from the past history (if existing) at a particular point (X-Y) in the canvas.
     * @param mouse_event Reference to the mouse event recording the click.
     * @return Reference to the <code>Expression</code> of the value, or <code>null</code>
     * if no value at the point.
     */
    public synchronized Expression pickValue(MouseEvent mouse_event) {
        // The same AMTool listens on both panels, so events from the rules panel are never hits
        // here.
        if (mouse_event.getComponent() != mAMDisplayComponent) {
            return null;
        }

        // Entries are tested in history order, so where drawn areas overlap the oldest entry wins.
        // The stored expression itself is returned, not a copy, which is what lets removeValue
        // find it by identity.
        for (AMExpression entry : mValues) {
            Expression value = entry.expression;

            if (value.isPointInBitmap(Expression.AM_MAIN_OFFSET, mouse_event.getX(), mouse_event.getY(), true)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Picks the operation at a particular point (X-Y) in the latest value of the history.
     * @param mouse_event Reference to the mouse event recording the click.
     * @return Reference to <code>ExpressionSubset</code> object for the operation,
     * or <code>null</code> if no operation at the point.
     */
    public synchronized ExpressionSubset pickOp(MouseEvent mouse_event) {
        if (mouse_event.getComponent() != mAMDisplayComponent) {
            return null;
        }

        int size = mValues.size();

        if (size == 0) {
            return null;
        }

        // Only the latest history entry can be picked from; operations in earlier entries are not
        // pickable.
        Expression latest = mValues.get(size - 1).expression;

        ExpressionSubset target_subset_sol = latest.pickOp(Expression.AM_MAIN_OFFSET, mouse_event.getX(), mouse_event.getY());

        if (target_subset_sol != null) {
            // Setting the root ties the subset to the entry it came from, which the apply methods
            // later check by identity.
            target_subset_sol.root = latest;
        }

        return target_subset_sol;
    }

    /**
     * Picks the rule in the rules Panel at a particular point (X-Y).
     * @param mouse_event Reference to the mouse event recording the click.
     * @return Rule number in the rules Panel (first 0, ...) corresponding to the point, or -1
     * if no rule at the point.
     */
    public synchronized int pickRule(MouseEvent mouse_event) {
        if (mouse_event.getComponent() != mAMRulesComponent) {
            return -1;
        }

        int nb_rules = mRules.size();
        int x = mouse_event.getX();
        int y = mouse_event.getY();

        // The first rule whose area contains the point wins. The index refers to the current order
        // of mRules, which setupRules rebuilds.
        int i = 0;
        while (i < nb_rules) {
            if (mRules.get(i).isInside(x, y)) {
                break;
            }

            ++i;
        }

        return (i == nb_rules) ? -1 : i;
    }

    // -------------------------------- Access to Parts of Manipulator -------------------------

    /**
     * Gets a reference to the subset currently highlighted in the canvas.
     */
    public ExpressionSubset getHighlightedSubset() {
        return mHighlightedSubset;
    }

    /**
     * Sets the subset currently highlighted in the canvas to the input subset.
     */
    public void setHighlightedSubset(ExpressionSubset new_highlighted_subset) {
        mHighlightedSubset = new_highlighted_subset;
    }

    /**
     * Gets a reference to the rule currently being highlighted in the rulebook.
     */
    public int getHighlightedRule() {
        return mHighlightedRule;
    }

    /**
     * Sets the rule currently being highlighted in the rulebook to the input rule.
     */
    public void setHighlightedRule(int new_highlighted_rule) {
        mHighlightedRule = new_highlighted_rule;
    }

    /**
     * Gets a reference to the value currently being highlighted in the canvas.
     */
    public Expression getHighlightedValue() {
        return mHighlightedValue;
    }

    /**
     * Sets the value currently being highlighted in the canvas to the input value.
     */
    public void setHighlightedValue(Expression new_highlighted_value) {
        mHighlightedValue = new_highlighted_value;
    }

    /**
     * Gets a reference to the subset (if any) currently selected in the canvas.
     */
    public ExpressionSubset getSelectedSubset() {
        return mSelectedSubset;
    }

    /**
     * Sets the subset currently selected in the canvas to the input subset.
     */
    public void setSelectedSubset(ExpressionSubset new_selected_subset) {
        mSelectedSubset = new_selected_subset;
    }

    /**
     * Updates the layout for the whole algebraic manipulator i.e. for both the canvas and the rules Panels.
     */
    public void updateLayout() {
        mAMDisplayComponent.updateLayout();
        mAMRulesComponent.updateLayout();
    }

    /**
     * Repaints the whole algebraic manipulator i.e. calls the <code>repaint()</code> of both the canvas and the rules Panels.
     */
    public void repaint() {
        mAMDisplayComponent.repaint();
        mAMRulesComponent.repaint();
    }

    /**
     * Scrolls the canvas to the latest expression in the history.
     */
    public void scrollToLastValue() {
        Dimension dim = mAMDisplayComponent.getSize();
        // A one-pixel-high strip along the bottom row is made visible. For a display 500 pixels
        // high that is y = 499, so the view scrolls to its bottom.
        mAMDisplayComponent.scrollRectToVisible(new Rectangle(0, dim.height - 1, dim.width, 1));
    }

    /**
     * Shows the context menu for a value of the history at the mouse position.
     * @param mouse_event Mouse event that triggered the menu.
     * @param subset_root Value the menu commands act on; nothing is shown if <code>null</code>.
     */
    public void runPopupMenu(MouseEvent mouse_event, Expression subset_root) {
        if (subset_root == null) {
            return;
        }

        // The target is kept in a field because the chosen item runs later, through
        // processMenuCommand.
        mPopupTarget = subset_root;

        JPopupMenu popup_menu = new JPopupMenu();
        MenuFactory menu_factory = new MenuFactory(mManager.getTranslator());
        menu_factory.insertMenuItem(popup_menu, this, MenuFactory.MenuCommand.VALUE_DUPLICATE);
        menu_factory.insertMenuItem(popup_menu, this, MenuFactory.MenuCommand.VALUE_DELETE);
        menu_factory.insertMenuItem(popup_menu, this, MenuFactory.MenuCommand.USERRULE_INSERT);
        menu_factory.insertMenuItem(popup_menu, this, MenuFactory.MenuCommand.VALUE_INSERT_IN_AL);
        popup_menu.show(mouse_event.getComponent(), mouse_event.getX(), mouse_event.getY());
    }

    @Override
    public void processMenuCommand(MenuFactory.MenuCommand command, int id) {
        // Hover highlights are cleared for every command, before the switch.
        mHighlightedRule = -1;
        mHighlightedSubset = null;
        mHighlightedValue = null;

        switch (command) {
            case VALUE_DELETE:
                // The selection is cleared because it may point into the value being deleted.
                mHighlightedSubset = null;
                mSelectedSubset = null;
                this.removeValue(mPopupTarget);
                break;
            case VALUE_DUPLICATE:
                // addValue clones mPopupTarget, so the duplicate is a separate entry that can be
                // deleted on its own.
                addValue(mPopupTarget);
                break;
            case VALUE_INSERT_IN_AL:
                // A selected subset takes precedence over the value the menu was opened on.
                if(mSelectedSubset != null) {
                    mManager.insertALValue(mSelectedSubset.getExpression());
                } else {
                    mManager.insertALValue(mPopupTarget);
                }
                mManager.activateAL();
                break;
            case USERRULE_INSERT:
                Expression target = mPopupTarget;
                // The clicked value becomes the pattern and the latest history value becomes its
                // image.
                Expression result = mValues.get(mValues.size() - 1).expression;
                this.addUserRule(target, result);
                // The mode switch must come after addUserRule, because setRulesDisplayMode forces
                // the default mode while no user rules exist. addUserRule does not refresh the
                // buttons, so that is done here.
                this.setRulesDisplayMode(SHOW_USER_RULES);
                this.updateRulesButtonsState();
                break;
            case USERRULE_TOGGLE_DISPLAY_MODE:
                if(mRulesDisplayMode == SHOW_USER_RULES) {
                    this.setRulesDisplayMode(SHOW_DEFAULT_RULES);
                } else {
                    this.setRulesDisplayMode(SHOW_USER_RULES);
                }
                break;
            case USERRULE_CLEAR:
                this.clearUserRules();
                this.setRulesDisplayMode(SHOW_DEFAULT_RULES);
                this.updateRulesButtonsState();
                break;
            case USERRULE_OPEN: {
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed(false);
                fc.setFileFilter(new RuleFilter());
                int ret = fc.showOpenDialog(mToplevel);
                if(ret != JFileChooser.APPROVE_OPTION) {
                    break;
                }
                File file = fc.getSelectedFile();
                if(!file.canRead()) {
                    break;
                }
                // Existing user rules are dropped before reading, so opening a file replaces them
                // rather than merging. Cancelling the dialog or choosing an unreadable file leaves
                // them untouched.
                this.clearUserRules();
                try {
                    this.readUserRules(file);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mToplevel, ex.getLocalizedMessage());
                }
                this.setRulesDisplayMode(SHOW_USER_RULES);
                this.updateRulesButtonsState();
                break;
            }
            case USERRULE_SAVE: {
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed(false);
                fc.setFileFilter(new RuleFilter());
                int ret = fc.showSaveDialog(mToplevel);
                if(ret != JFileChooser.APPROVE_OPTION) {
                    break;
                }
                File file = fc.getSelectedFile();
                // A name with no extension found by Utils.ExtFileFilter.getExtension gets
                // ".rules", matching RuleFilter; for example, "algebra" is saved as
                // "algebra.rules". A name that already has an extension is used as typed.
                if(Utils.ExtFileFilter.getExtension(file) == null) {
                    file = new File(file.getPath() + ".rules");
                }
                try {
                    this.writeUserRules(file);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mToplevel, ex.getLocalizedMessage());
                }
                break;
            }
            default:
                break;
        }

        // Both panels are laid out and repainted after every command, including a cancelled
        // dialog.
        updateLayout();
        repaint();
    }

    /**
     * Getter for the rendering context (rendering context holds information such as
     * default font).
     */
    public ExpressionRenderContext getContext() {
        return mContext;
    }

    /**
     * Getter for the component to set the Panel it is contained in.
     */
    public JComponent getToplevel() {
        return mToplevel;
    }

    // -------------------------------- State Saving and Loading -------------------------

    /**
     * Writes the state of the algebraic manipulator (the History) to a <code>Writer</code>.
     * Each history entry is on a separate line.
     * @param writer <code>Writer</code> to write the algebraic manipulator history to.
     */
    public synchronized void writeState(Writer writer) throws IOException {
        // Lines end with "\r\n". Each history entry is written as "AM " followed by its E(...)
        // S(...) R(...) form, which parseAMExpression reads back.
        writer.write("# Algebraic manipulator elements\r\n");
        for (AMExpression i : mValues) {
            writer.write("AM ");
            writer.write(i.toString());
            writer.write("\r\n");
        }
    }

    /**
     * Parses an <code>AMExpression</code> from the input reader, in the format written by
     * <code>AMExpression.toString()</code>.
     * @param reader Reader from which the <code>AMExpression</code> object must be parsed.
     * @return The parsed entry, or <code>null</code> on a syntax error or if no expression was read.
     */
    public static AMExpression parseAMExpression(Reader reader) throws IOException {
        // The input is an E(...) part, optionally followed by S(...) and R(...) parts, as
        // AMExpression.toString writes them.
        int state = 0;

        // States: 0: opening character, 1: expression?, 2: subset?, 3: rule?, 10000: done,
        // 20: after object, 30: in rule, negative: error

        // Depth of parentheses nested inside a rule
        int nested_parens = 0;

        String expression_parens = "";
        Expression value_expression = null;
        ExpressionSubset subset = null;
        AMRule rule = null;

        while (state >= 0 && state < 10000) {
            // Spaces are skipped before every character, even inside a rule's text, so the text
            // collected in state 30 holds no spaces.
            Utils.skipSpaces(reader);
            // Marking one character lets any state push back a character it does not expect. On a
            // normal stop, the reader is left at the first character that does not belong to this
            // entry.
            reader.mark(1);
            int mark_char_int = reader.read();

            switch (state) {
                case 0: {
                    /* Each part starts with an "E", "S" or "R" character, followed by a
                    '(', the content and a closing ')'. */
                    if (mark_char_int == 'E') {
                        state = 1;
                    } else if (mark_char_int == 'S') {
                        state = 2;
                    } else if (mark_char_int == 'R') {
                        state = 3;
                    } else {
                        // A character other than E, S or R ends the entry without consuming it, so
                        // whatever follows the entry stays readable by the caller.
                        reader.reset();
                        state = 10000;
                    }

                }
                break;
                case 1: {
                    if (mark_char_int == '(') {
                        value_expression = Expression.parse(reader);
                        if(value_expression == null) {
                            state = -1;
                        } else {
                            state = 20;
                        }
                    } else {
                        reader.reset();
                        state = -1;
                    }
                }
                break;
                case 2: {
                    if (mark_char_int == '(') {
                        // The subset is parsed against the expression read so far. An S part is
                        // therefore only meaningful after the E part; if S comes first, it is
                        // parsed against null.
                        subset = ExpressionSubset.parse(reader, value_expression);
                        if(subset == null) {
                            state = -1;
                        } else {
                            state = 20;
                        }
                    } else {
                        reader.reset();
                        state = -1;
                    }
                }
                break;
                case 3: {
                    if (mark_char_int == '(') {
                        state = 30;
                        nested_parens = 0;
                        expression_parens = "";
                    } else {
                        reader.reset();
                        state = -1;
                    }
                }
                break;
                case 20: {
                    if (mark_char_int == ')') {
                        state = 0;
                    } else {
                        reader.reset();
                        state = -1;
                    }
                }
                break;
                // Only a closing parenthesis met at depth zero ends the rule, and inner pairs are
                // kept in the collected text. For "R(f(x))", the '(' after f raises the depth to
                // 1. The first ')' brings it back to 0 and is kept. The second ')' drops it to -1
                // and returns to state 0.
                case 30: {
                    if (mark_char_int == '(') {
                        /* Skip the rule text up to its matching closing parenthesis. */
                        ++nested_parens;
                    } else if (mark_char_int == ')' && --nested_parens < 0) {
                        state = 0;
                    } else {
                        expression_parens += (char) mark_char_int;
                    }
                }
                break;
                default:
                    state = -1;
            }
        }

        if (state < 0) {
            return null;
        }
        // An entry with no E part, such as an empty input, yields null rather than an entry
        // without an expression.
        if(value_expression == null) {
            return null;
        }

        AMExpression result = new AMExpression(value_expression);
        result.subset = subset;
        result.rule = rule;
        return result;
    }

    /**
     * Entry of the algebraic manipulator history.
     */
    public static class AMExpression {
        public Expression expression;
        public ExpressionSubset subset;
        public AMRule rule;

        /**
         * Constructor for <code>AMExpression</code> from an <code>Expression</code>.
         * @param expression Expression to be stored in the algebraic manipulator history.
         */
        public AMExpression(Expression expression) {
            this.expression = expression;
            this.subset = null;
            this.rule = null;
        }

        // Writes the entry as E(...) S(...) R(...), omitting missing parts
        @Override
        public String toString() {
            // Parts are separated by one space, which the parser skips.
            String ret = "";
            if (expression != null) {
                ret += "E(" + expression.toString() + ")";
            }

            if (subset != null) {
                ret += " S(" + subset.toString() + ")";
            }

            if (rule != null) {
                ret += " R(" + rule.toString() + ")";
            }

            return ret;
        }
    }


    /**
     * <code>FileFilter</code> restricting the file chooser to rule files (= files with a
     * <code>*.rules</code> extension) only. This is used when opening and saving user rule files.
     */
    private static class RuleFilter extends Utils.ExtFileFilter {
        public RuleFilter() {
            // "rules" is the same extension appended to file names on save.
            super("Rule Files", "rules");
        }
    }
}
