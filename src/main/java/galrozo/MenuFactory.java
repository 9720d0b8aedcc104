/*
 * Maps each MenuCommand to a translation key, runs that key through the AppTranslator, and builds
 * Swing menus, menu items and buttons labelled with the result. Each item or button is backed by a
 * MenuAction, and activating it calls the MenuHandler's processMenuCommand with the command and an
 * index. The index is -1 for ordinary entries and 0 to 25 for the per-letter variable entries that
 * insertVariableMenu builds. Tool commands also get an icon loaded from a class resource. The
 * expression buttons replace the text with a bitmap that Expression renders.
 */
package galrozo;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/*
 * This class manages all the menu items and command buttons of the application.
 * This allows a more uniform handling of those and of the translation of their texts.
 * 
 */
public class MenuFactory {

    /**
     * Receives every activation of a factory-built item or button. The index is -1 for ordinary
     * entries and is the letter position (0 for a, 25 for z) for entries built by
     * insertVariableMenu.
     */
    public interface MenuHandler {
        public void processMenuCommand(MenuCommand cmd, int index);
    }
    
    /**
     * Constants with no case in getCommandStringInternal, such as EDITOR_PAREN or TOOL_MENU's
     * sibling EDITOR_INSET, fall into its default branch and pass the placeholder "<UNDEFINED
     * COMMAND>" to the translator as their label.
     */
    enum MenuCommand {
        FILE_MENU, FILE_NEW, FILE_OPEN, FILE_SAVE, FILE_SAVE_AS, FILE_QUIT, FILE_OPTIONS, OPTIONS_EN, OPTIONS_IT, OPTIONS_FR,
        EDIT_MENU, EDIT_COPY, EDIT_DELETE, EDIT_UNDO, EDIT_REDO, EDIT_EXPRESSION, EDIT_PREFERENCES,
        DOMAIN_MENU, DOMAIN_N, DOMAIN_Z, DOMAIN_Q, DOMAIN_FULL,
        TOOL_MENU, TOOL_ARROW, TOOL_ADD, TOOL_MUL, TOOL_POW, TOOL_ROOT, TOOL_CMP,
        HELP_MENU, HELP_ABOUT, HELP_REGISTER, HELP_UNREGISTER,
        USERRULE_OPEN, USERRULE_SAVE, USERRULE_CLEAR, USERRULE_TOGGLE_DISPLAY_MODE,
        VALUE_DELETE, VALUE_TRACK, VALUE_UNTRACK, VALUE_HIDE, VALUE_UNHIDE, VALUE_SHOWLINES, VALUE_UNSHOWLINES, 
        VALUE_EDIT_SET, VALUE_DUPLICATE, USERRULE_INSERT, VALUE_INSERT_IN_AL, VALUE_INSERT_IN_AM, VALUE_INSERT_IN_CP, VALUE_REMOVE_FROM_CP, VALUE_TOGGLE_VAR_IN_CP,
        EDITOR_ADD, EDITOR_SUB, EDITOR_MUL, EDITOR_DIV, EDITOR_POW, EDITOR_PAREN, EDITOR_POSINF, EDITOR_NEGINF, EDITOR_SINGLETON,
        EDITOR_EMPTY, EDITOR_TRUE, EDITOR_FALSE, EDITOR_UNION, EDITOR_INTER, EDITOR_AND, EDITOR_OR, EDITOR_INSET,
        EDITOR_EQ, EDITOR_NE, EDITOR_LT, EDITOR_LE, EDITOR_GT, EDITOR_GE, EDITOR_INTERVAL_CC, EDITOR_INTERVAL_CO, EDITOR_INTERVAL_OC, EDITOR_INTERVAL_OO,
        CLEAR_CP, CMP_LT, CMP_GT, CMP_LE, CMP_GE, CMP_EQ, CMP_NE
    }
    
    /**
     * Consulted each time an action is constructed, so a label's text is fixed when its item is
     * built.
     */
    AppTranslator mTranslator;
    
    public MenuFactory(AppTranslator t) {
        mTranslator = t;
    }
    
    /**
     * Takes two steps: the command is first mapped to a key, then that key is translated. For
     * example, FILE_OPEN gives "menu_file_open", which is handed to the translator.
     */
    public String getCommandString(MenuCommand cmd) {
        String s = getCommandStringInternal(cmd);
        return mTranslator.translate(s);
    }
    
