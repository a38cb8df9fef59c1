/*
 * Session-scoped Seam component behind the admin screens for users, roles and mandants. Form state
 * (selectedUser, selectedMandant, password1, password2, existingUser) is prepared by
 * setSelectedUser, setNewUser or createNewMandant and then consumed by saveUser or persist, which
 * clear selectedUser on success. Roles are loaded once and cached, while users and mandanten are
 * fetched again on every getter call. Checked row ids arrive in the "boxes" request parameter and
 * drive the bulk delete and toggle actions. Validation failures are reported through facesMessages
 * on named form controls, and the action stops.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.util.InvalidMandantStateException;
import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

@Name("adminBean")
@Scope(ScopeType.SESSION)
public class AdminBean {

  @In private AdminService adminService;
  @In private MandantService mandantService;

  @Logger private Log log;

  @DataModel
  private List<Role> roles;

  @DataModel
  private List<User> users;

  @DataModel
  private List<Mandant> mandanten;

  @In FacesMessages facesMessages;

  private User selectedUser = null;
  private String password1, password2; 
  /**
   * True only after setSelectedUser received a non-null user; it turns off the duplicate-name
   * check so an edited user can keep its own name.
   */
  private boolean existingUser = false;

  @RequestParameter("boxes") private String[] boxes;

  @In User user;
  private Mandant selectedMandant;

  /**
   * Keys roles by description and drops any role named SuperUser, ignoring case, so it cannot be
   * offered; if two roles share a description, the later one wins.
   */
  @Factory("roleMapper")
  public Map<String,Role> mapRoleName() {
      initRoles();
      Map<String,Role> result = new HashMap<String, Role>();
      for(Role r : roles) {
          if(!"SuperUser".equalsIgnoreCase(r.getName())){
              result.put(r.getDescription(),r);
          }
      }
      return result;
  }

  @Factory("roles")
  public void initRoles() {
      // Caches the first result; later calls reuse it unless setRoles replaces the list.
      if(roles==null){
          roles = adminService.selectAllRoles();
      }
  }

  public void saveUser() {

      // A new user is rejected when the same username already exists for the same mandant sedex
      // id.
      if(!existingUser && adminService.getUserByName(selectedUser.getUsername(), selectedUser.getMandantSedexId()) != null) {
          facesMessages.addToControlFromResourceBundle("adminRole_username", "error.user.double.entry");
          return;
      }

      // password1 must be non-null here; an empty value means no password change was requested.
      if(!password1.isEmpty()) {
          if(!password1.equals(password2)){
              facesMessages.addToControlFromResourceBundle("if_password1", "error.password.mismatch");
          } else {
              selectedUser.setNewPassword(password1);
              adminService.updateUser(selectedUser);
              selectedUser = null;
          }
      } else if(selectedUser.getPassword() != null) {
          adminService.updateUser(selectedUser);
          selectedUser = null;
      } else {
          facesMessages.addToControlFromResourceBundle("if_password1", "error.password.empty");
      }

      // Both fields are cleared after every outcome except the duplicate-name return, so a retry
      // needs the passwords typed again.
      password1 = null;
      password2 = null;

  }

  public void persist() {
      // Links the user to the new mandant before the duplicate check and the save.
      selectedUser.setMandant(selectedMandant);
      if(!existingUser && adminService.getUserByName(selectedUser.getUsername(), selectedUser.getMandantSedexId()) != null) {
          facesMessages.addToControlFromResourceBundle("adminRole_username", "error.user.double.entry");
          return;
      }
      if(password1.isEmpty()) {
          facesMessages.addToControlFromResourceBundle("if_password1", "error.password.empty");
          return;
      }
      if(!password1.equals(password2)) {
          facesMessages.addToControlFromResourceBundle("if_password1", "error.password.mismatch");
          return;
      }
      // The mandant is stored before the user; the checks above already passed, so saveUser takes
      // its password-update branch.
      mandantService.persist(selectedMandant);
      ArrayList<Role>adminRole = new ArrayList<Role>();
      initRoles();
      // Only the first role named exactly "Admin" is assigned; if none exists, the user gets an
      // empty role list.
      for (Role role : roles) {
        if ("Admin".equals(role.getName())) {
          adminRole.add(role);
          break;
        }
      }
      selectedUser.setRole(adminRole);
      saveUser();
      selectedMandant = null;
  }

  public void deleteSelectedUser() {
    if(boxes != null) {
      // Each checked box value is parsed as a Long user id; a non-numeric value throws
      // NumberFormatException before anything is deleted.
      adminService.deleteUsers(Lambda.convert(Arrays.asList(boxes), new Converter<String, Long>() {
        public Long convert(String from) {
          return Long.valueOf(from);
        }
      }));
    }
  }

  public void setNewUser() {    
    selectedUser = new User();
    // A new user defaults to the server's default locale language and the logged-in user's
    // mandant.
    selectedUser.setDefaultLanguage(Locale.getDefault().getLanguage());
    selectedUser.setMandant(user.getMandant());
    existingUser = false;
  }

  public void createNewMandant() {
      selectedUser = new User();
      existingUser = false;
      selectedMandant = new Mandant();
  }

  public void toggleActiveStateMandant() {
      if(boxes!=null){
          try {
              mandantService.toggleActiveStateMandanten(Arrays.asList(boxes));
          } catch (InvalidMandantStateException ex) {
              // The exception's name is passed as the message parameter; the list is reset whether
              // or not the toggle failed.
              facesMessages.addFromResourceBundle(StatusMessage.Severity.ERROR, "admin.error.noconfig", ex.getName());
          }
          //force to actualise view
          mandanten=null;
      }
  }

  public List<Role> getRoles() {
      return roles;
  }

  public void setRoles(List<Role> roles) {
    this.roles = roles;
  }


  public List<User> getUsers() {
    // Queries on every call, limited to the logged-in user's mandant.
    users = adminService.selectAllUsers(user.getMandantSedexId());
    return users;
  }

  public void setUsers(List<User> users) {
    this.users = users;
  }

  public User getSelectedUser() {
    return selectedUser;
  }

  public void setSelectedUser(User selectedUser) {
    existingUser = selectedUser != null;
    this.selectedUser = selectedUser;
  }

  public List<Mandant> getMandanten() {
      mandanten = mandantService.findAllAdmin();
      return mandanten;
  }

  public void setMandanten(List<Mandant> mandanten) {
      this.mandanten = mandanten;
  }

  public Mandant getSelectedMandant() {
      return selectedMandant;
  }

  public void setSelectedMandant(Mandant selectedMandant) {
      this.selectedMandant = selectedMandant;
  }

  public String getPassword1() {
    return password1;
  }

  public void setPassword1(String password1) {
    this.password1 = password1;
  }

  public String getPassword2() {
    return password2;
  }

  public void setPassword2(String password2) {
    this.password2 = password2;
  }
}
