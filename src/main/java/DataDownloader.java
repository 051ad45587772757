/*
 * Downloads a URL over HTTP on a background thread into a growing byte array, reporting INIT,
 * PROGRESS percentages, DONE or ERROR to an optional ProgressListener. download stores the URL and
 * starts a thread whose run calls fetch, and after DONE getText or getContent turn the bytes into
 * a string.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DataDownloader extends Thread {
	public String url;
	ProgressListener listener;

	public static final byte TYPE_INIT = 0;
	public static final byte TYPE_DONE = 1;
	public static final byte TYPE_PROGRESS = 2;
	public static final byte TYPE_ERROR = 3;

	public static final byte ERROR_HTTP = (byte) 101;

	private int progress;

	/**
	 * Holds the downloaded bytes; it can be longer than what was read, which count records, and it
	 * is nulled after a non-200 reply.
	 */
	public byte[] data;
	private boolean cancelled;
	private int count;
	private SokobanCanvas canvas;

	public void download(String url) {
		try {
			// Round-trips the URL through UTF-8 bytes and default-charset decoding; if that
			// throws, url keeps its previous value.
			this.url = new String(url.getBytes("UTF-8"));
			System.out.println(this.url);
		} catch (Exception e) {
		}
		setProgress(0);
		// fetch runs on a new thread wrapping this object, so listener callbacks arrive off the
		// caller's thread.
		new Thread(this).start();
	}

	// Percent-encodes every character but letters, digits and "-_.~", non-ASCII ones as UTF-8
	// bytes; stops at the first NUL.
	public static String urlEncode(String source) {
		char s[] = new char[source.length()];
		source.getChars(0, source.length(), s, 0);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			int c = s[i];
			// Joins a surrogate pair into one code point: high 0xD83D and low 0xDE00 give 0x10000
			// + (0x3D << 10) + 0x200 = 0x1F600.
			if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.length && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
				c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
			}
			if (c == 0) {
				break;
			}
			// Letters, digits and "-_.~" pass through, other ASCII takes one escape: '&' becomes
			// "%26". For example, 'é' (0xE9) becomes "%c3%a9".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
				buf.append(s[i]);
			} else if (c < 0x080) {
				// Setting bit 8 before toHexString keeps a leading zero: space (0x20) gives "120",
				// trimmed to "20".
				buf.append("%").append(Integer.toHexString(0x100 | c).substring(1));
			} else if (c < 0x0800) {
				buf.append("%").append(
						Integer.toHexString(0x0c0 | (c >> 6 & 0x01f)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c & 0X03F)));
			} else if (c < 0x010000) {
				buf.append("%").append(
						Integer.toHexString(0x0e0 | (c >> 12 & 0x0F)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c >> 6 & 0x03F)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c & 0x03F)));
			} else if (c < 0x200000) {
				buf.append("%").append(
						Integer.toHexString(0x0f0 | (c >> 18 & 0x07)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c >> 12 & 0x03F)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c >> 6 & 0x03F)));
				buf.append("%").append(
						Integer.toHexString(0x080 | (c & 0x03F)));
			}
		}
		return buf.toString();
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void run() {
		try {
			fetch(this.url);
		} catch (IOException e) {
		}
	}

	public void fetch(String url) throws IOException {

		HttpConnection c = null;
		InputStream is = null;

		reportState(TYPE_INIT, 0);
		setProgress(0);
		try {
			c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			// going through the WAP gateway needs the real target host in a header
			if (JokoSoko.baseUrl == "http://10.0.0.172:80/jhxq/RC?") {
				c.setRequestProperty("X-Online-Host", "wap.game.example:8080");
			}

			else if (JokoSoko.baseUrl == "http://forum.example:8080/jhxq/RC?") {
				c.setRequestProperty("Connection", "Close");
				c.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				c.setRequestProperty("Accept_language", "zh-cn");
			}

			is = c.openInputStream();
			// When the length is unknown (-1), reading goes on to the end of the stream.
			int length = (int) c.getLength();
			if (length == -1) {
				length = Integer.MAX_VALUE;
			}
			// Capacity starts at no more than 1024 and doubles on demand, capped at length: for
			// 3000 bytes it goes 1024, 2048, then 3000.
			data = new byte[Math.min(length, 1024)];
			int n = 0;
			int k = 0;
			count = 0;
			while ((k = is.read()) != -1) {
				// The status is checked after each byte; a non-200 reply drops the data and
				// reports ERROR, and the finally block still runs.
				if (c.getResponseCode() != HttpConnection.HTTP_OK) {
					is.close();
					c.close();
					data = null;
					System.gc();
					reportState(TYPE_ERROR, ERROR_HTTP);
					return;
				}
				count++;
				if (n >= data.length) {
					byte[] grown = new byte[Math.min(length, data.length * 2)];
					System.arraycopy(data, 0, grown, 0, n);
					data = grown;
				}
				data[n] = (byte) k;
				n++;

				// Stops after the announced length even if the stream has more.
				if (n >= length) {
					break;
				}
				if (cancelled) {
					break;
				}
				// Reports only when the whole percent changes; with an unknown length the percent
				// stays 0 until the final 100.
				if (((n * 100) / length != getProgress())) {
					setProgress((n * 100) / length);
					reportState(TYPE_PROGRESS, (n * 100) / length);
				}
			}
			// A cancelled download also ends here with 100 and DONE.
			setProgress(100);
			reportState(TYPE_PROGRESS, getProgress());
			reportState(TYPE_DONE, 0);
		} catch (Exception e) {
			e.printStackTrace();
			reportState(TYPE_ERROR, ERROR_HTTP);
		} finally {
			// If the stream or connection was never opened, extra ERROR reports follow the one
			// from the catch block.
			if (is != null)
				is.close();
			else {
				reportState(TYPE_ERROR, ERROR_HTTP);
			}
			if (c != null)
				c.close();
			else {
				reportState(TYPE_ERROR, ERROR_HTTP);
			}
			System.gc();
		}
	}

	public String getText() {
		return SokobanCanvas.decodeUtf8(data, 0, count).trim();
	}

	protected final void reportState(int state, int substate) {
		if (listener != null) {
			listener.onProgress(state, substate);
		}
	}

	/**
	 * Decodes the whole array with the default charset, including any unfilled capacity beyond
	 * count.
	 */
	public String getContent() {
		return new String(data);
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

}
