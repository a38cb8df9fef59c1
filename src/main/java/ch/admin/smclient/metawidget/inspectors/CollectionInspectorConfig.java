/*
 * Holds the EL method expressions for a list's add and remove buttons. The setters return this, so
 * they can be chained. Two configs are compared by both actions as well as by the base config's
 * fields.
 */
package ch.admin.smclient.metawidget.inspectors;

import org.apache.commons.lang.ObjectUtils;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;

/**
 * Config of CollectionInspector: the actions (EL method expressions) of the add and remove buttons of a list.
 */
public class CollectionInspectorConfig
    extends BaseObjectInspectorConfig {

    private String addAction;

    private String removeAction;

    public CollectionInspectorConfig setAddAction(String addAction) {
        this.addAction = addAction;
        return this;
    }

    public CollectionInspectorConfig setRemoveAction(String removeAction) {
        this.removeAction = removeAction;
        return this;
    }

    public String getAddAction() {
        return addAction;
    }

    public String getRemoveAction() {
        return removeAction;
    }

    @Override
    public boolean equals(Object that) {
        // Equal only when the base config is equal and both actions match; ObjectUtils.equals
        // counts two nulls as equal.
        return super.equals(that) && ObjectUtils.equals(addAction, ((CollectionInspectorConfig) that).addAction)
            && ObjectUtils.equals(removeAction, ((CollectionInspectorConfig) that).removeAction);
    }

    @Override
    public int hashCode() {
        // Mixes each action into the base hash with factor 31, so equal configs hash equally; a
        // null action adds 0.
        return 31 * (31 * super.hashCode() + ObjectUtils.hashCode(addAction)) + ObjectUtils.hashCode(removeAction);
    }
}
