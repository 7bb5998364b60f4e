/*
 * Downloads a delivery list over HTTP or HTTPS, checks that it is XML, parses it and saves the raw
 * bytes, and returns a ServerResult that encodes success or the step that failed. startDelivery
 * drives the whole flow: it sends a GET through the shared HttpClient, retries once after a
 * LoginHandler login when the server answers 401 for an allowed host, then reads the body in
 * chunks and hands the bytes to parseAndSave. Between network and I/O steps it calls
 * checkConnectable, which reads the process-wide cancel-all flag in SCStatusMonitor. A cancel
 * request therefore stops the flow at the next checkpoint and returns the cancellation result.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import jp.co.welrirel.bsfw.serversync.service.SCStatusMonitor;
import jp.co.welrirel.bsfw.serversync.xmlparser.SddlListProcessor;
import jp.co.welrirel.bsfw.serversync.xmlparser.ParserFactory;
import jp.co.welrirel.bsfw.serversync.xmlparser.dom.DeliveryListCache;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

public class DeliveryServiceImpl {
	private static final String TAG = "SCDeliveryService_impl";

	private ServerConfig config;
	private Context context;
	/**
	 * The same HttpClient instance sends each GET and is then asked for the status code, content
	 * type and body; abort cancels through it too.
	 */
	private HttpClient downloader;
	private LoginHandler loginClient;

	/**
	 * Passed to the parser's isEnabled in parseAndSave; this class never invokes it directly.
	 */
	private DownloadCallbackList callback;

	public DeliveryServiceImpl(Context context, DownloadCallbackList callback) {
		this.context = context;
		this.config = new ServerConfig(context);
		this.downloader = new HttpClient(this.context);
		this.loginClient = new LoginHandler(this.context);
		this.callback = callback;
	}

	/**
	 * Returns the cancellation result (180, 80001) when SCStatusMonitor reports cancel-all,
	 * otherwise a result built from 0; callers stop on any nonzero status and return that result
	 * unchanged.
	 */
	private ServerResult checkConnectable() {
		if (SCStatusMonitor.getInstance().isCancelAll()) {
			return new ServerResult(180, 80001);
		}
		return new ServerResult(0);
	}

	/**
	 * Matching uses contains, so a header such as text/xml; charset=UTF-8 passes while
	 * application/xml does not; a missing header is logged and counts as not XML.
	 */
	private boolean isXmlContentType(String contentType) {
		if (contentType == null) {
			ErrorLogger.logInfo(TAG, "contentType == null");
			return false;
		}
		return contentType.contains(ServerConfig.MIME_XML);
	}

	/**
	 * Runs three steps in order on the collected bytes: parse with the processor from
	 * ParserFactory.create(1), save the raw bytes to DeliveryListCache, then ask the processor's
	 * isEnabled with the context and callback list. A null processor gives (270, 70024), a parse
	 * failure gives (250, 50018) and a false isEnabled gives (270, 70014); a failed save is only
	 * logged and does not change the result.
	 */
	private ServerResult parseAndSave(ByteArrayOutputStream out, HttpClient dl) {
		ServerResult result = null;
		byte[] xml = out.toByteArray();
		SddlListProcessor processXml = (SddlListProcessor) ParserFactory
				.create(1);
		if (processXml != null) {
			if (true == processXml.parseBytes(xml, 0, xml.length)) {
				ErrorLogger.logInfo(TAG, "save xml files");
				if (true == DeliveryListCache.saveDeliveryList(context, xml) ==
						false) {
					ErrorLogger.logDebug(TAG, "Can't save xml file!");
				}
				if (true == processXml.isEnabled(context, callback)) {
					result = new ServerResult(0);
				} else {
					ErrorLogger.logError(TAG, "false == updateDB");
					result = new ServerResult(270, 70014);
				}
			} else {
				ErrorLogger.logError(TAG, "false == parseXml");
				result = new ServerResult(250, 50018);
			}
		} else {
			ErrorLogger.logVerbose(TAG, "processor == null");
			result = new ServerResult(270, 70024);
		}
		return result;
	}

	/**
	 * Cancels through the shared downloader only; the cancel-all flag that checkConnectable reads
	 * is not set here.
	 */
	public void abort() {
		ErrorLogger.logInfo(TAG, "abortActiveConnection");
		this.downloader.cancel();
	}

	/**
	 * 中断要求があればストリームを閉じ、その状態を返す
	 */
	public ServerResult closeStream(InputStream stream) {
		// The stream is closed only when a cancel is pending; otherwise it stays open and the zero
		// result lets the caller keep reading. Whether or not close throws, the caller receives
		// the cancellation result.
		ServerResult result = checkConnectable();

		if (result.status != 0) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					new ServerResult(130, 30015);
				}
			}
		}
		return result;
	}

	public ServerResult startDelivery(String url) {
		ErrorLogger.logInfo(TAG, "startDelivery");

		// A null url means the default subscription URL from ServerConfig.
		if (url == null) {
			ServerConfig config = new ServerConfig(context);
			url = config.getSubscriptionUrl();
		}
		// URLUtil checks the scheme prefix only, so any other scheme is refused with (270, 70033)
		// before any network access.
		if (URLUtil.isHttpsUrl(url) == false &&
				URLUtil.isHttpUrl(url) == false) {
			return new ServerResult(270, 70033);
		}

		ServerResult result;

		result = checkConnectable();
		if (result.status != 0) {
			return result;
		}

		// connectResult is kept as the result object for later failures; the error branches below
		// overwrite it with setResult instead of building a new result.
		ServerResult connectResult = downloader.sendGet(url);
		result = checkConnectable();
		if (result.status != 0) {
			return result;
		}
		InputStream stream = null;

		int response_code = this.downloader.getStatusCode();
		// On 401 the request is retried once after login, but only for a URL whose host passes
		// isUrlAllowed; for any other host the status stays 401 and the non-200 branch below
		// returns connectResult.
		if (HttpURLConnection.HTTP_UNAUTHORIZED == response_code) {
			ErrorLogger.logInfo(TAG, "response 401");
			Logger.appendToLogFile("SCCDeliveryService_impl.java:startDelivery:server error");

			if (config.isUrlAllowed(url) == true) {
				result = loginClient.login();
				if (result.status != 0) {
					// A login failure with progress 50011 is reported as (270, 70031), the same
					// mapping the non-200 branch applies to a failed GET.
					if (result.progress == 50011) {
						result = new ServerResult(270, 70031);
					}
					ErrorLogger.logError(TAG, "login error: errorCode="
							+ result.progress + " resCode=" + result.subStatus);
					return result;
				}
				// The retried GET replaces connectResult, so the status checks below see the
				// second response.
				connectResult = downloader.sendGet(url);
			}
		}
		result = checkConnectable();
		if (result.status != 0) {
			return result;
		}

		if (this.downloader.getStatusCode() == HttpURLConnection.HTTP_OK) {
			String contentType = downloader.getContentType();
			if (isXmlContentType(contentType)) {
				result = checkConnectable();
				if (result.status != 0) {
					return result;
				}
				try {
					// An IOException here is only printed and leaves stream null, which the next
					// check turns into (130, 30013).
					stream = downloader.getBodyStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (stream == null) {
					connectResult.setResult(130, 30013);
					result = connectResult;
				} else {
					// A cancel may arrive while the stream is being opened; closeStream closes it
					// in that case before any read.
					result = closeStream(stream);
					if (result.status != 0) {
						return result;
					}
					// Reads up to 2048 bytes at a time and keeps the whole body in out until end
					// of stream; a 5000-byte body needs at least three reads before read returns
					// -1.
					byte[] buffer = new byte[2048];
					int length;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while (true) {
						try {
							// A read failure ends the loop with (130, 30014) stored in
							// connectResult.
							length = stream.read(buffer);
						} catch (IOException e) {
							e.printStackTrace();
							connectResult.setResult(130, 30014);
							result = connectResult;
							break;
						}

						// At end of stream the code closes the stream, rechecks cancellation, then
						// parses and saves; whatever parseAndSave returns, success or failure,
						// becomes the result of startDelivery.
						if (length == -1) {
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
								connectResult.setResult(130, 30015);
								result = connectResult;
								break;
							}
							result = checkConnectable();
							if (result.status != 0) {
								break;
							}
							result = parseAndSave(out, downloader);
							if (result.status != 0) {
								ErrorLogger.logError(TAG, "Fail: DeliveryXmlParser: result="
										+ result.status + " detail="
										+ result.progress);
							}
							break;
						}
						out.write(buffer, 0, length);
						// After each chunk the cancel flag is checked again; when it is set, the
						// stream is closed and the loop exits with the cancellation result.
						result = closeStream(stream);
						if (result.status != 0) {
							break;
						}
					}
				}
			} else {
				ErrorLogger.logError(TAG, "ContentType = " + contentType);
				connectResult.setResult(250, 50002);
				result = connectResult;
			}
		} else {
			// Any status other than 200 ends here, including a 401 that was not retried; the GET
			// result is returned as it is unless its progress is 50011.
			if (connectResult.progress == 50011) {
				result = new ServerResult(270, 70031);
			} else {
				result = connectResult;
			}
			ErrorLogger.logError(TAG, "server response Code= " + this.downloader.getStatusCode());
		}
		return result;
	}
}
