/*
 * Checks login credentials for a mandant chosen by sedex id. On success it fills the Seam identity
 * and the session-scoped user with roles and a language. authenticate picks the mandant, loads its
 * LDAP settings, and then either binds against a directory or compares a stored password. Both
 * paths fall back to isSuperUser when the user is unknown or the bind fails. Seam outjects
 * whichever object was last assigned to the user field.
 */
package ch.admin.smclient.session;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.postfach.AdminService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.web.ServletContexts;

@Name("authenticator")
public class Authenticator {

	/**
	 * Sedex id that marks a super-user login. LoginBean offers it as the entry with an empty
	 * label, and authenticate sends it straight to isSuperUser.
	 */
	static final String SUPER_USER_MANDANT = "smClient-su";

	@Logger
	private Log log;

	@In
	SmClientIdentity identity;

	@Out(scope = ScopeType.SESSION)
	User user;

	@In
	Credentials credentials;

	@In
	private AdminService adminService;

	@In("org.jboss.seam.international.localeSelector")
	LocaleSelector localeSelector;

	@In
	FileRepository fileRepository;

	@In
	PropertyRepository propertyRepository;
	@In
	MandantRepository mandantRepository;

	/**
	 * Loaded on the first non-super-user authenticate call and then reused by this instance, even
	 * if a later call names another sedex id.
	 */
	private LDAPProperties ldapProperties;

	public boolean authenticate() {
		String sedexId = identity.getSedexId();

		// Without a chosen mandant, the first one returned by findAll is used. An empty list makes
		// get(0) throw.
		if (sedexId == null) {
			List<Mandant> all = mandantRepository.findAll();
			Mandant mandant = all.get(0);
			sedexId = mandant.getSedexId();
		}

		// The bundle cache is cleared before isSuperUser, which selects the user's language and
		// then reads the bundle again.
		if (SUPER_USER_MANDANT.equals(sedexId)) {
			SeamResourceBundle.clearCache();
			return isSuperUser();
		}

		if (ldapProperties == null) {
			ldapProperties = fileRepository.getLDAPProperties(sedexId);
		}
		// The mandant's default locale becomes the JVM-wide default before the cache is cleared,
		// so bundles loaded afterwards follow it.
		Locale.setDefault(new Locale(fileRepository.getDefaultLocale(sedexId)));
		SeamResourceBundle.clearCache();

		if (ldapProperties.isLdapEnabled()) {
			return AuthWithLDAP(sedexId);
		} else {
			return AuthWithDB(sedexId);
		}

	}

