// Stand-in for ext.gui.layout.absolute.PositionConstraints (outside code no registry serves):
// the place of one component in a PositionLayout.
package ext.gui.layout.absolute;

import com.borland.jbcl.layout.XYConstraints;

public class PositionConstraints extends XYConstraints {
    public PositionConstraints(int x, int y, int width, int height) { super(x, y, width, height); }
}