    /**
     * Most commands map to translation keys, but the arithmetic and comparison commands map to
     * literal symbols, so CMP_LE yields "<=" before translation.
     */
    private String getCommandStringInternal(MenuCommand cmd) {
        switch (cmd) {
        case FILE_MENU:             return "menu_file";
        case FILE_NEW:              return "menu_file_new";
        case FILE_OPEN:             return "menu_file_open";
        case FILE_SAVE:             return "menu_file_save";
        case FILE_SAVE_AS:          return "menu_file_save_as";
        case FILE_QUIT:             return "menu_file_quit";
        case FILE_OPTIONS:          return "menu_file_options";
        case OPTIONS_EN:            return "menu_options_en";
        case OPTIONS_FR:            return "menu_options_fr";
        case OPTIONS_IT:            return "menu_options_it";
        case EDIT_MENU:             return "menu_edit";
        case EDIT_COPY:             return "menu_edit_copy";
        case EDIT_DELETE:           return "menu_edit_delete";
        case EDIT_UNDO:             return "menu_edit_undo";
        case EDIT_REDO:             return "menu_edit_redo";
        case EDIT_EXPRESSION:       return "menu_edit_expression";
        case EDIT_PREFERENCES:      return "menu_edit_preferences";
        case DOMAIN_MENU:           return "menu_domain";
        case DOMAIN_N:              return "menu_domain_n";
        case DOMAIN_Z:              return "menu_domain_z";
        case DOMAIN_Q:              return "menu_domain_q";
        case DOMAIN_FULL:           return "menu_domain_full";
        case TOOL_MENU:             return "menu_tool";
        case TOOL_ARROW:            return "tool_manipulation";
        case TOOL_ADD:              return "tool_add";
        case TOOL_MUL:              return "tool_mul";
        case TOOL_POW:              return "tool_pow";
        case TOOL_ROOT:             return "tool_root";
        case TOOL_CMP:              return "tool_cmp";
        case USERRULE_TOGGLE_DISPLAY_MODE: return "userrule_show";
        case USERRULE_OPEN:         return "userrule_import";
        case USERRULE_SAVE:         return "userrule_export";
        case USERRULE_CLEAR:        return "userrule_clear";
        case USERRULE_INSERT:       return "userrule_insert";
        case HELP_MENU:             return "menu_help";
        case HELP_ABOUT:            return "menu_help_about";
        case HELP_REGISTER:         return "menu_help_register";
        case HELP_UNREGISTER:       return "menu_help_unregister";
        case VALUE_DELETE:          return "menu_value_delete";
        case VALUE_TRACK:           return "menu_start_tracking";
        case VALUE_UNTRACK:         return "menu_stop_tracking";
        case VALUE_HIDE:            return "menu_hide";
        case VALUE_UNHIDE:          return "menu_show";
        case VALUE_SHOWLINES:       return "menu_show_construction";
        case VALUE_UNSHOWLINES:     return "menu_hide_construction";
        case VALUE_DUPLICATE:       return "menu_duplicate";
        case VALUE_EDIT_SET:        return "menu_edit_set";
        case VALUE_INSERT_IN_AL:    return "menu_insert_al";
        case VALUE_INSERT_IN_AM:    return "menu_insert_am";
        case VALUE_INSERT_IN_CP:    return "menu_insert_cp";
        case VALUE_REMOVE_FROM_CP:  return "menu_remove_cp";
        case VALUE_TOGGLE_VAR_IN_CP: return "menu_toggle_var";
        case EDITOR_ADD:            return "+";
        case EDITOR_SUB:            return "-";
        case EDITOR_MUL:            return "*";
        case EDITOR_DIV:            return "/";
        case CMP_LT:                return "<";
        case CMP_GT:                return ">";
        case CMP_LE:                return "<=";
        case CMP_GE:                return ">=";
        case CMP_EQ:                return "=";
        case CMP_NE:                return "!=";
        case CLEAR_CP:              return "clear_cp";
        default:
            return "<UNDEFINED COMMAND>";
        }
    }

