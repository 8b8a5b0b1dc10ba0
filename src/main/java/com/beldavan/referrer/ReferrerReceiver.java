/*
 * Handles an install-referrer broadcast in two stages. First it passes the intent to each receiver
 * class named in the app's meta-data. Then, for the referrer action only, it URL-decodes the
 * "referrer" extra, splits it into query pairs and parses the utm_source value as an integer. A
 * nonzero result is written as text to Referrer.txt in the directory from
 * UserData.getSaveStorageDirectory, replacing earlier content. Parsing and forwarding failures are
 * swallowed silently, while file errors are only logged.
 */
package com.beldavan.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beldavan.utility.UserData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {    
    /**
     * Key read from the decoded referrer query; its value must parse as an integer.
     */
    private static final String SOURCE_PARAM = "utm_source";

    @Override
    public void onReceive(Context context, Intent intent) {        
        
        
        
        Log.i("ReferrerReceiver", "ReferrerReceiver : 1");
        // Runs before the action check, so chained receivers get every intent, not just referrer
        // broadcasts.
        OtherOnReceive(context, intent);

        Log.i("ReferrerReceiver", "ReferrerReceiver : 2");
        if(intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())){
            Log.i("ReferrerReceiver", "ReferrerReceiver : 3");
            return;
        }
        

        Log.i("ReferrerReceiver", "ReferrerReceiver : 4");
        // For example, the extra "utm_source%3D7%26utm_medium%3Dx" decodes to
        // "utm_source=7&utm_medium=x" and yields 7.
        Integer typeInt = GetReferrerType(intent);
        // A zero value is treated like a missing one, so utm_source=0 writes nothing.
        if(typeInt == null || typeInt == 0){
            Log.i("ReferrerReceiver", "ReferrerReceiver : 5");
            return;
        }    
        
        

        Log.i("ReferrerReceiver", "ReferrerReceiver : 6");
        try {

            String sdDirectoryPath = UserData.getSaveStorageDirectory(context);             
            Log.i("ReferrerReceiver", "ReferrerReceiver : 7");

            


            Log.i("ReferrerReceiver", "ReferrerReceiver Directory Path : " + sdDirectoryPath);


            

            // Plain concatenation, so the returned directory must already end with a separator for
            // the file to land inside it.
            String referrerFilePath = sdDirectoryPath + "Referrer.txt";    
            
            
            Log.i("ReferrerReceiver", "ReferrerReceiver File Path : " + referrerFilePath);

            
            

            File fileTarget = new File(referrerFilePath);
            File parent = new File(fileTarget.getParent());

            Log.i("ReferrerReceiver", "ReferrerReceiver : 8");


            if(!parent.exists()){
                Log.i("ReferrerReceiver", "ReferrerReceiver : 9");
                // The result of mkdirs is ignored; if creation fails, opening the writer below
                // throws an IOException that the catch handles.
                parent.mkdirs();
                Log.i("ReferrerReceiver", "ReferrerReceiver : 10");
            }

            
            
            Log.i("ReferrerReceiver", "ReferrerReceiver : 11");
            if(!fileTarget.exists()){                
                Log.i("ReferrerReceiver", "ReferrerReceiver : 12");
                fileTarget.createNewFile();     
                Log.i("ReferrerReceiver", "ReferrerReceiver : 13");
            }

            Log.i("ReferrerReceiver", "ReferrerReceiver : 14");
            // Opened without the append flag, so the file is truncated and holds only the latest
            // value, such as "7".
            FileWriter fw = new FileWriter(fileTarget);   
            Log.i("ReferrerReceiver", "ReferrerReceiver : 15");
            try {
                fw.write(typeInt.toString());       
                Log.i("ReferrerReceiver", "ReferrerReceiver : 16");
            } finally {
                // Closing in finally releases the file even when the write throws; that exception
                // still reaches the catch below.
                fw.close();    
            }
            Log.i("ReferrerReceiver", "ReferrerReceiver : 17");
        } catch (IOException ex) {          
            Log.i("ReferrerReceiver", "ReferrerReceiver : 18");
            Log.i("ReferrerReceiver", "ReferrerReceiver IOException" + ex.getMessage());
            ex.printStackTrace();
        }   

        Log.i("ReferrerReceiver", "ReferrerReceiver : 19");
    }
    
    
    /**
     * Returns null instead of throwing, because decoding errors and NumberFormatException are
     * swallowed; utm_source=abc gives null.
     */
    private Integer GetReferrerType(Intent intent)
    {
        String referrerStr = intent.getStringExtra("referrer");
            
        if (referrerStr == null || referrerStr.length() <= 0) {
            return null;
        }
        
        try {
            // The whole string is decoded before splitting, so encoded "&" and "=" become real
            // separators.
            String referrerStrDecoded = URLDecoder.decode(referrerStr, "UTF-8");
            Map<String, String> queryParms = getQueryMap(referrerStrDecoded);
                         
            if (queryParms != null) {
                String typeStr = queryParms.get(SOURCE_PARAM);
                if (typeStr != null && typeStr.length() > 0) {
                    return Integer.parseInt(typeStr);
                }
            }
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Later duplicate names overwrite earlier ones. A value containing '=' keeps only the text up
     * to the next '=', so "a=b=c" maps a to "b".
     */
    private Map<String, String> getQueryMap(String query) {
        if(query==null || query.length()<=0){
            return null;
        }
        
        String[] params = query.split("&");
        // A query made only of '&' characters splits into an empty array.
        if(params==null || params.length <= 0){
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();

        for (String param : params) {
            String[] data = param.split("=");
            // Entries without '=' or with an empty value are skipped; "a=" splits into just ["a"].
            if(data == null || data.length <2){
                continue;
            }
               
            String name = data[0];
            String value = data[1];                
            map.put(name, value);
        }
        
        return map;
    }
    
    // Forwards the intent to receivers listed in meta-data as ReferrerReceiver_1, _2, ...
    protected void OtherOnReceive(Context context, Intent intent)
    {          
        try {
            // If the app has no meta-data, metaData is null; the resulting exception is caught
            // below and nothing is forwarded.
            ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Numbering starts at 1 and stops at the first missing or empty name, so with _1 and
            // _3 only _1 runs.
            for(int i = 1;;++i){            
                String className = appliInfo.metaData.getString("com.beldavan.referrer.ReferrerReceiver_" + i);            
        
                if (className == null){
                    break;
                }

                if (className.length() <= 0){
                    break;
                }

                // An unknown class name throws, which ends the loop through the catch.
                Class<?> clazz = Class.forName(className);
                if(clazz == null){
                    break;
                }

                // 신규 Receiver 수행.
                BroadcastReceiver br = (BroadcastReceiver)clazz.newInstance();
                br.onReceive(context, intent);    
            }
            
        } catch(Exception e) {}    
    }  
}