	protected boolean AuthWithDB(String sedexId) {

		log.debug("authenticating {0} using DB", credentials.getUsername());
		// Schritt 1: Authentifizierung aus der DB
		user = adminService.getUserByName(credentials.getUsername(), sedexId);
		// A missing user, or one without roles, is not rejected here. The same credentials are
		// tried again as a super-user.
		if (user == null || user.getRole() == null || user.getRole().isEmpty()) {
			// Schritt 2: Wenn's nicht glatt läuft mit einem Superuser
			// versuchen
			return isSuperUser();
		} else {
			// Benutzer wurde gefunden: Autorisierung einrichten
			if (user.equalsPassword(credentials.getPassword())) {
				identity.setUser(user);
				for (Role r : user.getRole()) {
					identity.addRole(r.getName());
				}
				// Sprache einstellen
				localeSelector.selectLanguage(user.getDefaultLanguage());
				// Session time out aus den properties auslesen
				try {
					String time_out = propertyRepository.findByName(sedexId,
							"timeout.time").getValue();
					// The property holds minutes, so a value of 30 gives a session timeout of 1800
					// seconds. A missing property or a non-numeric value only logs an error, and
					// the login still succeeds.
					int time_out_int = Integer.parseInt(time_out);
					log.debug("Session time out is {0} min", time_out_int);
					ServletContexts.instance().getRequest()
							.getSession().setMaxInactiveInterval(time_out_int * 60);
				} catch (Exception ex) {
					log.error("e-0430 | Can't update session timeout", ex);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	protected boolean AuthWithLDAP(String sedexId) {
		DirContext ctx = null;
		String username = credentials.getUsername();

		// A new User is built for each LDAP login and linked to the mandant found by sedex id. Its
		// empty, mutable role list is filled later by addRole.
		user = new User();
		user.setUsername(username);
		user.setMandant(mandantRepository.findById(sedexId));
		user.setRole(new ArrayList<Role>());

		log.info("authenticating {0} using LDAP", username);

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapProperties.getProviderURL());
		env.put(Context.SECURITY_AUTHENTICATION,
				ldapProperties.getAuthenticationType());
		String baseFilter = ldapProperties.getBaseFilter();
		String baseCtxDN = ldapProperties.getBaseCtxDN();
		// The principal DN is baseFilter=name,baseCtxDN. For example, with baseFilter uid and
		// baseCtxDN ou=people,dc=example, user jdoe binds as uid=jdoe,ou=people,dc=example.
		// Rdn.escapeValue escapes DN special characters such as commas.
		String dnUsername = username == null ? null : Rdn
				.escapeValue(username);
		env.put(Context.SECURITY_PRINCIPAL, baseFilter + "=" + dnUsername
				+ "," + baseCtxDN);
		String password = credentials.getPassword();
		// A null or empty password never reaches the directory, so such logins can only succeed as
		// a super-user.
		if (password == null || password.isEmpty()) {
			return isSuperUser();
		}
		env.put(Context.SECURITY_CREDENTIALS, password);

		boolean passwordOK = false;
		try {
			ctx = new InitialLdapContext(env, null);

			// Aktuelle Sprache aus LDAP abholen und setzen
			// Ignore error we use the default language
			try {
				// Searches only the user's own entry for the language attribute. Any failure here,
				// including a missing attribute, leaves the login successful and stores the
				// selector's current language instead.
				SearchControls ctls = new SearchControls();
				ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
				String filter = "(" + baseFilter + "=" + escapeLdapFilter(username) + ")";
				NamingEnumeration ne = ctx.search(baseFilter + "=" + dnUsername
						+ "," + baseCtxDN, filter, ctls);
				SearchResult sr = (SearchResult) ne.next();
				String languageAttributeID = ldapProperties
						.getLanguageAttributeID();
				String lang = sr.getAttributes().get(languageAttributeID)
						.get().toString();
				log.info("Set language {0}", lang);
				localeSelector.selectLanguage(lang);
				user.setDefaultLanguage(lang);
			} catch (Exception ex) {
				String defaultLocale = localeSelector.getLanguage();
				user.setDefaultLanguage(defaultLocale);
				log.warn(
						"w-0432 | Unable to read user's language {0} {1} will be used",
						ex.getMessage(), defaultLocale);
			}

		} catch (Exception ex) {
			// A failed bind, including a wrong password, is not final: the super-user lookup
			// decides the result, and only a failure of that lookup is logged.
			passwordOK = isSuperUser();
			if (!passwordOK) {
				log.info("i-0430 | login failed {0}", ex);
			}
			return passwordOK;
		} finally {
			try {
				ctx.close();
			} catch (Exception ignored) {
			}
		}

		// Passwort ist ok, jetzt werden die Rollen ausgelesen
		if (ldapProperties.getBindDN() != null) {
			// Roles are searched with the configured bind account when one is set. Otherwise env
			// still holds the user's own principal and password from the login bind.
			env.put(Context.SECURITY_PRINCIPAL, ldapProperties.getBindDN());
			env.put(Context.SECURITY_CREDENTIALS,
					ldapProperties.getBindCredential());
		}

		try {
			ctx = new InitialLdapContext(env, null);
			SearchControls ctls = new SearchControls();

			String rolesCtxDN = ldapProperties.getRolesCtxDN();
			String roleFilter = ldapProperties.getRoleFilter();
			String roleAttributeID = ldapProperties.getRoleAttributeID();

			ctls.setReturningAttributes(new String[] { roleAttributeID });
			ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// Each literal 'username' in the configured filter, quotes included, is replaced by
			// the filter-escaped name. quoteReplacement stops replaceAll from treating the
			// backslashes that escaping adds as special. For example, (member='username') with the
			// name a*b becomes (member=a\2ab).
			String filter = roleFilter.replaceAll("'username'",
					Matcher.quoteReplacement(escapeLdapFilter(username)));
			NamingEnumeration results = ctx.search(rolesCtxDN, filter, ctls);
			// Each value of the role attribute is compared with all four mappers. One directory
			// value can therefore add several application roles, and values that match no mapper
			// are ignored.
			while (results != null && results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				NamingEnumeration roles = sr.getAttributes()
						.get(roleAttributeID).getAll();
				while (roles.hasMoreElements()) {
					String role = roles.nextElement().toString();
					log.debug("Role {0}", role);

					// evtl. Rollen mappen
					if (role.equals(ldapProperties.getAdminRoleMapper())) {
						log.info("Mapping role {0} to {1}", role,
								LDAPProperties.DEFAULT_ADMIN_ROLE);
						addRole(LDAPProperties.DEFAULT_ADMIN_ROLE);
					}
					if (role.equals(ldapProperties.getActiveUserRoleMapper())) {
						log.info("Mapping role {0} to {1}", role,
								LDAPProperties.DEFAULT_ACTIVEUSER_ROLE);
						addRole(LDAPProperties.DEFAULT_ACTIVEUSER_ROLE);
					}
					if (role.equals(ldapProperties.getPassiveUserRoleMapper())) {
						log.info("Mapping role {0} to {1}", role,
								LDAPProperties.DEFAULT_PASSIVEUSER_ROLE);
						addRole(LDAPProperties.DEFAULT_PASSIVEUSER_ROLE);
					}
					if (role.equals(ldapProperties.getSuperUserRoleMapper())) {
						log.info("Mapping role {0} to {1}", role,
								LDAPProperties.DEFAULT_SUPERUSER_ROLE);
						addRole(LDAPProperties.DEFAULT_SUPERUSER_ROLE);
					}

				}
			}
			// Gesamte Identity muss sich in User/Rollen wiederspiegeln
			identity.setUser(user);
			// Success does not depend on finding any role, so a user with no mapped role still
			// logs in.
			return true;
		} catch (Exception ex) {
			log.warn("w-0431 | unable to read user's roles {0}", ex);
		} finally {
			try {
				ctx.close();
			} catch (Exception ignored) {
			}
		}
		// Reached only when the role search failed: the password was accepted, but the login is
		// refused.
		return false;
	}

	private boolean isSuperUser() {
		boolean result = false;

		// Overwrites the user field, so a super-user login outjects the super-user instead of any
		// user built earlier.
		user = adminService.getSuperUser(credentials.getUsername());

		// A failed lookup returns here, before the resource bundle is read.
		if (user == null) {
			return result;
		} else {
			if (user.equalsPassword(credentials.getPassword())) {
				identity.setUser(user);
				for (Role r : user.getRole()) {
					identity.addRole(r.getName());
				}
				localeSelector.selectLanguage(user.getDefaultLanguage());
				result = true;
			} else {
				result = false;
			}
		}
		// read resource bundle
		SeamResourceBundle.getBundle().getKeys();
		return result;
	}

	/**
	 * Keeps the outjected user's role list and the identity's roles in step. It depends on the
	 * role list created in AuthWithLDAP.
	 */
	private void addRole(String role) {
		user.getRole().add(new Role(role));
		identity.addRole(role);
	}

	// Escapes the special characters of an LDAP search filter value
	private static String escapeLdapFilter(String value) {
		// For example, (x*) becomes \28x\2a\29. Every other character, commas included, passes
		// through unchanged.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
