/*
 * Assigns and looks up numeric token ids for element names, attribute names and namespace URIs in
 * binary XML. Construction seeds hash tables with fixed namespace and attribute tokens. New names
 * get an id from a hash of their bytes, or from vocabulary documents when the metadata provider is
 * a DBBinXMLMetadataProviderImpl. The put methods probe the id tables for clashes, stepping the id
 * by 13 and widening the id mask from 15 to 31 to 63 bits after 1000 clashes. Lookups by id fall
 * back to loading a token set from the provider, and setXMLError must come first because every
 * error path dereferences err.
 */
package oracle.xdo11g.binxml;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.XMLError;

class BinXMLTokenManager implements BinXMLConstants 
{
    /**
     * Id widening level shared by every later id this manager generates: both false means 15-bit
     * ids, q4level 31-bit, q8level 63-bit. Once widened it never narrows.
     */
    boolean q4level = false;
    boolean q8level = false;
    /**
     * Element and attribute ids share one id space, because clash detection checks both this map
     * and elementIdTokens.
     */
    HashMap elementIdTokens;    // key: tokenId, value : BinXMLQNameToken
    HashMap attrIdTokens;     // key: tokenId, value : BinXMLQNameToken
    Hashtable namespaceIdTokens;    // key: tokenId, value : BinXMLNamespaceToken

    /**
     * The per-name and per-namespace lists hold every token with that local name or namespace id;
     * BinXMLTokenList.getQNameToken picks one by namespace id.
     */
    HashMap elementNameTokens;  // key: localName, value : BinXMLTokenList
    HashMap elementNSTokens;     // key: namespace Id, value : BinXMLTokenList
    HashMap attrNameTokens;     // key: localName, value : BinXMLTokenList
    HashMap attrNSTokens;     // key: namespace Id, value : BinXMLTokenList
    HashMap namespaceURITokens;     // key: namespace URI, value : BinXMLNamespaceToken
    
    BinXMLProcessor binXMLProc;
    BinXMLMetadataProvider metaProvider;
    XMLError err;
    
    /**
     * Fixed namespace tokens with ids 1 to 8; id 7 is the empty URI, which putNamespace returns
     * for a null URI.
     */
    static BinXMLNamespaceToken nstoken1 = BinXMLToken.createNamespaceToken(1,"http://www.w3.org/XML/1998/namespace");
    static BinXMLNamespaceToken nstoken2 = BinXMLToken.createNamespaceToken(2,"http://www.w3.org/XML/2000/xmlns/");
    static BinXMLNamespaceToken nstoken3 = BinXMLToken.createNamespaceToken(3,"http://www.w3.org/2001/XMLSchema-instance");
    static BinXMLNamespaceToken nstoken4 = BinXMLToken.createNamespaceToken(4,"http://www.w3.org/2001/XMLSchema");
    static BinXMLNamespaceToken nstoken5 = BinXMLToken.createNamespaceToken(5,"http://xmlns.oracle.com/2004/csx");
    static BinXMLNamespaceToken nstoken6 = BinXMLToken.createNamespaceToken(6,"http://xmlns.oracle.com/xdb");
    static BinXMLNamespaceToken nstoken7 = BinXMLToken.createNamespaceToken(7,"");
    static BinXMLNamespaceToken nstoken8 = BinXMLToken.createNamespaceToken(8,"http://www.w3.org/2001/XInclude");

    /**
     * Fixed attribute tokens with ids 16 to 22; the second argument is the namespace id, so space
     * and lang sit in namespace 1, type to noNamespaceSchemaLocation in 3, and xmlns in 2.
     */
    static BinXMLQNameToken attrtoken0 = BinXMLToken.createQNameToken(16,1,"space",true);
    static BinXMLQNameToken attrtoken1 = BinXMLToken.createQNameToken(17,1,"lang",true);
    static BinXMLQNameToken attrtoken2 = BinXMLToken.createQNameToken(18,3,"type",true);
    static BinXMLQNameToken attrtoken3 = BinXMLToken.createQNameToken(19,3,"nil",true);
    static BinXMLQNameToken attrtoken4 = BinXMLToken.createQNameToken(20,3,"schemaLocation",true);
    static BinXMLQNameToken attrtoken5 = BinXMLToken.createQNameToken(21,3,"noNamespaceSchemaLocation",true);
    static BinXMLQNameToken attrtoken6 = BinXMLToken.createQNameToken(22,2,"xmlns",true);
    
