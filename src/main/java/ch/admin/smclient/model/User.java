/*
 * JPA entity for a web user, stored in table smUser with roles loaded eagerly. Named queries list
 * a mandant's users other than super users, sorted by username, and look up one user by name
 * within an active mandant. setNewPassword writes a random salt and its hash, and equalsPassword
 * reads the salt back from that stored value to recompute and compare the hash. isTestPlatformUser
 * and getMandantSedexId derive their results from the logical participant id and the mandant.
 */
package ch.admin.smclient.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user of the web program. Users of a mandant log in with the mandant's sedexId; super users
 * belong to no mandant. The password is kept only as a salted SHA-256 hash
 * ("salt:hash", both hex).
 */
@NamedQueries({
    // The correlated subquery drops any user holding a role named SuperUser. The by-name query
    // also requires the mandant to be active, so users of an inactive mandant are not found.
    @NamedQuery(name = "Users.selectAll", query = "select user from User user where user.mandant.sedexId = :sedexId "
            + "and not exists (select r from User u join u.role r where u = user and r.name = 'SuperUser') order by user.username"),
    @NamedQuery(name = "Users.selectByName", query = "from User user where user.username = :username "
            + "and user.mandant.sedexId = :sedexId and user.mandant.active = true")
})
@Entity
@Table(name = "smUser")
public class User implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
    private Long id;

    private String username;

    private String firstname;

    private String lastname;

    // the stored "salt:hash" of the password, never the password itself
    private String password;

    private String defaultLanguage;

    // null for a super user
    @ManyToOne
    private Mandant mandant;

    // Loaded together with the user, so the role list is filled as soon as the user is read.
    @ManyToMany(fetch = FetchType.EAGER)
    private List<Role> role;

    // a test platform user sends to and reads from its own logical participant id
    private String logicSedexId;

    private boolean ahviv;

    /**
     * Stores a new password as a freshly salted hash.
     */
    public void setNewPassword(String newPassword)
    {
        // Sixteen random bytes become a 32-character hex salt. Because each call draws a new salt,
        // setting the same password twice stores two different values.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        this.password = HexFormat.of().formatHex(salt) + ":" + hash(salt, newPassword);
    }

    /**
     * True if the given plain password is the one whose hash is stored.
     */
    public boolean equalsPassword(String plainPassword)
    {
        // A null value, or a stored value without a colon, fails every check instead of throwing.
        if (password == null || plainPassword == null || password.indexOf(':') < 0) {
            return false;
        }
        int colon = password.indexOf(':');
        // The salt is the hex before the first colon. If that part is not valid hex, parseHex
        // throws IllegalArgumentException.
        byte[] salt = HexFormat.of().parseHex(password.substring(0, colon));
        // Compares the stored and recomputed hex hashes with MessageDigest.isEqual, which does not
        // stop at the first differing byte.
        return MessageDigest.isEqual(password.substring(colon + 1).getBytes(StandardCharsets.US_ASCII),
                hash(salt, plainPassword).getBytes(StandardCharsets.US_ASCII));
    }

    // Feeds the salt bytes first, then the UTF-8 password bytes, and returns the digest as 64
    // lowercase hex characters.
    private static String hash(byte[] salt, String plainPassword)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return HexFormat.of().formatHex(digest.digest(plainPassword.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is treated as a
            // configuration error.
            throw new IllegalStateException(e);
        }
    }

    public String getMandantSedexId()
    {
        // Null for a super user, who has no mandant.
        return mandant == null ? null : mandant.getSedexId();
    }

    public boolean isTestPlatformUser()
    {
        // An empty string counts the same as no logical id.
        return logicSedexId != null && logicSedexId.length() > 0;
    }

    public Long getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getFirstname()
    {
        return firstname;
    }

    public void setFirstname(String firstname)
    {
        this.firstname = firstname;
    }

    public String getLastname()
    {
        return lastname;
    }

    public void setLastname(String lastname)
    {
        this.lastname = lastname;
    }

    public String getPassword()
    {
        return password;
    }

    // Stores the given string unchanged as the stored hash. equalsPassword accepts it only if it
    // has the salt-colon-hash form.
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage)
    {
        this.defaultLanguage = defaultLanguage;
    }

    public Mandant getMandant()
    {
        return mandant;
    }

    public void setMandant(Mandant mandant)
    {
        this.mandant = mandant;
    }

    public List<Role> getRole()
    {
        return role;
    }

    public void setRole(List<Role> role)
    {
        this.role = role;
    }

    public String getLogicSedexId()
    {
        return logicSedexId;
    }

    public boolean isAhviv()
    {
        return ahviv;
    }
}
