/*
 * Settings type that adds nothing to BaseObjectInspectorConfig; SchemaInspector's constructor
 * accepts it.
 */
package ch.admin.smclient.metawidget.inspectors;

import org.metawidget.inspector.impl.BaseObjectInspectorConfig;

public class SchemaInspectorConfig
    extends BaseObjectInspectorConfig {

}
