/*
 * Holds, per session, the wizard's state: three fixed step labels filled on creation, a step index
 * that only next() changes, and the bound tab panel.
 */
package ch.admin.smclient.web;

import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.richfaces.component.html.HtmlTabPanel;

@Name("wizardStep")
@Scope(ScopeType.SESSION)
public class WizardStepState {

	private List<String> names;

	private int step;// only forward

	private HtmlTabPanel wizardPanel;

	@Create
	public void init() {
		names = new ArrayList<String>();
		names.add("Versicherte Person");
		names.add("Personen-ID");
		names.add("Adress");
	}

	public void next() {
		// There is no upper bound, so after three calls getName indexes past the list and throws.
		step++;
	}

	public String getName() {
		return names.get(step);
	}

	public HtmlTabPanel getWizardPanel() {
		return wizardPanel;
	}

	public void setWizardPanel(HtmlTabPanel wizardPanel) {
		this.wizardPanel = wizardPanel;
	}

}
