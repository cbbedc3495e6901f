/*
 * Checks a base64 CMS/PKCS#7 bundle of X.509 certificates. It decodes the bundle, pulls its
 * certificates out through Bouncy Castle and splits them into one self-signed root and the rest.
 * It then builds PKIX paths to pick the end certificate and tests that certificate's fields,
 * extensions, signature algorithm and key size. User-facing text builds up in the static _erori
 * string, which is shared by all instances and calls and is reset at the start of each public
 * static helper and of verificare. verificare bundles _erori and a list of technical exception
 * texts into an Eroare, and returns null when nothing was recorded.
 */
package mivadex;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509Store;

public class VerificareSemnatura {
	/**
	 * Set only by verificare when a path check picks the end certificate; verificare clears it
	 * first, so it is null after any failed run.
	 */
	private X509Certificate cert;
	public X509Certificate getX509Cert()
	{
		return cert;
	}
	/**
	 * Shared by all instances and threads; null means the last call recorded no problem.
	 */
	public static String _erori;
	static {
		// Registers Bouncy Castle once at class load, so the "BC" provider lookups used below can
		// resolve.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Any failure, including a null argument, is caught as a Throwable and reported as null plus
	 * an _erori message.
	 */
	public static String getCertBase64(X509Certificate cert)
	{
		_erori = null;
		try{
			return DatatypeConverter.printBase64Binary(cert.getEncoded());
		}
		catch(Throwable ex)
		{
			_erori ="Eroare conversie certificat in base64: "+ex.toString();
			return null;
		}
	}
	public static X509Certificate StringtoCertificate(String certificate)
	{
		_erori = null;
		try{
   	     byte[] b = DatatypeConverter.parseBase64Binary(certificate);
   	     Set<X509Certificate> result = new HashSet<X509Certificate>(getCertificates(b));
   	     // The HashSet has no order, so with several certificates in the bundle the first array
   	     // element can be any of them. A null or empty result from getCertificates throws here and
   	     // is caught below, replacing _erori.
   	     return (X509Certificate)result.toArray()[0];
		}
		catch(Throwable ex)
		{
			_erori ="Eroare conversie certificat din base64: "+ex.toString();
			return null;
		}
	}
	   /**
	    * Only signature and key problems count as "not self-signed"; other exceptions reach the
	    * caller, which logs them without placing the certificate in either set.
	    */
	   private boolean isSelfSigned(X509Certificate cert)
		        throws CertificateException, NoSuchAlgorithmException,
		        NoSuchProviderException {
		        try {
		            // Try to verify certificate signature with its own public key
		            PublicKey key = cert.getPublicKey();
		            cert.verify(key);
		            return true;
		        } catch (SignatureException sigEx) {
		            // Invalid signature --> not self-signed
		            return false;
		        } catch (InvalidKeyException keyEx) {
		            // Invalid key --> not self-signed
		            return false;
		        }
	    }
	   /**
	    * Always returns null; failure is signalled only by an exception from the builder.
	    */
	   private String verifyCertificate(X509Certificate cert,
	            Set<X509Certificate> trustedRootCerts,
	            Set<X509Certificate> intermediateCerts)
	            throws GeneralSecurityException {

	        // Create the selector that specifies the starting certificate
	        X509CertSelector selector = new X509CertSelector();
	        // Pins the path target to exactly this certificate.
	        selector.setCertificate(cert);

	        // Create the trust anchors (set of root CA certificates)
	        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
	        for (X509Certificate trustedRootCert : trustedRootCerts) {
	            // Each supplied root becomes an anchor with no name constraints.
	            trustAnchors.add(new TrustAnchor(trustedRootCert, null));
	        }

	        // Configure the PKIX certificate builder algorithm parameters
	        PKIXBuilderParameters pkixParams =
	                new PKIXBuilderParameters(trustAnchors, selector);

	        // Disable CRL checks
	        pkixParams.setRevocationEnabled(false);

	        // Specify a list of intermediate certificates
	        CertStore intermediateCertStore = CertStore.getInstance("Collection",
	                new CollectionCertStoreParameters(intermediateCerts), "BC");
	        // The intermediate collection is the only source the builder can draw non-anchor
	        // certificates from.
	        pkixParams.addCertStore(intermediateCertStore);

	        // Build and verify the certification chain
	        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
	        // The built path is discarded; a CertPathBuilderException here means no path from cert
	        // to a root exists.
	        builder.build(pkixParams);
	    return null;
	    }  
    /**
     * Returns null and sets _erori on any failure instead of throwing.
     */
    private static Collection<X509Certificate> getCertificates(String path)
    {
        try
        {
            CMSSignedData sd = new CMSSignedData(new FileInputStream(path));
            X509Store store = sd.getCertificates("Collection", "BC");
            Collection<X509Certificate> certificates = store.getMatches(X509CertStoreSelector.getInstance(new X509CertSelector()));
            return certificates;
            
        }
        catch(Throwable ex)
        {
        	 _erori ="Eroare obtinere certificate din fisier: "+ex.toString();
            return null;
        }
    }
    /**
     * Despite the throws clause, every failure is caught; callers detect it through a null result
     * and a set _erori.
     */
    private static Collection<X509Certificate> getCertificates(byte[] b) throws Exception
    {
        try
        {
            CMSSignedData sd = new CMSSignedData(b);
            X509Store store = sd.getCertificates("Collection", "BC");
            Collection<X509Certificate> certificates = store.getMatches(X509CertStoreSelector.getInstance(new X509CertSelector()));
            return certificates;
            
        }
        catch(Throwable ex)
        {
       	 _erori = "Eroare obtinere certificate; format base64 corupt";
            return null;
        }
    }
    private void addText(String str)
    {
    	// Joins messages with ", ", so two calls give "A, B" rather than a leading separator.
    	if(_erori==null)
    		_erori = "";
    	
    	if(_erori.length()!=0)
    		_erori =	_erori +", "; 
    	
    	_erori = _erori + str;
    }

    public Eroare verificare(String certificate)
    {
	    Eroare err = null;
	    List<String> eroriTehnice = new ArrayList();
	    String eroareTemporara = "";
    	// Both outputs are cleared so state from an earlier call cannot leak into this result.
    	this.cert = null;
    	_erori = null;
    	BigInteger bigInt = null;
	    Date date =null;
	    Principal issuer=null;
	    byte[] oid = null;
	    byte[] b =null; 
		Collection<X509Certificate> certs = null;
		try{
	   	     b = DatatypeConverter.parseBase64Binary(certificate);
	   	     certs = getCertificates(b);
		}
	    catch(Throwable e)
	    {
	    	_erori="eroare conversie certificat din base64; format base64 corupt";
	    }
		// A decode or CMS parse failure returns early with only the user message and no technical
		// list.
		if(_erori!=null){
			err = new Eroare();
			err.setEroareFrumoasa(_erori);
			return err;
		}
	    
	    
		try{
	    Set<X509Certificate> intFin = new HashSet<X509Certificate>();
	    Set<X509Certificate> rootSet = new HashSet<X509Certificate>();
	    X509Certificate x;
	    // The HashSet drops duplicates, but the size limits below count the raw collection, so a
	    // repeated certificate still counts.
	    Set<X509Certificate> result = new HashSet<X509Certificate>(certs);
	    
	    boolean flag = false;
		if(certs != null)
        {
			// Accepts only 2 or 3 certificates: root + end, or root + intermediate + end.
			if(certs.size()<=1){
				eroareTemporara =eroareTemporara + "Trebuie specificate cel putin 2 certificate X509 (root + intermediar + final sau root + final)\n";
			}
			else if(certs.size()>3){
				eroareTemporara =eroareTemporara + "Nu trebuie specificate mai mult de 3 certificate X509 (root + intermediar + final)\n";	
			}
			else{
		        for (Iterator iterator = result.iterator(); iterator.hasNext();) 
		        {
		             x = (X509Certificate) iterator.next();
		         	try{
		        		if(isSelfSigned(x))	
		        			rootSet.add(x);
		        		else
		        			intFin.add(x);
		        	}
		        	catch(Throwable ex)
		        	{
						eroareTemporara =eroareTemporara + ex.toString() + "\n";
		        	}
		        }
		        
		        // Exactly one self-signed certificate must be present; anything else stops before
		        // any path building.
		        if(rootSet.size()==0){
		        	eroareTemporara = eroareTemporara + "Nu ati specificat nici un certificat root X509 (self-signed)\n";        
				}
		        else if(rootSet.size()>1){
		        	eroareTemporara =eroareTemporara + "Ati specificat mai mult de un certificat root X509 (self-signed)\n";
				}
				else {
			        for (Iterator iterator = intFin.iterator(); iterator.hasNext();) 
			        {
			            x = (X509Certificate) iterator.next();
			        	try{
							// First build: the whole non-root set serves as intermediates, so a
							// certificate that reaches the root through any of them passes.
							verifyCertificate(x, rootSet, intFin);
			        		// With only one non-root (a 2-certificate bundle), it is the end
			        		// certificate as soon as its path builds.
			        		if(intFin.size()==1)
			        		{
			        			cert = x;
			        			flag = true;
			        			break;
			        		}
			        		
			        		// A chain that cannot be built from this certificate alone marks it as the end certificate
			        		try{
				                Set<X509Certificate> fin = new HashSet<X509Certificate>();
				                fin.add(x);
								verifyCertificate(x, rootSet, fin);
			        		}
			        		catch(Throwable e){
			        			cert = x;
			        			flag = true;
			        			break;
			        		}
			        	}
			        	catch(Throwable ex)
			        	{
							// A path failure is logged and the loop tries the next certificate.
							eroareTemporara =eroareTemporara + ex.toString() + "\n";
			        	}
			        }
			        
				}
		 
			}
		    if(!flag)
		    {
		        // An empty log means no step failed yet none was chosen, e.g. both non-roots built
		        // paths on their own.
		        if(eroareTemporara.length()==0)
		        {
		        	_erori = "Nu a fost identificat niciun certificat X509";
		        	eroriTehnice.add(_erori);		        	
		        }
		        else {
		        	_erori="Lantul de incredere nu a putut fi verificat / este incorect";
		        	eroriTehnice.add(eroareTemporara);
		        }
			}
		    else
		    {
		       // Each field check below stands alone: a missing value adds user text, while an
		       // exception adds both user text and a technical entry.
		       try{
		    	   issuer = cert.getIssuerDN();
					 if(issuer==null || issuer.getName()==null || issuer.getName().length()==0 )
			   		 	addText("Nu este completat numele Autoritatii de Certificare");
		        }
		        catch(Throwable e)
		        {
		        	eroriTehnice.add(e.toString());
		        	addText("Nu s-a putut identifica numele Autoritatii de Cartificare"); 
		        }
			  	 
		       try{
				  	 bigInt = cert.getSerialNumber();
		        	// A bit length of zero means the serial number is 0.
		        	if(bigInt==null || bigInt.bitLength()==0)
		        		addText("SerialNumber-ul certificatului are lungimea 0");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica serial number-ul"); 
		        }
		       try{
					 issuer = cert.getSubjectDN();
					 if(issuer==null || issuer.getName()==null || issuer.getName().length()==0)
						 addText("Nu este completat campul Subject");
					   
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica numele distinctiv al societatii"); 
		        }
				 try{
					 date = cert.getNotBefore();
					 // A time of 0 ms means the date equals the Unix epoch.
					 if(date==null || date.getTime()==0)
						 addText("Nu este completat campul NotBefore");  
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica campul NotBefore"); 
		        }
				 try{
					 date = cert.getNotAfter();
					 if(date==null || date.getTime()==0)
						 addText("Nu este completat campul NotAfter");  
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica campul NotAfter"); 
		        }
				
				 try{
					 // getExtensionValue returns the DER-encoded extension value, or null when the
					 // certificate lacks that OID.
					 oid = cert.getExtensionValue("2.5.29.14");
					 if(oid==null || oid.length==0)
						 addText("Subject Key Identifier nu este prezent");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica Subject Key Identifier"); 
		        }
				 
				 try{
					 oid = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
					 if(oid==null || oid.length==0)
						 addText("Authority Info Access nu este prezent");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica Authority Info Access"); 
		        }
				 try{
					 oid = cert.getExtensionValue("2.5.29.32");
					 if(oid==null || oid.length==0)
						 addText("Certificate Policies nu este prezent");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica Certificare Policies"); 
		        }
				 try{
					 oid = cert.getExtensionValue("2.5.29.31");
					 if(oid==null || oid.length==0)
						 addText("CRL Distribution Points nu este prezent");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica CRL Distribution Points"); 
		        }
				 
				 try{
			        // An exact, case-sensitive name match; any other spelling of the algorithm
			        // name fails this check.
			        if(!"SHA256WithRSAEncryption".equals(cert.getSigAlgName()))
			        	addText("Certificatul nu foloseste SHA-256 cu RSA");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut identifica algoritmul certificatului"); 
		        }
			    try{
			    	// A non-RSA key throws ClassCastException here and reports that the RSA key
			    	// could not be read. bigInt is reused for the modulus.
			    	RSAPublicKey rsaPk = (RSAPublicKey) cert.getPublicKey();
			    	// The key size is the bit length of the modulus; for example, a 1024-bit key
			    	// fails and a 2048-bit key passes.
			    	if (rsaPk==null || (bigInt = rsaPk.getModulus()) == null || bigInt.bitLength() < 2048)
			        	addText("Cheia publica RSA este mai mica de 2048 biti");
		        }
		        catch(Throwable e){
		        	eroriTehnice.add(e.toString());
					addText("Nu s-a putut citi cheia publica de tip RSA"); 
		        }
				 
			    
			    // _erori was null on entry to this branch, so it is non-null only if a field check
			    // added text, and only then does it get the prefix.
			    if(_erori!=null)
			    {
			    	_erori="Urmatoarele campuri din certificatul X509 nu verifica cerintele din Ordin: "+_erori;
			    }
			}
        }
		else
		{
			// This case reports the null collection as both the user message and a technical
			// entry.
			_erori="Nu a fost identificat niciun certificat X509 (1)";
			eroriTehnice.add(_erori);		        	
		}
        }
		catch(Throwable e)
		{

        	// An unexpected exception adds only a technical entry, so the returned Eroare can
        	// carry a null user message.
        	eroriTehnice.add(e.toString());
		}
		
		// A null return means the chain and every field check passed.
		if(_erori!=null || !eroriTehnice.isEmpty()){
			err = new Eroare();
			err.setEroareFrumoasa(_erori);
			err.setEroriReale(eroriTehnice);
		}
		
		return err;
    }
}
