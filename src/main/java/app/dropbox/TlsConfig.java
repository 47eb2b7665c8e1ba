/*
 * Builds TLS trust from one CA certificate file and applies it to OkHttp client builders.
 * setCaPath stores the path and calls loadCa. loadCa first sets trustFactory and sslContext to
 * null and sets them again only as loading proceeds, so an empty path or a failed load leaves no
 * earlier CA in force. applyTls reads these fields from the shared instance() object, not from the
 * receiver, and adds a hostname check plus connect and read timeouts.
 */
package app.dropbox;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class TlsConfig
{
	/**
	 * Holder idiom: the shared TlsConfig is created when instance() first touches this class.
	 */
	private static abstract class SingletonHolder
	{
		public static final TlsConfig instance = new TlsConfig();
	}
	
	public static TlsConfig instance()
	{
		return SingletonHolder.instance;
	}
	
	private String caPath = "";
	private TrustManagerFactory trustFactory;
	private SSLContext sslContext;
	
	/**
	 * caPath is still empty here, so a new object starts with no TLS setup.
	 */
	public TlsConfig()
	{
		super();
		
		loadCa(null);
	}
	
	//ピア証明書が接続先のホスト名と一致するか
	private static boolean verifyHostname(final String hostname, final SSLSession session)
	{
		if(hostname == null || hostname.isEmpty()) { return false; }
		
		try
		{
			if(HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
			{
				return true;
			}
			
			// Only the first peer certificate, the server's own in the chain, is compared by hand.
			final Certificate[] certs = session.getPeerCertificates();
			if(certs == null || certs.length == 0) { return false; }
			
			final X509Certificate x509 = ((X509Certificate)certs[0]);
			
			//subject alternative names で比較する
			final Collection<List<?>> subjectAlts = x509.getSubjectAlternativeNames();
			if(subjectAlts != null)
			{
				for(final List<?> entry : subjectAlts)
				{
					// Each entry holds a type code followed by the value. Only string values, such
					// as DNS names and IP addresses, are compared, and the match ignores case.
					if(entry == null || entry.size() < 2) { continue; }
					
					final Object value = entry.get(1);
					if((value instanceof String) && hostname.equalsIgnoreCase((String)value))
					{
						return true;
					}
				}
				// When alternative names exist and none matches, the common name is not consulted.
				return false;
			}
			
			//subject DN の CN で比較する
			final String cn = CertificateUtil.commonName(x509);
			if(cn != null && hostname.equalsIgnoreCase(cn.trim()))
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			//無視
		}
		return false;
	}
	
	public OkHttpClient.Builder applyTls(
		final OkHttpClient.Builder builder,
		final String hostname)
	{
		// Uses the shared instance's fields; if no CA is loaded (none set yet, or the last load
		// failed) they are null and this throws.
		return builder
			.sslSocketFactory(instance().sslContext.getSocketFactory(),
				(X509TrustManager)instance().trustFactory.getTrustManagers()[0])
			.hostnameVerifier((host, session)->{
				// OkHttp supplies the host of each connection. The default verifier's verdict is
				// tried before the manual checks.
				return verifyHostname(host, session);
			})
			.connectTimeout(3L, TimeUnit.SECONDS)
			.readTimeout(30L, TimeUnit.SECONDS);
	}
	
	//CAファイルからTrustManagerとSSLContextを作成
	public void loadCa(final Context context)
	{
		// A failed load leaves no CA of an earlier path in force.
		trustFactory = null;
		sslContext = null;
		if(caPath == null || caPath.isEmpty()) { return; }
		
		try(InputStream in = new BufferedInputStream(new FileInputStream(caPath)))
		{
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final Certificate ca = cf.generateCertificate(in);
			
			final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty store, which then holds only this CA under the
			// alias "ca".
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			
			trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Leaves trustFactory and sslContext null.
			if(trustFactory == null)
			{
				//abort
				return;
			}
			trustFactory.init(keyStore);
			
			final TrustManager[] trustManagers = trustFactory.getTrustManagers();
			// applyTls casts element 0 to X509TrustManager. This exception is outside the catch
			// list, so it reaches the caller with trustFactory set and sslContext still null.
			if(trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
			{
				throw new IllegalStateException();
			}
			
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave those to the provider defaults.
			sslContext.init(null, trustFactory.getTrustManagers(), null);
		}
		catch(KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException ex)
		{
			//abort
		}
	}
	
	/**
	 * The context argument is passed on to loadCa, which loads from the stored path.
	 */
	public void setCaPath(final Context context, final String certPath)
	{
		caPath = certPath;
		loadCa(context);
	}
}
