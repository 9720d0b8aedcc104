/*
 * English string table: the constructor loads a flat array of id/text pairs into the base class
 * table, and AppManager's tr then looks up ids such as tab titles and the restart prompt through
 * it. It also reports the English locale and the code "en", which is the code createTranslator
 * maps to this class.
 */
package galrozo;

import java.util.Locale;

public class AppTranslatorEN extends AppTranslator 
{
    /**
     * Overrides the base class, which returns the JVM default locale.
     */
    @Override
    public Locale getLocale() { return Locale.ENGLISH; }
    /**
     * Matches the code that createTranslator maps to this class.
     */
    public String getLanguage() { return "en"; }

    public AppTranslatorEN()
    {
        // Even positions hold ids and odd positions hold their texts. The comparison tools use
        // "<", ">" and "=" as both id and text. If an id appears twice, put lets the later text
        // replace the earlier one.
        final String[] data =
        {
            "language", "English (US)",
            
            "menu_file", "File",
            "menu_file_new", "New",
            "menu_file_open", "Open...",
            "menu_file_save", "Save",
            "menu_file_save_as", "Save As...",
            "menu_file_quit", "Exit",
            "menu_file_options", "Options",

            "menu_edit", "Edit",
            "menu_edit_copy", "Copy",
            "menu_edit_delete", "Delete",
            "menu_edit_undo", "Undo",
            "menu_edit_redo", "Redo",
            "menu_edit_expression", "Edit Expression",

            "menu_domain", "Domain",
            "menu_domain_n", "Natural Integers",
            "menu_domain_z", "Relative Integers",
            "menu_domain_q", "Rationals",
            "menu_domain_full", "Full Domain",

            "menu_help", "Help",
            "menu_help_unregister", "Unregister",
            "menu_help_about", "About...",

            "userrule_show", "Show User Rules",
            "userrule_import", "Import User Rules",
            "userrule_export", "Export User Rules",
            "userrule_clear", "Clear User Rules",
            "userrule_insert", "Insert User Rule",

            "tool_manipulation", "Manipulation",
            "tool_add", "Add/Sub",
            "tool_mul", "Mul/Div",
            "tool_pow", "Power",
            "tool_root", "Solve",
            "tool_cmp", "Compare",
            "<", "<",
            ">", ">",
            "=", "=",

            "menu_hide", "Hide",
            "menu_show", "Show",

            "menu_duplicate", "Duplicate",
            "menu_edit_set", "Edit Set",
            "menu_start_tracking", "Start Tracking",
            "menu_stop_tracking", "Stop Tracking",
            "menu_hide_construction", "Hide Construction",
            "menu_show_construction", "Show Construction",

            "menu_value_delete", "Delete",
            
            "menu_insert_am", "Insert in Manipulator",
            "menu_insert_al", "Insert in Algebraic Line",
            "menu_insert_cp", "Insert in Cartesian Plane",
            "menu_remove_cp", "Remove from Cartesian Plane",
            "menu_toggle_var", "Toggle Variable Display",

            "edit_expression", "Edit...",
            "quick_edit_expression", "Quick Edit:",

            "algebraic_manipulator", "Algebraic Manipulator",
            "algebraic_line", "Algebraic Line",
            "cartesian_plane", "Cartesian Plane",
            "editor", "Editor",

            "rules_add", "Addition",
            "rules_mul", "Multiplication",
            "rules_pow", "Powers",
            "rules_compute", "Compute",
            "rules_logic_set", "Logic and Set",
            "rules_dist_factor", "Distribute and Factorize",
            "rules_solve", "Solve",
            "rules_al", "Algebraic Line",
            "rules_user", "User Rules",
            "clear_cp", "Clear",

            "rule_remove_extra_par", "Simplify ()",
            "rule_simplify_num_exp", "Simplify Numerical Expression",
            "rule_simplify_bool_exp", "Simplify Boolean Expression",
            "rule_simplify_set", "Simplify Set",
            "rule_expand", "Expand",
            "rule_collect", "Collect",
            "rule_eliminate_var", "Substitute Variable",
            "rule_instanciate_var", "Instanciate Variable",
            "rule_insert_sol_set", "Insert Solution Set",
            "rule_factor_rational_roots", "Factor Rational Roots",
            "rule_factor_irrational_roots", "Factor Irrational Roots",
            "rule_factor_roots", "Factor Roots",
            "rule_simplify_full", "Simplify",

            "check_open", "Confirm Open",
            "check_new", "Confirm New",
            "check_drop", "Confirm Drop",
            "check_quit", "Confirm Quit",
            "check_save_current_state", "The document has been modified.",
            "confirm_save", "Save Modifications",
            "confirm_discard", "Discard Modifications",
            "confirm_cancel", "Cancel",

            "menu_help_register", "Register...",
            "demo_license_type", "Evaluation",
            "single_license_type", "Single user",
            "site_license_type", "Site",
            "extsite_license_type", "Extended site",
            "license_expiration", "Expiration",
            "license_owner", "Owner",
            "license_key", "Key",
            "license_expired", "Your license has expired!",
            "license_accepted", "Thank you for registering GALROZO!",
            "visit_homepage", "Visit www.mathsoftware.example for more informations",
            "register_dialog", "Register GALROZO",
            "register_ok", "Register",
            "register_cancel", "Cancel",

            "restart_application", "You need to restart the application to apply the changes",
            
            "menu_edit_preferences", "Preferences...",
            "preferences_dialog", "Preferences",
            "preferences_ok", "OK",
            "preferences_cancel", "Cancel",
            "preferences_language", "Language",
            "language_en", "English",
            "language_fr", "French",
            "language_it", "Italian",
            
            "about_dialog", "About GALROZO",
            "about_ok", "OK",
            "about_register", "Register...",
            "license_type", "License",
            "about_version", "Version",

            "editor_dialog", "Edit Expression",
            "editor_insert", "Insert"
        };
        // The i + 1 < length test skips an unpaired trailing element; with five elements, pairs
        // 0-1 and 2-3 are stored and element 4 is ignored.
        for (int i = 0; i + 1 < data.length; i += 2) put(data[i], data[i + 1]);
    }
}
