/*
 * Passes every property change it receives to owner.speakerSlider_propertyChange, so all the
 * handling happens in QuariVia.
 */
package quarivia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SliderChangeListener implements PropertyChangeListener
{

  private QuariVia owner;

  SliderChangeListener(QuariVia owner)
  {
    this.owner = owner;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    owner.speakerSlider_propertyChange(event);
  }
}
