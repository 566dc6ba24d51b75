/*
 * Sends every link the WebView would follow through a background loader thread, which fetches the
 * page itself with HttpURLConnection, adds a session cookie and session-token header, and posts
 * the body back to the WebView as data. Download links with a recognised file name open the
 * downloads activity instead. A stack of fetched URLs backs goBack, retry and clearTop. An
 * OnLoadingListener hears loading start, first data, category headers and finish, mostly posted to
 * the thread that built the client. The listener must be set before any page loads, because the
 * posted callbacks call it without a null check.
 */
package at.sms.android.apps.content.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.net.api.verification.VerifyMsisdn;
import at.sms.android.apps.content.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

public class SmsAtClient extends WebViewClient
{
	/**
	 * In onLoading, clientHandling is true when this client's loader started the fetch, and false
	 * when WebView's own page events report it.
	 */
	public interface OnLoadingListener
	{
		public void onLoading(boolean loadingStarted, String url, boolean error, boolean clientHandling);

		public void onCategoryIdChanged(String cid, String productKey);

		// called before onLoading(false) for the same page
		public void onDataReceived();
	}

	private OnLoadingListener onLoadingListener;
	/**
	 * Content-Type parameter prefix; the text after it becomes the charset used to decode the
	 * fetched body.
	 */
	private static final String CHARSET = "charset=";
	/**
	 * Thirty seconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;
	private WebView webView;
	private LoadHandler loadHandler;
	/**
	 * Fetched URLs with the current page on top; a URL equal to the top is not pushed again.
	 */
	private Stack<String> history = new Stack<String>();
	/**
	 * Bound to the constructing thread's looper; all WebView calls and most listener callbacks are
	 * posted through it.
	 */
	private Handler handler;
	private String userAgent;
	/**
	 * Picks which session-token and category header names are used; any other value sends no token
	 * header and reads no category headers.
	 */
	private int type; // 0 = content, 1 = newsflash

	/**
	 * Read once at class load, so a later change of the redirect URL is not seen; URLs starting
	 * with it are checked as downloads.
	 */
	private static final String DOWNLOAD_URL =
			App.getPreferences().getRedirectUrl()
			+ App.getContext().getString(R.string.download_path);