    BinXMLTokenManager(BinXMLProcessor binXMLProc){
        this.binXMLProc = binXMLProc;
        initTables();
    }

    /**
     * Capacity 100 is only an initial size. The fixed tokens are indexed the same three ways
     * registerTokenId indexes new ones: by id, by local name and by namespace id. No elements are
     * predefined.
     */
    private void initTables(){
        elementIdTokens = new HashMap(100);
        attrIdTokens   = new HashMap(100);
        namespaceIdTokens   = new Hashtable(100);
        
        elementNameTokens = new HashMap(100);
        elementNSTokens = new HashMap(100);
        attrNameTokens   = new HashMap(100);
        attrNSTokens   = new HashMap(100);
        namespaceURITokens = new HashMap(100);
        
        attrIdTokens.put(new Long(16),attrtoken0);
        attrIdTokens.put(new Long(17),attrtoken1);
        attrIdTokens.put(new Long(18),attrtoken2);
        attrIdTokens.put(new Long(19),attrtoken3);
        attrIdTokens.put(new Long(20),attrtoken4);
        attrIdTokens.put(new Long(21),attrtoken5);
        attrIdTokens.put(new Long(22),attrtoken6);
        
        namespaceIdTokens.put(new Long(1),nstoken1);
        namespaceIdTokens.put(new Long(2),nstoken2);
        namespaceIdTokens.put(new Long(3),nstoken3);
        namespaceIdTokens.put(new Long(4),nstoken4);
        namespaceIdTokens.put(new Long(5),nstoken5);
        namespaceIdTokens.put(new Long(6),nstoken6);
        namespaceIdTokens.put(new Long(7),nstoken7);
        namespaceIdTokens.put(new Long(8),nstoken8);
        
        attrNameTokens.put(attrtoken0.getLocalName(),new BinXMLTokenList(attrtoken0));
        attrNameTokens.put(attrtoken1.getLocalName(),new BinXMLTokenList(attrtoken1));
        attrNameTokens.put(attrtoken2.getLocalName(),new BinXMLTokenList(attrtoken2));
        attrNameTokens.put(attrtoken3.getLocalName(),new BinXMLTokenList(attrtoken3));
        attrNameTokens.put(attrtoken4.getLocalName(),new BinXMLTokenList(attrtoken4));
        attrNameTokens.put(attrtoken5.getLocalName(),new BinXMLTokenList(attrtoken5));
        attrNameTokens.put(attrtoken6.getLocalName(),new BinXMLTokenList(attrtoken6));
        // Attribute lists grouped by namespace id: namespace 1 gets space and lang, 3 gets the
        // four schema-instance names, 2 gets xmlns.
        BinXMLTokenList list = new BinXMLTokenList();
        list.add(attrtoken0);list.add(attrtoken1);
        attrNSTokens.put(new Long(1),list);
        
        list = new BinXMLTokenList();
        list.add(attrtoken2);list.add(attrtoken3);
        list.add(attrtoken4);list.add(attrtoken5);
        attrNSTokens.put(new Long(3),list);
        
        list = new BinXMLTokenList(attrtoken6);
        attrNSTokens.put(new Long(2),list);
        
        // A namespace token's local name holds its URI, so this map goes from URI to token.
        namespaceURITokens.put(nstoken1.getLocalName(),nstoken1);
        namespaceURITokens.put(nstoken2.getLocalName(),nstoken2);
        namespaceURITokens.put(nstoken3.getLocalName(),nstoken3);
        namespaceURITokens.put(nstoken4.getLocalName(),nstoken4);
        namespaceURITokens.put(nstoken5.getLocalName(),nstoken5);
        namespaceURITokens.put(nstoken6.getLocalName(),nstoken6);
        namespaceURITokens.put(nstoken7.getLocalName(),nstoken7);
        namespaceURITokens.put(nstoken8.getLocalName(),nstoken8);
    }
    
