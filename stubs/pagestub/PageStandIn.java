// Stand-in for the web page (and browser) that hosted the phone as an applet: it gives the applet
// its page URL and <param> values, and is the page's JavaScript window, recording (and printing)
// every function call the phone makes on it.
// Run: java -cp target/quarivia.jar pagestub.PageStandIn "http://127.0.0.1/page.html?serveraddress=127.0.0.1:5070&username=alice&password=secret"
package pagestub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import netscape.javascript.JSObject;

public class PageStandIn extends JSObject implements AppletStub, AppletContext
{
  final URL page;
  final Map<String, String> params = new HashMap<>();
  /** Every call: "function(arg, ...)". */
  public final List<String> calls = new CopyOnWriteArrayList<>();
  Applet applet = null;

  public PageStandIn(String pageUrl) throws Exception
  {
    page = new URL(pageUrl);
  }

  public PageStandIn param(String name, String value)
  {
    params.put(name.toLowerCase(), value);
    return this;
  }

  /** Places the applet on the page. */
  public void host(Applet a)
  {
    applet = a;
    a.setStub(this);
  }

  // the page's JavaScript window

  public Object call(String name, Object... args)
  {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++)
    {
      sb.append(i > 0 ? ", " : "").append(args[i]);
    }
    String c = sb.append(')').toString();
    calls.add(c);
    System.out.println("page: " + c);
    return null;
  }

  public Object eval(String s)
  {
    calls.add("eval(" + s + ")");
    return null;
  }

  public Object getMember(String name) { return null; }

  public void setMember(String name, Object value) { }

  public void removeMember(String name) { }

  public Object getSlot(int index) { return null; }

  public void setSlot(int index, Object value) { }

  // the applet's view of the page

  public boolean isActive() { return applet != null; }

  public URL getDocumentBase() { return page; }

  public URL getCodeBase() { return page; }

  public String getParameter(String name) { return params.get(name.toLowerCase()); }

  public AppletContext getAppletContext() { return this; }

  public void appletResize(int width, int height) { }

  public AudioClip getAudioClip(URL url) { return null; }

  public Image getImage(URL url) { return null; }

  public Applet getApplet(String name) { return applet; }

  public Enumeration<Applet> getApplets() { return Collections.enumeration(applet == null ? List.<Applet>of() : List.of(applet)); }

  public void showDocument(URL url) { calls.add("showDocument(" + url + ")"); }

  public void showDocument(URL url, String target) { showDocument(url); }

  public void showStatus(String status) { }

  public void setStream(String key, InputStream stream) { }

  public InputStream getStream(String key) { return null; }

  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

  /** Hosts the phone in a window as a page would, printing the page calls it makes. */
  public static void main(String[] args) throws Exception
  {
    PageStandIn page = new PageStandIn(args[0]);
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      quarivia.QuariVia phone = new quarivia.QuariVia();
      page.host(phone);
      javax.swing.JFrame f = new javax.swing.JFrame("page");
      f.getContentPane().add(phone);
      f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
      phone.init();
      f.pack();
      f.setVisible(true);
    });
  }
}
