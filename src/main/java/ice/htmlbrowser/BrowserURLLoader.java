package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Hashtable;

//
// Simple class for loading URL content and images.
//
class BrowserURLLoader {
    private URL url;
    private URL archiveURL;
    private URLConnection uc;
    private boolean connected;
    private int size;

    private InputStream instream;

    private Component awtRef;

    private static boolean hasDoneAuth;

    // the pages shown when a login was cancelled, or failed or could not be made
    private static final String AUTH_CANCELLED = "<HEAD><TITLE>Authorization Required</TITLE></HEAD> <BODY><H1>Authorization Required</H1> This server could not verify that you are authorized to access the document you requested. You cancelled the authorization request.</BODY>";
    private static final String AUTH_FAILED = "<HEAD><TITLE>Authorization Required</TITLE></HEAD><BODY><H1>Authorization Required</H1>This server could not verify that you are authorized to access the document you requested.  Either you supplied the wrong credentials (e.g., bad password), or your browser doesn't understand how to supply the credentials required.<P></BODY>";

    BrowserURLLoader(URL           url) {
	this.url = url;
    }

    BrowserURLLoader(URL           url,
		     Component     awtRef) {
	this(url);
	this.awtRef = awtRef;
    }

    BrowserURLLoader(URL           url,
		     URL           archiveURL) {
	this(url);
	this.archiveURL = archiveURL;
    }

    //
    // method to read from a URL into a byte array.  
    //
    public byte [] loadURL() 
	throws IOException  
    {
	byte [] data = null;

	if (uc == null) {
	    uc = url.openConnection();
	}

	size = 0;
	
        try {
	    InputStream in = getInputStream();
            DataInputStream din = new DataInputStream(in);
            byte[] buffer = new byte[4096];
            int ret;
            do {
                ret = 0;
                while ((ret = din.read(buffer)) == 0); // hacky
                if (ret > 0) {
                    byte[] tmp = data;
                    data = new byte[size + ret];
                    //
                    // copy in original data and new data
                    //
                    for(int i =0; i < size; i++) {
                        data[i] = tmp[i];
                    }
                    for(int i =0; i < ret; i++) {
                        data[i + size] = buffer[i];
                    }
                    size += ret;
                } 
            } while (ret >= 0);
	    //
	    // Tell the request host that we're through.
	    //
            din.close();
        } catch (IOException e) {
	    return null;
        }
	return data;
    }

    //
    // Method to return an image for the URL.
    // After an authentication retry the image is built from
    // the connection's ImageProducer content and cached;
    // otherwise the toolkit loads it directly.
    //
    public Image getImage() {
	Toolkit toolkit = Toolkit.getDefaultToolkit();

	Image img = (Image) imgCache.get(url);
	if (img == null) {
	    
	    if(hasDoneAuth) {
	      //
	      // Use the content as an ImageProducer so the
	      // authenticated connection is used.
	      //
	      try {
		Object content = getContent();
		if(content instanceof ImageProducer) {
		  img = toolkit.createImage((ImageProducer) content);
		  imgCache.put(url, img);
		}
	      } catch(IOException e) {
	      }
	    } else {
	      img = toolkit.getImage(url);
	    }
	}

	return img;
    }

    // cache our images
    private static Hashtable imgCache = new Hashtable();

    public void connect() throws IOException {

	if (connected) 
	    return;
	
	if (uc == null) 
	    uc = url.openConnection();
	
	uc.connect();
	connected = true;
	
    }

  public void disconnect() throws IOException {

    if (!connected) 
      return;

    if (uc instanceof HttpURLConnection) {
      ((HttpURLConnection)uc).disconnect();
    }
    connected = false;
    uc = null;
    instream = null;
  }


  //
  // Method to return the content type.
  // Opens the input stream first so the connection is established.
  //
  public String getContentType() {
    try {
      getInputStream();
    } catch(IOException e) {
      e.printStackTrace();
    }
    if (uc == null) {
      return null;
    } 
    return uc.getContentType();
  }

  //
  // Method to return the actual content object.
  //
  public Object getContent() 
    throws IOException
  {
    getInputStream();
    return uc.getContent();
  }

  //
  // Returns the content type of an already opened connection
  // without forcing a connection.
  //
  public String  getContentEncoding() {
      if (uc == null) {
	return null;
      }
      return uc.getContentType();
  }


  //
  // Returns the content length of an already opened connection,
  // or 0 if there is none.
  //
  public int getContentLength() {
      if (uc == null) {
	return 0;
      }
      return uc.getContentLength();
  }