	/**
	 * Captures WebView's user agent so direct fetches send the same one, and starts a "LoadUrl"
	 * background thread that is not stopped here.
	 */
	public SmsAtClient(Context context, WebView webView, int type)
	{
		this.webView = webView;
		this.type = type;
		this.webView.setWebViewClient(this);

		handler = new Handler();
		userAgent = webView.getSettings().getUserAgentString();

		HandlerThread thread = new HandlerThread("LoadUrl", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		loadHandler = new LoadHandler(thread.getLooper());

		// Downloads WebView detects go through the same loader, so download links can still open
		// the downloads activity.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						    long contentLength) {
				loadUrl(url);
			}
		});
	}

	public void setOnLoadingListener(OnLoadingListener onLoadingListener)
	{
		this.onLoadingListener = onLoadingListener;
	}

	/**
	 * Returning true stops WebView from loading the link itself; the new thread only queues the
	 * URL for the loader.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				loadUrl(url);
			}
		};
		thread.start();
		return true;
	}

	/**
	 * Queues the URL on the loader thread, where messages are handled one at a time in send order.
	 */
	public void loadUrl(String url)
	{
		Message msg = loadHandler.obtainMessage();
		msg.obj = url;
		loadHandler.sendMessage(msg);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		setLoading(url, false);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		setLoadingFinished(url, false);
	}

	private void load(final String url)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Clears the current view, then renders the fetched HTML with url passed as WebView's history
	 * URL.
	 */
	private void load(final String baseUrl, final String htmlContent,
		   		  final String mimeType, final String encoding,
				  final String url)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				webView.clearView();
				webView.loadDataWithBaseURL(baseUrl, htmlContent, mimeType, encoding, url);
			}
		});
	}

	/**
	 * Decides whether the session-token header is sent: the hosts must match ignoring case, and an
	 * unparsable redirect URL gives false.
	 */
	private static boolean isSessionHost(URL target)
	{
		try
		{
			URL base = new URL(App.getPreferences().getRedirectUrl());
			return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost());
		}
		catch(MalformedURLException e)
		{
			return false;
		}
	}

	/**
	 * Example: with [A, B], pushing B leaves [A, B], while pushing A gives [A, B, A].
	 */
	private void addToHistory(String url)
	{
		if(url != null)
		{
			if(history.isEmpty() || !url.equals(history.peek()))
			{
				history.push(url);
			}
		}
	}

	public String getUrl()
	{
		if(history.size() > 0)
		{
			return history.peek();
		}
		return null;
	}

	/**
	 * Needs two entries, because the top one is the page currently shown.
	 */
	public boolean canGoBack()
	{
		return history.size() > 1;
	}

	/**
	 * After the pop, loadUrl refetches the new top; addToHistory sees it already on top and does
	 * not push it twice.
	 */
	public void goBack()
	{
		if(history.size() > 1)
		{
			history.pop();
			loadUrl(history.peek());
		}
	}

	/**
	 * @return size of history stack
	 */
	public int clearTop()
	{
		// Drops the current page without loading another; on an empty stack it returns 0.
		if(history.size() > 0)
		{
			history.pop();
		}
		return history.size();
	}

	/**
	 * Refetches the current page; does nothing when the history is empty.
	 */
	public void retry()
	{
		if(history.size() > 0)
		{
			loadUrl(history.peek());
		}
	}

	private void setLoading(final String url, final boolean clientHandling)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				onLoadingListener.onLoading(true, url, false, clientHandling);
			}
		});
	}

	private void setLoadingFinished(final String url, final boolean error)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				onLoadingListener.onLoading(false, url, error, false);
			}
		});
	}

	private void setDataReceived()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				onLoadingListener.onDataReceived();
			}
		});
	}

	/**
	 * Runs on the background looper, so the blocking network read stays off the WebView's thread.
	 */
	private class LoadHandler extends Handler
	{
		public LoadHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			String url = (String) msg.obj;

			// A guessed name that is null or ends in ".bin" falls through to a normal page fetch.
			if(url.startsWith(DOWNLOAD_URL))
			{
				String filename = LinkUtil.guessFileName(url, null, null);
				if(filename != null && !filename.endsWith(".bin"))
				{
					Intent i = new Intent(DownloadsActivity.INTENT_DOWNLOAD_ITEM, Uri.parse(url));
					// NEW_TASK is needed because the activity is started from the application
					// context, not from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getContext().startActivity(i);
					return;
				}
			}

			setLoading(url, true);
			VerifyMsisdn.checkVerify();

			// Tracking URLs go straight to WebView, skipping history, the cookie and the token
			// header.
			if(url.matches(".*/track\\.fcgi.*"))
			{
				load(url);
			}
			else
			{
				String charset = "ISO-8859-1";

				SessionManager sm = App.getSessionManager();
				if(!sm.isAuthenticated())
				{
					sm.login();
				}

				// Added before the fetch, so a failed page still becomes the top and retry fetches
				// it again.
				addToHistory(url);
				try
				{
					// The SCL cookie lets WebView's own requests to the redirect host carry the
					// session token too.
					CookieManager cm = CookieManager.getInstance();
					cm.setCookie(App.getPreferences().getRedirectUrl(),
							"SCL=" + sm.getSessionToken());

					URL target = new URL(url);
					HttpURLConnection connection =
						(HttpURLConnection) target.openConnection();

					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);

					if(isSessionHost(target))
					{
						if(type == 0)
						{
							connection.addRequestProperty(App.getContext().getString(R.string.session_token),
									sm.getSessionToken());
						}
						else if(type == 1)
						{
							connection.addRequestProperty(App.getContext().getString(R.string.session_token_newsflash),
									sm.getSessionToken());
						}
					}

					connection.addRequestProperty(
							"User-Agent", userAgent);

					// Fails with an exception on connection errors or error statuses, which the
					// catch below reports as a finished load with error.
					InputStream is = connection.getInputStream();

					String contentType = connection.getContentType();
					if(contentType != null)
					{
						// Example: "text/html; charset=UTF-8" gives type "text/html" and charset
						// "UTF-8"; with no charset parameter, ISO-8859-1 stays.
						String[] strings = contentType.split("; *");
						contentType = strings[0];

						for(int i = 1; i < strings.length; i++)
						{
							if(strings[i].startsWith(CHARSET))
							{
								charset = strings[i].substring(CHARSET.length());
								break;
							}
						}
					}

					Uri uri = Uri.parse(connection.getURL().toString());
					String baseUrl = uri.getScheme() + "://" + uri.getHost();
					if(uri.getPort() > 0)
					{
						baseUrl += ":" + uri.getPort();
					}
					baseUrl += uri.getPath();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int length;
					// Makes onDataReceived fire once, on the first chunk, and only if the body is
					// not empty.
					boolean first = true;
					while((length = is.read(buf)) != -1)
					{
						if(first)
						{
							setDataReceived();
							first = false;
						}
						baos.write(buf, 0, length);
					}

					String categoryId = null;
					String productKey = null;

					if(type == 0)
					{
						categoryId =
							connection.getHeaderField(
									App.getContext().getString(R.string.header_cid));
						productKey =
							connection.getHeaderField(
									App.getContext().getString(R.string.header_product_key));
					}
					else if(type == 1)
					{
						categoryId =
							connection.getHeaderField(
									App.getContext().getString(R.string.header_cid_newsflash));
						productKey =
							connection.getHeaderField(
									App.getContext().getString(R.string.header_product_key_newsflash));
					}

					// Called directly on the loader thread, unlike the posted callbacks.
					if(onLoadingListener != null)
					{
						onLoadingListener.onCategoryIdChanged(categoryId, productKey);
					}

					is.close();
					baos.close();

					// An unsupported charset name throws here and ends in the error path; an empty
					// body is reported as a finished load with error.
					String htmlContent = new String(baos.toByteArray(), charset);
					if(htmlContent == null || "".equals(htmlContent))
					{
						App.warn("response was empty");
						setLoadingFinished(url, true);
					}
					else
					{
						// On success, onLoading(false) comes later from onPageFinished, once
						// WebView has rendered the data.
						load(baseUrl, htmlContent, contentType, "UTF-8", url);
					}
				}
				catch(Exception e)
				{
					App.error("failed to get content", e);
					setLoadingFinished(url, true);
				}
			}
		}
	}
}
