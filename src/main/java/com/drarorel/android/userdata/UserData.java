/*
 * Keeps a reader's per-user data under a root folder: the book classes, a search string, and the
 * reading history that is posted to a server. The constructor builds a UserDataConfig from the
 * config path and creates the Library/profile folder, where readBookClass and saveBookClass keep
 * bookclass.plist and its .bak copy. httpPostUpdate asks the config whether a week has passed,
 * turns the history into compact XML with userDataToXmlForUpload and hands it to HttpThread, which
 * posts it on its own thread and, on HTTP 200, stamps and saves the config. Until readBookClass
 * runs, mAllClass is empty, so getBookClass returns nothing and saveBookClass would write an empty
 * array.
 */
package com.drarorel.android.userdata;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.drarorel.android.cnkireader.BookClassObject;
import com.drarorel.android.cnkireader.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class UserData {

    private String mRootDir    = null;
    /**
     * Book classes in file order; getBookClass hands out this same list, so edits made through it
     * are what saveBookClass writes.
     */
    private List<BookClassObject> mAllClass = new ArrayList<BookClassObject>();
    private String mSearchContent = null;
    private String mConfigPath = null;
    private UserDataConfig mUserDataConfig = null;
    private List<Map<String, Object>> mUserBookCurrent = null;
    /**
     * History maps read by the keys FileSign, fileOpenTimes, ReadDuration and Summary; the list is
     * stored by reference, so entries added after construction go into later uploads.
     */
    private List<Map<String, Object>> mUserBooksData = null;
    private Context mContext = null;
    
    public UserData(Context context, List<Map<String, Object>> userBooksDataHistory, String sDevId, String sConfigPath, String sRootDir){
        mUserBooksData = userBooksDataHistory;
        mUserDataConfig = new UserDataConfig(sConfigPath, sDevId);
        mConfigPath = sConfigPath;
        mRootDir = sRootDir;
        mContext = context;

        File path = new File(sRootDir + "/Library/profile");
        if( !path.exists() ){
        	path.mkdirs();
        }
    }
    
    public List<BookClassObject> getBookClass(){
        return mAllClass;
    }
    
    public String userDataToXmlForUpload(List<Map<String, Object>> userBooksDataHistory, String sDevId){
        StringBuffer sDataBuffer = new StringBuffer();
        sDataBuffer.append("<U><D>");
        sDataBuffer.append( UserData.MD5(sDevId) );
        sDataBuffer.append("</D>");
        
        for(int i = 0; i < userBooksDataHistory.size(); i++){
            sDataBuffer.append("<I>");

            Map<String, Object> dataItem = userBooksDataHistory.get(i);
            
            Object oFileSign = dataItem.get("FileSign");
            if( oFileSign != null ){
                sDataBuffer.append("<F>");
                sDataBuffer.append( TextUtils.htmlEncode(oFileSign.toString()) );
                sDataBuffer.append("</F>");
            }
            
            Object ofileOpenTimes = dataItem.get("fileOpenTimes");
            if( ofileOpenTimes != null ){
                sDataBuffer.append("<T>");
                sDataBuffer.append( ofileOpenTimes.toString() );
                sDataBuffer.append("</T>");
            }
            
            Object oReadDuration = dataItem.get("ReadDuration");
            if( oReadDuration != null ){
                sDataBuffer.append("<D>");
                sDataBuffer.append( oReadDuration.toString() );
                sDataBuffer.append("</D>");
            }
            
            // Summary is sent only for items without a FileSign, so an entry carrying both sends
            // F, T and D but no S.
            if( oFileSign == null ){
	            Object oSummary = dataItem.get("Summary");
	            if( oSummary != null ){
	                sDataBuffer.append("<S>");
	                sDataBuffer.append( TextUtils.htmlEncode(oSummary.toString()) );
	                sDataBuffer.append("</S>");
	            }
            }
            
            sDataBuffer.append("</I>");
        }
        
        sDataBuffer.append("</U>");
        
        return (sDataBuffer.toString());
    }
    
    public void httpPostUpdate(String uriAPI){
        // 7*24*60 is 10080 minutes, one week: if the last successful upload was three days ago,
        // isUpdate returns false and nothing is sent.
        boolean bUpdate = mUserDataConfig.isUpdate(7*24*60);
        if(bUpdate){
            String sHttpPostContent = userDataToXmlForUpload(mUserBooksData, mUserDataConfig.mDevId);
            httpPost(uriAPI, sHttpPostContent);
        }
    }
    
    public void httpPost(String uriAPI, String sPostContent){    
         // The thread starts inside its constructor, so this returns at once; the only sign of
         // success is a new time saved in the config file.
         new HttpThread(uriAPI, sPostContent);
    }
    
    public void setSearchContent(String search){
        mSearchContent = search;
    }
    
    public String getSearchContent(){
        return mSearchContent;
    }
    
    /**
     * Appends to mAllClass without clearing it, so each call adds to what an earlier call loaded.
     */
    public void readBookClass(){
        File path = new File(mRootDir + "/Library/profile");
        File file = new File(path, "bookclass.plist");
        File fileBackup = new File(path, "bookclass.bak.plist");
        // length is 0 for a missing file as well as an empty one, so the backup is moved back
        // whenever saveBookClass stopped after renaming the old file but before writing the new
        // one.
        if( file.length()==0 && fileBackup.exists() ){
            fileBackup.renameTo(file);
        }
        if( file.exists() ){
            try {
                Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(file);
                
                Element root = doc.getDocumentElement();
                // Only the first array element is read; each of its direct class children gives a
                // uid, parsed as an int, and a name, and other children are ignored.
                NodeList array = root.getElementsByTagName("array");
                NodeList nodes = array.item(0).getChildNodes();

                for(int i = 0; i < nodes.getLength(); i++){
                    Node node = nodes.item(i);
                    if(node.getNodeName().equals("class")){

                        NodeList children = node.getChildNodes();
                        BookClassObject cl = new BookClassObject();
                        for(int j = 0; j < children.getLength(); j++){
                            if(children.item(j).getNodeName().equals("uid")){
                                cl.uid = Integer.parseInt(children.item(j).getTextContent());
                            }
                            else if(children.item(j).getNodeName().equals("name")){
                                cl.name = children.item(j).getTextContent();
                            }
                        }
                        mAllClass.add(cl);
                    }
                }
            } catch (ParserConfigurationException e){
                e.printStackTrace();
            } catch (SAXException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }     
 
        // Defaults when nothing was loaded: uid -1 for all classes, 0 for unclassified, then two
        // entries with random int uids from SHA1PRNG, dropped if that generator is unavailable.
        // They stay in memory until saveBookClass writes them.
        if(mAllClass.size() == 0){
            BookClassObject cl = new BookClassObject();
            cl.uid = -1;
            cl.name = mContext.getResources().getString(R.string.text_all_class);
            mAllClass.add(cl);
            
            cl = new BookClassObject();
            cl.uid = 0;
            cl.name = mContext.getResources().getString(R.string.text_unclassified);;
            mAllClass.add(cl);
            
            try {
                SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
                cl = new BookClassObject();
                cl.uid = r.nextInt();
                cl.name = mContext.getResources().getString(R.string.text_thesis);
                mAllClass.add(cl);

                cl = new BookClassObject();
                cl.uid = r.nextInt();
                cl.name = mContext.getResources().getString(R.string.text_leisure);
                mAllClass.add(cl);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }

        }
    }
    
    /**
     * Drops the old backup, moves the current file to bookclass.bak.plist, then writes a fresh
     * file; readBookClass relies on this order to recover the backup when the new file ends up
     * empty.
     */
    public void saveBookClass(){
        File path = new File(mRootDir + "/Library/profile");
        if( path.exists() || path.mkdirs() ) {
            File file = new File(path, "bookclass.plist");
            File fileBackup = new File(path, "bookclass.bak.plist");
            if( fileBackup.exists() ){
                fileBackup.delete();
            }
            file.renameTo(fileBackup);
            try (FileOutputStream fos = new FileOutputStream(file)) {

                XmlSerializer serializer = Xml.newSerializer();  
                OutputStreamWriter osw=new OutputStreamWriter(fos);  
                serializer.setOutput(osw);
               
                // Writes plist, array, then one class per entry with uid and name in list order,
                // the shape readBookClass reads back.
                serializer.startDocument("UTF-8", true);
                    
                serializer.startTag("","plist");
                serializer.startTag("","array");
                for(int i = 0; i < mAllClass.size(); i++){
                    serializer.startTag("","class");
                    
                    BookClassObject cl = mAllClass.get(i);
                    
                    serializer.startTag("","uid");
                    serializer.text(Integer.toString(cl.uid));
                    serializer.endTag("","uid");
                    
                    serializer.startTag("","name");
                    serializer.text(cl.name);
                    serializer.endTag("","name");
                    
                    serializer.endTag("","class");
                }
                serializer.endTag("","array");
                serializer.endTag("","plist");
                    
                // endDocument closes any open tags and flushes to the writer before the stream is
                // closed.
                serializer.endDocument();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }   
        else {
            Log.d("CNKI", "mkdirs error");
        }
    }
    
    /**
     * Hashes the low 8 bits of each char, then writes each of the 16 digest bytes as two lowercase
     * hex digits, 32 characters in all; returns an empty string when MD5 is unavailable.
     */
    public static String MD5(String text)  
    {  
        MessageDigest md = null;  
        try   
        {  
            md = MessageDigest.getInstance("MD5");  
        }   
        catch (Exception e)   
        {  
            e.printStackTrace();  
            return "";  
        }  
          
        char[] charArray = text.toCharArray();  
        byte[] byteArray = new byte[charArray.length];  
          
        for (int i = 0; i < charArray.length; i++)  
            byteArray[i] = (byte) charArray[i];  
          
        byte[] md5Bytes = md.digest(byteArray);  
          
        StringBuffer hexValue = new StringBuffer();  
        for (int i = 0; i < md5Bytes.length; i++)   
        {  
            // Masking maps the signed byte to 0–255: byte -1 becomes 255, written ff; 10 is
            // written 0 then a to keep two digits.
            int val = ((int) md5Bytes[i]) & 0xff;  
            if (val < 16)  
                hexValue.append("0");  
            hexValue.append(Integer.toHexString(val));  
        }  
          
        return hexValue.toString();  
    }  


    /**
     * A single background upload that starts itself from its constructor. After a 200 answer it
     * stamps and writes the config through the enclosing UserData.
     */
    public class HttpThread extends Thread {
        private String mUriAPI;
        private String mPostContent;
        
        /**
         * Both fields are set before start, because run may begin on the new thread as soon as
         * start is called.
         */
        HttpThread(String sUriAPI, String sPostContent){
            mUriAPI = sUriAPI;
            mPostContent = sPostContent;
            this.start();
        }
        
        @Override
        public void run(){
            HttpPost httpRequest = new HttpPost(mUriAPI);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", mPostContent));
            
            boolean bSuccess = false;
            DefaultHttpClient client = new DefaultHttpClient();
            try{
                // The whole XML goes as a single form field called name, URL-encoded in UTF-8.
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse httpResponse = client.execute(httpRequest);
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){    /* 数据上传成功 */
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    // Only an HTTP 200 counts as success; any other status or a caught exception
                    // leaves the config as it was, so the next httpPostUpdate sends again.
                    bSuccess = true;
                }
                else{
                    String strResult = "Error Response" + httpResponse.getStatusLine().toString();
                }
            }
            catch(ClientProtocolException e){
                String.valueOf(e.getMessage());
                e.printStackTrace();
            }
            catch(UnsupportedEncodingException e){
                String.valueOf(e.getMessage());
                e.printStackTrace();
            }
            catch(IOException e){
                String.valueOf(e.getMessage());
                e.printStackTrace();
            }
            // Each run builds its own client, which is shut down here after the request returns or
            // fails with one of the caught exceptions.
            client.getConnectionManager().shutdown();

            // The stamp is taken on this thread after the post, so the one-week wait counts from
            // the successful upload.
            if(bSuccess){
                mUserDataConfig.setLatestUpdateTimeCurrentDate();
                mUserDataConfig.writeData(mConfigPath);
            }
        }
    }
}
