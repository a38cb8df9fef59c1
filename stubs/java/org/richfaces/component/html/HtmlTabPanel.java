/* Stand-in for the RichFaces 3 tab panel component org.richfaces.component.html.HtmlTabPanel (RichFaces 3 is not
   served by any registry): the RichFaces 4 tab panel under the old name. */
package org.richfaces.component.html;

import org.richfaces.component.UITabPanel;

public class HtmlTabPanel extends UITabPanel {
}
