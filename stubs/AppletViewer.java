/*
 * Stand-in for the browser's applet host, which no longer exists: it does the
 * host's part for bmview only. The <applet> tag's width, height and <param>s are
 * given as name=value arguments; the document and code base is the current folder.
 *
 *   java -cp target/classes stubs/AppletViewer.java AnsiFile=... [width=640] [height=480]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub
{
	private final Map<String, String> params = new HashMap<String, String>();

	public static void main(String[] args)
	{
		AppletViewer viewer = new AppletViewer();
		for (String arg : args)
		{
			int equals = arg.indexOf('=');
			viewer.params.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		bmview applet = new bmview();
		applet.setStub(viewer);
		applet.setPreferredSize(new Dimension(viewer.size("width", 640), viewer.size("height", 480)));
		Frame frame = new Frame("bmview");
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.add(applet);
		frame.pack();
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	private int size(String name, int fallback)
	{
		String value = params.get(name);
		return value != null ? Integer.parseInt(value) : fallback;
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		try
		{
			return Paths.get("").toAbsolutePath().toUri().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase()
	{
		return getDocumentBase();
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	/**
	 * This stub gives no applet context, where a browser host provides one.
	 */
	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
