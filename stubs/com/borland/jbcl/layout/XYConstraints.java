// Stand-in for JBuilder's com.borland.jbcl.layout.XYConstraints (outside code no registry
// serves): the position and size of one component in an XYLayout.
package com.borland.jbcl.layout;

public class XYConstraints {
    public int x, y, width, height;

    public XYConstraints() { this(0, 0, -1, -1); }

    public XYConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
