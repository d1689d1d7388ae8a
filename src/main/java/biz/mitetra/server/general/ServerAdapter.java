/*
 * Talks to the app's JSON-RPC server and downloads files over HTTP. Public request methods build a
 * parameter map, and assembleRPCMethod wraps it in one or more RPCMethod objects.
 * postJSONRPCRequest then serialises them through RPCRequestManager, signs and posts the body in
 * sendPost, and hands the reply back to the RPC methods for parsing. Callers get results back
 * through objects they pass in as varargs, such as an ErrorResponse or a StringBuffer, rather than
 * through return values. MovieDownloadingAsyncTask runs a single resumable movie download in the
 * background and reports status to the database, the content node and two Handlers.
 */
package biz.mitetra.server.general;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import biz.mitetra.billing.googleinapp.util.Inventory;
import biz.mitetra.billing.googleinapp.util.Purchase;
import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.rpc.AdsListMethods;
import biz.mitetra.server.rpc.AppsListMethod;
import biz.mitetra.server.rpc.CheckSubscribeMethod;
import biz.mitetra.server.rpc.ItemsDownloadMethod;
import biz.mitetra.server.rpc.ItemsListMethod;
import biz.mitetra.server.rpc.PaymentVerifyMethod;
import biz.mitetra.server.rpc.RPCMethod;
import biz.mitetra.server.rpc.RPCRequestManager;
import biz.mitetra.server.rpc.gson.AdsApp;
import biz.mitetra.server.rpc.gson.AdsItem;
import biz.mitetra.server.rpc.gson.ErrorResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton entry point for all server traffic; every HTTP call here gets a fresh
 * DefaultHttpClient from getHttpClient, but all of them share one lazily built set of timeout
 * parameters.
 */
public class ServerAdapter {

    private final String TAG = "ServerAdapter";
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static ServerAdapter instance;
    /**
     * Built once by getHttpClient and reused for every client it creates afterwards.
     */
    private HttpParams httpParameters;

    public static ServerAdapter getInstance() {
        if (instance == null) {
            instance = new ServerAdapter();
        }
        return instance;
    }
    
