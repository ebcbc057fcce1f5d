package netscape.javascript;

import java.applet.Applet;

/**
 * STAND-IN for the browser's JavaScript bridge (gone from JDK 17, and there is no browser
 * here): the page of every applet has an empty document.cookie, and eval runs nothing.
 * Build and run with --limit-modules java.desktop so that this class is the one loaded.
 */

public class JSObject {

	public static JSObject getWindow ( Applet applet ) {
		return new JSObject();
	}

	// window.document is the page; any other member, such as document.cookie, is empty
	public Object getMember ( String name ) {
		return name.equals("document") ? this : "";
	}

	/**
	 * Always null, unlike the browser's JSObject, which runs the script in the page and returns
	 * its result.
	 */
	public Object eval ( String script ) {
		return null;
	}

}
