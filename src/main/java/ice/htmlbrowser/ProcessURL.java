package ice.htmlbrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Fetches a URL for a frame, on DocContainer's "process_url" thread, and gives the Parser what
 * came: a text page, an image to show, other content to save to a file, or a page that tells
 * why the URL could not be had.
 *
 * A text page is read from the connection by this thread, while the parser reads what it has
 * read so far. Stop, which stops this thread, thus ends the transfer even when the thread waits
 * for data that does not come; interrupt() then ends what the parser reads of it.
 */
class ProcessURL implements Runnable
{
	private FrameInfo frame;
	private DocContainer doc;
	private Parser parser;
	private URL url;
	private String postData;

	private Thread thread;
	private InputStream in;
	// The bytes of a text page read so far. The parser reads them through a Transfer.
	private byte[] data = new byte[8192];
	private int count;
	private boolean ended;
	private IOException failure;
	private boolean stopped;
	private volatile boolean handedOver;

	ProcessURL(FrameInfo frame, DocContainer doc, Parser parser, URL url, String postData)
	{
		this.frame = frame;
		this.doc = doc;
		this.parser = parser;
		this.url = url;
		this.postData = postData;
	}

	public void run()
	{
		thread = Thread.currentThread();
		final BrowserURLLoader loader = new BrowserURLLoader(url, doc);
		String page;
		try
		{
			if (postData != null)
			{
				URLConnection uc = loader.openConnection();
				uc.setDoOutput(true);
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = uc.getOutputStream();
				out.write(postData.getBytes());
				out.close();
			}

			// throws for an unknown host, a refused connection or a 404
			in = loader.getInputStream();
			if (in == null)
			{
				throw new IOException("No data");
			}

			// after redirects the page is at another URL
			URL base = loader.getURL();
			if (!BrowserTools.sameFile(url, base))
			{
				frame.setDocumentBase(base);
			}

			String type = loader.getContentType();
			if (type == null || type.startsWith("text/"))
			{
				LexCacheCell cell = null;
				if (postData == null)
				{
					cell = Browser.getLexCache().newCell(url, type);
				}
				// The parser gets the page through a loader whose streams give what this
				// thread has read, each from the start: the parser asks for a new one to read
				// the page again in another charset.
				BrowserURLLoader pageLoader = new BrowserURLLoader(url, doc)
				{
					public InputStream getInputStream()
					{
						return new Transfer();
					}

					public void disconnect()
					{
					}

					public int getContentLength()
					{
						return loader.getContentLength();
					}
				};
				// The parser reads the first characters on this thread: they are fetched
				// before, so that no lock of the parser is held while they are awaited.
				fill();
				parser.setLexURLLoader(pageLoader, type, cell);
				handedOver = true;
				while (!ended)
				{
					fill();
				}
				return;
			}

			if (type.startsWith("image/"))
			{
				loader.disconnect();
				page = "<IMG SRC=\"" + base + "\">";
			}
			else
			{
				new BrowserTools(doc).saveFromStream(in);
				doc.setParsingDone(true, false);
				return;
			}
		}
		catch (BrowserAuthException e)
		{
			page = e.getMessage();
		}
		catch (Exception e)
		{
			String reason = e.getMessage();
			if (e instanceof UnknownHostException)
			{
				reason = "Unknown host " + reason;
			}
			page = "<HEAD><TITLE>Cannot load " + url + "</TITLE></HEAD><BODY><H1>Cannot load</H1>"
				+ url + "<P>" + reason + "</BODY>";
		}

		try
		{
			parser.setLexReader(new StringReader(page), "text/html", null, page.length());
		}
		catch (IOException e)
		{
			doc.setParsingDone(true, false);
		}
	}

	/**
	 * Reads what the connection has next, or its end.
	 */
	private void fill()
	{
		byte[] buf = new byte[8192];
		int n;
		try
		{
			n = in.read(buf);
		}
		catch (IOException e)
		{
			synchronized (this)
			{
				failure = e;
				ended = true;
				notifyAll();
			}
			return;
		}

		synchronized (this)
		{
			if (n < 0)
			{
				ended = true;
			}
			else
			{
				if (count + n > data.length)
				{
					byte[] a = data;
					data = new byte[Math.max(a.length * 2, count + n)];
					System.arraycopy(a, 0, data, 0, count);
				}
				System.arraycopy(buf, 0, data, count, n);
				count += n;
			}
			notifyAll();
		}
	}

	/**
	 * Stop was pressed, and this thread stopped. The parser gets an error at its next read of the
	 * page; this returns once it has left it, so that what is appended next is not read into the
	 * middle of a token. The page, being cut short, is not cached.
	 */
	void interrupt()
	{
		synchronized (this)
		{
			stopped = true;
			notifyAll();
		}
		if (handedOver)
		{
			doc.htmlWait(false);
		}
	}

	/**
	 * The page from its start, as far as this thread has read it.
	 */
	private class Transfer extends InputStream
	{
		private int pos;

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			if (read(b, 0, 1) < 0)
			{
				return -1;
			}
			return b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			while (true)
			{
				synchronized (ProcessURL.this)
				{
					if (stopped)
					{
						// an error, not the end: Lex does not cache a page cut short
						throw new IOException("Transfer interrupted");
					}
					if (pos < count)
					{
						int n = Math.min(len, count - pos);
						System.arraycopy(data, pos, b, off, n);
						pos += n;
						return n;
					}
					if (failure != null)
					{
						throw failure;
					}
					if (ended)
					{
						return -1;
					}
					if (Thread.currentThread() != thread)
					{
						try
						{
							ProcessURL.this.wait();
						}
						catch (InterruptedException e)
						{
						}
						continue;
					}
				}
				// the parser reads on this thread while it is handed the page
				fill();
			}
		}

		public int available()
		{
			synchronized (ProcessURL.this)
			{
				return count - pos;
			}
		}
	}
}
