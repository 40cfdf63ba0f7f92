/*
 * Decides whether an HTTPS server chain is accepted, using one certificate loaded from an app
 * asset together with the platform's default X509 trust manager. The constructor loads both, and
 * either one may stay null after a logged failure. checkServerTrusted tries the asset certificate
 * only when it loaded and the leaf's subject name contains one of two domain fragments. Every
 * other chain, and any custom check that finds no certificate signed by the asset key, goes to
 * verifyByDefault, which rejects the chain when no default manager exists.
 */
package com.company.sdk.webview.security;

import android.app.Application;
import android.content.res.AssetManager;

import com.company.sdk.webview.util.CLog;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TaoX509TrustManager implements X509TrustManager
{
	/**
	 * Certificate read from the asset; if loading failed it is null, and every server check then
	 * goes to the default manager.
	 */
	Certificate  m_verisignCert = null;
	/**
	 * First X509TrustManager returned by the platform factory; while it is null, verifyByDefault
	 * rejects every chain.
	 */
	X509TrustManager  m_defaultMgr = null;
	public TaoX509TrustManager(Application context,String assetFileName) throws Exception{
		//1,load verisign cert
		InputStream ins = null;
		try{
			CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
			AssetManager am = context.getAssets();
			// A missing or unparsable asset is caught below, but an exception thrown by close in
			// the finally block escapes the constructor.
			ins = am.open(assetFileName);
			m_verisignCert =  cerFactory.generateCertificate(ins);
		}catch(Exception e){
			e.printStackTrace();
			m_verisignCert = null;
			CLog.e("usertrack_data", "1,verisign.cer load fail");
		}finally{
			if (null != ins) {
				ins.close();
			}
		}
		
		//2,load default trust manager 
		try{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore)null);
			TrustManager[] tms = tmf.getTrustManagers();
			// Only the first X509 manager is kept; if there is none, m_defaultMgr stays null and
			// no exception is thrown.
			for (int i = 0; i < tms.length; i++) {  
	            if (tms[i] instanceof X509TrustManager) {  
	                m_defaultMgr = (X509TrustManager) tms[i];  
	                break;              
	            }  
	        }
		}catch(Exception e){
			e.printStackTrace();
			m_defaultMgr = null;
			CLog.e("usertrack_data","6,got default trust fail");
		}
	}
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CLog.d("https", "checkClientTrusted");
	}

	// Falls back to the platform trust manager; without one the chain is rejected.
	private void verifyByDefault(X509Certificate[] chain, String authType)
			throws CertificateException {
		if(chain == null || chain.length == 0){
			throw new CertificateException("empty certificate chain");
		}
		if(m_defaultMgr == null){
			throw new CertificateException("no default trust manager");
		}
		m_defaultMgr.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		CLog.d("https", "https verify begin");
		if(chain == null || chain.length == 0){
			throw new CertificateException("empty certificate chain");
		}
		if(m_verisignCert == null){
			//system default verify
			verifyByDefault(chain, authType);
			return;
		}
		//verify host
		boolean customVerify = false;
		if(chain.length > 0){
			try{
				// Only the leaf's subject name decides the path; an exception here leaves
				// customVerify false, so the chain goes to the default check.
				String name = chain[0].getSubjectX500Principal().getName();
				CLog.d("https",name);
				customVerify =  name.contains(".market.example") ;
				if(!customVerify){
					customVerify =  name.contains(".payments.example") ;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(!customVerify){
			//system default verify
			verifyByDefault(chain, authType);
			return;
		}
		String errMsg = "";
		// Each certificate must be signed by the next one, which must be a CA allowed to sign
		// certificates at that depth; a broken link stops the loop and falls through to the
		// default check.
		for(int i = 0; i < chain.length; ++i){
			X509Certificate cert = chain[i];
			//verify the previous certificate is issued by this one
			if(i > 0){
				try{
					chain[i - 1].verify(cert.getPublicKey());
					// CA flag and path length (i - 1 CAs below it), and the keyCertSign usage
					boolean[] keyUsage = cert.getKeyUsage();
					// getBasicConstraints returns -1 for a non-CA, so at i = 1 the issuer must
					// return at least 0, and at i = 2 at least 1.
					if(cert.getBasicConstraints() < i - 1 || (keyUsage != null && !keyUsage[5])){
						throw new CertificateException("not a CA for this chain: " + cert.getSubjectDN());
					}
				}catch(Exception e){
					errMsg = e.getMessage();
					break;
				}
			}
			//verify datetime
			try{
				// An expired or not-yet-valid certificate at any depth ends the whole check with
				// that exception; any other error is only printed.
				cert.checkValidity();
			}catch(CertificateExpiredException ce){
				throw ce;
			}catch(CertificateNotYetValidException ce){
				throw ce;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//verify have parent and sign is right
			boolean exceptionOccur = false;
			try {
				// A success at any depth accepts the chain at once. For a chain of leaf and
				// intermediate, a leaf signed by the asset key returns at i = 0; otherwise, at i =
				// 1 the leaf is first checked against the intermediate, and then the intermediate
				// is checked against the asset key.
				cert.verify(m_verisignCert.getPublicKey());
			} catch (InvalidKeyException e) {
				errMsg = e.getMessage();
				exceptionOccur = true;
			} catch (NoSuchAlgorithmException e) {
				errMsg = e.getMessage();
				exceptionOccur = true;
			} catch (NoSuchProviderException e) {
				errMsg = e.getMessage();
				exceptionOccur = true;
			} catch (SignatureException e) {
				errMsg = e.getMessage();
				exceptionOccur = true;
			}catch(Exception e){
				// A generic exception leaves errMsg as it was, so the failure log may show an
				// earlier message.
				e.printStackTrace();
				exceptionOccur = true;
			}
			if(!exceptionOccur){
				CLog.d("https", "--- verify success:" + cert.getSubjectDN());
				return;
			}
		}
		//verify failed
		CLog.d("https", " customize https verify failed:" + errMsg );
		// Reached when the loop breaks or when no certificate verified against the asset key; the
		// platform manager then makes the final decision.
		verifyByDefault(chain, authType);
		return ;
	}
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
