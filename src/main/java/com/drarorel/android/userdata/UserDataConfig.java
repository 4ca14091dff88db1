/*
 * Holds the device id and last upload time that gate the weekly upload, stored as XML with DevId
 * and LatestUpdateTime inside plist/class. The constructor loads the file, then sets mDevId from
 * its argument, so a stored id is read but replaced. isUpdate parses mLatestUpdateTime with
 * stringToDate; setLatestUpdateTimeCurrentDate writes a time with exactly 14 digits, which
 * stringToDate reads back. writeData saves both fields after moving the old file to a .bak copy.
 */
package com.drarorel.android.userdata;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class UserDataConfig {
    public String mDevId = null;
    /**
     * Null until a time is loaded or stamped; otherwise the text written by
     * setLatestUpdateTimeCurrentDate.
     */
    public String mLatestUpdateTime = null;
    private String mPath = null;
    
    UserDataConfig(String sPath, String sDevId){
        mPath = sPath;
        // Loading runs before mDevId is set, so the argument replaces any DevId from the file.
        loadData(sPath);
        mDevId = sDevId;
    }
    
    /**
     * Returns false only when a parsable time lies between now and minute minutes ago. With 10080
     * the limit is 604800000 ms: a time two days old gives false; a null or unparsable time, or
     * one in the future, gives true.
     */
    public boolean isUpdate(long minute){
        boolean bAns = true;
        Date dLatestUpdateDate = stringToDate(mLatestUpdateTime);
        if( dLatestUpdateDate != null ){
            Date curDate = new Date(System.currentTimeMillis());
            long milsDiff = curDate.getTime() - dLatestUpdateDate.getTime();

            if(milsDiff < (minute * 60 * 1000) && milsDiff > 0  ){
                bAns = false;
            }
        }
        
        return bAns;
    }
    
    /**
     * Reads the first class element under the root and takes DevId and LatestUpdateTime from its
     * direct children; returns true only when parsing completes, and false with a log line for a
     * missing file.
     */
    public boolean loadData(String sPath){
        boolean bSuccess = false;
        File file = new File(sPath);
        if( file.exists() ){
            try {
                Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(file);
                
                Element root = doc.getDocumentElement();
                NodeList array = root.getElementsByTagName("class");
                NodeList nodes = array.item(0).getChildNodes();

                for(int i = 0; i < nodes.getLength(); i++){
                    Node node = nodes.item(i);
                    if(node.getNodeName().equals("DevId")){
                        mDevId = node.getTextContent();
                    }
                    else if(node.getNodeName().equals("LatestUpdateTime")){
                        mLatestUpdateTime = node.getTextContent();
                    }
                }
                bSuccess = true;
            } catch (ParserConfigurationException e){
                e.printStackTrace();
            } catch (SAXException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
         }
        else{
            Log.d("CNKI", file.getAbsolutePath() + "not exists");
        }
        return bSuccess;
    }
    
    /**
     * Deletes the old .bak, renames the current file to it, then writes both fields, null ones as
     * empty elements. Returns true only once endDocument has completed.
     */
    public boolean writeData(String sPath){
        boolean bSuccess = false;
        
        File file = new File(sPath);
        File fileBackup = new File(sPath+".bak");
        if( fileBackup.exists() ){
            fileBackup.delete();
        }
        file.renameTo(fileBackup);

        try (FileOutputStream fos = new FileOutputStream(file)) {

            XmlSerializer serializer = Xml.newSerializer();  
            
            OutputStreamWriter osw=new OutputStreamWriter(fos);  
            serializer.setOutput(osw);
           
            serializer.startDocument("UTF-8", true);
                
            serializer.startTag("","plist");
            
            serializer.startTag("","class");
            
            //DevId
            serializer.startTag("","DevId");
            if(mDevId != null){
                serializer.text(mDevId);
            }
            else{
                serializer.text("");
            }
            serializer.endTag("","DevId");
            
            //LatestUpdateTime
            serializer.startTag("","LatestUpdateTime");
            if(mLatestUpdateTime != null){
                serializer.text(mLatestUpdateTime);
            }
            else{
                serializer.text("");
            }
            serializer.endTag("","LatestUpdateTime");

            serializer.endTag("","class");
            
            serializer.endTag("","plist");
            
            serializer.endDocument();
            bSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bSuccess;
    }
    
    public void setLatestUpdateTimeCurrentDate(){
        // The pattern gives 4+2+2+2+2+2 = 14 digits with markers between them, the count
        // stringToDate needs; both use the local time zone.
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        mLatestUpdateTime = formatter.format(curDate);
    }

    /**
    * 将格式化时间转为时间对象 
    *格式：20120103114045
    */
    public static Date stringToDate(String sDate){
        Date date = null;
        if(sDate != null ){
            date = new Date();
            int nTime = 0;
            char[] seq = sDate.toCharArray();  
            char[] seqDest = new char[14];  
            int j = 0;
            // Only ASCII digits are collected; a 15th digit clears date and stops the scan, and
            // fewer than 14 also end in null.
            for(int i = 0; i < seq.length; i++){
                if((seq[i] >= '0') && (seq[i] <= '9')){
                    if(j < 14){
                        seqDest[j] = seq[i];
                    }
                    j++;
                    if(j > 14){
                        date = null;
                        break;
                    }
                }
            }

            // The digit positions are 0–3 year, 4–5 month, 6–7 day, 8–9 hour, 10–11 minute and
            // 12–13 second. The values are set on a Date that starts at the current local time,
            // on day 1 first so that no month rolls over into the next.
            if(j==14){
                date.setDate(1);
                nTime = Integer.valueOf(String.valueOf(seqDest, 0, 4));
                date.setYear(nTime-1900);
                nTime = Integer.valueOf(String.valueOf(seqDest, 4, 2));
                date.setMonth(nTime-1);
                nTime = Integer.valueOf(String.valueOf(seqDest, 6, 2));
                date.setDate(nTime);
                nTime = Integer.valueOf(String.valueOf(seqDest, 8, 2));
                date.setHours(nTime);
                nTime = Integer.valueOf(String.valueOf(seqDest, 10, 2));
                date.setMinutes(nTime);
                nTime = Integer.valueOf(String.valueOf(seqDest, 12, 2));
                // Milliseconds are never set, so the result keeps those of the moment it was
                // built.
                date.setSeconds(nTime);   
            }            
            else{
                date = null;
            }
        }
        
        return date;
    }

    /**
     * Reads the numbers ahead of 年, 月 and 日, hours from the two characters before the next colon,
     * minutes from the two before the one after, and seconds from the rest. A missing marker makes
     * indexOf return -1 and substring or valueOf throw.
     */
    public static Date stringToDate1(String sDate){
        Date date = new Date();
        date.setDate(1);
        int nTime = 0;
        int n = sDate.indexOf("年",0);
        nTime = Integer.valueOf(sDate.substring(0, n));
        date.setYear(nTime-1900);
        int next = sDate.indexOf("月",n+1);
        nTime = Integer.valueOf(sDate.substring(n+1, next));
        date.setMonth(nTime-1);
        n = next;
        next = sDate.indexOf("日",n+1);
        nTime = Integer.valueOf(sDate.substring(n+1, next));
        date.setDate(nTime);
        n = next;
        next = sDate.indexOf(":",n+1);
        nTime = Integer.valueOf(sDate.substring(next - 2, next));
        date.setHours(nTime);
        n = next;
        next = sDate.indexOf(":",n+1);
        nTime = Integer.valueOf(sDate.substring(next - 2, next));
        date.setMinutes(nTime);
        nTime = Integer.valueOf(sDate.substring(next+1));
        date.setSeconds(nTime);
        return date;
    }
}
