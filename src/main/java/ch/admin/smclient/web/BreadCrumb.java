/*
 * Holds, per session, the breadcrumb trail and the name of the current page. updateCurrent
 * rebuilds both from the panel menu item that fired the event. setupPage sets only the trail, and
 * only while no trail exists yet.
 */
package ch.admin.smclient.web;

import javax.faces.event.ActionEvent;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.richfaces.component.UIPanelMenuGroup;
import org.richfaces.component.UIPanelMenuItem;

@Name("breadCrumb")
@Scope(ScopeType.SESSION)
public class BreadCrumb {

	private static final String SEPERATOR = " > ";
	private String current;
	private String breadCrumb;

	/**
	 * Running this action also ends the current long-running Seam conversation.
	 */
	@End
	public void updateCurrent(ActionEvent event) {
		UIPanelMenuItem item = (UIPanelMenuItem) event.getComponent();
		StringBuilder sb = new StringBuilder();
		sb.append(((UIPanelMenuGroup) item.getParent()).getLabel());
		sb.append(SEPERATOR);
		// Items whose id starts with "special" get the localized inbox label between group and
		// item, e.g. "Group > <inbox label> > Item".
		if (item.getId().startsWith("special")) {
			sb.append(SeamResourceBundle.getBundle().getString("template.inbox"));
			sb.append(SEPERATOR);
		}
		sb.append(item.getName());
		breadCrumb = sb.toString();
		current = item.getName();
	}

	public void setupPage(String... names) {
		// A trail that is already set is kept, so later setupPage calls change nothing until
		// updateCurrent replaces it.
		if (StringUtils.isBlank(breadCrumb)) {
			breadCrumb = StringUtils.join(names, SEPERATOR);
		}
	}

	public String getCurrent() {
		return current;
	}

	public String getBreadCrumb() {
		return breadCrumb;
	}

}
