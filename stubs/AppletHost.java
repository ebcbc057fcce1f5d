import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the browser that hosts the applet (JDK 17 has no appletviewer): shows
 * VideoClipApplet in a Frame of the page's width and height, gives it the code base,
 * document base and the name=value parameters of the command line, prints showStatus,
 * then calls init() and start(); closing the window calls stop() and ends.
 * login=user:password is the browser's login to the page's site.
 *
 *   java AppletHost codebase=clips/ [documentbase=URL] [login=user:password] width=320 height=260 ...
 */

public class AppletHost implements AppletStub {
	public Map<String, String> parameters = new HashMap<>();
	public URL codeBase, documentBase;

	public static void main ( String [] args ) throws Exception {
		open(args);
	}

	public static VideoClipApplet open ( String... args ) throws Exception {
		AppletHost host = new AppletHost();
		for ( String arg : args )
			host.parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		String base = host.parameters.getOrDefault("codebase", "clips/");
		host.codeBase = base.contains(":") ? new URL(base) : new File(base).getAbsoluteFile().toURI().toURL();
		host.documentBase = new URL(host.codeBase, host.parameters.getOrDefault("documentbase", "index.html"));

		String login = host.getParameter("login");
		if ( login != null )
			// the browser's login to the page's site, which the applet's URLConnections take on
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication () {
					return new PasswordAuthentication(login.substring(0, login.indexOf(':')),
						login.substring(login.indexOf(':') + 1).toCharArray());
				}
			});

		VideoClipApplet applet = new VideoClipApplet();
		applet.setStub(host);
		Frame frame = new Frame("VideoClipApplet");
		frame.add(applet);
		applet.setPreferredSize(new Dimension(Integer.parseInt(host.getParameter("width")), Integer.parseInt(host.getParameter("height"))));
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing ( WindowEvent event ) {
				applet.stop();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	public boolean isActive () { return true; }
	public URL getDocumentBase () { return documentBase; }
	public URL getCodeBase () { return codeBase; }
	public String getParameter ( String name ) { return parameters.get(name.toLowerCase()); }
	public void appletResize ( int width, int height ) {}

	// the browser's side: showStatus prints the status line when it changes; the rest does nothing
	public String status;
	public AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
		new Class [] { AppletContext.class }, ( proxy, method, args ) -> {
			if ( method.getName().equals("showStatus") && !args[0].equals(status) )
				System.out.println("status: " + (status = (String) args[0]));
			return null;
		});

	public AppletContext getAppletContext () { return context; }

}
