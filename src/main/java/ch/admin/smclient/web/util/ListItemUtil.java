package ch.admin.smclient.web.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.model.SelectItem;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.international.Locale;

/**
 * A Utility class, providing methdods that are used for 'select' and 'option' components.
 * <p/>
 * It contains a method that extracts the values from the given file (dynamic-bundle.properties) and returns a List of SelectItems
 * <p/>
 * To access it in the component, do as follows:<br>
 * <h:SelectOneMenu id="restrictionSelectOneMenu" required="false"><br>
 * <f:selectItems value="#{listItemUtil.getListItems('datasecExt.Restriction')}" /><br>
 * </h:SelectOneMenu><br>
 * <p/>
 * This method should be usedby the select and option components as a value
 *
 */
@Name("listItemUtil")
@AutoCreate
public class ListItemUtil {
    /**
     * This method returns the list of Select items for select/option components in xhmtl files.
     * The prefix parameter is used to determine which type of select items should be returned.
     * <p/>
     * E.g.
     * </p>
     * <h:SelectOneMenu>
     * <f:selectItems value="#{listItemUtil.getListItems('datasecExt.ExternalCodeText')}"/>
     * </h:SelectOneMenu>
     * <p/>
     * The prefix must be of the format packageName.ClassName.
     * <p/>
     * The values are taken from the keys of bundle dynamic-bundle.properties starting with the prefix,
     * sorted by value.
     */
    public List<SelectItem> getListItems(String prefix) {
        List<SelectItem> result = new ArrayList<SelectItem>();

        //the bundle to read
        ResourceBundle bundle = SeamResourceBundle.getBundle("dynamic-bundle", Locale.instance());

        Set<String> keySet = bundle.keySet();
        // The dot keeps a prefix such as "a.B" from matching keys of "a.BC".
        prefix = prefix + ".";

        for (String key : keySet) {
            if (key.startsWith(prefix)) {
                //create the selectItem object
                SelectItem item = getSelectItem(key, bundle);
                result.add(item);
            }
        }
        // Sorts by item value, the last key segment, not by the label shown to the user.
        Collections.sort(result, new Comparator<SelectItem>() {
			@Override
			public int compare(SelectItem o1, SelectItem o2) {
				final int BEFORE = -1;
				final int EQUAL = 0;
				final int AFTER = 1;
				// Null checks put null items first; getSelectItem never returns null, so they only
				// guard the comparator itself.
				if (o1 == o2) return EQUAL;
				if (o1 == null) return BEFORE;
				if (o2 == null) return AFTER;
				// A null value would throw here; values always come from key substrings and are
				// never null.
				return o1.getValue().toString().compareTo(o2.getValue().toString());
			}
        });
        return result;
    }

    /**
     * creates a select item formed as follows
     * value: the last token following the last '.'
     * label: the value of the key (can be modified in the resource properties.
     */
    private SelectItem getSelectItem(String key, ResourceBundle bundle) {
        String label = key;

        String selItemKey = "";

        //i.e. DatasecExt_DatasecPub
        selItemKey = key.substring(key.lastIndexOf(".")+1);
        try {
            // The label falls back to the value when the key has no bundle entry.
            label = bundle.getString(key);
        } catch (Exception e) {
            //in case the key is missing in the bundle
            label = selItemKey;
        }
        return new SelectItem(selItemKey, label);
    }
}
