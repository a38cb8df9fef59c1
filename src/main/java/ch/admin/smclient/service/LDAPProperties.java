/*
 * Plain mutable holder for one mandant's LDAP connection, search and role-mapping settings. Every
 * setter stores its string unchanged except setLdapEnabled, which converts its text to a boolean;
 * getters return the stored value, so a field never set stays null, or false for the enabled flag.
 */
package ch.admin.smclient.service;

/**
 * LDAP settings of a mandant, as FileRepository.getLDAPProperties reads them from its config file.
 * The role mappers name the LDAP roles that grant the program's roles; the DEFAULT_*_ROLE names are
 * the program's roles (as stored in the role table) and the mappers' defaults.
 */
public class LDAPProperties {

    /**
     * These names are only constants here; no getter of this class falls back to them, so
     * getAdminRoleMapper returns null, not Admin, until setAdminRoleMapper is called.
     */
    public static final String DEFAULT_ADMIN_ROLE = "Admin";
    public static final String DEFAULT_ACTIVEUSER_ROLE = "ActiveUser";
    public static final String DEFAULT_PASSIVEUSER_ROLE = "PassiveUser";
    public static final String DEFAULT_SUPERUSER_ROLE = "SuperUser";

    /**
     * Starts false through the Java default, so LDAP counts as disabled for an instance whose
     * setLdapEnabled was never called.
     */
    private boolean ldapEnabled;
    private String providerURL;
    private String baseFilter;
    private String baseCtxDN;
    private String authenticationType;
    private String bindDN;
    private String bindCredential;
    private String rolesCtxDN;
    private String roleFilter;
    private String roleAttributeID;
    private String languageAttributeID;
    /**
     * The four mapper fields are independent of each other; setting one leaves the others
     * untouched, and a null argument sets that mapper back to null.
     */
    private String adminRoleMapper;
    private String activeUserRoleMapper;
    private String passiveUserRoleMapper;
    private String superUserRoleMapper;

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    /** "true" (any case) enables LDAP; a missing value disables it. */
    public void setLdapEnabled(String ldapEnabled) {
        // Boolean.parseBoolean does not trim, so " true" with a leading space, "yes" or "1" all
        // give false, while "TRUE" gives true.
        this.ldapEnabled = Boolean.parseBoolean(ldapEnabled);
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public String getBaseFilter() {
        return baseFilter;
    }

    public void setBaseFilter(String baseFilter) {
        this.baseFilter = baseFilter;
    }

    public String getBaseCtxDN() {
        return baseCtxDN;
    }

    public void setBaseCtxDN(String baseCtxDN) {
        this.baseCtxDN = baseCtxDN;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getBindDN() {
        return bindDN;
    }

    public void setBindDN(String bindDN) {
        this.bindDN = bindDN;
    }

    public String getBindCredential() {
        return bindCredential;
    }

    public void setBindCredential(String bindCredential) {
        // Stored as the exact string passed, with no trimming or encoding, and returned the same
        // way by getBindCredential.
        this.bindCredential = bindCredential;
    }

    public String getRolesCtxDN() {
        return rolesCtxDN;
    }

    public void setRolesCtxDN(String rolesCtxDN) {
        this.rolesCtxDN = rolesCtxDN;
    }

    public String getRoleFilter() {
        return roleFilter;
    }

    public void setRoleFilter(String roleFilter) {
        this.roleFilter = roleFilter;
    }

    public String getRoleAttributeID() {
        return roleAttributeID;
    }

    public void setRoleAttributeID(String roleAttributeID) {
        this.roleAttributeID = roleAttributeID;
    }

    public String getLanguageAttributeID() {
        return languageAttributeID;
    }

    public void setLanguageAttributeID(String languageAttributeID) {
        this.languageAttributeID = languageAttributeID;
    }

    public String getAdminRoleMapper() {
        return adminRoleMapper;
    }

    public void setAdminRoleMapper(String adminRoleMapper) {
        this.adminRoleMapper = adminRoleMapper;
    }

    public String getActiveUserRoleMapper() {
        return activeUserRoleMapper;
    }

    public void setActiveUserRoleMapper(String activeUserRoleMapper) {
        this.activeUserRoleMapper = activeUserRoleMapper;
    }

    public String getPassiveUserRoleMapper() {
        return passiveUserRoleMapper;
    }

    public void setPassiveUserRoleMapper(String passiveUserRoleMapper) {
        this.passiveUserRoleMapper = passiveUserRoleMapper;
    }

    public String getSuperUserRoleMapper() {
        return superUserRoleMapper;
    }

    public void setSuperUserRoleMapper(String superUserRoleMapper) {
        // Like the other mapper setters it stores any value, including an empty string, without
        // checking it against the role names above.
        this.superUserRoleMapper = superUserRoleMapper;
    }
}
