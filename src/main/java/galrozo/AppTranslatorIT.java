/*
 * Supplies the Italian text for the user interface, in the same way as the French translator. The
 * constructor calls put once per key, using the same keys in the same order as AppTranslatorFR,
 * and attaches Italian strings. getLocale and getLanguage then identify the language as Italian,
 * both as a Locale and as the code it. Some entries, such as menu_domain_full and
 * menu_help_unregister, keep English text.
 */
package galrozo;

import java.util.Locale;

public class AppTranslatorIT extends AppTranslator {
	/**
	 * super() runs before any put, so the base table exists when the first Italian entry is added.
	 */
	public AppTranslatorIT() {
		super();
		// The language's own name. It matches language_it below because Italian names itself the
		// same way it names itself in the list of languages.
		put("language", "Italiano");
		
		put("menu_file", "File");
		put("menu_file_new", "Nuovo");
		put("menu_file_open", "Apri...");
		put("menu_file_save", "Salva");
		put("menu_file_save_as", "Salva con nome...");
		put("menu_file_quit", "Esci");
		put("menu_file_options", "Opzioni");
		
		put("menu_edit", "Edita");
		put("menu_edit_copy", "Copia");
		put("menu_edit_delete", "Cancella");
		put("menu_edit_undo", "Annulla");
		put("menu_edit_redo", "Ripeti");
		put("menu_edit_expression", "Edita Espressione");
		
		put("menu_domain", "Dominio");
		put("menu_domain_n", "Interi Naturali");
		put("menu_domain_z", "Interi Relativi");
		put("menu_domain_q", "Razionali");
		put("menu_domain_full", "Full Domain");
		
		put("menu_help", "Guida");
		put("menu_help_unregister", "Unregister");
		put("menu_help_about", "Info");
		
		// Unlike the short French labels, each user-rule entry here repeats the words "Regole
		// Utente", so the text stands on its own outside its menu.
		put("userrule_show", "Mostra Regole Utente");
		put("userrule_import", "Importa Regole Utente");
		put("userrule_export", "Esporta Regole Utente");
		put("userrule_clear", "Cancella Regole Utente");
		put("userrule_insert", "Inserisci Regole Utente");
		
		put("tool_manipulation", "Manipolazione");
		put("tool_add", "Add/Sott");
		put("tool_mul", "Molt/Div");
		put("tool_pow", "Potenza");
		put("tool_root", "Risolvi");
		put("tool_cmp", "Confronta");
		// Operator symbols map to themselves and need no translation.
		put("<", "<");
		put(">", ">");
		put("=", "=");
		
		put("menu_hide", "Nascondi");
		put("menu_show", "Mostra");
		put("menu_duplicate", "Duplica");
		put("menu_edit_set", "Edita Insieme Numerico");
		// The start and stop tracking labels form a pair, differing only in the verb.
		put("menu_start_tracking", "Attiva il Puntamento");
		put("menu_stop_tracking", "Disattiva il Puntamento");
		put("menu_hide_construction", "Nascondi Costruzione");
		put("menu_show_construction", "Mostra Costruzione");
		put("menu_value_delete", "Cancella");
		put("menu_insert_am", "Inserisci nel Manipolatore");
		put("menu_insert_al", "Inserisci nella Retta Algebrica");
		put("menu_insert_cp", "Inserisci nel Piano Cartesiano");
		put("menu_remove_cp", "Cancella dal Piano Cartesiano");
		put("menu_toggle_var", "Mostra/nascondi il valore secondo");
		
		put("edit_expression", "Edita...");
		put("quick_edit_expression", "Edita veloce:");
		put("algebraic_manipulator", "Manipolatore Algebrico");
		put("algebraic_line", "Retta Algebrica");
		put("cartesian_plane", "Piano cartesiano");
		put("editor", "Editor");
		
		put("clear_cp", "Cancella tutto");
		
		// The rules_ keys title the rule groups, and the rule_ keys further down label the
		// individual steps.
		put("rules_add", "Regole dell'Addizione");
		put("rules_mul", "Regole della Moltiplicazione");
		put("rules_pow", "Regole della Potenza");
		put("rules_compute", "Regole di calcolo");
		put("rules_logic_set", "Regole della Logica e degli Insiemi");
		put("rules_dist_factor", "Regole di Distribuzione e di Fattorizzazione");
		put("rules_solve", "Regole di Soluzione");
		put("rules_al", "Retta Algebrica");
		put("rules_user", "Regole Utente");
		
		put("rule_remove_extra_par", "Semplifica ()");
		put("rule_simplify_num_exp", "Semplifica Espressione Numerica");
		put("rule_simplify_bool_exp", "Semplifica Espressione Booleana");
		put("rule_simplify_set", "Semplifica Insieme");
		put("rule_expand", "Espandi");
		put("rule_collect", "Raccogli");
		put("rule_eliminate_var", "Sostituisci Variabile");
		put("rule_instanciate_var", "Istanzia Variabile");
		put("rule_insert_sol_set", "Inserisci l'Insieme Soluzione");
		put("rule_factor_rational_roots", "Fattorizza Radici Razionali");
		put("rule_factor_irrational_roots", "Fattorizza Radici Irrazionali");
		put("rule_factor_roots", "Fattorizza Radici");
		put("rule_simplify_full", "Semplifica");
		
		// Titles for the confirmations before open, new, drop and quit, followed by the three
		// answers to the unsaved-changes message.
		put("check_open", "Conferma l'Apertura");
		put("check_new", "Conferma Nuovo");
		put("check_drop", "Conferma Drop");
		put("check_quit", "Conferma l'Uscita");
		put("check_save_current_state", "Il documento è stato modificato.");
		put("confirm_save", "Salva Modifiche");
		put("confirm_discard", "Cancella Modifiche");
		// confirm_cancel, register_cancel and preferences_cancel all use "Cancella", the same word
		// as the delete actions above.
		put("confirm_cancel", "Cancella");
		
		put("menu_help_register", "Registrare...");
		
		// Licence kinds and licence field labels, in the same key order as the French translator.
		put("demo_license_type", "Valutazione");
		put("single_license_type", "Utente singolo");
		put("site_license_type", "Sito");
		put("extsite_license_type", "Sito estesa");
		put("license_expiration", "Scadenza");
		put("license_owner", "Titolare");
		put("license_key", "Chiave");
		put("license_expired", "La licenza è scaduta!");
		put("license_accepted", "Grazie per avere registrato GALROZO!");
		put("visit_homepage", "Visitare www.numbers-app.example per maggiore informazioni");
		
		put("register_dialog", "Registrare GALROZO");
		put("register_ok", "Registrare");
		put("register_cancel", "Cancella");
		
		put("restart_application", "Il software deve essere riavviato per applicare i cambiamenti");
		put("menu_edit_preferences", "Preferenze...");
		put("preferences_dialog", "Preferenze");
		put("preferences_ok", "OK");
		put("preferences_cancel", "Cancella");
		put("preferences_language", "Lingua");
		// Each language is named in Italian, so the list reads in the active language.
		put("language_en", "Inglese");
		put("language_fr", "Francese");
		put("language_it", "Italiano");
		
		put("about_dialog", "A proposito di GALROZO");
		put("about_ok", "OK");
		put("about_register", "Registrare...");
		put("license_type", "Licenza");
		put("about_version", "Versione");
		
		put("editor_dialog", "Edita espressione");
		put("editor_insert", "Inserire");
	}
	/**
	 * Locale.ITALIAN is language-only, with code it. getLanguage returns that same code as a
	 * string.
	 */
	public Locale getLocale() { return Locale.ITALIAN; }
	public String getLanguage() { return "it"; }
}