    /**
     * Only the six TOOL_ commands other than TOOL_MENU have an image. Every other command gets
     * null, and so does a tool whose resource is not found, which leaves the action without an
     * icon.
     */
    private Icon getCommandIcon(MenuCommand cmd) {
        String s = null;
        switch(cmd) {
        case TOOL_ARROW:    s = "images/al-manipulation.png"; break;
        case TOOL_ADD:      s = "images/al-add.png"; break;
        case TOOL_MUL:      s = "images/al-mul.png"; break;
        case TOOL_POW:      s = "images/al-pow.png"; break;
        case TOOL_ROOT:     s = "images/al-root.png"; break;
        case TOOL_CMP:      s = "images/al-cmp.png"; break;
        default: break;
        }
        if (s == null)
            return null;
        // A relative name, so it is looked up next to this class's package, under galrozo/images.
        URL u = MenuFactory.class.getResource(s);
        if (u != null)
            return new ImageIcon(u);
        else
            return null;
    }
    
    /**
     * The menu is built from a plain string with no action attached, so opening it never reaches a
     * MenuHandler.
     */
    public JMenu createMenu(MenuCommand cmd) {
        return new JMenu(getCommandString(cmd));
    }

    /**
     * The label and icon come from the new MenuAction, so the popup overload below yields the same
     * item for the same command.
     */
    public JMenuItem insertMenuItem(JMenu menu, MenuHandler handler, MenuCommand cmd) {
        JMenuItem item = new JMenuItem(new MenuAction(handler, cmd));
        menu.add(item);
        return item;
    }

    public JMenuItem insertMenuItem(JPopupMenu menu, MenuHandler handler, MenuCommand cmd) {
        JMenuItem item = new JMenuItem(new MenuAction(handler, cmd));
        menu.add(item);
        return item;
    }

    /**
     * For a tool command the button shows both the translated text and the tool icon taken from
     * its action.
     */
    public JButton insertButton(JComponent parent, MenuHandler handler, MenuCommand cmd) {
        JButton button = new JButton(new MenuAction(handler, cmd));
        parent.add(button);
        return button;
    }

    /**
     * Returns a button with the special icon constructed out of a mathematical expression.
     * @param comp			the component the button is added to
     * @param handler		Handler for button command
     * @param cmd			Button command
     * @param expr			the expression to image
     * @return the created button
     */
    public JButton insertButton(JComponent comp, MenuHandler handler, MenuCommand cmd, Expression expr) {
        // With no expression given, the expression parsed from "!" is rendered instead, so the
        // button always gets a bitmap.
        if (expr == null) {
            expr = Expression.parse("!");
        }
        JButton button = new JButton(new MenuAction(handler, cmd));
        // Clears the label that the action set, so only the expression image shows while clicks
        // still dispatch cmd.
        button.setText(null);
        // Renders with a context built from 12, unlike the fixed-height variant, which uses 14.
        ExpressionRenderContext ctx = new ExpressionRenderContext(12);
        BufferedImage img = expr.getBitmap(ctx);
        button.setIcon(new ImageIcon(img));
        comp.add(button);
        return button;
    }

    
    /**
     * Returns a fixed height button with the special icon constructed out of a mathematical expression.
     * @param comp		the component the button is added to
     * @param handler	Handler for button command
     * @param cmd       Button command
     * @param expr		the expression to image
     * @param heightTop		minimal height of the icon above the baseline
     * @param heightBottom	minimal height of the icon below the baseline
     * @return the created button
     */
    public JButton insertButton(JComponent comp, MenuHandler handler, MenuCommand cmd, Expression expr, 
            double heightTop, double heightBottom) {
        if (expr == null)
            expr = Expression.parse("!");
        JButton button = new JButton(new MenuAction(handler, cmd));
        button.setText(null);
        ExpressionRenderContext ctx = new ExpressionRenderContext(14);
        BufferedImage img = expr.getBitmap(ctx);
        // The icon is at least heightTop above and heightBottom below the baseline, so buttons
        // given the same limits share a height. With ascent 8, descent 3, heightTop 12 and
        // heightBottom 5, at is 12, dt is 5 and height is 17. A fractional sum is truncated by the
        // int cast.
        double at = Math.max(expr.ascent(), heightTop);
        double dt = Math.max(expr.descent(), heightBottom);
        int lmargin = 0;
        // The width is the rendered width plus twice lmargin. With lmargin at 0 it equals the
        // bitmap's width and the fill loop below does not run.
        int width = img.getWidth() + 2*lmargin;
        int height = (int) (at + dt);
        // Uses the rendered image's type so that the raster copied in below has the same pixel
        // layout.
        BufferedImage resImg = new BufferedImage(width, height, img.getType());
        WritableRaster raster = resImg.getRaster();
        if (lmargin > 0) {
            int[] highlightColor = {255, 255, 0, 255};
            int[] grayColor = {255, 0, 0, 255};
            int y0 = (int) (heightTop - expr.ascent())-6;
            for(int j = 0; j < height; ++j) {
                for(int i = 0; i < width; ++i) {
                    if (j < y0 + expr.ascent() + 6.0) {
                        raster.setPixel(i, j, highlightColor);
                    } else {
                        raster.setPixel(i, j, grayColor);
                    }
                }
            }
        }
        // The vertical offset is the icon's top height minus ascent minus 6. With at 12 and ascent
        // 10 this gives -4. setRect keeps only the part that falls inside resImg.
        raster.setRect(lmargin, (int)(at-expr.ascent())-6, img.getRaster());
        button.setIcon(new ImageIcon(resImg));
        comp.add(button);
        return button;
    }