    void setMetadataProvider(BinXMLMetadataProvider metaProvider){
    	this.metaProvider = metaProvider;
    }

    /**
     * putElement passes its second argument as the namespace id, and so does putAttr despite its
     * parameter name.
     */
    BinXMLQNameToken putElement(String qName, long namespaceId) throws BinXMLException {
    	return putQName(qName,namespaceId,false);
    }
    
    BinXMLQNameToken putAttr(String qName, long attributeId) throws BinXMLException {
    	return putQName(qName,attributeId,true);
    }

    /**
     * Returns the existing token when the same name, namespace id and element/attribute kind is
     * already registered, otherwise registers a new one at the first free id.
     */
    private BinXMLQNameToken putQName(String qName,long namespaceId,boolean isAttr) throws BinXMLException {

    	byte[] keyBuffer=null; // namespace Id, attribute flag and localName together.
    	byte[] encodedBuffer=null;
    	
		long tokenId = -1;
		// With a database provider the id comes from getTokenId, which may already register the
		// token; the loop below then finds it as a duplicate and returns it.
		if (metaProvider != null && metaProvider instanceof DBBinXMLMetadataProviderImpl){
    		String namespaceURI = getNamespaceToken(namespaceId).getLocalName();
        	if (namespaceURI==null)
        		namespaceURI = "";
    		tokenId = getTokenId(namespaceURI, qName, isAttr);
		}else{
    		try{	
    			// The hash key is 8 bytes of namespace id, one kind byte (1 for attribute, 0 for
    			// element), then the UTF-8 local name; for "a" the key is 10 bytes.
    			encodedBuffer = qName.getBytes("UTF-8");
    		}
    		catch(UnsupportedEncodingException e) {}
    		
			// Generate the token Id using namespace Id and local name
			keyBuffer = new byte[8+1+encodedBuffer.length];
			BinXMLStreamImpl.writeNum8(namespaceId, keyBuffer,0);
			keyBuffer[8] = isAttr?(byte)1:(byte)0;
			BinXMLStreamImpl.copyByteArray(encodedBuffer, 0, encodedBuffer.length, keyBuffer, 9);
			tokenId = generateTokenId(keyBuffer);
		}
		
		// Counts clashes since the last widening. The 1001st clash widens the mask and rehashes
		// from keyBuffer, and at the 63-bit level it throws instead.
		int reptcnt = 0;
		
	    // Perform the clash resolution
		while(true){
			// clash detection
		    BinXMLQNameToken token = (BinXMLQNameToken)attrIdTokens.get(new Long(tokenId));
		    if (token==null)
		    	token = (BinXMLQNameToken)elementIdTokens.get(new Long(tokenId));
			
		    if (token==null){
		    	// No token Id clash. so, register the token ID with 
		    	// the specified name space Id and localName
		    	return registerTokenId(tokenId,qName,namespaceId,isAttr);	
		    }else if (token.isAttr()==isAttr
		    		&& token.getLocalName().equals(qName) && token.getNamespaceId() == namespaceId){
		    	// duplication is detected
		    	return token;   
		    }else{
		    	// handle clash 
		    	if (reptcnt++ >= 1000){
		    		if(q8level) throw new BinXMLException(err.getMessage0(35000));
		    		setQ2Q4Q8Level();
		    		tokenId = regenerateTokenId(tokenId, keyBuffer);
		    		reptcnt = 0;
		    	}else {
		    		// Linear probing: the next candidate is the current id plus 13, masked.
		    		tokenId = regenerateTokenId(tokenId, null);
		    	}
		    }
		}
	}

