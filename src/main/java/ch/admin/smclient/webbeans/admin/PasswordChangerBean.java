/*
 * Backs a password change form for the logged-in user. The form fills the old, new and confirm
 * values through the setters and then calls save. save first checks that the new and confirm
 * entries match, then that the old password matches the user held by the identity. Only when both
 * checks pass does it set the new password and store the user through the admin service. Each
 * failure is reported as a resource-bundle message on the matching form control. save always
 * returns null, so JSF stays on the same view.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.session.SmClientIdentity;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;

/**
 * Bean to change a users password.
 *  
 */
@Name("passwordChangerBean")
public class PasswordChangerBean {
    private String oldPassword;

    private String newPassword;

    private String confirmPassword;

    @In
    SmClientIdentity identity;

    @In
    FacesMessages facesMessages;

    @In
    AdminService adminService;

    /**
	 * Saves a new password if provided parameters are valid
	 */
    public String save() {
        // newPassword must be non-null here. A null confirmPassword counts as a mismatch. Because
        // this test comes first, the old password is checked only once the two new entries agree.
        if (!newPassword.equals(confirmPassword)) {
            facesMessages.addToControlFromResourceBundle("new_password", "error.password.mismatch.new.confirm");
        } else if (!identity.getUser().equalsPassword(oldPassword)) {
            facesMessages.addToControlFromResourceBundle("old_password", "error.password.mismatch.oldpassword");
        } else {
            User user = identity.getUser();
            // Changes the user object held by the session identity in place, then persists it. The
            // session therefore sees the new password even before any reload.
            user.setNewPassword(newPassword);
            adminService.updateUser(user);
            facesMessages.addFromResourceBundle(StatusMessage.Severity.INFO, "changepassword.success");
        }
        return null;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

}
