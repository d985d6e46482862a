package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider change events to QuariVia.microphoneSlider_stateChanged; holds no state.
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
    this.frame.microphoneSlider_stateChanged(e);
  }
}
