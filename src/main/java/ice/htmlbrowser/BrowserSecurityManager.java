package ice.htmlbrowser;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLPermission;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;

/**
 * Provide limited untrusted Java applet security.
 **/
class BrowserSecurityManager extends SecurityManager {

    private Class classLoaderClass;
    // Loads JDK modules outside the boot loader (java.sql, jdk.httpserver, ...): system code too
    private ClassLoader platformLoader = ClassLoader.getPlatformClassLoader();

    // True while a security check is in progress (SecurityManager had it
    // until JDK 10): what the check itself asks meanwhile (host lookups,
    // loading the classes it uses) is not checked again.
    protected boolean inCheck;

    public BrowserSecurityManager() {
	super();
	ClassLoader cl ;
	cl = this.getClass().getClassLoader();
	//
	// Determine if we're running as an application or an applet.
	// If as an application then cl == null;
	//
	if (cl != null) {
	    classLoaderClass = cl.getClass();
	}
    }

    public Object getSecurityContext() {
        if (currentClassLoader() instanceof BrowserClassLoader) {
	    return BrowserClassLoader.getSecurityContext(currentClassLoader());
        } else {
            return null;
        }
    }

    private synchronized boolean isTrusted() {
	if (inCheck) {
	    return true;
	}
	try {
	    inCheck = true;
	    if (classLoaderDepth() == -1) {
		return true;
	    }
	    Object sc = getSecurityContext();
	    if (sc != null && sc instanceof URL
		&& ((URL)sc).getProtocol().equals("file")) {
		return true;
	    }
	    return false;
	} finally {
	    inCheck = false;
	}
    }

    // Check if creating a class loader
    // disallow if called from untrusted applet
    public synchronized void checkCreateClassLoader() {
	// JDK 17's ClassLoader constructor calls this through one or two
	// static ClassLoader methods of its own: those frames just above
	// this method are not counted, the constructor's own one is.
	Class[] classes = getClassContext();
	int skip = 0;
	while (skip + 2 < classes.length && classes[skip + 2] == ClassLoader.class) {
	    skip++;
	}
        if (classLoaderDepth() - skip != 2) {
            return;
        }
        if (!isTrusted()) {
            throw new BrowserSecurityException("classloader");
        }
    }

    // Check if the calling thread can access a thread.
    // Thread access is not restricted.
    public synchronized void checkAccess(Thread t) {
    }

    // Check if the calling thread can access a ThreadGroup.
    // Thread group access is not restricted.
    public synchronized void checkAccess(ThreadGroup t) {
    }

