/*
 * Supplies the French text for the user interface. The constructor fills the table inherited from
 * AppTranslator with one put call per label, pairing a lookup key with its French string. The two
 * overrides at the end report the matching locale and language code. Keys are grouped by prefix:
 * menus, user rules, tools, rule families and single rules, confirmations, licence and
 * registration, preferences, the about dialog and the editor. They match the keys of
 * AppTranslatorIT one for one and in the same order.
 */
package galrozo;

import java.util.Locale;

public class AppTranslatorFR extends AppTranslator {
	/**
	 * super() runs first, so the base class is fully set up before any entry is added. Whether a
	 * later put for an existing key replaces the earlier text depends on AppTranslator.
	 */
	public AppTranslatorFR() {
		super();
		// Holds the language's own name, with its region, as it should read to a French user. The
		// language_* keys further down name each language in French instead.
		put("language", "Français (France)");
		
		// The menu_file_* entries are the File menu title followed by its items. The same prefix
		// pattern repeats for the edit, domain and help menus below.
		put("menu_file", "Fichier");
		put("menu_file_new", "Nouveau");
		put("menu_file_open", "Ouvrir...");
		put("menu_file_save", "Enregistrer");
		put("menu_file_save_as", "Enregistrer sous...");
		put("menu_file_quit", "Quitter");
		put("menu_file_options", "Options");
		
		put("menu_edit", "Edition");
		put("menu_edit_copy", "Copier");
		put("menu_edit_delete", "Supprimer");
		put("menu_edit_undo", "Annuler");
		put("menu_edit_redo", "Refaire");
		put("menu_edit_expression", "Editer expression");
		
		put("menu_domain", "Domaine");
		// The four domain labels follow the order natural, relative, rational, full.
		put("menu_domain_n", "Entiers naturels");
		put("menu_domain_z", "Entiers relatifs");
		put("menu_domain_q", "Rationnels");
		put("menu_domain_full", "Domaine complet");
		
		put("menu_help", "Aide");
		put("menu_help_unregister", "Annuler licence");
		put("menu_help_about", "A propos...");
		
		put("userrule_show", "Montrer");
		put("userrule_import", "Importer");
		put("userrule_export", "Exporter");
		put("userrule_clear", "Supprimer");
		put("userrule_insert", "Insérer règle utilisateur");
		
		put("tool_manipulation", "Manipulation");
		put("tool_add", "Add/Sub");
		put("tool_mul", "Mul/Dic");
		put("tool_pow", "Power");
		put("tool_root", "Solve");
		put("tool_cmp", "Compare");
		// The comparison symbols are keys that map to themselves, so they read the same in every
		// language.
		put("<", "<");
		put(">", ">");
		put("=", "=");
		
		put("menu_hide", "Cacher");
		put("menu_show", "Montrer");
		put("menu_duplicate", "Dupliquer");
		put("menu_edit_set", "Editer ensemble");
		put("menu_start_tracking", "Commencer suivi");
		put("menu_stop_tracking", "Terminer suivi");
		put("menu_hide_construction", "Cacher construction");
		put("menu_show_construction", "Montrer construction");
		// menu_value_delete has its own key even though its text matches menu_edit_delete, so each
		// can be translated separately.
		put("menu_value_delete", "Supprimer");
		put("menu_insert_am", "Insérer dans Manipulateur");
		put("menu_insert_al", "Insérer dans droite");
		put("menu_insert_cp", "Insérer dans plan");
		put("menu_remove_cp", "Supprimer du plan");
		put("menu_toggle_var", "Montrer/cacher valeur selon");
		
		put("edit_expression", "Editer...");
		put("quick_edit_expression", "Edition rapide:");
		put("algebraic_manipulator", "Manipulateur algébrique");
		put("algebraic_line", "Droite algébrique");
		put("cartesian_plane", "Plan cartésien");
		put("editor", "Editeur");
		
		put("clear_cp", "Vider");
		
		put("rules_add", "Addition");
		put("rules_mul", "Multiplication");
		put("rules_pow", "Puissances");
		put("rules_compute", "Calculer");
		put("rules_logic_set", "Logique et ensembles");
		put("rules_dist_factor", "Distribuer et factoriser");
		put("rules_solve", "Résoudre");
		put("rules_al", "Droite algébrique");
		put("rules_user", "Règles utilisateur");
		
		// The rule_ keys label single rewriting steps, while the rules_ keys above title the
		// groups those steps belong to.
		put("rule_remove_extra_par", "Simplifier ()");
		put("rule_simplify_num_exp", "Simplifier expression numérique");
		put("rule_simplify_bool_exp", "Simplifier expression logique");
		put("rule_simplify_set", "Simplifier ensemble");
		put("rule_expand", "Développer");
		put("rule_collect", "Factoriser");
		put("rule_eliminate_var", "Remplacer variable");
		put("rule_instanciate_var", "Instancier variable");
		put("rule_insert_sol_set", "Insérer ensemble solution");
		put("rule_factor_rational_roots", "Factoriser racines rationnelles");
		put("rule_factor_irrational_roots", "Factoriser racines irrationnelles");
		put("rule_factor_roots", "Factoriser racines");
		put("rule_simplify_full", "Simplifier");
		
		// check_drop is given the same text as check_open here.
		put("check_open", "Confirmer ouverture");
		put("check_new", "Confirmer nouveau");
		put("check_drop", "Confirmer ouverture");
		put("check_quit", "Confirmer quitter");
		put("check_save_current_state", "Le document est modifié.");
		put("confirm_save", "Enregistrer les modifications");
		put("confirm_discard", "Ignorer les modifications");
		put("confirm_cancel", "Annuler");
		
		put("menu_help_register", "Enregistrer...");
		
		// One label per licence kind, then the field labels for expiry, holder and key, and the
		// messages shown on expiry and on acceptance.
		put("demo_license_type", "Evaluation");
		put("single_license_type", "Mono-utilisateur");
		put("site_license_type", "Site");
		put("extsite_license_type", "Site étendue");
		put("license_expiration", "Expiration");
		put("license_owner", "Titulaire");
		put("license_key", "Clé");
		put("license_expired", "Votre licence a expiré !");
		put("license_accepted", "Merci d'avoir enregistré GALROZO !");
		put("visit_homepage", "Visitez www.numbers-app.example pour plus d'informations");
		
		put("register_dialog", "Enregistrer GALROZO");
		put("register_ok", "Enregistrer");
		put("register_cancel", "Annuler");
		
		put("restart_application", "Vous devez redémarrer l'application pour appliquer les modifications");
		put("menu_edit_preferences", "Préférences...");
		put("preferences_dialog", "Préférences");
		put("preferences_ok", "OK");
		put("preferences_cancel", "Annuler");
		put("preferences_language", "Langue");
		// Each language's name is written in French, so a user sees every choice named in the
		// current language.
		put("language_en", "Anglais");
		put("language_fr", "Français");
		put("language_it", "Italien");
		
		put("about_dialog", "A propos d'GALROZO");
		put("about_ok", "OK");
		put("about_register", "Enregistrer...");
		put("license_type", "Licence");
		put("about_version", "Version");
		
		put("editor_dialog", "Editer expression");
		put("editor_insert", "Insérer");
	}
	/**
	 * Locale.FRENCH is language-only, with code fr and no country. getLanguage returns the same
	 * two-letter code as a plain string.
	 */
	public Locale getLocale() { return Locale.FRENCH; }
	public String getLanguage() { return "fr"; }
}