    //
    // Heart of the URL loader code - this does all the work of handling
    // the retries for authentication etc.
    //
    public InputStream getInputStream()
	throws IOException, UnknownHostException {
	
	if (instream!=null)
	    return instream;

	InputStream instr = null;
	
	connect();
	
	if (uc == null)
	    uc = url.openConnection();
	
	URLConnection uc = this.uc; 
	
	try {
	    boolean done = false;
	    int nTries = 0;
	    String auth;

	    if (uc instanceof HttpURLConnection) {
		try {
		    HttpURLConnection.setFollowRedirects(true);
		} catch (SecurityException e) {
		}
	    }

	    while (true) {

		IOException failure = null;
		try {
		    instr = uc.getInputStream();
		} catch (IOException ioe) {
		    // Not fatal for a login asked for below; any other error status fails with it.
		    failure = ioe;
		} catch (NullPointerException npe) {
		    System.err.println("Internal error : uc=" + uc + 
				       " url=" + uc.getURL());
		    System.err.println("  -- this error is due to a JDK bug and internationalization, ");
		    System.err.println("  -- hang on while I work around it");
		    disconnect();
		    connect();
		    if (uc instanceof HttpURLConnection) {
			try {
			    HttpURLConnection.setFollowRedirects(true);
			} catch (SecurityException e) {
			    // oops.  Bad luck
			}
		    }
		    System.err.println("  -- ok continuing...");
		}

		if (uc instanceof HttpURLConnection) {
		    
		    HttpURLConnection http_uc = (HttpURLConnection) uc;
		    
		    if (http_uc.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			BrowserTools bt = new BrowserTools(awtRef);

			disconnect();

			nTries++;

			auth = http_uc.getHeaderField("WWW-Authenticate");
			if (auth == null)
			    auth = "";

			// auth sample:
			// WWW-Authenticate: Basic realm="knowhere"

			int idx0 = auth.indexOf("realm",0);

			if (idx0 != -1) {
			    idx0 += "realm".length();
			}

			int idx1 = auth.indexOf("\"", idx0);
			int idx2 = auth.indexOf("\"", idx1 + 1);
			// without a quoted realm there is nothing to log in to
			if (idx1 == -1 || idx2 == -1)
			    throw new BrowserAuthException(AUTH_FAILED);
			String realm = auth.substring(idx1 + 1, idx2);
			// credentials are kept for the one server that asked for them
			String site = http_uc.getURL().getHost() + ":" + http_uc.getURL().getPort();

			String withauth = bt.authInfo(site, realm);

			if (withauth == null) {
			  //
			  // They pressed cancel on the dialog for
			  // password entry.
			  //
			  BrowserTools.nukeAuthCache(site, realm);
			  nTries = 10;
			  throw new BrowserAuthException(AUTH_CANCELLED);
			}

			if (this.uc == null)
			    this.uc = url.openConnection();

			uc = this.uc;

			http_uc = (HttpURLConnection) uc;

			// lets force the authorization to be sent
			http_uc.setRequestProperty("Authorization", withauth);

			try {
			    HttpURLConnection.setFollowRedirects(true);
			} catch (SecurityException e) {
			}

			// this sends the request: the next retry's disconnect() must drop this connection
			uc.getContentType();
			connected = true;

			if (nTries > 5) {
			    BrowserTools.nukeAuthCache(site, realm);
			}
                        
		    } else if (http_uc.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
			//
			// Proxy authentication required.
			//
			BrowserTools bt = new BrowserTools(awtRef);
			disconnect();

			
			nTries++;
			  
			auth = http_uc.getHeaderField("Proxy-Authenticate");
			if (auth == null)
			    auth = "";
			// auth sample:
			// Proxy-Authenticate: Basic realm="knowhere"
			
			int idx0  = auth.indexOf("realm",0);
			
			if (idx0 != -1) {
			    idx0 += "realm".length();
			}
			
			int idx1 = auth.indexOf("\"", idx0);
			int idx2 = auth.indexOf("\"", idx1 + 1);
			
			// without a quoted realm there is nothing to log in to
			if (idx1 == -1 || idx2 == -1)
			    throw new BrowserAuthException(AUTH_FAILED);
			String realm = auth.substring(idx1 + 1, idx2);
			// the proxy's credentials are kept apart from those of any server
			String site = "proxy";

			String withauth = bt.authInfo(site, realm);

			if (withauth == null) {
			    //
			    // They pressed cancel on the dialog for
			    // password entry.
			    //
			    BrowserTools.nukeAuthCache(site, realm);
			    nTries = 10;
			    throw new BrowserAuthException(AUTH_CANCELLED);
			}

			if (this.uc == null)
			    this.uc = url.openConnection();
			
			uc = this.uc;
			
			http_uc = (HttpURLConnection) uc;
			
			// lets force the proxy-authorization to be sent
			http_uc.setRequestProperty("Proxy-Authorization", withauth);
			try {
			    HttpURLConnection.setFollowRedirects(true);
			} catch (SecurityException e) {
			}
			
			uc.getContentType();
			connected = true;
				
			if (nTries > 5)
			    BrowserTools.nukeAuthCache(site, realm);
			

		    } else {
			if (http_uc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			    throw new IOException("URL Not Found");
			}
			if (instr == null && failure != null) {
			    throw failure;
			}
			done = true;
			//
			// Success after at least one authentication retry.
			//
			if (nTries <= 5 && nTries > 0) {
			    hasDoneAuth = true;
			}
		    }
		} else {
		    done = true;
		}
		
		if (nTries > 5) {
		    throw new BrowserAuthException(AUTH_FAILED);
		}
		
		if (done)
		    break;
	    }
	} catch (BrowserAuthException e) {
	    throw e;
	} catch (IOException ioe) {
	    throw ioe;
	}

	instream = instr;

	return instr;
    }


    //
    // Method to return the calc'd URL for this component.
    //
    public URL getURL() { 
	if (uc == null) {
	    return null;
	}
	return uc.getURL();
    }


    //
    // Method to manually open an underlying raw 
    // URLConnection.  This return URLConnection
    // may be connected at this point or not.
    //
    public URLConnection openConnection() throws IOException {
	if (connected) {
	    disconnect();
	}
 		
	if (uc == null) {
	    uc = url.openConnection();
	}

	if (uc instanceof HttpURLConnection) {
	    try {
		HttpURLConnection.setFollowRedirects(true);
	    } catch (SecurityException e) {
		// oops, bad luck
		System.err.println(" cant follow redirects, dammit "+"\n"+e.getMessage());
	    }
	}
	return uc;
    }


    //
    // A convenience accessor that lazily creates
    // the URLConnection.
    //
    private URLConnection getUC() throws IOException {
	if (uc == null) {
	    uc = url.openConnection();
	}
	return uc;
    }

}