    /**
     * Downloads url into toFile with a plain GET and returns true only when the status is 200 and
     * the bytes written equal the entity's declared Content-Length. I/O, state and out-of-memory
     * failures are caught and turned into false instead of being thrown.
     */
    public boolean downloadFile(String url, File toFile) {
        boolean result;
        HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse httpResponse;
            httpResponse = getHttpClient().execute(getRequest);
            Log.v(TAG, "downloadFile started, url = " + url + ", file = " + toFile.toString());
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                // Creates any missing parent directories so the FileOutputStream can open the
                // target path.
                toFile.getParentFile().mkdirs();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toFile));
                byte buf[] = new byte[4096];
                int length;
                while ((length = bis.read(buf)) != -1) {
                    bos.write(buf, 0, length);
                }
                bis.close();
                bos.flush();
                bos.close();
                
                // Checks that the copy is complete; when the entity reports a negative (unknown)
                // length, the sizes can never match, so the file is deleted and false is returned.
                if (toFile.length()!=httpResponse.getEntity().getContentLength()) {
                    Log.w(TAG, "downloadFile failled (size mismatch), url = " + url + ", file = " + toFile.toString() 
                            + ", size = " + toFile.length() + ", current size = " + httpResponse.getEntity().getContentLength());
                    toFile.delete();
                    result = false;
                } else {
                    result = true;
                    Log.v(TAG, "downloadFile successfully finished, url = " + url + ", file = " + toFile.toString() + ", size = " + toFile.length());
                }
            } else {
                result = false;
                Log.w(TAG, "downloadFile failed (code != 200), url = " + url + ", file = " + toFile.toString() + ", response code = "
                        + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (IllegalStateException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    
    public void getContentList() {
        // Sends the last stored item version (0 when none is stored) so the server can answer
        // relative to it.
        int lastItemVersion = PreferencesSingleton.getInstance().getInt("lastItemVersion", 0);
        Map<String, String> methodParam = new TreeMap<String, String>();
        methodParam.put("lastItemVersion", Integer.toString(lastItemVersion));
        // CONTENT_LIST makes assembleRPCMethod queue an items-list call and an apps-list call in
        // the same batch.
        sendRequestWithType(RequestType.CONTENT_LIST, methodParam, null, null);
    }
    
    /**
     * Sends a single Google Play receipt for verification. The payload is a JSON string holding
     * the signed data and its signature.
     */
    public void verifyPurchaseOnServer(String originalJson, String signature, Object...contentId) {
        Map<String, String> methodParam = new TreeMap<String, String>();
        methodParam.put("type", "googleplay");
        try {
            JSONObject payloadJsonObject = new JSONObject();
            payloadJsonObject.put("signeddata", originalJson);
            payloadJsonObject.put("signature", signature);
            methodParam.put("payload", payloadJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // contentId is already an Object[], so Java passes it through as the varargs array itself
        // rather than wrapping it; PaymentVerifyMethod receives the caller's objects unchanged.
        sendRequestWithType(RequestType.VERIFY_PAYMENT, methodParam, contentId);
    }
    
    /**
     * Test subscribe 
     */
    public void startTestSubscription() {
    	// Builds the same key list and key-to-id map as checkSubscriptions but calls testsPurchase
    	// on the method object directly, bypassing assembleRPCMethod and postJSONRPCRequest, so no
    	// display size is added to the parameters.
    	List<String> paymentKeysList = new ArrayList<String>();
        Map<String, Integer> paymentKeyServiceIdList = new HashMap<String, Integer>();
        // Takes the purchase key and id from the monthly subscription node stored in the database.
        NodeAbstraction monthlySubs = DBAdapter.getInstance().getMonthlySubsc();
        String paymentKey = monthlySubs.getPurchaseDwnldKey();
        paymentKeysList.add(paymentKey);
        paymentKeyServiceIdList.put(paymentKey, monthlySubs.getId());
    	
    	 Map<String, String> methodParam = new HashMap<String, String>();     
         methodParam.put("test", "1"); 
         methodParam.put("serviceId", String.valueOf(MyCoreApplication.getSERVICE_ID()));          
         methodParam.put("key", paymentKey);
         
       // Method id 0 is used here because the call is never batched with other methods.
       new CheckSubscribeMethod(methodParam, 0, paymentKeysList, paymentKeyServiceIdList).testsPurchase();
    }
    
    /**
     * Asks the server about the monthly subscription, returning silently when the database has no
     * such node or the node has no purchase key.
     */
    public void checkSubscriptions() {
    	  List<String> paymentKeysList = new ArrayList<String>();
          Map<String, Integer> paymentKeyServiceIdList = new HashMap<String, Integer>();
          NodeAbstraction monthlySubs = DBAdapter.getInstance().getMonthlySubsc();
          if (null==monthlySubs) {
        	  return;
          }
          String paymentKey = monthlySubs.getPurchaseDwnldKey();
          if (null==paymentKey) {
        	  return;
          }
          paymentKeysList.add(paymentKey);
          paymentKeyServiceIdList.put(paymentKey, monthlySubs.getId());
    	
    	 // The parameters carry test=1 as well as the key; prepareTPCMethodParams later rewrites
    	 // serviceId with the same value.
    	 Map<String, String> methodParam = new HashMap<String, String>();     
         methodParam.put("test", "1"); 
         methodParam.put("serviceId", String.valueOf(MyCoreApplication.getSERVICE_ID()));          
         methodParam.put("key", paymentKey);
         
        // The key list and key-to-id map become the two varargs objects given to
        // CheckSubscribeMethod.
        sendRequestWithType(RequestType.CHECK_SUBSCRIPTION, methodParam, paymentKeysList, paymentKeyServiceIdList);
    }
    
    /**
     * Verifies every purchase in the inventory with one HTTP request: each purchase becomes its
     * own PaymentVerifyMethod. Ids are numbered from 1, so three purchases produce ids 1, 2 and 3
     * in a single batch.
     */
    public void verifyPurchaseOnServer(Inventory inventory, Object...contentId) {
        List<RPCMethod> methodList = new ArrayList<RPCMethod>();
        int methodId = 1; 
        List<Purchase> purchaseList = inventory.getAllPurchases();
        for (Purchase purchase : purchaseList) {
            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            Map<String, String> methodParam = new TreeMap<String, String>();
            methodParam.put("type", "googleplay");
            try {
                JSONObject payloadJsonObject = new JSONObject();
                payloadJsonObject.put("signeddata", originalJson);
                payloadJsonObject.put("signature", signature);
                methodParam.put("payload", payloadJsonObject.toString());
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // methodId++ here advances the caller's counter; the increments inside
            // assembleRPCMethod only change its local copy.
            assembleRPCMethod(RequestType.VERIFY_PAYMENT, methodParam, methodList, methodId++, contentId);
            
        }
        // Posts to the regular RPC URL, never the ads URL.
        postJSONRPCRequest(methodList, false);
    }
    
    /**
     * Passes the caller's list to AppsListMethod, which receives it as its result holder; no extra
     * parameters are sent beyond the defaults added by prepareTPCMethodParams.
     */
    public void getAdsAppsList(List<AdsApp> adsAppsList) {
        sendRequestWithType(RequestType.OTHER_APPS_LIST, null, adsAppsList);
    }
    
    /**
     * Fetches ads settings for the current screen size. The ErrorResponse serves as an
     * out-parameter that the request step is expected to fill; a code above 0 becomes a
     * NoSuchElementException whose message is that code, otherwise its adsItem is returned.
     */
    public AdsItem getAdsSettingsList() {
        Map<String, String> methodParam = new TreeMap<String, String>();
        // prepareTPCMethodParams adds the same display keys again, so these entries are
        // overwritten with identical values.
        methodParam.put("displayHeight", Integer.toString(DeviceInfo.getInstance().getHeight()));
        methodParam.put("displayWidth", Integer.toString(DeviceInfo.getInstance().getWidth()));  
        ErrorResponse serverError = new ErrorResponse();
        sendRequestWithType(RequestType.ADS_LIST, methodParam, serverError);
        if (serverError.code>0) {
            Logger.w(TAG, "getAdsSettingsList server error: " + serverError.message);
            throw new NoSuchElementException(Integer.toString(serverError.code));
        } else {
            Logger.w(TAG, "getAdsSettingsList server response: " + serverError.responseDump);
        }
        return serverError.adsItem;
    }
    
    /**
     * Asks for a plain HTTP movie URL, with the same arguments as getContentDownloadUrl.
     */
    public String getStreamingUrlWithAds(int movieId, String hash, int hlsQuality) throws NoSuchElementException{
    	return getContentUrl(movieId, hash, hlsQuality, false, false);
    }
    
    /**
     * The only entry point that requests the HLS protocol; isTrailer selects the trailer instead
     * of the movie.
     */
    public String getStreamingURL(int movieId, String hash, int hlsQuality, boolean isTrailer) throws NoSuchElementException{
        return getContentUrl(movieId, hash, hlsQuality, true, isTrailer);
    }
    
    public String getContentDownloadUrl(int movieId, String hash, int hlsQuality) throws NoSuchElementException{
        return getContentUrl(movieId, hash, hlsQuality, false, false);
    }
    
    /**
     * Requests a content URL via DOWNLOAD_ITEM. hlsQuality is sent as contentVersion and hash as
     * key. The URL comes back in the StringBuffer and errors in the ErrorResponse, both passed as
     * varargs; a positive error code is thrown as NoSuchElementException carrying the code.
     */
    private String getContentUrl(int movieId, String hash, int hlsQuality, boolean isStreaming, boolean isTrailer) throws NoSuchElementException{
        Map<String, String> methodParam = new TreeMap<String, String>();
        methodParam.put("itemId", Integer.toString(movieId));
        methodParam.put("contentVersion", Integer.toString(hlsQuality));
    	methodParam.put("protocol", isStreaming ? "hls" : "http");
    	methodParam.put("contentName", isTrailer ? "trailer" : "movie");
    	methodParam.put("key", hash);
    	StringBuffer fetchedMovieURL = new StringBuffer();
    	ErrorResponse serverError = new ErrorResponse();
    	sendRequestWithType(RequestType.DOWNLOAD_ITEM, methodParam, fetchedMovieURL, serverError);
        if (serverError.code>0) {
            Log.w(TAG, "getContentUrl server error: " + serverError.message);
            throw new NoSuchElementException(Integer.toString(serverError.code));
        } else {
            Log.d(TAG, "getContentUrl server response: " + serverError.responseDump);
        }
    	// Returns an empty string if nothing was appended to the buffer and no error code was set.
    	return fetchedMovieURL.toString();
    }
    
    /**
     * Request kinds as plain int constants, chosen between in assembleRPCMethod's switch; ADS_LIST
     * is also the only type that sendRequestWithType routes to the ads URL.
     */
    interface RequestType {
        int CONTENT_LIST = 1;
        int DOWNLOAD_ITEM = 2;
        int VERIFY_PAYMENT = 3;
        int OTHER_APPS_LIST = 4;
        int ADS_LIST = 5;
        int CONTENT_LIST_WITHOUT_ADSAPPS = 11;
        int CHECK_SUBSCRIPTION = 6;
    }

    /**
     * Sends one request of the given type, starting its method ids at 1.
     */
    private void sendRequestWithType(int type, Map<String, String> methodParam, Object...contentListObj) {
        List<RPCMethod> methodList = new ArrayList<RPCMethod>();
        assembleRPCMethod(type, methodParam, methodList, 1, contentListObj);
        postJSONRPCRequest(methodList, type==RequestType.ADS_LIST);
    }

    /**
     * Serialises the batch, posts it and, when parseError reports no error, lets RPCRequestManager
     * parse the reply and recycle itself. isAds selects the ads endpoint instead of the general
     * RPC endpoint.
     */
    private void postJSONRPCRequest(List<RPCMethod> methodList, boolean isAds) {
        String url;
        if (isAds) {
            url = Constants.URL.RPC_ADS_REQUEST;
        } else {
            url = Constants.URL.RPC_REQUEST;
        }
        String postData = null;
        try {
            RPCRequestManager rpcReqManager = new RPCRequestManager(methodList);
            long t = System.currentTimeMillis();
            // Kept in a local variable so the IOException log can show the body that was sent.
            postData = rpcReqManager.fetchPOSTData();
            String jsonrpcResponse = sendPost(url, rpcReqManager.fetchPOSTData());  
            Log.d(TAG, "Server request finished in " + (System.currentTimeMillis() - t) + "ms");
            if (!RPCRequestManager.parseError(jsonrpcResponse, 70)) {
                rpcReqManager.parseRCPResponse(jsonrpcResponse);
                rpcReqManager.recycle();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // IOExceptions are logged rather than rethrown, so callers find out about failures
            // only through their out-parameters.
            Log.e(TAG, "sendPost failed: url = " + url + ", post = " + postData, e);
        }
    }
    
    /**
     * Adds to methodList the RPC method objects for one request type, starting at methodId. An
     * unknown type logs an error and adds nothing.
     */
    private void assembleRPCMethod(int type, Map<String, String> methodParam, List<RPCMethod> methodList, int methodId, Object...contentListObj) {
        // All types get a new sorted copy of the parameters with display size and service id
        // added.
        Map<String, String> newParam = prepareTPCMethodParams(methodParam);
        switch (type) {
            case RequestType.ADS_LIST:
                methodList.add(new AdsListMethods(newParam, methodId++, contentListObj));
                break;
            case RequestType.CONTENT_LIST:
                methodList.add(new ItemsListMethod(newParam, methodId++, contentListObj));
                // The apps-list call gets its own parameter map built from the original one, so it
                // never shares a map with the items call; it has id methodId+1 and no result
                // objects.
                methodList.add(new AppsListMethod(prepareTPCMethodParams(methodParam), methodId++, null));
                break;
            case RequestType.CONTENT_LIST_WITHOUT_ADSAPPS:
                methodList.add(new ItemsListMethod(newParam, methodId++, contentListObj));
                break;
            case RequestType.CHECK_SUBSCRIPTION:
                methodList.add(new CheckSubscribeMethod(newParam, methodId++, contentListObj));
                break;
            case RequestType.DOWNLOAD_ITEM:
                methodList.add(new ItemsDownloadMethod(newParam, methodId++, contentListObj));
                break;
            case RequestType.VERIFY_PAYMENT:
                methodList.add(new PaymentVerifyMethod(newParam, methodId++, contentListObj));
                break;
            case RequestType.OTHER_APPS_LIST:
                methodList.add(new AppsListMethod(newParam, methodId++, contentListObj));
                break;
            default:
                Log.e(MyCoreApplication.getAppTag(), "sendRequestWithType " + type + " is unhandled! Aborting..");
                break;
        }
    }

    /**
     * POSTs postContent as UTF-8 with an X-Sign header computed from that exact body, and returns
     * the response text or null when no response arrived.
     */
    private String sendPost(String url, String postContent) throws IllegalStateException, IOException {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setEntity(new StringEntity(postContent, "UTF-8"));
        postRequest.setHeader("X-Sign", AppSpecificConstants.getInstanse().getXSign(postContent));

        HttpResponse response = null;
        // up to three attempts, retrying on I/O errors
        for (int i=3; i>0; i--) {
            // An IOException on one attempt is ignored so the next attempt can run; if all three
            // fail, response stays null.
            try {
                response = getHttpClient().execute(postRequest);
                break;
            } catch (IOException e) {
            }
        }
        if (response!=null) {
            // The body is read whatever the status code, so the caller is left to spot error
            // replies.
            BufferedInputStream is = new BufferedInputStream(response.getEntity().getContent());
            int length;
            byte buf[] = new byte[4096];
            StringBuilder sb = new StringBuilder();
            while ((length = is.read(buf)) > -1) {
                // Each chunk is decoded on its own with the platform default charset.
                sb.append(new String(buf, 0, length));
            }
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "url = " + url + "\ndata = " + postContent + "\nsign = " + AppSpecificConstants.getInstanse().getXSign(postContent) + "\n jsonrpc responce = " + sb.toString());
            return sb.toString();
        } else {
            Log.w(TAG, "sendPost() failed since httpResponse is null. Exit.");
            return null;
        }
    }
    
    /**
     * Returns a new TreeMap, so the caller's map is never changed and keys come out sorted.
     * Display height, width and serviceId are always set and replace any caller values; for
     * example {lastItemVersion=5} becomes displayHeight, displayWidth, lastItemVersion, serviceId
     * in that order.
     */
    private Map<String, String> prepareTPCMethodParams(Map<String, String> methodParam) {
        Map<String, String> methodParamNew = new TreeMap<String, String>();
        if (methodParam!=null && !methodParam.isEmpty()) {
            methodParamNew.putAll(methodParam);
        }
        methodParamNew.put("displayHeight", Integer.toString(DeviceInfo.getInstance().getHeight()));
        methodParamNew.put("displayWidth", Integer.toString(DeviceInfo.getInstance().getWidth()));  
        methodParamNew.put("serviceId", Integer.toString(MyCoreApplication.getSERVICE_ID()));
        return methodParamNew;
    }
    
    /**
     * Downloads one movie to outputFile in the background. It can resume a partial file with an
     * HTTP Range request, sends percentage progress to mProgressHandler and the content id to
     * mButtonsVisibilityHandler, and writes the final status to the database and to the content
     * node.
     */
    static final class MovieDownloadingAsyncTask extends ServerAsyncTask<Void, Boolean> {
        private static final String TAG = "MovieDownloadingAsyncTask";
        
        private final DBAdapter db;
        private final String url;
        private final File outputFile;
        private final int contentId;
        private final Handler mButtonsVisibilityHandler;
        private final Handler mProgressHandler;
        private final boolean deleteFile;
        private final TreeContentNode contentNode;
        /**
         * Responses smaller than this many bytes are not saved as content.
         */
        private final int MIN_CONTENT_FILE_SIZE = 1024;
        private final int BUFFER_SIZE = 1024*32;
        /**
         * Highest percentage already reported, so each percentage is sent at most once.
         */
        private int oldProgress = 0;
        
        /**
         * Opens the database and marks the content with status 99, both in the database and on the
         * node, before any network work. It then sends an empty message whose what is the content
         * id, so the UI can refresh its buttons.
         */
        public MovieDownloadingAsyncTask(DownloadTaskManager downloadTaskManager, Handler progressHandler) {
            db = DBAdapter.getInstance();
            db.open(MyCoreApplication.getContext());
            url = downloadTaskManager.getUrl();
            outputFile = downloadTaskManager.getOutputFile();
            contentId = downloadTaskManager.getId();
            mButtonsVisibilityHandler = downloadTaskManager.getVisibilityHandler();
            mProgressHandler = progressHandler;
            deleteFile = downloadTaskManager.toDeleteFile();
            contentNode = downloadTaskManager.getContentNode();
            
            int downloadSatus = 99;
            if (!db.setMovieDownloadStatus(contentId, downloadSatus)) {
                Log.w(MyCoreApplication.getAppTag(), "DB error, failed to set download status for content "+contentId);
            }
            contentNode.setDownloadStatus(downloadSatus);
            mButtonsVisibilityHandler.sendEmptyMessage(contentId);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            HttpGet getRequest = new HttpGet(url);
            try {
                HttpResponse httpResponse;
                long contentSize;
                double sdAvailSize = 0d; 
                // Length of any partial file from an earlier attempt, used to pick between
                // skipping, resuming and restarting.
                long existingFileSize = outputFile.length();
                if (deleteFile) {
                    outputFile.delete();
                    existingFileSize = 0;
                    Log.v(TAG, TAG +", deleting file to redownload");
                }
                boolean downloadNeeded = true;
                // This first request is a full GET used mainly for its Content-Length; it is only
                // reused for the body when there is no partial file.
                httpResponse = ServerAdapter.getInstance().getHttpClient().execute(getRequest);
                contentSize = httpResponse.getEntity().getContentLength();
                Log.v(TAG, "downloadFile, server content size = " + contentSize + ", existing file size = " + existingFileSize);
                if (contentSize < MIN_CONTENT_FILE_SIZE) { // Too small content file size, possibly the server answered with an error text
                    BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                    byte buf[] = new byte[(int) contentSize];
                    String errorText = null;
                    if (bis.read(buf) != -1) {
                        errorText = new String(buf);
                    }
                    bis.close();
                    downloadNeeded = false;
                    Log.e(TAG, TAG +" failed, server response to small:"+"\n" + errorText);
                } else {
                    // A local file longer than the content cannot be a prefix of it, so the
                    // download starts over.
                    if (existingFileSize > contentSize) {
                        Log.w(TAG, "Existing file for this content id("+contentId+") is larger than expecting, erasing..");
                        outputFile.delete();
                        existingFileSize = 0;
                    }
                    if (existingFileSize == contentSize) {
                        downloadNeeded = false;
                        Log.d(TAG, TAG +". Seems like existing file("+contentId+") has been already entirely downloaded, just updating status in DB..");
                    }
                    //we have to calculate free space and possible to broadcast not enough space issue here, before actual download starts
                    StatFs stat = new StatFs(outputFile.getParentFile().getParentFile().getParentFile().getParent());
                    // Free bytes are computed as available blocks times block size, in double
                    // precision. For example, 100 MB of content with 40 MB already on disk needs
                    // 60 MB free.
                    sdAvailSize = (double) stat.getAvailableBlocks() * stat.getBlockSize();
                    if (sdAvailSize < contentSize - existingFileSize) {
                        Log.w(TAG, "Not enough space to download content: sdAvailSize = " + sdAvailSize  + ", contentSize = " + contentSize );
                        outputFile.delete();
                        existingFileSize = 0;
                        downloadNeeded = false;
                        // The toast is posted to the progress handler's thread rather than shown
                        // from the background thread.
                        mProgressHandler.post(new Runnable() {  
                            @Override  
                            public void run() {  
                                Toast.makeText(MyCoreApplication.getContext(), R.string.error_not_enough_space, Toast.LENGTH_LONG).show();                                  
                            }});
                    }
                }
                if (downloadNeeded) {
                    int downloadSatus = 99;
                    if (!db.setMovieDownloadStatus(contentId, downloadSatus)) {
                        Log.w(MyCoreApplication.getAppTag(), "DB error, failed to save download status");
                    }
                    contentNode.setDownloadStatus(downloadSatus); 
                    if (existingFileSize > 0) {
                        // resume the partial download from where the local file ends
                        getRequest.abort();
                        getRequest = new HttpGet(url);
                        getRequest.addHeader("Range", "bytes=" + existingFileSize + "-");
                        httpResponse = ServerAdapter.getInstance().getHttpClient().execute(getRequest);
                        Log.d(TAG, "existingFileSize = " + existingFileSize +", set Range Header for Request");
                    }
                    // Progress is measured against the full size from the first response, so a
                    // resumed file with 40 MB of 100 MB starts at 40.
                    int progress = (int) (outputFile.length() * 100 / contentSize);
                    Log.v(TAG, TAG +" started, url = " + url + ",\nfile = " + outputFile.toString() + ", size = " + outputFile.length() + ", content size = " + contentSize
                            + ", porgress = " + progress);
                    BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                    // Opens the file in append mode only when resuming; otherwise it is
                    // overwritten.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile, existingFileSize > 0));
                    byte buf[] = new byte[BUFFER_SIZE];
                    int length;
                    while ((length = bis.read(buf)) != -1) {
                        bos.write(buf, 0, length);
                        // Flushes after each chunk so that outputFile.length() includes the bytes
                        // just written and the progress is correct.
                        bos.flush();
                        progress = (int) (outputFile.length() * 100 / contentSize);
                        if (oldProgress < progress) {
                            oldProgress=progress;
                            mProgressHandler.sendEmptyMessage(progress);
                        }
                    }
                    bis.close();
                    bos.flush();
                    bos.close();
                }
                // Success means the file length equals the advertised size; this also holds when
                // the file was already complete and no bytes were transferred.
                result = contentSize==outputFile.length();
                Log.v(TAG, TAG+" finished, url = " + url + ",\nlocal file path = " + outputFile.toString());
                if (!result) {
                    Log.w(TAG, "Download incomplete: severContent size = " + contentSize + ", file size = " + outputFile.length());
                }
            } catch (IllegalStateException e) {
                result = false;
                e.printStackTrace();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            
            // Remembers whether the database was open, so it is only closed here if this method
            // opened it.
            boolean isDbWasOpened = db.isOpen();
            int downloadSatus;
            // Final status: 1 when the file is complete, 0 otherwise; it replaces the 99 set at
            // the start.
            if (result) {
                downloadSatus = 1;
            } else {
                downloadSatus = 0;
            }
            contentNode.setDownloadStatus(downloadSatus); 
            mButtonsVisibilityHandler.sendEmptyMessage(contentId);
            if (!isDbWasOpened && !db.open(MyCoreApplication.getContext())) {
                Log.w(MyCoreApplication.getAppTag(), "DB error, failed to save download status: failed to opeb DB");
            } else {
                if (!db.setMovieDownloadStatus(contentId, downloadSatus)) {
                    Log.w(MyCoreApplication.getAppTag(), "DB error, failed to save download status");
                } 
                if (!isDbWasOpened) {
                    db.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reports the outcome to the progress handler as DownloadTaskManager.RESULT_OK or
            // RESULT_FAILED.
            mProgressHandler.sendEmptyMessage(result ? DownloadTaskManager.RESULT_OK : DownloadTaskManager.RESULT_FAILED);
            super.onPostExecute(result);
        }
    }

    /**
     * Synchronized so the shared parameters are built only once. Each call returns a new client
     * with a 5 s connect timeout, a 20 s socket timeout and TCP_NODELAY enabled.
     */
    private synchronized DefaultHttpClient getHttpClient() {
        if (httpParameters==null) {
            httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true); 
        }
        return new DefaultHttpClient(httpParameters);
    }

    /**
     * True when the active network is connected or still connecting; false when there is no active
     * network.
     */
    public boolean checkInternetConnection(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean result = false;
        if (activeNetInfo!=null && activeNetInfo.isConnectedOrConnecting()) {
            result = true;
        }
        return result;
    }
    
    /**
     * Looks only at the mobile network and requires it to be fully connected; a network that is
     * still connecting gives false.
     */
    public boolean checkMobileInternetConnection(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean result = false;
        if (activeNetInfo!=null && activeNetInfo.isConnected()) {
            result = true;
        }
        return result;
    }
}