    /**
     * Steps one level at a time, 15 to 31 to 63 bits. At the 63-bit level it changes nothing,
     * because callers throw before calling it there.
     */
    private void setQ2Q4Q8Level(){
		// widen the token ID generation level
		if (!q4level && !q8level) 
			q4level = true;
		else if (q4level && !q8level){
			q4level = false;
			q8level = true;
		}
	}
    
	/**
	 * Has the database provider return a vocabulary stream for the URI and decodes it into this
	 * manager. It then reads the URI's id back from namespaceURITokens as a hex string, and
	 * returns null if no stream came back or the decode did not register the URI.
	 */
	private String getNamespaceIDfromXDB(String namespaceURI) throws BinXMLException {
		BinXMLStream vocabDocstream = ((DBBinXMLMetadataProviderImpl)metaProvider).getNamespaceIDfromXDBByPLSQL(namespaceURI);

		if (vocabDocstream != null){
			((BinXMLDecoderImpl)vocabDocstream.getDecoder()).decodeVocabDoc(this);

			BinXMLNamespaceToken nsToken = (BinXMLNamespaceToken)namespaceURITokens.get(namespaceURI);
			if (nsToken==null)
				return null;
			else
				return Long.toHexString(nsToken.getTokenId());
		}else
			return null;
	}
    
    BinXMLNamespaceToken putNamespace(String namespaceURI) throws BinXMLException {
    	byte[] encodedBuffer=null;
    	
    	// A null URI maps to the fixed empty-namespace token and is never hashed.
    	if (namespaceURI==null)
    		return nstoken7;
    	
    	long hashId = 0;
    	boolean reload = false;
		// On the database path the id comes from the repository, and a missing id is an error.
		// reload marks that the token should already be in namespaceURITokens after the decode.
		if (metaProvider != null && metaProvider instanceof DBBinXMLMetadataProviderImpl){
			String namespaceID = getNamespaceIDfromXDB(namespaceURI);
			if (namespaceID==null)
				throw new BinXMLException(err.getMessage1(35012,namespaceURI));
			hashId = BinXMLUtil.hex2dec(namespaceID);
			reload = true;
		}else{
	    	encodedBuffer = namespaceURI.getBytes();
	    	hashId = generateTokenId(encodedBuffer);
		}
    	int reptcnt = 0;
    		
		// Perform the clash resolution
		while(true){
		    // clash detection
		    BinXMLNamespaceToken token = (BinXMLNamespaceToken)namespaceIdTokens.get(new Long(hashId));
		    
		    if (token==null){
		    	// register the new token Id -> Namespace name  
		    	BinXMLNamespaceToken rtoken = null;
		        // On a free id with reload set, the token registered by the decode is returned
		        // rather than a new one.
		        if (!reload){
		        	rtoken = registerNamespace(hashId,namespaceURI);
		        }else {
		        	rtoken = (BinXMLNamespaceToken)namespaceURITokens.get(namespaceURI);
		        }
				return rtoken;   	
				
		    }else if (token.getNamespaceURI().equals(namespaceURI)){
				return token;   // already registered
		    }else{
		    	// need clash resolution
		    	if (reptcnt++ >= 1000){
		    		if(q8level) throw new BinXMLException(err.getMessage0(35000));
		    		setQ2Q4Q8Level();
		    		hashId = regenerateTokenId(hashId, encodedBuffer);
		    		reptcnt = 0;
		    	}else 
		    		hashId = regenerateTokenId(hashId,null);
		    	// Once an id clashes, the repository id no longer applies, and the next free id is
		    	// registered locally.
		    	reload = false;
		    }
		}    	
    }

	/**
	 * Resolution order: local cache, then a token set loaded from the provider for this namespace,
	 * then the cache again, then local generation. It throws when no token set can be loaded.
	 */
	long getTokenId(String namespaceURI, String localName, boolean isAttr) throws BinXMLException {
		if (namespaceURI==null)
    		namespaceURI = "";
		
		long tokenId = getTokenFromLocalCache(namespaceURI, localName, isAttr);
		// 0 means a cache miss. Generated ids never take 0, because the values 0 to 22 are
		// skipped.
		if (tokenId == 0){
			if (registerTokenSetFromMetadataRepos(namespaceURI, isAttr)){
				tokenId = getTokenFromLocalCache(namespaceURI, localName, isAttr);
				if (tokenId == 0)
					tokenId = generateTokenId(namespaceURI, localName, isAttr);
			}else
				throw new BinXMLException(err.getMessage0(35013));
		}
		
		return tokenId;
	}
	