    // Check if the calling thread can exit the virtual machine
    public synchronized void checkExit(int status) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("exit",
					 String.valueOf(status));
        }
    }

    // Check if the calling thread can exec a command
    public synchronized void checkExec(String cmd) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("exec", cmd);
        }
    }

    // Check if the calling thread can link a shared C library
    public synchronized void checkLink(String lib) {
        switch (classLoaderDepth()) {
        case 2:
	case 3:
            throw new BrowserSecurityException("link", lib);
        }
    }

    // Check if the calling thread can get the system properties or all of them
    public synchronized void checkPropertiesAccess() {
        if (classLoaderDepth() == 2) {
            throw new BrowserSecurityException("properties");
        }
    }

    // Check if the calling thread can get a specific system property
    public synchronized void checkPropertyAccess(String key) {
	if (isTrusted())  {
	    return;
	}
	//
	// allow access to props enabled by a matching "ice." property set to true
	//
	if (classLoaderDepth() == 2 &&
	    "true".equalsIgnoreCase(System.getProperty("ice." + key))) {
	    return;
	}
	if (key.equals("ice.htmlbrowser.verbose")) {
	    return;
	}
	//
	// Deny access to these sensitive properties, allow the rest
	//
	if (key.equals("java.home") || key.equals("java.class.path") ||
	    key.equals("user.name") || key.equals("user.home") ||
	    key.equals("user.dir")) {
	    throw new BrowserSecurityException("properties attempt to access " + key);
	} else {
	    return;
	}
    }

    // Check if the calling thread can read from a given file
    // Only trusted code can read files.
    public synchronized void checkRead(String file) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("file.read", file);
        }
    }

    // Check if the calling thread can read from a given file.
    // The context argument is ignored; the standard check applies.
    public void checkRead(String file, Object context) {
      if (!isTrusted()) {
	throw new BrowserSecurityException("file.read", file);
      }
    }

    // Check if the calling thread can write to a given file
    // Only trusted code can write files.
    public synchronized void checkWrite(String file) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("file.write", file);
        }
    }

    // Check if the calling thread can delete a given file
    public void checkDelete(String file) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("file.delete", file);
        }
    }

    // Allow reading from file descriptors if the descriptor
    // is valid and the caller is trusted or reading from a socket stream.
    public synchronized void checkRead(FileDescriptor fd) {
        if ((!isTrusted() && !inClass("java.net.SocketInputStream")) ||
            !fd.valid()) {
            throw new BrowserSecurityException("fd.read");
        }
    }

    // Allow writing to file descriptors if the descriptor
    // is valid and the caller is trusted or writing to a socket stream.
    public synchronized void checkWrite(FileDescriptor fd) {
        if ((!isTrusted() && !inClass("java.net.SocketOutputStream")) ||
            !fd.valid()) {
            throw new BrowserSecurityException("fd.write");
        }
    }

    // Check if the calling thread can listen on a specific socket
    // Trusted classes can listen on any port
    public synchronized void checkListen(int port) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("socket.listen",
					       String.valueOf(port));
        }
    }

    // Check if the calling thread can accept a socket connection
    // Trusted classes can accept a socket connection from any host
    public synchronized void checkAccept(String host, int port) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("socket.accept",
					       host + ":" + String.valueOf(port));
        }
    }

    // Check if the calling thread can make a multicast
    public void checkMulticast(InetAddress maddr) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("checkmulticast");
        }
    }

    // Check if the calling thread can make a multicast (deprecated)
    public void checkMulticast(InetAddress maddr, byte ttl) {
        if (!isTrusted()) {
            throw new BrowserSecurityException("checkmulticast");
        }
    }

    // Check if the calling thread can open a socket connection
    // The calling thread can connect to the host that the
    // class was loaded from.
    // Trusted classes can connect to any host
    public synchronized void checkConnect(String host, int port) {
        if (isTrusted()) {
            return;
        }
	Object sc = getSecurityContext();
	if (sc != null && sc instanceof URL) {
	    checkConnect(((URL)sc).getHost(), host);
	    return;
	}
	throw new BrowserSecurityException("checkConnect",
					   "To " + host +
					   ":" + port);
    }

    private synchronized void checkConnect(String ourhost, String host) {
	try {
	    inCheck = true;
	    if (ourhost.equals(host))
		return;
	    try {
	        InetAddress addr = InetAddress.getByName(host);
	        if (!InetAddress.getByName(ourhost).equals(addr)) {
		    throw new BrowserSecurityException("checkConnect",
						       "To " + host +
						       " From " + ourhost +
						       "\nURL = " + 
						       getSecurityContext());
		}

	    } catch (UnknownHostException e) {
		throw new BrowserSecurityException("checkConnect",
						   "To " + host +
						   " From " + ourhost);
	    }
	} finally {
	    inCheck = false;
	}
    }

    // Check if the calling thread can open a socket connection
    // Trusted classes can connect to any host
    public void checkConnect(String host, int port, Object context) {
	checkConnect(host, port);
	if (context != null) {
	    if (context instanceof URL) {
		checkConnect(((URL)context).getHost(), host);
		return;
	    }
	    throw new BrowserSecurityException("checkConnect (unknown context)",
					       "To " + host);
	}
    }

    // Check if a window can be created without a warning on top of other applets
    public synchronized boolean checkTopLevelWindow(Object window) {
        if (!isTrusted()) {
            return false;
        }
        return true;
    }

    // Check to see if the calling applet can access a specific package
    public synchronized void checkPackageAccess(String c) {
        if (isTrusted()) {
            return;
        }
	try {
	    // JDK 17 asks this for each class its loaders load, so also for
	    // the classes this check loads: those are not checked again
	    inCheck = true;
	    int i = c.indexOf('.');
	    while (i > 0) {
		String pkg = c.substring(0, i);
		if (Boolean.getBoolean("package.restrict.access." + pkg)) {
		    throw new BrowserSecurityException("checkpackageaccess", c);
		}
		i = c.indexOf('.', i+1);
	    }
	} finally {
	    inCheck = false;
	}
    }

    public synchronized void checkPackageDefinition(String c) {
	if (isTrusted()) {
	    return;
	}
	int i = c.indexOf('.');
	while (i > 0) {
	    String pkg = c.substring(0, i);
	    if (Boolean.getBoolean("package.restrict.definition." + pkg)) {
		throw new BrowserSecurityException("checkpackagedefinition", c);
	    }
	    i = c.indexOf('.', i+1);
	}
    }

    // Check if calling thread can set the socket factory
    // This should only be allowed to trusted code
    public synchronized void checkSetFactory() {
        if (classLoaderDepth() != 2) {
            return;
        }
        if (!isTrusted()) {
            throw new BrowserSecurityException("cannotsetfactory");
        }
    }

    // Check if this thread can get job access
    // Only trusted code can print.
    public void checkPrintJobAccess() {
        if (!isTrusted()) {
            throw new BrowserSecurityException("getPrintJob");
        }
    }

    // Check if this thread can access the system clip
    public void checkSystemClipboardAccess() {
        if (!isTrusted()) {
            throw new BrowserSecurityException("checksystemclipboardaccess");
        }
    }

    // Check if this thread can access the AWT event queue
    // Only trusted code can access the event queue.
    public void checkAwtEventQueueAccess() {
        if (!isTrusted()) {
            throw new BrowserSecurityException("checkawteventqueueaccess");
        }
    }

    // Check member access
    // Public members are always accessible.
    // Other members only from the class's own loader or system code.
    public void checkMemberAccess(Class clazz, int which) {
	if (which != Member.PUBLIC) {
	    ClassLoader cl = currentClassLoader();
	    if (cl != null && cl != clazz.getClassLoader()) {
		throw new BrowserSecurityException("checkmemberaccess");
	    }
	}
    }

    public void checkSecurityAccess(String target) {
      if (!isTrusted ()) {
	throw new BrowserSecurityException ("checksecurityaccess", target);
	}
    }

    // JDK 17 asks this for whatever the methods above do not cover.
    // Trusted code may do all of it; untrusted code may still get class
    // loaders and stop threads, which were never checked, and reach a URL
    // (an image) as far as checkConnect lets it, and nothing else.
    public void checkPermission(Permission perm) {
	if (perm instanceof RuntimePermission
	    && (perm.getName().equals("getClassLoader")
		|| perm.getName().equals("stopThread"))) {
	    return;
	}
	if (isTrusted()) {
	    return;
	}
	if (perm instanceof URLPermission) {
	    try {
		URL url = new URL(perm.getName());
		checkConnect(url.getHost(), url.getPort());
		return;
	    } catch (MalformedURLException e) {
	    }
	}
	throw new BrowserSecurityException("permission", perm.toString());
    }

    // Is a method of the named class on the call stack?
    protected boolean inClass(String name) {
	Class[] classes = getClassContext();
	for (int i = 0; i < classes.length; i++) {
	    if (classes[i].getName().equals(name)) {
		return true;
	    }
	}
	return false;
    }

    // Get the ThreadGroup that an applet is running in
    // Trusted classes are in the default thread group.
    public ThreadGroup getThreadGroup() {
        ThreadGroup grp;
        ClassLoader cl = currentClassLoader();

        if ((cl != null) && (cl instanceof BrowserClassLoader)) {
            grp = ((BrowserClassLoader)cl).getThreadGroup();
        } else {
            grp = super.getThreadGroup();
        }
	return grp;
    }

    // Get the current classloader
    public ClassLoader currentClassLoader() {
        Class cl = currentLoadedClass();
      
        if (cl == null) {
            return null;
        } else {
            return cl.getClassLoader();
        }
    }
    
    // Get the current class being loaded
    public Class currentLoadedClass() {
        Class[] classes = getClassContext();
        int i = loadedClassIndex(classes);

        if (i == -1) {
            return null;
        }
        return classes[i];
    }

    // Get the depth of classloaders
    public int classLoaderDepth() {
        Class[] classes = getClassContext();
        int i = loadedClassIndex(classes);

        if (i == -1) {
            return -1;
        }
        return i - 1;
    }

    // Index of the most recent class on the stack that was not loaded by
    // the browser's class loader or the JDK's (boot, platform), else -1.
    // JDK code run through AccessController.doPrivileged (class loading,
    // fonts, ...) acts on its own: the search ends at its caller.
    private int loadedClassIndex(Class[] classes) {
	boolean privileged = false;

        for (int i = 0; i < classes.length; i++) {
            ClassLoader cl = classes[i].getClassLoader();
            if (cl != null && cl.getClass() != classLoaderClass
		&& cl != platformLoader) {
	        return i;
            }
	    if (classes[i] == AccessController.class) {
		privileged = true;
	    } else if (privileged) {
		return -1;
	    }
        }
        return -1;
    }
}
