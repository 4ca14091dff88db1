/*
 * Holds the version code, name, download URL and description read from an update XML document, and
 * compares that code with the installed package. fromXML feeds the bytes to a SAX parser whose
 * handler collects each element's text and stores it, by element name, into a new UpdateInfo.
 * hasNewVersion then looks up the versionCode of the context's own package. Parse errors are only
 * printed, and whatever fields were filled before the failure are returned.
 */
package com.drarorel.android.cnkireader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfo {
	/**
	 * Stays 0 when the document has no version-code element, which makes hasNewVersion return
	 * false.
	 */
	public int mVersionCode = 0;
	public String mVersionName;
	public String mDownloadUrl;
	public String mVersionInfo;
	public Context mContext;
	
	/**
	 * True only when the parsed code is strictly greater. Example: installed 12, parsed 13 gives
	 * true; an equal code or a failed package lookup gives false.
	 */
	public boolean hasNewVersion(){
		boolean b = false;
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			if(mVersionCode > pkgInfo.versionCode)
				b = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public UpdateInfo(Context ctx){
		mContext = ctx;
	}
	/**
	 * Never returns null; on a parser error the result holds only the fields parsed so far.
	 */
	static public UpdateInfo fromXML(Context ctx, byte[] xml){
		InputStream inStream = new ByteArrayInputStream(xml);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		UpdateInfo info = new UpdateInfo(ctx);
		UpdateInfoParserHandler hd = new UpdateInfoParserHandler(info);
		
		try {
			// the update document comes from the network; do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(inStream, hd);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	public static class UpdateInfoParserHandler extends DefaultHandler {
		private UpdateInfo mInfo = null;
        /**
         * Text for one element may arrive in several characters calls, so it is appended here and
         * read only at endElement.
         */
        private StringBuffer currentValue = new StringBuffer(); 
        	        
        public UpdateInfoParserHandler(UpdateInfo info){
        		mInfo = info;
        }
        
        @Override  
        public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {	          
        	// Clearing at every start tag means endElement sees only the text since the most
        	// recent opening tag.
        	currentValue.delete(0, currentValue.length());
        }  
        @Override  
        public void characters(char[] ch, int start, int length)throws SAXException {  
        	currentValue.append(ch, start, length);  
        }  
        @Override  
        public void endElement(String uri, String localName, String qName) throws SAXException {
        	// Matches on qName; other element names are ignored, and a repeated element overwrites
        	// the earlier value.
        	if(qName.equals("version-name"))
        		mInfo.mVersionName = currentValue.toString().trim();
        	else if(qName.equals("version-code"))
        		mInfo.mVersionCode = Integer.parseInt(currentValue.toString().trim());
        	else if(qName.equals("url"))
        		mInfo.mDownloadUrl = currentValue.toString().trim();	
        	else if(qName.equals("info"))
        		mInfo.mVersionInfo = currentValue.toString().trim();
        }
	}
}