    /**
     * Unlike putQName, the hash covers only the local name bytes. Namespace and kind count only
     * when comparing against the token already at an id, so the same local name in two namespaces
     * starts at the same id and the second one probes onward.
     */
    long generateTokenId(String namespaceURI, String localName, boolean isAttr) throws BinXMLException {
    	byte[] encodedBuffer=null;
    	
    	// Registers the namespace through putNamespace if it is not yet known.
    	long namespaceId = getNamespaceTokenId(namespaceURI);
    	encodedBuffer = localName.getBytes();
		long tokenId = generateTokenId(encodedBuffer);

		int reptcnt = 0;
			
		// Perform the clash resolution
		while(true){
			// clash detection
			BinXMLQNameToken token = (BinXMLQNameToken)attrIdTokens.get(new Long(tokenId));
			if (token==null)
				token = (BinXMLQNameToken)elementIdTokens.get(new Long(tokenId));

			if (token==null){
				// register the new token Id -> QName
				BinXMLQNameToken rtoken = registerTokenId(tokenId,localName, namespaceId, isAttr);
				return rtoken.getTokenId();
			}else if (token.isAttr()==isAttr 
					&& token.getLocalName().equals(localName) 	&& token.getNamespaceId() == namespaceId){
				return tokenId;
			}else{
				// need clash resolution !!!
				if (reptcnt++ >= 1000){
					if(q8level) throw new BinXMLException(err.getMessage0(35000));
					setQ2Q4Q8Level();
					tokenId = regenerateTokenId(tokenId, encodedBuffer);
					reptcnt = 0;
				}else 
					tokenId = regenerateTokenId(tokenId, null);
			}
		}
	}

    /**
     * An unknown namespace URI leaves namespaceId at 0, so the lookup then matches only a token
     * stored under namespace id 0.
     */
    private long getTokenFromLocalCache(String namespaceURI, String localName, boolean isAttr) {
        BinXMLTokenList list = null;
        long namespaceId = 0;
        
        if (!isAttr){
            list = (BinXMLTokenList)elementNameTokens.get(localName);
        }else{
            list = (BinXMLTokenList)attrNameTokens.get(localName);
        }
        if(list !=null){
        	BinXMLNamespaceToken token = (BinXMLNamespaceToken)namespaceURITokens.get(namespaceURI);
        	if (token != null)
        		namespaceId = token.getTokenId();
            BinXMLQNameToken qnameToken = list.getQNameToken(namespaceId);
            if (qnameToken != null)
            	return qnameToken.getTokenId();
        }    
        
        return 0;
    }
    
	/**
	 * Returns false when there is no provider or the provider has no token set for the namespace.
	 * Otherwise the decoded vocabulary document is registered into this manager's tables.
	 */
	private boolean registerTokenSetFromMetadataRepos(String namespaceURI, boolean isAttr) throws BinXMLException {
    	if (metaProvider == null)
    		return false;
    	
    	BinXMLStreamImpl vocabDocstream = null;
    	
    	vocabDocstream = (BinXMLStreamImpl)metaProvider.getTokenSet(namespaceURI, isAttr);

        if (vocabDocstream != null){
	    	BinXMLDecoderImpl decoder = (BinXMLDecoderImpl)vocabDocstream.getDecoder();
	    	decoder.decodeVocabDoc(this);
	    	return true;
        }
        
        return false;
	}
	
	QName getTokenName(long tokenId) throws BinXMLException {
		BinXMLQNameToken token = getToken(tokenId);
		return getTokenName(token);
	}
	
