/*
 * Reads an X.509 certificate from a file and turns it into short display text: the file name, the
 * subject's common name and the expiry date. Each method catches its own exceptions and answers
 * with null or a string instead of throwing.
 */
package app.dropbox;

import app.prefs.KeyValueStore;
import app.remote.ViewUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public abstract class CertificateUtil
{
	/**
	 * Gives null when the file can't be opened or doesn't parse as X.509; try-with-resources
	 * closes the stream either way.
	 */
	public static X509Certificate loadCertificate(final String certPath)
	{
		try
		{
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			try(InputStream in = new BufferedInputStream(new FileInputStream(certPath)))
			{
				return (X509Certificate)cf.generateCertificate(in);
			}
		}
		catch(Exception ex)
		{
			//無視
		}
		return null;
	}
	
	/**
	 * On success the result has three lines: "<name>", then " * " with the common name, then " * "
	 * with the expiry. An unreadable certificate keeps the name line and adds " * Error".
	 */
	public static String describeCertificate(final String certPath)
	{
		if(certPath == null || certPath.isEmpty()) { return ""; }
		
		try
		{
			final String name = ViewUtils.getFileName(certPath);
			final X509Certificate cert = loadCertificate(certPath);
			if(cert == null)
			{
				return ""
					+ "<" + name + ">"
					+ "\n * " + "Error";
			}
			
			return ""
				+ "<" + name + ">"
				+ "\n * " + commonName(cert)
				+ "\n * " + formatExpiry(cert);
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	public static String formatExpiry(final X509Certificate x509)
	{
		if(x509 == null) { return ""; }
		
		try
		{
			final Date value = x509.getNotAfter();
			if(value == null) { return ""; }
			
			return ViewUtils.formatDate(value.getTime(), "yyyy/MM/dd");
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	public static String commonName(final X509Certificate x509)
	{
		if(x509 == null) { return ""; }
		
		try
		{
			// Splits the subject name at ',' into key=value pairs, so "CN=files, O=Home" gives CN
			// "files". Without a non-empty CN, the DN entry is returned instead.
			final KeyValueStore data = new KeyValueStore();
			data.parseBytes(
				x509.getSubjectDN().getName().getBytes(),
				(byte)',', (byte)'=');
			
			final String CN = data.getString("CN");
			if(CN != null && !CN.isEmpty())
			{
				return CN;
			}
			
			return data.getString("DN");
		}
		catch(Exception ex)
		{
			return "";
		}
	}
}
