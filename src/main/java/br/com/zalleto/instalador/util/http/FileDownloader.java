/*
 * Small HTTP helpers built on URLConnection. Two of them read a single header value from a fresh
 * connection, and downloadFile streams a URL's body into a local file while feeding progress
 * fractions to an InstaladorProgress.
 */
package br.com.zalleto.instalador.util.http;

import br.com.zalleto.instalador.business.InstaladorProgress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	public static long getFileSize(String fileUrl) throws IOException {
		URL url = new URL(fileUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// getContentLength returns -1 when the length is unknown or exceeds int range, so callers
		// receive -1 in those cases.
		long fileSize = conn.getContentLength();
		conn.disconnect();
		return fileSize;
	}

	public static long getLastModified(String fileUrl) throws IOException {
		URL url = new URL(fileUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		long lastModified = conn.getLastModified();
		conn.disconnect();
		return lastModified;
	}

	public static void downloadFile(URL url, String filename, InstaladorProgress pgbr) throws IOException, MalformedURLException {

		URLConnection conex = url.openConnection();
		conex.setDoOutput(true);
		conex.setDoInput(true);
		try (OutputStream out = new FileOutputStream(filename); InputStream in = conex.getInputStream()) {

			byte[] buffer = new byte[4096];
			int len = -1;

			long totalBytesRead = 0;
			float percentCompleted = 0;

			long fileSize = conex.getContentLength();

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);

				totalBytesRead += len;
				// This is the fraction done, so 1024 of 4096 bytes gives 0.25. It is passed on
				// only when fileSize is positive, because -1 would give a negative value.
				percentCompleted = (float) totalBytesRead / fileSize;

				if (fileSize > 0) {
					pgbr.setProgress(percentCompleted);
				}
			}
		}
	}
}