	/**
	 * Builds the QName from the namespace token's URI and the token's local name. The namespace id
	 * must already be in namespaceIdTokens.
	 */
	QName getTokenName(BinXMLQNameToken token) throws BinXMLException {
		QName result = null;
		
		if (token != null){
			BinXMLNamespaceToken namespaceToken = (BinXMLNamespaceToken)namespaceIdTokens.get(new Long(token.getNamespaceId()));
			result = new QName(namespaceToken.getLocalName(),token.getLocalName()); 
		}
	
		return result;
	}
	
    /**
     * Reverse lookup for decoding: the cache first, then one load from the provider by id, and an
     * error if the id is still unknown.
     */
    BinXMLQNameToken getToken(long tokenId) throws BinXMLException {
    	BinXMLQNameToken token = getTokenFromLocalCache(tokenId);
    	
   		if (token == null){
			if (registerTokenSetFromMetadataRepos(tokenId, false)){
		    	token = getTokenFromLocalCache(tokenId);
		    	if (token == null)
		    		throw new BinXMLException(err.getMessage0(35013));
			}else
				throw new BinXMLException(err.getMessage0(35013));  // no vocab Doc
		}
   		
    	return token;
    }
    
    private BinXMLQNameToken getTokenFromLocalCache(long tokenId) {
        BinXMLQNameToken token = (BinXMLQNameToken)elementIdTokens.get(new Long(tokenId));
        if(token==null)
            token = (BinXMLQNameToken)attrIdTokens.get(new Long(tokenId));
        return token;
    }

    /**
     * Any failure while fetching or decoding the token set is rethrown as a BinXMLException
     * carrying the original message.
     */
    private boolean registerTokenSetFromMetadataRepos(long tokenId, boolean isNamespace) throws BinXMLException {
    	if (metaProvider == null)
    		return false;
    	
    	try{
	    	BinXMLStreamImpl vocabDocstream = 
	    		(BinXMLStreamImpl)metaProvider.getTokenSet(tokenId, isNamespace);
		
	    	BinXMLDecoderImpl decoder = (BinXMLDecoderImpl)vocabDocstream.getDecoder();
	    	decoder.decodeVocabDoc(this);
    	}catch(Exception e){
    		throw new BinXMLException(e.getMessage());
    	}
    	
    	return true;
	}
    
    /**
     * Indexes the token both by id and by URI, so that both getNamespaceToken and putNamespace
     * find it.
     */
    BinXMLNamespaceToken registerNamespace(long tokenId, String namespaceURI){
    	BinXMLNamespaceToken token = BinXMLNamespaceToken.createNamespaceToken(tokenId,namespaceURI);
        namespaceIdTokens.put(new Long(tokenId),token);
        namespaceURITokens.put(namespaceURI,token);
        
        return token;
    }
    
    /**
     * Adds no duplicate check, so callers must first confirm that the id is free and the name is
     * new, as the clash loops do.
     */
    BinXMLQNameToken registerTokenId(long tokenId, String localName, long nsId, boolean isAttr){
        BinXMLQNameToken token = BinXMLQNameToken.createQNameToken(tokenId,nsId, localName, isAttr);
        BinXMLTokenList list = null;
        if (isAttr){
            attrIdTokens.put(new Long(tokenId),token);
            list = (BinXMLTokenList)attrNameTokens.get(localName);
            if (list == null)
                attrNameTokens.put(localName,new BinXMLTokenList(token));
            else
                list.add(token);
            list = (BinXMLTokenList)attrNSTokens.get(new Long(nsId));
            if (list == null)
                attrNSTokens.put(new Long(nsId),new BinXMLTokenList(token));
            else
                list.add(token);
        }else{
            elementIdTokens.put(new Long(tokenId),token);
            list = (BinXMLTokenList)elementNameTokens.get(localName);
            if (list == null)
                elementNameTokens.put(localName,new BinXMLTokenList(token));
            else
                list.add(token);
            list = (BinXMLTokenList)elementNSTokens.get(new Long(nsId));
            if (list == null)
                elementNSTokens.put(new Long(nsId),new BinXMLTokenList(token));
            else
                list.add(token);
        }
        return token;
    }
    
