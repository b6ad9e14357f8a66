/*
 * Describes ICEBrowser as a JavaBean: it supplies the bean's icons by requested type and resolves
 * the bean class once into a static cache. A missing class surfaces as NoClassDefFoundError during
 * class initialization.
 */
package ice.htmlbrowser;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

public class ICEBrowserBeanInfo extends SimpleBeanInfo
{
  // Define the beanClass constant.
  private static final Class beanClass = (ICEBrowserBeanInfo.iceBrowserClassCache != null)? ICEBrowserBeanInfo.iceBrowserClassCache: (ICEBrowserBeanInfo.iceBrowserClassCache = classForName("ice.htmlbrowser.ICEBrowser"));

  static Class iceBrowserClassCache;

  //
  // Return the icon for the requested icon type.
  //
  public Image getIcon (int iconType)
  {
    if (iconType == BeanInfo.ICON_COLOR_16x16) {
      return (loadImage("ibicon16.gif"));
    } else if (iconType == BeanInfo.ICON_MONO_16x16) {
      return (loadImage("ibicon16s.gif"));
    } else 
    if (iconType == BeanInfo.ICON_MONO_32x32) {
      return (loadImage("ibicon32s.gif"));
    } else {
      // Any other type, including ICON_COLOR_32x32, falls through to the 32-pixel color image.
      return (loadImage("ibicon32.gif"));
    }
  }

  static Class classForName(String name)
  {
    try {
      // The checked exception is turned into an error because a static field initializer cannot
      // throw a checked exception.
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
