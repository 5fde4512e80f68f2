/*
 * Loads a PEM certificate from the app assets, puts it alone into an in-memory key store, and
 * installs a TLS socket factory built from that store as the process-wide default for
 * HttpsURLConnection. Connections made through that default then accept only server chains
 * anchored at this certificate. Once the factory is set, the default hostname verifier is replaced
 * by HostVerifier, which logs each host and hands the check to the verifier that was default
 * before. Call trust(Context) before opening the HTTPS connections it should affect.
 */
package com.solberen.doamobile;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtil
{
    public static void trust(Context context)
    {
        try
        {
            // An IOException from opening or reading the asset is only printed, so the socket
            // factory and hostname verifier stay as they were.
            InputStream cert = context.getResources().getAssets().open("dhdcertfile.pem");
            byte[] b = new byte[cert.available()];
            cert.read(b);
            cert.close();
            trust(b);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any failure from parsing through SSLContext setup is rethrown unchecked, and trust(Context)
     * does not catch it, so it reaches that method's caller.
     */
    private static void trust(byte[] cert)
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(cert));
            Certificate ca;
            try
            {
                ca = cf.generateCertificate(caInput);
                // The cast holds because an X.509 factory returns X509Certificate instances.
                Log.d("JavaSSLHelper", "ca=" + ((X509Certificate) ca).getSubjectDN());
                Log.d("JavaSSLHelper", "Certificate successfully created");
            }
            finally
            {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty store, which is required before entries
            // can be added.
            keyStore.load(null, null);

            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // selects the default source.
                sslContext.init(null, tmf.getTrustManagers(), null);

                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                Log.d("JavaSSLHelper", "Default SSL Socket set.");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new RuntimeException(e);
            }
            catch (KeyManagementException e)
            {
                throw new RuntimeException(e);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // Reached only when the socket factory was installed, because every failure above throws
        // first.
        trustHostName();
    }

    public static void trustHostName()
    {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
    }

    public static class HostVerifier implements HostnameVerifier
    {
        // The platform's verifier, taken before trustHostName replaces the default.
        private static final HostnameVerifier PLATFORM = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            Log.i("SSLUtil", "HOST NAME " + hostname);
            return PLATFORM.verify(hostname, session);
        }
    }
}