    /**
     * Returns null when the id is unknown locally and the provider load leaves it unregistered.
     */
    BinXMLNamespaceToken getNamespaceToken(long tokenId) throws BinXMLException {
    	BinXMLNamespaceToken token = (BinXMLNamespaceToken)namespaceIdTokens.get(new Long(tokenId));
    	if (token != null)
    		return token;
    	
    	// try to load
    	if (registerTokenSetFromMetadataRepos(tokenId, true))
    		return (BinXMLNamespaceToken)namespaceIdTokens.get(new Long(tokenId));
    	
    	return null;
    }
    
    BinXMLTokenList getElementTokens(long namespaceTokenId){
        return (BinXMLTokenList)elementNSTokens.get(new Long(namespaceTokenId));
    }
    
    BinXMLTokenList getAttrTokens(long namespaceTokenId){
        return (BinXMLTokenList)attrNSTokens.get(new Long(namespaceTokenId));
    }
    
    /**
     * The provider load is tried only when some token with this local name exists but none in the
     * wanted namespace. A local name with no list at all returns null without loading.
     */
    BinXMLQNameToken getElementToken(String localName,long namespaceId,String namespaceURI) throws BinXMLException {
        BinXMLTokenList list = (BinXMLTokenList)elementNameTokens.get(localName);
        BinXMLQNameToken token = null;
        
        if (list==null)
            token = null;
        else{
            token = list.getQNameToken(namespaceId);
            if (token==null){
            	// try to load
            	if (!registerTokenSetFromMetadataRepos(namespaceURI, false))
            		return null;
            	list = (BinXMLTokenList)elementNameTokens.get(localName);
            	if (list==null)
            		return null;
                token = list.getQNameToken(namespaceId);
                if (token==null)
                    return null;
            }
        }
       return token; 
    }

    void setXMLError(XMLError err){
        this.err = err;
    }
    
    /**
     * Same lookup as getElementToken, against the attribute tables and loading the attribute token
     * set.
     */
    BinXMLQNameToken getAttrToken(String localName,long namespaceId,String namespaceURI) throws BinXMLException {
        BinXMLTokenList list = (BinXMLTokenList)attrNameTokens.get(localName);
        BinXMLQNameToken token = null;
        if (list==null)
            token = null;
        else{
            token = list.getQNameToken(namespaceId);
            if (token==null){
            	// try to load
            	if (!registerTokenSetFromMetadataRepos(namespaceURI, true))
            		return null;
                list = (BinXMLTokenList)attrNameTokens.get(localName);
                if (list==null)
                    return null;
                token = list.getQNameToken(namespaceId);
                if (token==null)
                    return null;
            }
        }
       return token; 
    }
    
    /**
     * Both branches call putNamespace, so an unknown URI is always registered, via the repository
     * or by hashing.
     */
    long getNamespaceTokenId(String namespaceURI) throws BinXMLException {
        BinXMLNamespaceToken token = (BinXMLNamespaceToken)namespaceURITokens.get(namespaceURI);
        if (token == null){
        	if (metaProvider != null && metaProvider instanceof DBBinXMLMetadataProviderImpl){
        		token = putNamespace(namespaceURI);
        	}else{
     			token = putNamespace(namespaceURI);
        	}
        }
        return token.getTokenId();
    }
    
