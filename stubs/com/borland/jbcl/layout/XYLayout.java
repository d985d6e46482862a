// Stand-in for JBuilder's com.borland.jbcl.layout.XYLayout (outside code no registry serves):
// a small absolute layout. Each component sits at its XYConstraints position; a width or height
// of -1 takes the component's preferred size.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class XYLayout implements LayoutManager2 {
    private final Map<Component, XYConstraints> places = new HashMap<>();
    int width = 0;
    int height = 0;

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void addLayoutComponent(Component comp, Object constraints) {
        places.put(comp, constraints instanceof XYConstraints ? (XYConstraints) constraints : new XYConstraints(0, 0, -1, -1));
    }

    public void addLayoutComponent(String name, Component comp) { addLayoutComponent(comp, null); }

    public void removeLayoutComponent(Component comp) { places.remove(comp); }

    private Dimension sizeOf(Component c, XYConstraints p) {
        Dimension pref = c.getPreferredSize();
        return new Dimension(p.width < 0 ? pref.width : p.width, p.height < 0 ? pref.height : p.height);
    }

    public Dimension preferredLayoutSize(Container parent) {
        int w = 0, h = 0;
        for (Component c : parent.getComponents()) {
            XYConstraints p = places.getOrDefault(c, new XYConstraints());
            Dimension d = sizeOf(c, p);
            w = Math.max(w, p.x + d.width);
            h = Math.max(h, p.y + d.height);
        }
        Insets in = parent.getInsets();
        return new Dimension((width > 0 ? width : w) + in.left + in.right, (height > 0 ? height : h) + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

    public Dimension maximumLayoutSize(Container parent) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        for (Component c : parent.getComponents()) {
            XYConstraints p = places.getOrDefault(c, new XYConstraints());
            Dimension d = sizeOf(c, p);
            c.setBounds(in.left + p.x, in.top + p.y, d.width, d.height);
        }
    }

    public float getLayoutAlignmentX(Container target) { return 0.5f; }

    public float getLayoutAlignmentY(Container target) { return 0.5f; }

    public void invalidateLayout(Container target) { }
}