    /**
     * Adding the item to the group as well as the menu makes selecting it deselect the group's
     * other items.
     */
    public JRadioButtonMenuItem insertRBMenuItem(JMenu menu, ButtonGroup group, MenuHandler handler, MenuCommand cmd) {
        JRadioButtonMenuItem item;
        item = new JRadioButtonMenuItem(new MenuAction(handler, cmd));
        menu.add(item);
        group.add(item);
        return item;
    }

    /**
     * The initial check mark is set from state. Later toggles by the user reach the handler
     * through the item's action.
     */
    public JCheckBoxMenuItem insertCBMenuItem(JMenu menu, boolean state, MenuHandler handler, MenuCommand cmd) {
        JCheckBoxMenuItem item;
        item = new JCheckBoxMenuItem(new MenuAction(handler, cmd));
        item.setState(state);
        menu.add(item);
        return item;
    }

    public JCheckBoxMenuItem insertCBMenuItem(JPopupMenu menu, boolean state, MenuHandler handler, MenuCommand cmd) {
        JCheckBoxMenuItem item;
        item = new JCheckBoxMenuItem(new MenuAction(handler, cmd));
        item.setState(state);
        menu.add(item);
        return item;
    }

    /**
     * Bit i of mask decides whether letter 'a'+i gets an entry, and bit i of state decides whether
     * that entry is checked. With mask 5 and state 4, entries a (unchecked) and c (checked) are
     * added under a submenu labelled from VALUE_TOGGLE_VAR_IN_CP.
     */
    public void insertVariableMenu(JPopupMenu menu, MenuHandler handler, int mask, int state) {
        JMenuItem menuItem = new JMenu(new MenuAction(handler, MenuCommand.VALUE_TOGGLE_VAR_IN_CP));;
        menu.add(menuItem);
        // one possible variable per letter a..z
        for(int i = 0; i < 26; ++i) {
            // Because i stays below 26, the shift never reaches the int sign bit.
            int bit = 1<<i;
            if ((bit & mask) != 0) {
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(new MenuAction(handler, MenuCommand.VALUE_TOGGLE_VAR_IN_CP, i));
                item.setState((bit & state) != 0);
                menuItem.add(item);
            }
        }
    }

    /**
     * An inner, non-static class, so its constructor can call the enclosing factory's
     * getCommandString and getCommandIcon.
     */
    private class MenuAction extends AbstractAction {
        
        private static final long serialVersionUID = 1L;

        private MenuCommand mCommand;
        private MenuHandler mHandler;
        private int mIndex;

        public MenuAction(MenuHandler a, MenuCommand cmd) {
            // Sets the translated label and the icon, if any, as the action's name and small icon.
            super(MenuFactory.this.getCommandString(cmd), MenuFactory.this.getCommandIcon(cmd));
            mHandler = a;
            mCommand = cmd;
            // -1 tells the handler that no variable index applies.
            mIndex = -1;
        }
        
        public MenuAction(MenuHandler a, MenuCommand cmd, int index) {
            // The label is the bare letter for the index, untranslated and without an icon; index
            // 2 gives "c".
            super(Character.toString((char)('a'+index)));
            mHandler = a;
            mCommand = cmd;
            mIndex = index;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes the stored command and index to the handler, whatever the event's source.
            mHandler.processMenuCommand(mCommand, mIndex);
        }
    };

}
