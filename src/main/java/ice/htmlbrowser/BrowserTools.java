/*
 * Supports the browser's dialogs. authInfo asks the user for HTTP Basic credentials and caches
 * them by site and realm; nukeAuthCache drops an entry so that the next authInfo call asks again.
 * saveFromStream lets the user pick a file and copies a stream into it, keeping the chosen
 * directory in the static cwd for the next save. findFrame finds the parent frame these dialogs
 * need, and sameFile compares two URLs.
 */
package ice.htmlbrowser;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class BrowserTools implements FilenameFilter {

    private FileDialog fd;
    private static String cwd;
    /**
     * Shared by all instances. Each key is the site, a space, then the realm, so site "h:80" with
     * realm "x" is stored under "h:80 x". Each value is a whole Authorization header value.
     */
    private static Hashtable authCache = new Hashtable();

    private Frame frameHandle;

    BrowserTools(Frame frameHandle) {
	this.frameHandle = frameHandle;
    }

    BrowserTools(Component c) {
	this.frameHandle = findFrame(c);
    }

    // site names the server that asks: a realm of the same name on another server is not the same
    synchronized String authInfo(String site, String realm) {
	String ret = (String) authCache.get(site + " " + realm);

	if (ret == null) {
	    AuthDialog ad = new AuthDialog(frameHandle, realm);
	    String username = ad.getName();
	    String password = ad.getPassword();

	    // Cancelling caches nothing, so the next request for this site and realm asks again.
	    if (username == null || password == null)
		return null;

	    String up = username + ":" + password;
	    up = Htuu.encode(up);
	    ret = "Basic " + up;
	    authCache.put(site + " " + realm, ret);
	}

	return ret;
    }

    void saveFromStream(InputStream stream) {
	BufferedInputStream bis = new BufferedInputStream(stream);
	int z;

	// first get a filename
        fd = new FileDialog(frameHandle, "Save to file", FileDialog.SAVE);

        // The first save starts in the working directory; later saves start where the last file
        // was written.
        if (cwd == null) {
            updateCwd(System.getProperty("user.dir"));
        }

        fd.setDirectory(cwd);

        fd.setFilenameFilter(this);
        fd.show();

        if (fd.getFilenameFilter() != this) {
            throw new RuntimeException("Internal Error");
        }

        // A null file name means the dialog was cancelled; the stream is then left unread.
        if (fd.getFile() == null)
            return;

	// ok, write the data to the chosen file
	// we can safely update cwd now
	updateCwd(fd.getDirectory());
	try {
	    File dir = new File(fd.getDirectory());
	    File file = new File(dir, fd.getFile());
	    FileOutputStream fos = new FileOutputStream(file);

	    while ((z = bis.read()) != -1) {
		fos.write(z);
	    }

	    bis.close();
	    fos.close();
	} catch (FileNotFoundException fnfe) {
	    // the file could not be opened; nothing is saved
	} catch (IOException ioe) {
	    // write failure is ignored
	}
    }

    /**
     * Lets the dialog list every file.
     */
    public boolean accept(File dir, String name) {
        return true;
    }

    private synchronized void updateCwd(String dir) {
        cwd = dir;
    }

    static Frame findFrame(Component c) {
	for (Component x = c; x != null; x = x.getParent()) {
	    if (x instanceof Frame)
		return (Frame) x;
	}

	return null;
    }

    static void nukeAuthCache(String site, String realm) {
	authCache.remove(site + " " + realm);
    }

    static boolean sameFile(URL a, URL b) {
	if (a == null || b == null)
	    return false;

	// check all : protocol, file, host and port.

	if (!a.getProtocol().equals(b.getProtocol()))
	    return false;

	if (!a.getFile().equals(b.getFile()))
	    return false;

	if (a.getPort() != b.getPort())
	    return false;

	String ah = a.getHost();
	String bh = b.getHost();

	if (ah == null || ah.equals(""))
	    ah = "localhost";

	if (bh == null || bh.equals(""))
	    bh = "localhost";

	if (!ah.equals(bh))
	    return false;

	return true;
    }
}
