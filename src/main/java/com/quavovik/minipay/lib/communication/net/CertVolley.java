/*
 * Builds Volley request queues whose HTTPS connections trust only the X.509 certificate read from
 * a raw resource. newRequestQueue picks the transport. On API 9 and above it uses a HurlStack with
 * a socket factory from buildSSLSocketFactory; below that it uses an Apache HttpClient from
 * getHttpClient. Both load the certificate through readCert into a single-entry key store built by
 * buildKeyStore. The queue is backed by a disk cache under the app cache directory and is started
 * before it is returned.
 */
package com.quavovik.minipay.lib.communication.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.quavovik.minipay.lib.communication.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class CertVolley extends Volley{
	/** Default on-disk cache directory. */
	private static final String DEFAULT_CACHE_DIR = "volley";
	private Context mContext;

	public CertVolley(Context context) {
		mContext = context;
	}

	/**
	 * The trust manager is initialised with a key store holding only the given certificate, so a
	 * server chain must lead to that certificate to be accepted.
	 */
	private static SSLSocketFactory buildSSLSocketFactory(Context context, int certRawResId) {
		SSLContext context2 = null;
		TrustManagerFactory trustManagerFactory = null;

		KeyStore keyStore = null;
		try {
			keyStore = buildKeyStore(context, certRawResId);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without the bundled certificate there is nothing to pin to: fail rather than fall back
		// to the system's trusted certificates.
		if (keyStore == null) {
			throw new IllegalStateException("certificate key store could not be built");
		}

		// init trust manager
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		try {
			trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
			trustManagerFactory.init(keyStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		//init the SSLCOntext
		try {
			context2 = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// A failure in either step above is only logged; the variable then stays null and this
		// line throws NullPointerException.
		try {
			// Null key managers mean no client certificate is offered, and the null random source
			// selects the default.
			context2.init(null, trustManagerFactory.getTrustManagers(), null);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		//return SSLSocketFactory
		return context2.getSocketFactory();
	}

	/**
	 * Pre-API-9 path. The Apache SSLSocketFactory uses the key store as its trust store. Plain
	 * http goes to port 80 and https to 443, and the thread-safe connection manager lets the
	 * queue's worker threads share one client.
	 */
	private static HttpClient getHttpClient(Context context, int certRawResId) {
		org.apache.http.conn.ssl.SSLSocketFactory factory = null;
		KeyStore keyStore = null;
		try {
			keyStore = buildKeyStore(context, certRawResId);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (keyStore == null) {
			throw new IllegalStateException("certificate key store could not be built");
		}
		try {
			factory = new org.apache.http.conn.ssl.SSLSocketFactory(keyStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		BasicHttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", factory, 443));
		ThreadSafeClientConnManager manage = new ThreadSafeClientConnManager(params, schemeRegistry);
		HttpClient client = new DefaultHttpClient(manage, params);
		return client;
	}

	public static RequestQueue newRequestQueue(Context context) {
		// One-argument form: no custom stack, SSL on, and the library's bundled raw certificate.
		return newRequestQueue(context, null, true, R.raw.boc);		
	}

	/**
	 * A non-null stack is used as given, and then sslEnabled and certRawResId have no effect.
	 */
	public static RequestQueue newRequestQueue(Context context, HttpStack stack, boolean sslEnabled, int certRawResId) {
		File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

		// Falls back to "volley/0" when the package lookup fails; otherwise the value is the
		// package name, a slash and the versionCode. Only the non-SSL HttpClient branch uses it.
		String userAgent = "volley/0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (stack == null) {
			if (Build.VERSION.SDK_INT >= 9) {
				if (sslEnabled == true) {
					stack = new HurlStack(null, buildSSLSocketFactory(context, certRawResId));
				}else {
					stack = new HurlStack();
				}
			} else {
				if (sslEnabled == true) {
					stack = new HttpClientStack(getHttpClient(context, certRawResId));
				}else {
					stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
				}
			}
		}

		BasicNetwork network = new BasicNetwork(stack);

		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		// start launches the dispatcher threads, so requests can be added to the returned queue at
		// once.
		queue.start();
		return queue;
	}

	private static KeyStore buildKeyStore(Context context, int certRawResId) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty store, which then gets the one entry under
		// the alias "ca".
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", readCert(context, certRawResId));
		return keyStore;
	}

	private static Certificate readCert(Context context, int certRawResId) throws CertificateException {
		//read the certificate
		InputStream is = context.getResources().openRawResource(certRawResId);
		Certificate ca = null;

		try {
			//generate a certificate
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ca = cf.generateCertificate(is);
		} catch (CertificateException e) {
			e.printStackTrace();
			// Rethrown after logging, so buildKeyStore's callers see the failure and are left with
			// a null store.
			throw e;
		}
		return ca;
	}

}
