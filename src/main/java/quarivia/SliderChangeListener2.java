package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider change events to QuariVia.jSlider2_stateChanged; holds no state.
 */
class SliderChangeListener2 implements ChangeListener
{
  private QuariVia frame;

  SliderChangeListener2(QuariVia frame)
  {
    this.frame = frame;
  }

  public void stateChanged(ChangeEvent e)
  {
    this.frame.jSlider2_stateChanged(e);
  }
}