    /**
     * Hashes the key into four 64-bit accumulators, taking 16 bytes per round with each group of
     * four bytes combined low byte first and mixed by add, xor and shift steps.
     */
    private long generateTokenId(byte[] key){
        long a,b,c;
        long n;
        int len = key.length;
        int offset = 0;
        
        a=b=c=0x9e3779b9L;   // golden ratio
        n=0;

        while (len >= 16)
        {
            a += (long)(((key[offset+0]) + (key[offset+1]<<8) +
                   (key[offset+2]<<16)+  (key[offset+3]<<24)));
            b += (long)(((key[offset+4]) + (key[offset+5]<<8) +
                   (key[offset+6]<<16)+ (key[offset+7]<<24)));
          c+= (long)(((key[offset+8]) + (key[offset+9]<<8) +
                    (key[offset+10]<<16)+ (key[offset+11]<<24)));
          n+= (long)(((key[offset+12]) + (key[offset+13]<<8) + 
                   (key[offset+14]<<16)+ (key[offset+15]<<24)));

            // mix the four accumulators
            a+=n;
            n+=a;
            a^=a >> 7;
            b+=a;
            a+=b;
            b^=b << 13;
            c+=b;
            b+=c;
            c^=c >> 17;
            n+=c;
            c+=n;
            n^=n << 9;
            a+=n;
            n+=a;
            a^=a >> 3;
            b+=a;
            a+=b;
            b^=b << 7;
            c+=b;
            b+=c;
            c^=c >> 15;
            n+=c;
            c+=n;
            n^=n << 11;
            offset+=16;
            len -= 16;
        }
        
	  // The total length goes into n so that keys differing only in trailing zero bytes still
	  // differ. The switch falls through on purpose, so a 10-byte tail adds bytes 9 and 8 to c, 7
	  // to 4 to b, and 3 to 0 to a.
	  n += key.length;
      switch(len)       
      {
         case 15: n+=(long)((key[offset+14])<<24);
     case 14: n+=(long)((key[offset+13])<<16);
     case 13: n+=(long)((key[offset+12])<<8);
     case 12: c+=(long)((key[offset+11])<<24);
     case 11: c+=(long)((key[offset+10])<<16);
     case 10: c+=(long)((key[offset+9])<<8);
     case 9 : c+=(long)(key[offset+8]);
     case 8 : b+=(long)((key[offset+7])<<24);
     case 7 : b+=(long)((key[offset+6])<<16);
     case 6 : b+=(long)((key[offset+5])<<8);
     case 5 : b+=(long)(key[offset+4]);
     case 4 : a+=(long)((key[offset+3])<<24);
     case 3 : a+=(long)((key[offset+2])<<16);
     case 2 : a+=(long)((key[offset+1])<<8);
     case 1 : a+=(long)(key[offset+0]);
            break;
     default:
            break;
        }
	
      // final mix
      a+=n;
      n+=a;
      a^=a >> 7;
      b+=a;
      a+=b;
      b^=b << 13;
      c+=b;
      b+=c;
      c^=c >> 17;
      n+=c;
      c+=n;
      n^=n << 9;
      a+=n;
      n+=a;
      a^=a >> 3;
      b+=a;
      a+=b;
      b^=b << 7;
      c+=b;
      b+=c;
      c^=c >> 15;
      n+=c;
      c+=n;
      n^=n << 11;
      
      // The mask clears the sign bit, so the seed is never negative and at the 15-bit level lies
      // in 0 to 32767.
      long seed = (long)(n & getTokenMask());
      
      // make sure the generated token is not occupied by Q2 tokens. 
      if (seed >= 0 && seed <= 22)
      	return regenerateTokenId(seed, null);
      
      return seed;   
    }

	/**
	 * Returns the mask for the current level: 15, 31 or 63 bits.
	 */
	private long getTokenMask(){
		if (!q4level && !q8level)
			return 0x7FFF;
		else if (q4level )
			return 0x7FFFFFFF;   // 31 bits
		else 
			return 0x7FFFFFFFFFFFFFFFL;
	}
    
    /**
     * A non-null buffer first rehashes the key under the current, possibly widened, mask. Then 13
     * is added and the result masked, wrapping past the top of the range, and reserved ids 0 to 22
     * are stepped over again.
     */
    private long regenerateTokenId(long tokenId, byte[] encodedBuffer){
    	if (encodedBuffer!=null)
    		tokenId = generateTokenId(encodedBuffer);
    	tokenId = (tokenId+13) & getTokenMask();
    	if (tokenId >= 0 && tokenId <= 22)
    		return regenerateTokenId(tokenId,encodedBuffer);
    	else
    		return tokenId;
    }
}
