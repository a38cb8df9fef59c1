/*
 * Lists the message packs of the user's mandant as selectable rows and sends the ticked ones.
 * fetchAvailablePackages fills the availablePackages data model when the view first needs it. send
 * collects the selected names, clears their ticks and hands the names to MessagePackService. Both
 * methods share the list, so send depends on the factory having run.
 */
package ch.admin.smclient.web.testplatform;

import ch.admin.smclient.model.User;
import ch.admin.smclient.service.testplatform.MessagePackService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessages;

@Name("packageBean")
public class PackageBean {

    @DataModel
    private List<SelectablePackage> availablePackages;

    @In
    MessagePackService messagePackService;

    @In
    FacesMessages facesMessages;

    @In
    User user;

    @Factory(value = "availablePackages")
    public void fetchAvailablePackages() {
        availablePackages = new ArrayList<SelectablePackage>();
        // Produces one row per pack name returned for the user's sedex id, each unselected.
        String[] packages = messagePackService.getMessagePacks(user.getMandantSedexId());
        for (String aPackage : packages) {
            availablePackages.add(new SelectablePackage(aPackage));
        }
    }

    /**
     * The parameter shadows the injected user, so packs go out as the caller-supplied user. An
     * empty selection still calls send with an empty list and still shows the success message.
     */
    public void send(User user) throws IOException {
        List<String> packages = new ArrayList<String>();
        for (SelectablePackage selectablePackage : availablePackages) {
            if (selectablePackage.isSelected()) {
                packages.add(selectablePackage.getName());
                // deselect package
                selectablePackage.setSelected(Boolean.FALSE);
            }
        }

        messagePackService.send(packages, user);
        StatusMessages.instance().addFromResourceBundle("packagelist.messagepack.send.sucess");
    }

    public static class SelectablePackage {

        private boolean selected;
        private String name;

        /**
         * The constructor is private, so rows are created only by the enclosing bean.
         */
        private SelectablePackage(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
