package ice.htmlbrowser;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads the classes of the applets of one code base: from the JAR files of their ARCHIVE
 * attribute, else from the code base itself. The JDK's and the browser's own classes come from
 * the parent loader first. The applets' threads run in a thread group of the loader, and
 * BrowserSecurityManager tells by the loader's code base what its classes may do.
 */
class BrowserClassLoader extends ClassLoader {
    private URL codeBase;
    private ThreadGroup threadGroup;
    // the archives fetched so far, by their URL
    private Hashtable archives = new Hashtable();
    // the class files found in those archives, by their path in the archive
    private Hashtable archiveEntries = new Hashtable();

    BrowserClassLoader(URL codeBase) {
	super(BrowserClassLoader.class.getClassLoader());
	this.codeBase = codeBase;
	threadGroup = new ThreadGroup("applets " + codeBase);
    }

    /**
     * The code base of a loader of this kind, else null.
     */
    static Object getSecurityContext(ClassLoader loader) {
	if (loader instanceof BrowserClassLoader) {
	    return ((BrowserClassLoader)loader).codeBase;
	}
	return null;
    }

    ThreadGroup getThreadGroup() {
	return threadGroup;
    }

    /**
     * Fetches the named archives, relative to the code base, unless they were fetched before;
     * their classes are looked for before the code base's own.
     */
    synchronized void setArchiveList(String[] list) {
	for (int i = 0; i < list.length; i++) {
	    URL url;
	    try {
		url = new URL(codeBase, list[i]);
	    } catch (MalformedURLException e) {
		continue;
	    }
	    if (archives.get(url) != null) {
		continue;
	    }
	    byte[] data;
	    try {
		data = new BrowserURLLoader(url).loadURL();
	    } catch (IOException e) {
		data = null;
	    }
	    if (data == null) {
		continue;
	    }
	    archives.put(url, url);
	    try {
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
		ZipEntry entry;
		byte[] buffer = new byte[4096];
		while ((entry = zin.getNextEntry()) != null) {
		    if (entry.isDirectory() || archiveEntries.get(entry.getName()) != null) {
			continue;
		    }
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    int n;
		    while ((n = zin.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		    }
		    archiveEntries.put(entry.getName(), out.toByteArray());
		}
		zin.close();
	    } catch (IOException e) {
		// the entries read before the fault are kept
	    }
	}
    }

    protected Class findClass(String name) throws ClassNotFoundException {
	String path = name.replace('.', '/') + ".class";
	byte[] data = (byte[]) archiveEntries.get(path);
	if (data == null) {
	    try {
		data = new BrowserURLLoader(new URL(codeBase, path)).loadURL();
	    } catch (IOException e) {
		data = null;
	    }
	}
	if (data == null) {
	    throw new ClassNotFoundException(name);
	}
	return defineClass(name, data, 0, data.length);
    }

    Image getImage(URL url) {
	return new BrowserURLLoader(url).getImage();
    }
}
