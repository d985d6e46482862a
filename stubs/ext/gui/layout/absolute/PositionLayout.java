// Stand-in for ext.gui.layout.absolute.PositionLayout (outside code no registry serves): an
// absolute layout, laid out like the XYLayout stand-in; the size hint is the least height.
package ext.gui.layout.absolute;

import com.borland.jbcl.layout.XYLayout;

public class PositionLayout extends XYLayout {
    public void setSizeHint(int hint) { setHeight(hint); }
}
